/*
 * Runs a P2P session with one device, named by DID, on its own thread and reports events through
 * an ISetupP2P listener. run connects with PPCS_Connect, then reads packets from control channel 0
 * through processReadData while runState is true and PPCS_Check still accepts the session.
 * Authentication packets go to loginProcess, which answers the device's challenge with AES and
 * stores the session key. Every other packet is decrypted with that key and dispatched by control
 * type to the Wi-Fi list, set-Wi-Fi and password callbacks. stopThread clears runState, and close
 * releases the session held in connectSession.
 */
package com.norromex.setup.support;

import android.util.Log;

import com.decoder.util.AESCodec;
import com.norromex.globol.JSWException;
import com.norromex.ipcProtocol.BaseIO;
import com.norromex.ipcProtocol.ProtocolCoder;
import com.p2p.extend.AVIOCtrlHead;
import com.p2p.extend.AVStreamIOHead;
import com.p2p.extend.Ex_AuthHead;
import com.p2p.extend.Ex_SWifiAp;
import com.p2p.extend.Packet;
import com.p2p.pppp_api.PPCS_APIs;
import com.p2p.pppp_api.st_PPPP_Session;

import java.util.ArrayList;
import java.util.Arrays;

public class SetupP2PTunnel extends Thread {
    private String DID ="";
    /**
     * Loop flag for run; cleared by stopThread, by fatal read errors, and by authentication or
     * connect failure when a listener is set.
     */
    private boolean runState = false;

    private ISetupP2P lis;
    /**
     * Filled from the decrypted AUTH_TYPE_OK payload and then used to decrypt every later packet;
     * it keeps its last value across reconnects.
     */
    private   byte[] seesionKey = new byte[32];
    private boolean DEBUG = true;
    /**
     * Session handle from the latest connect attempt, used by close(); it can be negative after a
     * failed connect.
     */
    private int connectSession;

    private static final String TAG = "P2PTunnelThread";


    private static final byte CHANNEL_IOCTRL = 0;
    /**
     * Largest body processReadData accepts; it equals the 5 KB read buffer allocated in run, so an
     * accepted body fits.
     */
    private static final int MAX_SIZE_IOCTRL_BUF = 5*1024;


    public SetupP2PTunnel(String DID,ISetupP2P lis) {
        this.DID = DID;
        this.lis = lis;
    }

    /**
     * Only asks the loop to end; a read already in progress finishes first, and the session is not
     * closed here, which is left to close().
     */
    public void stopThread()
    {
        runState = false;
    }

    /**
     * Reads a 4-byte stream header into data, takes its type and body size, then reads the body
     * into the same buffer and returns {type, size}. A body over MAX_SIZE_IOCTRL_BUF throws error
     * 7 before it is read. A size of zero or less throws error 4 after the read.
     */
    private int[] processReadData(int sid,byte[] data) throws JSWException {
        // 首先读取数据头
        AVStreamIOHead streamIOHead = new AVStreamIOHead();
        int readSize = 8 - 4;

        BaseIO.readIOData(sid, CHANNEL_IOCTRL, data,readSize, 500);

        streamIOHead.setData(data);

        int type = streamIOHead.getStreamIOType();
        int dataLen = streamIOHead.getDataSize();

        if (dataLen > MAX_SIZE_IOCTRL_BUF) {
            // 超过连续包，基本上是非法数据，直接抛弃
            throw new JSWException(7, "over MAX_SIZE_IOCTRL_BUF");

        }
        BaseIO.readIOData(sid, CHANNEL_IOCTRL, data, dataLen, 500);

        if (dataLen <= 0) {
            throw new JSWException(4, "unknow error");
        }
        return new int[]{type, dataLen};

    }

    /**
     * Builds a string one byte per char, up to the first NUL or the array end; bytes are not UTF-8
     * decoded, and a negative pos gives an empty string.
     */
    private String getString(byte[] bytes, int pos) {
        if (pos < 0) return "";
        StringBuilder sb = new StringBuilder("");
        for (; pos < bytes.length; pos++) {
            byte b = bytes[pos];
            if (b == 0) break;
            sb.append((char) b);
        }
        return sb.toString();
    }

