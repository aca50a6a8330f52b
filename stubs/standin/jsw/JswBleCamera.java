/*
 * Stand-in for a JSW camera in its box, on the Bluetooth LE side of its set-up (the GATT server
 * the app's BTSetupImpl talks to), made from what the app's code sends and expects back. It
 * advertises service data under 0000110c with the 9-byte marker the app's scan looks for, under
 * a name that ends with the middle block of its serial. Its service 0000ff01 holds fc01 (read:
 * the session key), fe01 (read: the DID; write: password change, type 21, and restart, type 79)
 * and one fdNN per access point it sees (read: the 36-byte access point record; write: join it,
 * type 29, after which the record's status byte tells whether it joined). Everything but the
 * session key goes as IOCTRL packets coded with the session key (see JswCamera). Once it has
 * joined a network it is on it as a P2P camera (a new JswCamera in JswCameras) with the password
 * it has then. The radio between the phone and this camera (scan, connect, the GATT calls) is
 * whatever runs the app: it hands the app's callback to answer().
 */
package standin.jsw;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.crypto.Cipher;

public final class JswBleCamera {

    private static final UUID SERVICE = uuid("ff01");
    private static final UUID SESSION_KEY = uuid("fc01");
    private static final UUID DEVICE_ID = uuid("fe01");
    /** The service data the app's scan looks for (BTSetupImpl), passed on as the bytes it holds. */
    private static final byte[] MARKER = {0x38, 0x36, 0x37, 0x31, 0x30, 0x38, 0x35, 0x31, 0};

    private static final SecureRandom sRandom = new SecureRandom();

    private final String mDid;
    private final String mAddress;
    private String mPassword;
    /** The networks the camera sees (SSID, password), strongest first. */
    private final Map<String, String> mNetworks = new LinkedHashMap<>();
    private String mSsid;
    private String mWifiPassword;
    private byte[] mSessionKey;
    private final BluetoothGattService mService = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
    private final List<BluetoothGattCharacteristic> mAccessPoints = new ArrayList<>();
    private int mRestarts;

    /** A camera with its factory password, its Bluetooth address, and the networks it sees. */
    public JswBleCamera(String did, String password, String address, Map<String, String> networks) {
        mDid = did;
        mPassword = password;
        mAddress = address;
        mNetworks.putAll(networks);
        int read = BluetoothGattCharacteristic.PROPERTY_READ;
        int readWrite = read | BluetoothGattCharacteristic.PROPERTY_WRITE;
        int permissions = BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE;
        mService.addCharacteristic(new BluetoothGattCharacteristic(SESSION_KEY, read, permissions));
        mService.addCharacteristic(new BluetoothGattCharacteristic(DEVICE_ID, readWrite, permissions));
        for (int i = 1; i <= mNetworks.size(); i++) {
            BluetoothGattCharacteristic accessPoint = new BluetoothGattCharacteristic(
                    uuid(String.format("fd%02x", i)), readWrite, permissions);
            mAccessPoints.add(accessPoint);
            mService.addCharacteristic(accessPoint);
        }
    }

    private static UUID uuid(String shortId) {
        return UUID.fromString("0000" + shortId + "-0000-1000-8000-00805f9b34fb");
    }

    public String getAddress() {
        return mAddress;
    }

    /** Its Bluetooth name: the app matches it against the middle block of the serial. */
    public String getName() {
        return "IPC_" + mDid.split("-")[1];
    }

