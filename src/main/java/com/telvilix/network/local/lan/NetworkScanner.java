package com.telvilix.network.local.lan;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.telvilix.App;
import com.telvilix.content.IPDevicesTable;
import com.telvilix.content.MACDevicesTable;
import com.telvilix.network.remote.SharedHttpClient;
import com.telvilix.network.remote.commands.AlulaRequest;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileReader;
import java.io.InputStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

/**
 * Scans the /24 subnet of this device's LAN address: every host is probed, and the reachable ones
 * are stored in the ip_devices table (reachable = 1), linked to their mac_devices row when the
 * kernel's ARP table knows the host's MAC address. Listener callbacks arrive on the main thread.
 */
public class NetworkScanner {

    private static final int HOST_COUNT = 254;
    private static final int PROBE_THREADS = 32;
    private static final int PROBE_TIMEOUT = 1000;
    private static final String ARP_TABLE = "/proc/net/arp";

    private static NetworkScanner sInstance;
    private static final AtomicBoolean sScanning = new AtomicBoolean();

    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private volatile NetworkScanListener mListener;
    private ExecutorService mProbes;

    public interface NetworkScanListener {
        void onScanStarted();

        void onProgressChanged(int progress);

        void onScanComplete();
    }

    public static synchronized NetworkScanner getInstance() {
        if (sInstance == null) {
            sInstance = new NetworkScanner();
        }
        return sInstance;
    }

    public static boolean isScanning() {
        return sScanning.get();
    }

    private NetworkScanner() {
    }