    private static final String defaultConnectPWD = "123456";

    @Override
    public void run() {
        super.run();
        runState = true;
        while (runState) {
            // Local copy of the new handle; it is stored in the field at once, so close() and the
            // read loop use this attempt's session.
            int  connectSession = PPCS_APIs.PPCS_Connect(DID, (byte) 1, 0);

            this.connectSession = connectSession;
            if (connectSession < 0) {
                Log.e(TAG,"run: "+ "Connect Device Fail");
                // With a listener, a failed connect is reported once and the thread ends; without
                // one, continue retries the connect straight away.
                if (lis!=null){
                    lis.onP2PConnectFail();
                    runState = false;
                    break;
                }
                continue;
            }
            st_PPPP_Session psession = getPPPPSession(connectSession);
            if (psession != null) {
                psession.getMode();
            }

            // Reused for every packet; decryption and header parsing both work on it in place.
            byte[] data = new byte[5 * 1024];

            // Ends when runState is cleared or PPCS_Check stops returning 0 for the session.
            while (runState && isConnected(this.connectSession)){
                    try {
                        int[] r = this.processReadData(this.connectSession, data);
                        // 1: SIO_TYPE_AUTH
                        if (r[0] == 1) {
                            // Type 1 packets are authentication messages and are not decrypted;
                            // every other type goes through the session key.
                            Log.i(TAG,"run: "+"SIO_TYPE_AUTH");
                            this.loginProcess(data);

                        }else if (r!=null){

                            int ret =  ProtocolCoder.DecryptPacket(r[0],data,r[1],seesionKey);
                            Log.i(TAG,"run:get data "+ret );


                            // A negative decrypt result skips the packet, and reading continues.
                            if (ret>=0){
                                int start = 0;
                                AVIOCtrlHead ioctrlHead = new AVIOCtrlHead();
                                ioctrlHead.setData(data,  start);

                                int length =  ioctrlHead.getDataSize();
                                // The payload starts after the 16-byte control header, so sizes
                                // that would read past the buffer are rejected.
                                if (length < 0 || length > data.length - 16) {
                                    Log.e(TAG, "run: invalid data length:" + length);
                                    continue;
                                }
                                byte[] realData = new byte[length];
                                System.arraycopy(data, 16, realData, 0, ioctrlHead.getDataSize());

                                Log.v(TAG, "myDoIOCtrl, Type=" + ioctrlHead.getIOCtrlType()+" data length:"+ioctrlHead.getDataSize());
                                switch (ioctrlHead.getIOCtrlType()) {
                                    // wifi list response
                                    case 28 :{
                                        // Payload layout: a little-endian entry count at offset 0,
                                        // then entries of Ex_SWifiAp.getTotalSize() bytes from
                                        // offset 4. Each entry has the SSID in bytes 0-31 and
                                        // enctype, mode, signal and status in bytes 32-35.
                                        int index = 0;
                                        ArrayList<Ex_SWifiAp> ipcNDList = new ArrayList<>();
                                        int wifiCount = realData.length >= 4 ? Packet.byteArrayToInt_Little(realData, index) : 0;
                                        index += 4;
                                        int size = Ex_SWifiAp.getTotalSize();
                                        ipcNDList.clear();
                                        if (DEBUG) {
                                            Log.i(TAG, "run: " +"IOCTRL_TYPE_LISTWIFIAP_RESP, count=" + wifiCount + ", data.length=" + ioctrlHead.getDataSize());
                                        }
                                        // 40 is the 4-byte count plus the 36 bytes read from one
                                        // entry. The per-entry check stops at the first entry that
                                        // would run past the payload, so a count larger than the
                                        // data only shortens the list. The listener is called even
                                        // when the list is empty.
                                        if (wifiCount > 0 && ioctrlHead.getDataSize() >= 40) {
                                            for (int i = 0; i < wifiCount; ++i) {
                                                if (index + size * i + 36 > realData.length) {
                                                    break;
                                                }
                                                byte[] ssid = new byte[32];
                                                Arrays.fill(ssid, (byte) 0);// 把数组里内容清零
                                                // Only 31 bytes are copied into the zero-filled
                                                // 32-byte array, so the SSID always ends in a NUL,
                                                // where getString stops.
                                                System.arraycopy(realData, index + size * i, ssid, 0, 31);

                                                byte enctype = realData[index + size * i + 32];
                                                byte mode = realData[index + size * i + 33];
                                                byte signal = realData[index + size * i + 34];
                                                byte status = realData[index + size * i + 35];
                                                Ex_SWifiAp n = new Ex_SWifiAp(ssid, enctype, mode, signal, status);
                                                ipcNDList.add(n);
                                                if(DEBUG) {
                                                    Log.v(TAG, "ioCtrlHandler, ssid=" + getString(ssid, 0) + ", status=" + status);
                                                }
                                            }
                                        }
                                        if(lis!=null){
                                            lis.onGetIPCWifiList(ipcNDList);
                                        }

                                    }
                                    break;
                                    // set wifi response
                                    case 30 :{
                                        // Reads the first payload byte unsigned; only a positive
                                        // value triggers a callback.
                                        int result = realData.length > 0 ? realData[0] & 0xff : 0;
                                        Log.v(TAG, "ioCtrlHandler, IOCTRL_TYPE_SETWIFI_RESP result:" + result);
                                        if(lis!=null && result >0){
                                            lis.onSetupSuccess();
                                        }
                                    }

                                    break;
                                    // set device password response
                                    case 22 :{
                                        // Needs at least 8 payload bytes. Byte 0 equal to 0
                                        // reports success, 1 gives no callback, and any other
                                        // value reports failure.
                                        if (ioctrlHead.getDataSize()>= 8){
                                            if (realData[0]==  0){
                                                if (lis!=null){
                                                    lis.onUpdatePasswordSuccess();
                                                }
                                            }else if (realData[0] == 1){

                                            }else {
                                                if (lis!=null){
                                                    lis.onUpdatePasswordFail();
                                                }
                                            }
                                        }
                                    }
                                    break;

                                }
                            }
                        }

                    }catch (JSWException e){
                        e.printStackTrace();
                        // Error types 2 and 4 end the thread only when their detail is a
                        // closed-session code from checkSessionClosed; otherwise the loop reads
                        // again. Type 7, an oversized body, always stops the thread. Other types
                        // are ignored.
                        switch (e.getErrorType()){
                            case 2:
                            case 4:
                                if (e.getDetail() instanceof Integer && checkSessionClosed((Integer) e.getDetail())) {

                                    Log.i(TAG,"run: "+ "连接已关闭");
                                    if (lis != null) {
                                        lis.onError(e.getDetail() != null ? String.valueOf(e.getDetail()) : "");
                                    }

                                    runState = false;
                                }
                                break;
                            case 7:
                                Log.i(TAG,"run:revSize > MAX_SIZE_IOCTRL_BUF error");


                                runState = false;
                                if (lis != null) {
                                    lis.onError(e.getDetail() != null ? (String) e.getDetail() : "");
                                }
                                break;
                            default:
                                break;
                        }
                    }




            }
            // If the connection was lost while runState is still true, the session is closed here
            // and the outer loop reconnects. When the loop ended because runState was cleared, the
            // session is left for close().
            if (runState) {
                PPCS_APIs.PPCS_Close(connectSession);
            }

        }
    }