    /** What it advertises: flags, the service data the app looks for, its name. */
    public byte[] getAdvertisement() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(2);
        out.write(0x01);
        out.write(0x06);
        out.write(3 + MARKER.length);
        out.write(0x16);
        out.write(0x0c);
        out.write(0x11);
        out.write(MARKER, 0, MARKER.length);
        byte[] name = getName().getBytes(StandardCharsets.UTF_8);
        out.write(1 + name.length);
        out.write(0x09);
        out.write(name, 0, name.length);
        return out.toByteArray();
    }

    public BluetoothGattService getService() {
        return mService;
    }

    public synchronized String getPassword() {
        return mPassword;
    }

    public synchronized String getSsid() {
        return mSsid;
    }

    public synchronized int getRestarts() {
        return mRestarts;
    }

    /** A phone connects: a new session key, and what each characteristic reads with it. */
    public synchronized void connected() {
        mSessionKey = new byte[16];
        sRandom.nextBytes(mSessionKey);
        mService.getCharacteristic(SESSION_KEY).setValue(mSessionKey.clone());
        refresh();
    }

    private void refresh() {
        byte[] did = new byte[64];
        JswCamera.put(did, 0, mDid, 64);
        mService.getCharacteristic(DEVICE_ID).setValue(encode(0, did));
        int i = 0;
        for (String ssid : mNetworks.keySet()) {
            byte[] record = new byte[36];
            JswCamera.put(record, 0, ssid, 32);
            record[32] = 1;
            record[33] = (byte) (mNetworks.get(ssid).isEmpty() ? 1 : 6);
            record[34] = (byte) (90 - 10 * i);
            record[35] = (byte) (ssid.equals(mSsid) ? 1 : 0);
            mAccessPoints.get(i++).setValue(encode(28, record));
        }
    }

    /** The app wrote the characteristic: the camera acts on it, and reads answer from then on. */
    public synchronized void written(BluetoothGattCharacteristic characteristic) {
        byte[] packet = characteristic.getValue();
        if (mSessionKey == null || packet == null || packet.length < 16) {
            return;
        }
        byte[] head = JswCamera.aes(Cipher.DECRYPT_MODE, mSessionKey, Arrays.copyOf(packet, 16));
        int type = JswCamera.u16(head, 0);
        int size = Math.min(JswCamera.u16(head, 2), packet.length - 16);
        byte[] data = new byte[size];
        for (int i = 0; i < size; i++) {
            data[i] = (byte) (packet[16 + i] ^ head[4]);
        }
        int accessPoint = mAccessPoints.indexOf(characteristic);
        if (characteristic.getUuid().equals(DEVICE_ID) && type == 21 && size >= 64) {
            if (JswCamera.text(data, 0, 32).equals(mPassword)) {
                mPassword = JswCamera.text(data, 32, 32);
            }
        } else if (characteristic.getUuid().equals(DEVICE_ID) && type == 79) {
            mRestarts++;
        } else if (accessPoint >= 0 && type == 29 && size >= 96) {
            String ssid = JswCamera.text(data, 0, 32);
            String password = JswCamera.text(data, 32, 64);
            if (ssid.equals(new ArrayList<>(mNetworks.keySet()).get(accessPoint))
                    && password.equals(mNetworks.get(ssid))) {
                mSsid = ssid;
                mWifiPassword = password;
            }
        }
        refresh();
        if (mSsid != null) {
            // on the network as a P2P camera, with the password it has now
            JswCamera camera = new JswCamera(mDid, mPassword);
            for (String ssid : mNetworks.keySet()) {
                camera.addAccessPoint(ssid);
            }
            JswCameras.add(camera).joinWifi(mSsid, mWifiPassword);
        }
    }

    /** An IOCTRL packet coded with the session key. */
    private byte[] encode(int type, byte[] payload) {
        byte xor = (byte) sRandom.nextInt(256);
        byte[] head = new byte[16];
        JswCamera.putU16(head, 0, type);
        JswCamera.putU16(head, 2, payload.length);
        head[4] = xor;
        byte[] packet = new byte[16 + payload.length];
        System.arraycopy(JswCamera.aes(Cipher.ENCRYPT_MODE, mSessionKey, head), 0, packet, 0, 16);
        for (int i = 0; i < payload.length; i++) {
            packet[16 + i] = (byte) (payload[i] ^ xor);
        }
        return packet;
    }

    /**
     * The app's GATT callback as this camera's answers reach it: a write reaches the camera
     * before the app hears it is done; the rest passes as it is.
     */
    public BluetoothGattCallback answer(BluetoothGattCallback app) {
        return new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
                app.onConnectionStateChange(gatt, status, newState);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt gatt, int status) {
                app.onServicesDiscovered(gatt, status);
            }

            @Override
            public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                app.onCharacteristicRead(gatt, characteristic, status);
            }

            @Override
            public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value, int status) {
                app.onCharacteristicRead(gatt, characteristic, value, status);
            }

            @Override
            public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
                app.onCharacteristicChanged(gatt, characteristic);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                written(characteristic);
                app.onCharacteristicWrite(gatt, characteristic, status);
            }
        };
    }
}
