/*
 * Decodes an 8-byte block of camera on/off settings into separate bytes and answers yes/no queries
 * about them. Bytes 0-6 are the email alert, event notify, manual recording, automatic recording
 * deletion, soft AP, SD card status and Wi-Fi flags in that order. Byte 7 is a bit field of
 * snapshot options.
 */
package com.p2p.extend;

public class Ex_IOCTRLOnOffValue {
	private byte bEmailAlert = 0;	// Mail
	/**
	 * Combines the bit masks below, e.g. 0x06 means real-time snapshot and calling with snapshot
	 * but not email with snapshot.
	 */
	private byte bEmailWithJPEG = 0; // snapshot bit flags
                public static final byte SNAPSHOT_NONE = 0x00;
                public static final byte EMAIL_WITH_SNAPSHOT = 0x01;
                public static final byte REALTIME_SNAPSHOT = 0x02;
                public static final byte CALLING_WITH_SNAPSHOT = 0x04;
	private byte bEventNotify = 0;
	private byte bManualRecStatus = 0;
	private byte bAutoDelRec = 0;
	private byte bSoftAP = 0;
	private byte bSdStatus = 0;
	private byte bWiFiEnable = 0;

	public static final byte STATUS_DISABLED = 0x00;
	public static final byte STATUS_ENABLED = 0x01;
	
        /**
         * Values stored in the automatic deletion byte and returned by getAutoDelRec.
         */
        public static final int REC_OW_BY_SD = 0x01;
        public static final int REC_OW_3DAY = 0x02;
        public static final int REC_OW_7DAY = 0x03;
        public static final int REC_OW_30DAY = 0x04;
        public static final int REC_OW_OFF = 0x00;
        
	public static final int LEN_HEAD = 8;

	public void reset() {
                bEmailAlert = STATUS_DISABLED;
                bEmailWithJPEG = SNAPSHOT_NONE;
                bEventNotify = STATUS_DISABLED;
                bManualRecStatus = STATUS_DISABLED;
                
		bAutoDelRec = STATUS_DISABLED;
                bSoftAP = STATUS_DISABLED;
                bSdStatus = STATUS_DISABLED;
                bWiFiEnable = STATUS_DISABLED;
	}

	/**
	 * Overwrites every field from bytes 0-7 of data without calling reset first.
	 */
	public void setData(byte[] data) {
		int offset = 0;
		bEmailAlert = data[offset++];
		bEventNotify = data[offset++];
		bManualRecStatus = data[offset++];
		bAutoDelRec = data[offset++];
		bSoftAP = data[offset++];
		bSdStatus = data[offset++];
		bWiFiEnable = data[offset++];

                bEmailWithJPEG = data[7];
	}

	public boolean isEmailAlertEnabled() {
		return bEmailAlert != STATUS_DISABLED;
	}

	public boolean isSnapshotRealtimeEnabled() {
		// Tests one bit, so other bits set in the same byte do not affect the answer.
		return (bEmailWithJPEG & REALTIME_SNAPSHOT) > 0;
	}

        public boolean isCallingWithSnapshotEnabled() {
		return (bEmailWithJPEG & CALLING_WITH_SNAPSHOT) > 0;
	}

	public boolean isEventNotifyEnabled() {
		return bEventNotify != STATUS_DISABLED;
	}

	public boolean isManualRecStatusEnabled() {
		return bManualRecStatus != STATUS_DISABLED;
	}

	public boolean isAutoDelRecEnabled() {
		// The byte is signed, so stored values of 0x80 and above count as disabled here.
		return bAutoDelRec > 0;
	}

	public int getAutoDelRec() {
		return bAutoDelRec;
	}
        
	public int isAutoDelRecKeepDay() {
		return bAutoDelRec;
	}

	public boolean isSoftAPConnected() {
		return bSoftAP != STATUS_DISABLED;
	}

	public boolean getSdStatus() {
		return bSdStatus != STATUS_DISABLED;
	}

	public boolean isWiFiEnabled() {
		return bWiFiEnable != STATUS_DISABLED;
	}

	public boolean isEmailWithJPEG() {
		return (bEmailWithJPEG & EMAIL_WITH_SNAPSHOT) > 0;
	}

	public void setManualRecEnabled(boolean enabled) {
		bManualRecStatus = enabled ? STATUS_ENABLED : STATUS_DISABLED; 
	}

	/**
	 * Enabling stores 0x01, the same value as REC_OW_BY_SD; longer keep periods need a value that
	 * this setter cannot store.
	 */
	public void setAutoDelRes(boolean enabled) {
		bAutoDelRec = enabled ? STATUS_ENABLED : STATUS_DISABLED;
	}
}