    public void close() {
        PPCS_APIs.PPCS_Close(connectSession);
    }



    /**
     * Handles the authentication header at the start of data. Type 4 reports failure, type 1 is
     * the device's challenge, and type 3 delivers the encrypted session key; other types are
     * ignored.
     */
    public void loginProcess(byte[] data) throws JSWException {

        Ex_AuthHead authHead = new Ex_AuthHead();
        authHead.setData(data);
        int dataLength = 0;

        int type = authHead.getAuthType();
        switch (type) {
            // AUTH_TYPE_FAILED
            case 4:{
                Log.i(TAG,"myDoAuth, AUTH_TYPE_FAILED");
                // The thread stops only when a listener is set, since runState is cleared inside
                // that check.
                if (lis!=null){
                    lis.onP2PConnectFail();
                    runState = false;
                }
            }
            break;
            // AUTH_TYPE_REQ
            case 1:
                Log.i(TAG,"myDoAuth, AUTH_TYPE_REQ");
                byte[] request = new byte[32];
                byte[] password =  defaultConnectPWD.getBytes();
                byte[] value = new byte[20];
                Arrays.fill(request, (byte) 0);

                // The 16-byte challenge follows the 16-byte auth header. It is AES-128 encrypted
                // with the default connect password as key, and 16 bytes of the result are sent
                // back.
                System.arraycopy(data, 16, value, 0, 16);
                dataLength = AESCodec.AES_Encrypt(128, value, 16, password, password.length, request);

                // A non-positive encrypt result sends nothing, so the device gets no reply.
                if(dataLength > 0) {
                    try {
                        BaseIO.sendIOData(connectSession, 2, request, 16,1,true,seesionKey);
                    } catch (JSWException e) {
                        e.printStackTrace();
                        if (lis!=null){
                            lis.onP2PConnectFail();
                            runState = false;
                        }
                    }
                }
                break;
            // AUTH_TYPE_OK
            case 3:{

                Log.i(TAG,"myDoAuth, AUTH_TYPE_OK"+ " date length:"+authHead.getDataSize());
                // The encrypted key takes the 16 bytes after the header, so shorter payloads are
                // ignored with no callback.
                if (authHead.getDataSize()>= 16){
                    byte[] passwordBytes = defaultConnectPWD.getBytes();

                    byte[] dataNo = new byte[16 + 4];
                    System.arraycopy(data, 16, dataNo, 0, 16);

                    //  seesionKey AES 解密
                    byte[] decrySessionKey = new byte[16 + 16];
                    // 解密
                    int sessionRet = AESCodec.AES_Decrypt(128, dataNo, 16, passwordBytes, passwordBytes.length, decrySessionKey);
                    // seesionKey is replaced only when decryption reports a positive length; the
                    // listener below is called in either case with the key as it stands.
                    if (sessionRet > 0) {
                        System.arraycopy(decrySessionKey, 0, this.seesionKey, 0, 32);
                    }

                    if (lis!=null){
                        lis.onP2PConnected(connectSession,seesionKey);
                    }
                }

            }
            break;
            default:
                break;
        }


    }


