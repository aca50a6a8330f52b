// Stand-in for the P2P library of the JSW cameras (com.p2p.pppp_api.PPCS_APIs, native), which
// Maven Central does not serve. It keeps the library's calls and result codes as the callers test
// them (0 success, -1 not initialised, -3 timeout, -4 invalid device id, -6 device not online,
// -11 no such session, -12 session closed by the device). A session carries the bytes of its
// channels (0 IOCTRL, 1 device to app, 2 app to device) to the in-process camera stand-in of the
// device id (standin.jsw.JswCameras). The init strings it is given are passed on untouched.
package com.p2p.pppp_api;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;
import java.util.Enumeration;
import java.util.regex.Pattern;

import standin.jsw.JswCamera;
import standin.jsw.JswCameras;

public class PPCS_APIs {
    private static final int OK = 0;
    private static final int NOT_INITIALIZED = -1;
    private static final int INVALID_DEVICE_ID = -4;
    private static final int DEVICE_OFFLINE = -6;
    private static final int TIMEOUT = -3;
    private static final int NO_SUCH_SESSION = -11;
    private static final int SESSION_CLOSED = -12;

    // A device id: letters, a number and check letters, optionally split by separators.
    private static final Pattern DID = Pattern.compile("[A-Za-z]+\\W*\\d+\\W*[A-Za-z]+");

    private static byte[] sInitString;

    public static synchronized int PPCS_Initialize(byte[] initString) {
        if (initString == null || initString.length == 0) {
            return NOT_INITIALIZED;
        }
        sInitString = initString.clone();
        return OK;
    }

    public static synchronized int PPCS_DeInitialize() {
        sInitString = null;
        return OK;
    }

    /**
     * Fills in the LAN address of this host. No P2P server answers here, so the WAN side stays
     * unknown and the internet flag unset.
     */
    public static int PPCS_NetworkDetect(st_PPPP_NetInfo netInfo, int udpPort) {
        if (!isInitialized()) {
            return NOT_INITIALIZED;
        }
        InetAddress lan = findLanAddress();
        if (lan != null) {
            byte[] text = lan.getHostAddress().getBytes();
            System.arraycopy(text, 0, netInfo.MyLanIP, 0, Math.min(text.length, netInfo.MyLanIP.length));
        }
        netInfo.LanPort = udpPort;
        return OK;
    }

    /**
     * Opens a session to the device; returns the session handle, or a negative error.
     */
    public static int PPCS_Connect(String did, byte enableLanSearch, int udpPort) {
        if (!isInitialized()) {
            return NOT_INITIALIZED;
        }
        if (did == null || !DID.matcher(did.trim()).matches()) {
            return INVALID_DEVICE_ID;
        }
        int session = JswCameras.open(did);
        return session < 0 ? DEVICE_OFFLINE : session;
    }

    /** 0 while the session is open (a direct P2P one), else an error. */
    public static int PPCS_Check(int session, st_PPPP_Session info) {
        JswCamera.Link link = JswCameras.session(session);
        if (link == null) {
            return sessionError();
        }
        return link.isOpen() ? OK : SESSION_CLOSED;
    }

    public static int PPCS_Close(int session) {
        return JswCameras.close(session) == null ? sessionError() : OK;
    }

    /**
     * Reads up to size[0] bytes of a channel into buffer, waiting up to timeoutMs for some;
     * size[0] receives the bytes read.
     */
    public static int PPCS_Read(int session, byte channel, byte[] buffer, int[] size, int timeoutMs) {
        int want = Math.min(size[0], buffer.length);
        size[0] = 0;
        JswCamera.Link link = JswCameras.session(session);
        if (link == null) {
            return sessionError();
        }
        int read;
        try {
            read = link.read(channel, buffer, want, timeoutMs);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return TIMEOUT;
        }
        if (read == -1) {
            return TIMEOUT;
        }
        if (read < 0) {
            return SESSION_CLOSED;
        }
        size[0] = read;
        return OK;
    }

    /** Sends size bytes of data on a channel; returns the bytes sent, or an error. */
    public static int PPCS_Write(int session, byte channel, byte[] data, int size) {
        JswCamera.Link link = JswCameras.session(session);
        if (link == null) {
            return sessionError();
        }
        int written = link.write(channel, data, size);
        return written < 0 ? SESSION_CLOSED : written;
    }

    private static synchronized boolean isInitialized() {
        return sInitString != null;
    }

    private static int sessionError() {
        return isInitialized() ? NO_SUCH_SESSION : NOT_INITIALIZED;
    }

    private static InetAddress findLanAddress() {
        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            if (interfaces == null) {
                return null;
            }
            for (NetworkInterface nif : Collections.list(interfaces)) {
                if (!nif.isUp() || nif.isLoopback()) {
                    continue;
                }
                for (InetAddress address : Collections.list(nif.getInetAddresses())) {
                    if (address instanceof Inet4Address && address.isSiteLocalAddress()) {
                        return address;
                    }
                }
            }
        } catch (SocketException e) {
            // No interfaces to look at.
        }
        return null;
    }
}
