package com.p2p.pppp_api;

/**
 * Session information that PPCS_Check fills in.
 */
public class st_PPPP_Session {
	byte bMode = 0; // 0: P2P, 1: relay (Constant.CONN_MODE_*)

	public int getMode() {
		return bMode & 0xff;
	}
}