    /**
     * A session counts as connected only while PPCS_Check returns 0 for it.
     */
    private boolean isConnected(int nSID) {
        st_PPPP_Session sInfo = getPPPPSession(nSID);
        if (sInfo == null) {
            return false;
        }
        return true;
    }


    /**
     * Returns the filled session info on success, or null for any non-zero PPCS_Check result.
     */
    private st_PPPP_Session getPPPPSession(int nSID) {
        st_PPPP_Session SInfo = new st_PPPP_Session();
        if (0 == PPCS_APIs.PPCS_Check(nSID, SInfo)) {
            return SInfo;
        }

        return null;
    }

    // PPCS error codes -11 to -14 mean the session has been closed
    private boolean checkSessionClosed(int errorCode) {
        if (errorCode == -11 //
                || errorCode == -12 //
                || errorCode == -13 //
                || errorCode == -14) {
            return true;
        }
        return false;
    }

    /**
     * Every callback is invoked on the SetupP2PTunnel thread, not on the thread that created it.
     */
    public interface ISetupP2P {
        void onP2PConnected( int sessionID,byte[] key);
        void onP2PConnectFail();

        void onError(String message);

        void onGetIPCWifiList(ArrayList<Ex_SWifiAp> ipcNDList);

        void onSetupSuccess();

        void onUpdatePasswordSuccess();

        void onUpdatePasswordFail();
    }
}
