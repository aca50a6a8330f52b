package com.telvilix.network.local.lan;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.net.DhcpInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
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
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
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
 * Scans the subnet of this device's Wi-Fi address (within its /24): every host is probed, and the reachable ones
 * are stored in the ip_devices table (reachable = 1), linked to their mac_devices row when the
 * kernel's ARP table knows the host's MAC address. Listener callbacks arrive on the main thread.
 */
public class NetworkScanner {

    private static final int PROBE_THREADS = 32;
    private static final int PROBE_TIMEOUT = 1000;
    private static final String ARP_TABLE = "/proc/net/arp";

    private static NetworkScanner sInstance;
    private static final AtomicBoolean sScanning = new AtomicBoolean();

    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private volatile NetworkScanListener mListener;
    private volatile ExecutorService mProbes;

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
     * The DHCP lease of the Wi-Fi network the device is on, or null when it has none.
     */
    private static DhcpInfo getDhcpInfo() {
        WifiManager wifi = (WifiManager) App.getInstance().getApplicationContext()
                .getSystemService(Context.WIFI_SERVICE);
        DhcpInfo info = wifi == null ? null : wifi.getDhcpInfo();
        return (info == null || info.ipAddress == 0) ? null : info;
    }

    /**
     * DhcpInfo keeps an address with its first byte lowest; this turns it into a number whose
     * first byte is highest, so that hosts of a subnet count up.
     */
    private static long toHostOrder(int address) {
        return Integer.toUnsignedLong(Integer.reverseBytes(address));
    }

    private static String toDotted(long address) {
        return ((address >>> 24) & 0xff) + "." + ((address >>> 16) & 0xff) + "."
                + ((address >>> 8) & 0xff) + "." + (address & 0xff);
    }

    /**
     * The addresses to probe: the hosts of the device's subnet (DHCP address and netmask) that
     * share its first three parts, without the subnet's network and broadcast addresses. A /32
     * lease gives the device's own address alone.
     */
    private static String[] getScanAddresses(DhcpInfo info) {
        long address = toHostOrder(info.ipAddress);
        long mask = info.netmask == 0 ? 0xffffff00L : toHostOrder(info.netmask);
        long first = Math.max(address & mask, address & 0xffffff00L);
        long last = Math.min((address & mask) | (~mask & 0xffffffffL), address | 0xffL);
        if (last - first >= 2) {
            first++;
            last--;
        }
        String[] addresses = new String[(int) (last - first + 1)];
        for (int i = 0; i < addresses.length; i++) {
            addresses[i] = toDotted(first + i);
        }
        return addresses;
    }

    /**
     * The first three parts of this device's LAN address with the trailing dot, for example
     * "192.168.1.", or null when not on a LAN.
     */
    public String getIpPrefix() {
        DhcpInfo info = getDhcpInfo();
        if (info == null) {
            return null;
        }
        String address = toDotted(toHostOrder(info.ipAddress));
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
        } else if (reachable) {
            // not in the ARP table: the MAC address the host's IP row is linked to, if any
            ContentValues seen = new ContentValues();
            seen.put("lastSeen", System.currentTimeMillis());
            resolver.update(MACDevicesTable.CONTENT_URI, seen,
                    "macAddress IN (SELECT macAddress_fkey FROM ip_devices WHERE ipAddress = ?)", new String[]{ip});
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
    public synchronized void scanNetwork(NetworkScanListener listener) {
        mListener = listener;

        final DhcpInfo info = getDhcpInfo();
        if (info == null || !sScanning.compareAndSet(false, true)) {
            if (info == null) {
                post(l -> l.onScanComplete());
            }
            return;
        }

        final String[] hosts = getScanAddresses(info);
        final ExecutorService probes = Executors.newFixedThreadPool(Math.min(PROBE_THREADS, hosts.length));
        mProbes = probes;
        post(l -> l.onScanStarted());

        new Thread(() -> {
            final ContentResolver resolver = App.getInstance().getContentResolver();
            final AtomicInteger done = new AtomicInteger();
            final boolean[] reachable = new boolean[hosts.length];

            for (int host = 0; host < hosts.length; host++) {
                final int h = host;
                try {
                    probes.execute(() -> {
                        try {
                            reachable[h] = InetAddress.getByName(hosts[h]).isReachable(PROBE_TIMEOUT);
                        } catch (Exception e) {
                            reachable[h] = false;
                        }
                        int progress = done.incrementAndGet() * 100 / hosts.length;
                        post(l -> l.onProgressChanged(progress));
                    });
                } catch (Exception rejected) {
                    break; // stopped
                }
            }

            probes.shutdown();
            try {
                probes.awaitTermination(hosts.length * (long) PROBE_TIMEOUT, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }

            // Hosts that ignore the probe but answered ARP count as reachable too.
            if (sScanning.get() && mProbes == probes) {
                HashMap<String, String> macs = readArpTable();
                for (int host = 0; host < hosts.length; host++) {
                    String mac = macs.get(hosts[host]);
                    storeHost(resolver, hosts[host], reachable[host] || mac != null, mac);
                }
            }

            synchronized (NetworkScanner.this) {
                if (mProbes != probes) {
                    return; // a newer scan has taken over
                }
                sScanning.set(false);
            }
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