    /**
     * The maker of the device with this MAC address, looked up by the address's first three bytes
     * at the cloud service: GET /api/v1/mac-vendors/{OUI, six hex digits} answers
     * {"data":{"id","type":"mac-vendors","attributes":{"name"}}}. Null when unknown or offline.
     */
    public static String makeAPICall(String macAddress) {
        String base = AlulaRequest.getBaseUrl();
        String oui = macAddress == null ? "" : macAddress.replaceAll("[^0-9A-Fa-f]", "");
        if (base == null || oui.length() < 6) {
            return null;
        }

        HttpsURLConnection conn = null;
        try {
            conn = SharedHttpClient.getInstance().get(base + "/api/v1/mac-vendors/"
                    + oui.substring(0, 6).toUpperCase(Locale.US), AlulaRequest.buildStandardHeaderMap(), null);
            if (conn.getResponseCode() != HttpsURLConnection.HTTP_OK) {
                return null;
            }

            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (InputStream in = conn.getInputStream()) {
                byte[] buffer = new byte[4096];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
            }
            JSONObject attributes = new JSONObject(new String(out.toByteArray(), StandardCharsets.UTF_8))
                    .getJSONObject("data").getJSONObject("attributes");
            String name = attributes.optString("name");
            return TextUtils.isEmpty(name) ? null : name;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /**
     * The IPv4 address of this device's LAN interface, or null without one.
     */
    private static Inet4Address getLocalAddress() {
        try {
            for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!nif.isUp() || nif.isLoopback() || nif.isVirtual()) {
                    continue;
                }
                for (InterfaceAddress address : nif.getInterfaceAddresses()) {
                    InetAddress inet = address.getAddress();
                    if ((inet instanceof Inet4Address) && inet.isSiteLocalAddress()) {
                        return (Inet4Address) inet;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * The first three parts of this device's LAN address with the trailing dot, for example
     * "192.168.1.", or null when not on a LAN.
     */
    public String getIpPrefix() {
        Inet4Address local = getLocalAddress();
        if (local == null) {
            return null;
        }
        String address = local.getHostAddress();
        return address.substring(0, address.lastIndexOf('.') + 1);
    }

    /**
     * MAC addresses of the hosts in the kernel's ARP table, by IP address. Empty where the table
     * cannot be read.
     */
    private static HashMap<String, String> readArpTable() {
        HashMap<String, String> macs = new HashMap<>();
        try (BufferedReader reader = new BufferedReader(new FileReader(ARP_TABLE))) {
            String line = reader.readLine(); // header
            while ((line = reader.readLine()) != null) {
                String[] parts = line.trim().split("\\s+");
                // IP address, HW type, flags, HW address, mask, device; flag 0x2 = complete
                if (parts.length >= 4 && "0x2".equals(parts[2])
                        && !"00:00:00:00:00:00".equals(parts[3])) {
                    macs.put(parts[0], parts[3].toUpperCase(Locale.US));
                }
            }
        } catch (Exception e) {
            // no readable ARP table on this system
        }
        return macs;
    }

    private static void storeHost(ContentResolver resolver, String ip, boolean reachable, String mac) {
        if (reachable && mac != null) {
            ContentValues macValues = new ContentValues();
            macValues.put("lastSeen", System.currentTimeMillis());
            if (resolver.update(Uri.withAppendedPath(MACDevicesTable.CONTENT_URI, mac), macValues, null, null) == 0) {
                macValues.put("_id", Long.parseLong(mac.replace(":", ""), 16));
                macValues.put("macAddress", mac);
                resolver.insert(MACDevicesTable.CONTENT_URI, macValues);
            }
        }

        ContentValues values = new ContentValues();
        values.put("reachable", reachable);
        if (mac != null) {
            values.put("macAddress_fkey", mac);
        }
        if (resolver.update(Uri.withAppendedPath(IPDevicesTable.CONTENT_URI, ip), values, null, null) == 0 && reachable) {
            values.put("ipAddress", ip);
            resolver.insert(IPDevicesTable.CONTENT_URI, values);
        }
    }

    /**
     * Starts a scan unless one is running. The listener replaces the current one.
     */
    public void scanNetwork(NetworkScanListener listener) {
        mListener = listener;

        final String prefix = getIpPrefix();
        if (prefix == null || !sScanning.compareAndSet(false, true)) {
            if (prefix == null) {
                post(l -> l.onScanComplete());
            }
            return;
        }

        final ExecutorService probes = Executors.newFixedThreadPool(PROBE_THREADS);
        mProbes = probes;
        post(l -> l.onScanStarted());

        new Thread(() -> {
            final ContentResolver resolver = App.getInstance().getContentResolver();
            final AtomicInteger done = new AtomicInteger();
            final boolean[] reachable = new boolean[HOST_COUNT + 1];

            for (int host = 1; host <= HOST_COUNT; host++) {
                final int h = host;
                try {
                    probes.execute(() -> {
                        try {
                            reachable[h] = InetAddress.getByName(prefix + h).isReachable(PROBE_TIMEOUT);
                        } catch (Exception e) {
                            reachable[h] = false;
                        }
                        int progress = done.incrementAndGet() * 100 / HOST_COUNT;
                        post(l -> l.onProgressChanged(progress));
                    });
                } catch (Exception rejected) {
                    break; // stopped
                }
            }

            probes.shutdown();
            try {
                probes.awaitTermination(HOST_COUNT * (long) PROBE_TIMEOUT, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }

            // Hosts that ignore the probe but answered ARP count as reachable too.
            if (sScanning.get()) {
                HashMap<String, String> macs = readArpTable();
                for (int host = 1; host <= HOST_COUNT; host++) {
                    String ip = prefix + host;
                    String mac = macs.get(ip);
                    storeHost(resolver, ip, reachable[host] || mac != null, mac);
                }
            }

            sScanning.set(false);
            post(l -> l.onScanComplete());
        }).start();
    }

    public void setNetworkScanListener(NetworkScanListener listener) {
        mListener = listener;
    }

    /**
     * Stops the probes; hosts found so far are not stored.
     */
    public void stopScanning() {
        sScanning.set(false);
        ExecutorService probes = mProbes;
        if (probes != null) {
            probes.shutdownNow();
        }
    }

    private interface Callback {
        void call(NetworkScanListener listener);
    }

    private void post(Callback callback) {
        mMainHandler.post(() -> {
            NetworkScanListener listener = mListener;
            if (listener != null) {
                callback.call(listener);
            }
        });
    }
}
