/*
 * Encodes 24-byte requests for recording playback and for sensor data at a given moment. Both
 * methods turn a millisecond timestamp into GMT calendar fields, pack them through Ex_DayTime_t
 * into bytes 12-19, and put the camera index in bytes 0-3. They differ in the control bytes around
 * the time.
 */
package com.p2p.extend;

import java.util.Arrays;
import java.util.Calendar;
import java.util.TimeZone;

public class Ex_IOCTRLPlayRecord {
	private int camIndex = 0;
	private int playbackCmd = 0;
	private int playbackPara = 0;
	private byte[] stUTCTime = new byte[8];
	
	public static final int LEN_HEAD = 24;

	/**
	 * Layout: 0-3 camera index, 4-7 command, 8-11 zero, 12-19 time, 20 set to 1, 21 record type,
	 * 22-23 zero.
	 */
	public static byte[] parseContent(int camIndex, int recordtype, int cmd, long gmtTime)
	{
		Calendar g = Calendar.getInstance(TimeZone.getTimeZone("gmt"));
		g.setTimeInMillis(gmtTime);
	    	
		byte[] bRet = new byte[LEN_HEAD];
		Arrays.fill(bRet, (byte)0);
		byte[] p = Packet.intToByteArray_Little(camIndex);
		System.arraycopy(p, 0, bRet, 0, 4);
		p = Packet.intToByteArray_Little(cmd);
		System.arraycopy(p, 0, bRet, 4, 4);

		// Calendar months count from 0, hence the +1; DAY_OF_WEEK runs from 1 for Sunday, e.g.
		// gmtTime 0 gives 1970/1/1, weekday 5, 0:0:0.
		p = Ex_DayTime_t.parseContent(g.get(Calendar.YEAR), g.get(Calendar.MONTH) + 1, g.get(Calendar.DATE), g.get(Calendar.DAY_OF_WEEK),
				g.get(Calendar.HOUR_OF_DAY), g.get(Calendar.MINUTE), g.get(Calendar.SECOND));
		System.arraycopy(p, 0, bRet, 12, 8);

		bRet[20] = 1;
		bRet[21] = (byte)recordtype;
		
		System.out.println("Ex_IOCTRLPlayRecord, playCmd=" + cmd + ", camIndex:" + camIndex  
		    	+ ", DayTime_t:" +  g.get(Calendar.YEAR) + "/" + (g.get(Calendar.MONTH) + 1) + "/" + g.get(Calendar.DATE) 
		    	+ " " + g.get(Calendar.HOUR_OF_DAY) + ":" + g.get(Calendar.MINUTE) + ":" + g.get(Calendar.SECOND) + ") ");	
		
		return bRet;
	}
        
        /**
         * Layout: 0-3 camera index, 4-8 zero, 9 and 10 set to 1, 11 zero, 12-19 time, 20 sensor
         * type, 22 sensor value; only the low byte of each int is kept.
         */
        public static byte[] parseSensorContent(int camIndex, long gmtTime, int sensortype, int sensorValue) {
		// Fields are read in GMT, the same as in parseContent.
		Calendar g = Calendar.getInstance(TimeZone.getTimeZone("gmt"));
		g.setTimeInMillis(gmtTime);
	    	
		byte[] bRet = new byte[LEN_HEAD];
		Arrays.fill(bRet, (byte)0);
		byte[] p = Packet.intToByteArray_Little(camIndex);
		System.arraycopy(p, 0, bRet, 0, 4);
		bRet[9] = 1;
                bRet[10] = 1;
                bRet[11] = 0;

		p = Ex_DayTime_t.parseContent(g.get(Calendar.YEAR), g.get(Calendar.MONTH) + 1, g.get(Calendar.DATE), g.get(Calendar.DAY_OF_WEEK),
				g.get(Calendar.HOUR_OF_DAY), g.get(Calendar.MINUTE), g.get(Calendar.SECOND));
		System.arraycopy(p, 0, bRet, 12, 8);

		bRet[20] = (byte) sensortype;
                bRet[21] = 0;
		bRet[22] = (byte) sensorValue;
		bRet[23] = 0;
		
		return bRet;
	}

}
