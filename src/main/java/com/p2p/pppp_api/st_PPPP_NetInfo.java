package com.p2p.pppp_api;

public class st_PPPP_NetInfo {
	/**
	 * Fixed 16-byte, NUL-padded text; getLanIP and getWanIP trim the padding.
	 */
	byte MyLanIP[] = new byte[16]; // Device Lan IP address
	public int LanPort; // Device Lan port
	byte MyWanIP[] = new byte[16]; // Device Wan Ip address
	public int WanPort; // Device Wan port
	byte NAT_Type = 0; // NAT type //NAT type  0:Unknown type 1:IP-Restricted Cone type 2:Port-Restricted Cone type 3:Symmetric
	byte bFlagHostResolved = 0; // bit0:Host resolved, bit1:connect to device
	byte bFlagInternet = 0; // Internet reachable
	byte bFlagServerHello = 0; //Hello is received
	String mNatTypes[] = {"Unknown", "IP-Restricted Cone type", "Port-Restricted Cone type", "Symmetric"};

	public int getFlagHostResolved() {
		// The mask reads the flag unsigned, as 0-255.
		return bFlagHostResolved & 0xff;
	}

	public int getFlagInternet() {
		return bFlagInternet & 0xff;
	}

	public int getFlagServerHello() {
		return bFlagServerHello & 0xff;
	}

	public String getLanIP() {
		if (MyLanIP == null || MyLanIP.length == 0) {
			return "";
		}
		return new String(MyLanIP).trim();
	}

	public int getLanPort() {
		return LanPort;
	}

	public int getNATType() {
		return NAT_Type & 0xff;
	}

	public String getNatType() {
		int natType = getNATType();
		// After the mask natType is never negative, so any value above 3 is reported as Symmetric.
		if (natType < 0 || natType > 3) {
			return mNatTypes[3];
		}
		return mNatTypes[natType];
	}


	public String getWanIP() {
		if (MyWanIP == null || MyWanIP.length == 0) {
			return "";
		}
		return new String(MyWanIP).trim();
	}

	public int getWanPort() {
		return WanPort;
	}

	public boolean internetReachable() {
		// Only exactly 1 counts as reachable; any other nonzero value reads as unreachable.
		return getFlagInternet() == 1;
	}
	
	
}
