/*
 * Parses a 264-byte mail settings reply into server, port, SSL flag, user name, password and
 * recipient. The same values can also come from the second setData overload, and getters expose
 * them.
 */
package com.p2p.extend;

public class Ex_IOCTRLGetEmailResp {

    public static final int LEN_HEAD = 264;

    String smtp_svr = "";
    int smtp_port = 25;
    byte bSSL = 0;
    String username = "";
    String password = "";
    String receiver_email = "";

    public Ex_IOCTRLGetEmailResp(){
	}

    /**
     * Layout from offset: 64-byte server, 4-byte port, 1 SSL byte plus 3 unused, 80-byte user
     * name, 32-byte password and 80-byte recipient, 264 bytes in all.
     */
    public void setData(byte[] data, int offset){
		if(data != null && data.length >= LEN_HEAD){

			smtp_svr = bytesToString(data, offset, 64);
		    offset += 64;

		    smtp_port = Packet.byteArrayToInt_Little(data, offset);

            offset += 4;

			// A port of 0 is replaced by the standard SMTP port 25, the same value reset uses.
			if(smtp_port == 0){

				smtp_port = 25;
			}

            bSSL = data[offset];
	        offset += 4;

	        username = bytesToString(data, offset, 80);
	        offset += 80;

		    password = bytesToString(data, offset, 32);
		    offset += 32;

		    receiver_email = bytesToString(data, offset, 80);
		}
		else
		{
            reset();
		}
    }

	public void setData(String mailSvr, int port, boolean isSSL, String user, String password, String receiver) {

        this.smtp_svr = mailSvr;
        this.smtp_port = port;
        this.bSSL = (byte) (isSSL ? 1 : 0);
        this.username = user;
        this.password = password;
        this.receiver_email = receiver;
    }

    /**
     * Reads up to length bytes and stops at the first zero byte, decoding with the platform
     * default charset. A field that starts with zero gives "".
     */
    public static String bytesToString(byte[] data, int offset, int length)
	{
	    int end_index = offset;
	    for (int i = offset; i < offset + length; i++)
	    {
	        if (data[i] == 0)
	        {
	            break;
	        }
	        end_index++;
	    }

	    if (end_index == offset)
	    {
	        return "";
	    }

	    return new String(data, offset, end_index - offset);
	}

    public void reset(){

        smtp_svr = "";
        smtp_port = 25;
        bSSL = 0;
        username = "";
        password = "";
        receiver_email = "";
    }

    public String getEmailSvr(){

        return smtp_svr;
    }

    public int getEmailSvrPort(){

        return smtp_port;
    }

    public boolean isSSL() {

        return bSSL == 1;
    }

    public String getUsername(){

        return username;
    }

    public String getPassword(){

        return password;
    }

    public String getRecverMail(){

        return receiver_email;
    }
}
