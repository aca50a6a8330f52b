/*
 * Discovers devices on the local network by broadcasting a 32-byte UDP query on port 7200 and
 * collecting the replies. searchLAN works on a new thread: it opens the shared socket and sends
 * the query up to three times. After each send, receiveBroadcastPackage reads replies until a read
 * times out or twenty have been handled. Each reply is checked by checksum and XOR-decoded if its
 * header asks for it. Its device ID is kept if it fits the ID pattern and is not already in
 * mResultList. The socket is closed and the callback gets the list when the thread finishes.
 */
package com.norromex.setup.support;

import android.text.TextUtils;
import android.util.Log;

import com.norromex.JSWSmartCameraSDK;
import com.p2p.extend.Packet;
import com.p2p.pppp_api.SearchLAN_Result;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SearchDID {
    /**
     * Results of the current search. The list is cleared at the start of each searchLAN and handed
     * to the callback as this same instance, so a later search empties a list a caller may still
     * hold.
     */
    private final List<SearchLAN_Result> mResultList = new ArrayList<>();

    /**
     * Lazily creates the one shared instance; the class lock stops two threads from both seeing
     * null and building separate instances.
     */
    public static SearchDID getInstance() {
        synchronized (SearchDID.class) {
            if (sInstance == null) {
                sInstance = new SearchDID();
            }
        }
        return sInstance;
    }

    /**
     * XORs the data as big-endian 32-bit words and inverts the result. The length must be a
     * multiple of 4 or the last arraycopy throws; the 32-byte query and the 124-byte receive
     * buffer both are. A packet carries C = ~X, where X is the XOR of its other words, so XOR over
     * the whole packet gives X ^ ~X = 0xFFFFFFFF, and the inversion yields 0.
     */
    private byte[] calcCheckSum(byte[] data) {
        int checkSum = 0;
        for (int i = 0; i < data.length; i += 4) {
            byte[] temp = new byte[4];
            System.arraycopy(data, i, temp, 0, 4);
            checkSum ^= Packet.byteArrayToInt_Big(temp);
        }
        checkSum = ~checkSum;
        byte[] checkSumBytes = Packet.intToByteArray_Big(checkSum);
        return checkSumBytes;
    }

    /**
     * Returns 0 for a packet whose embedded checksum is consistent, which is the test
     * receiveBroadcastPackage uses to accept replies.
     */
    private int calc_checksum(byte[] data) {
        return Packet.byteArrayToInt_Big(calcCheckSum(data));
    }

    private boolean checkDidIsInList(String did) {
        for (SearchLAN_Result result : mResultList) {
            if (did.equals(result.getDeviceId())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Accepts 4 letters, 6 digits and 5 letters, either with dashes (17 chars, e.g.
     * ABCD-123456-EFGHI) or without (15 chars). The checked length equals the pattern's length, so
     * find() can only match the whole string. Null or empty input returns false, which also
     * rejects replies whose checksum failed and left did null.
     */
    private boolean checkDidPattern(String did) {
        if (TextUtils.isEmpty(did))
            return false;

        if (did.length() == 17) {
            Pattern pattern = Pattern.compile("[a-zA-Z]{4}-[0-9]{6}-[a-zA-Z]{5}");
            Matcher matcher = pattern.matcher(did);
            return matcher.find();

        } else if (did.length() == 15) {
            Pattern pattern = Pattern.compile("[a-zA-Z]{4}[0-9]{6}[a-zA-Z]{5}");
            Matcher matcher = pattern.matcher(did);
            return matcher.find();
        }

        return false;
    }

    /**
     * Decodes with the platform charset and trims chars up to space, including NUL padding, from
     * both ends; returns an empty string for null or empty input.
     */
    private String getDeviceId(byte[] data) {
        if (data == null || data.length == 0) {
            return "";
        }

        return (new String(data)).trim();
    }

    private String getModelName(byte[] data) {
        if (data == null || data.length == 0) {
            return "";
        }

        return (new String(data)).trim();
    }

    /**
     * Builds the query with the configured header at offset 0, the length 32 as a big-endian short
     * at bytes 4-5, and the checksum at bytes 24-27. The header is copied first, so if it is
     * longer than 4 bytes, its bytes 4-5 are overwritten by the size.
     */
    private byte[] getQuery() {
        byte query[] = new byte[32];
        byte[] header = JSWSmartCameraSDK.getInstance().getSearchDIDConfig().getBytes();
        byte[] size = Packet.shortToByteArray_Big((short) 32);

        System.arraycopy(header, 0, query, 0, header.length);
        System.arraycopy(size, 0, query, 4, size.length);

        // The checksum is computed while bytes 24-27 are still zero, so once it is written there,
        // calc_checksum of the whole query is 0.
        byte[] checksum = calcCheckSum(query);
        System.arraycopy(checksum, 0, query, 24, checksum.length);


        return query;
    }

    /**
     * Reads replies into the shared sPacket for up to MAX_RECEIVE_DEVICES rounds; rejected or
     * duplicate replies count toward that limit too. The socket timeout set in searchLAN surfaces
     * as an IOException, so the first read that waits 350 ms without a reply ends the loop.
     */
    private void receiveBroadcastPackage() {
        int receiveDevices = 0;
        while (receiveDevices < MAX_RECEIVE_DEVICES) {
            try {
                Thread.sleep(300);
            } catch (InterruptedException e) {
                break;
            }
            byte[] byteCamReceive = new byte[MAX_RECEIVE_DATA_LENGTH];
            sPacket = new DatagramPacket(byteCamReceive, byteCamReceive.length);
            sPacket.setLength(MAX_RECEIVE_DATA_LENGTH);

            try {
                sSocket.receive(sPacket);
                if (sPacket == null || sPacket.getAddress() == null) {
                    return;
                }

                String deviceIP = sPacket.getAddress().toString();
                // Drops the first character of InetAddress.toString(), which is the '/' before the
                // literal address when no host name is set.
                deviceIP = deviceIP.substring(1, deviceIP.length());
                byte[] data = sPacket.getData();
                String headType = new String(data, 0, 4, "UTF-8");
                // A header shorter than 4 bytes is NUL-padded; removing the NULs lets it compare
                // equal to the constants.
                headType = headType.replaceAll("\0", "");

                int headSize = Packet.byteArrayToShort_Big(data, 4);
                String did = null, mode = null;
                if (headType.equals(SEARCH_RESP)) {
                    int calc_check_sum = calc_checksum(data);
                    if (calc_check_sum == 0) {
                        did = getDeviceId(data);
                        mode = getModelName(data);
                    }

                } else if (headType.equals(SEARCH_ENCRY_RESP)) {
                    int calc_check_sum = calc_checksum(data);
                    if (calc_check_sum == 0) {
                        // Encrypted replies carry a one-byte XOR key at offset 6. Bytes from 16 up
                        // to the trailing 4-byte checksum are decoded in place, after the checksum
                        // has been verified on the encoded bytes.
                        byte xor = data[6];
                        for (int i = 16; i < data.length - 4; i++) {
                            data[i] = (byte) (data[i] ^ xor);
                        }

                        did = getDeviceId(data);
                        mode = getModelName(data);
                    }
                }

                // did stays null for unknown headers or bad checksums, and checkDidPattern rejects
                // null, so only validated replies reach the list; IDs already present are skipped.
                if (checkDidPattern(did)) {
                    if (!checkDidIsInList(did)) {
                        mResultList.add(new SearchLAN_Result(did.getBytes(), mode, deviceIP));
                    }
                }

            } catch (IOException e) {
                // Also reached on a receive timeout; breaking returns control to searchLAN, which
                // decides whether to broadcast again.
                Log.e(TAG, "IOException: Receive packet fail! " + e.getMessage());
                break;
            }

            receiveDevices++;
        }
    }

    /**
     * Returns at once; the callback runs on the worker thread, not the caller's.
     */
    public void searchLAN(final SearchDID.SearchLANCallback callback) {
        mResultList.clear();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (sSocket == null) {
                        // Bound to the same port the query goes to, so replies sent to that port
                        // arrive on this socket.
                        sSocket = new DatagramSocket(UDP_SERVER_PORT);
                    }
                    sSocket.setSoTimeout(350);
                    InetAddress serverAddress = InetAddress.getByName("255.255.255.255");
                    int retries = 3;
                    // Up to three broadcasts; the loop stops after the first round that found any
                    // device.
                    while (retries-- > 0) {
                        byte query[] = getQuery();
                        sPacket = new DatagramPacket(query, query.length, serverAddress,
                                UDP_SERVER_PORT);
                        sSocket.setBroadcast(true);
                        sSocket.send(sPacket);

                        receiveBroadcastPackage();
                        if (mResultList.size() > 0) {
                            break;
                        }
                    }
                } catch (SocketException e) {
                    Log.e(TAG, "SocketException: Broadcast fail! " + e.getMessage());
                } catch (IOException e) {
                    Log.e(TAG, "IOException: Receive packet fail! " + e.getMessage());
                } catch (NullPointerException e) {
                    Log.e(TAG, "NullPointerException: Receive packet fail! " + e.getMessage());
                }

                // Runs after success or any caught exception, so the socket is closed and reset
                // before the callback, and the next search creates a new one.
                if (sSocket != null) {
                    sSocket.close();
                    sSocket = null;
                }
                callback.onFetchDeviceListCompleted(mResultList);
            }
        }).start();
    }

    public interface SearchLANCallback {
        void onFetchDeviceListCompleted(List<SearchLAN_Result> mResultList);
    }

    private byte[] unPackResp(byte[] raw) {
        byte[] xorData = new byte[raw.length];
        byte[] checkSum = new byte[4];

        System.arraycopy(raw, raw.length - 4, checkSum, 0, 4);
        Log.d(TAG, "checkSum = " + Arrays.toString(checkSum));
        Log.d(TAG, "raw = " + Arrays.toString(raw));

        for (int i = 8; i < raw.length; i += 4) {
            byte[] temp = new byte[4];
            System.arraycopy(raw, i, temp, 0, 4);
            Log.v(TAG, "pos = " + i + " data = " + Arrays.toString(temp) + " xor " + Arrays.toString(checkSum));
            for (int j = 0; j < 4; j++) {
                temp[j] ^= checkSum[j];
            }

            Log.v(TAG, "= " + Arrays.toString(temp));
            System.arraycopy(temp, 0, xorData, i, 4);
        }

        Log.d(TAG, "xor raw = " + Arrays.toString(xorData));

        return xorData;
    }

    private static SearchDID sInstance;
    private final static String TAG = SearchDID.class.getSimpleName();
    private static final boolean DEBUG = false;
    private static DatagramSocket sSocket;
    private static DatagramPacket sPacket;
    private final static String SEARCH_RESP = "WAI1";
    private final static String SEARCH_ENCRY_RESP = "WAI9";
    private static final int MAX_RECEIVE_DATA_LENGTH = 124;
    private static final int MAX_RECEIVE_DEVICES = 20;
    private static final int UDP_SERVER_PORT = 7200;
}
