/*
 * Bound Android service that holds at most one BluetoothGatt connection and turns its asynchronous
 * callbacks into LocalBroadcastManager intents. A client binds, calls initialize(), then
 * connect(address). Connection, discovery, read, notification and write results later arrive as
 * ACTION_* broadcasts. Characteristic broadcasts carry a Bundle under BUNDLE, with the UUID under
 * BUNDLE_NAME and the value under EXTRA_DATA. Unbinding closes the connection.
 */
package com.norromex.setup.support;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.List;
import java.util.UUID;

public class BluetoothLeService extends Service {
    public static final String ACTION_GATT_CONNECTED = "bluetooth.le.ACTION_GATT_CONNECTED";
    public static final String ACTION_GATT_DISCONNECTED = "bluetooth.le.ACTION_GATT_DISCONNECTED";
    public static final String ACTION_GATT_SERVICES_DISCOVERED = "bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED";
    public static final String ACTION_DATA_AVAILABLE = "bluetooth.le.ACTION_DATA_AVAILABLE";
    public static final String EXTRA_DATA = "bluetooth.le.EXTRA_DATA";
    public static final UUID UUID_HEART_RATE_MEASUREMENT = UUID.fromString("0000fb01-0000-1000-8000-00805f9b34fb");
    public static final String ACTION_DATA_WRITTEN = "bluetooth.le.ACTION_DATA_WRITED";
    /**
     * broadcastUpdate writes these keys as literal strings, so a changed constant here must be
     * changed there too, or receivers find nothing.
     */
    public static final String BUNDLE = "bluetooth.le.bundle";
    public static final String BUNDLE_SESSION_KEY = "bluetooth.le.bundle.SESSION_KEY";
    public static final String BUNDLE_DEVICE_ID = "bluetooth.le.bundle.DEVICE_ID";
    public static final String BUNDLE_WIFI_LIST = "bluetooth.le.bundle.WIFI_LIST";
    public static final String BUNDLE_NAME = "bluetooth.le.bundle.NAME";
    private static final String TAG = "BluetoothLeService";
    private static final boolean DEBUG = false;
    private static final int STATE_DISCONNECTED = 0;
    private static final int STATE_CONNECTING = 1;
    private static final int STATE_CONNECTED = 2;
    private final IBinder mBinder = new BluetoothLeService.LocalBinder();

    private BluetoothAdapter mBluetoothAdapter;
    private BluetoothGatt mBluetoothGatt;
    private String mBluetoothDeviceAddress;
    private BluetoothManager mBluetoothManager;
    /**
     * Holds a STATE_* value: connect sets connecting, and the GATT callback sets connected or
     * disconnected.
     */
    private int mConnectionState = 0;
    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        // newState 2 is the platform's connected state and 0 its disconnected state; any other
        // state changes nothing here.
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (newState == 2) {
                mConnectionState = 2;
                broadcastUpdate(ACTION_GATT_CONNECTED);
                // discoverServices is called inside this log message. Removing the line would also
                // stop discovery, and ACTION_GATT_SERVICES_DISCOVERED would never be sent.
                Log.i(TAG, "Connected to GATT server, Attempting to start service discovery:" + mBluetoothGatt.discoverServices());
            } else if (newState == 0) {
                mConnectionState = 0;
                Log.i(TAG, "Disconnected from GATT server.");
                broadcastUpdate(ACTION_GATT_DISCONNECTED);
            }
        }


        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // Status 0 is success. On failure only a warning is logged, so listeners receive no
            // broadcast.
            if (status == 0) {
                broadcastUpdate(ACTION_GATT_SERVICES_DISCOVERED);
            } else {
                Log.w(TAG, "onServicesDiscovered received: " + status);
            }

        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            if (status == 0) {
                broadcastUpdate(ACTION_DATA_AVAILABLE, characteristic);
            }

        }

        // Notifications share ACTION_DATA_AVAILABLE with reads, so receivers can tell them apart
        // only by the UUID under BUNDLE_NAME.
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            broadcastUpdate(ACTION_DATA_AVAILABLE, characteristic);
        }

        // After a successful Wi-Fi list write, the same characteristic is read back and the result
        // arrives through onCharacteristicRead; a failed write is broadcast as
        // ACTION_DATA_WRITTEN. A device ID write is broadcast as ACTION_DATA_WRITTEN whatever its
        // status. Writes to other characteristics broadcast nothing.
        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            Log.w(TAG, "onCharacteristicWrite, status=" + status + " name=" + BleGattAttributes.lookup(characteristic.getUuid().toString(), " Unknow"));
            if (characteristic.getUuid().toString().startsWith("0000fd")) {
                if (status == 0) {
                    readCharacteristic(characteristic);
                } else {
                    broadcastUpdate(ACTION_DATA_WRITTEN, characteristic);
                }
            } else if (characteristic.getUuid().toString().equals("0000fe01-0000-1000-8000-00805f9b34fb")) {
                broadcastUpdate(ACTION_DATA_WRITTEN, characteristic);
            }

        }
    };

    public BluetoothLeService() {
    }

    private void broadcastUpdate(String action) {
        Intent intent = new Intent(action);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }




    private void broadcastUpdate(String action, BluetoothGattCharacteristic characteristic) {
        Intent intent = new Intent(action);
        Bundle bundle = new Bundle();
        byte[] data = characteristic.getValue();
        bundle.putString("bluetooth.le.bundle.NAME", characteristic.getUuid().toString());
        bundle.putByteArray("bluetooth.le.EXTRA_DATA", data);

        intent.putExtra("bluetooth.le.bundle", bundle);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    public IBinder onBind(Intent intent) {
        return this.mBinder;
    }

    /**
     * Closing here releases the GATT client, so a later connect to the same address builds a new
     * connection.
     */
    public boolean onUnbind(Intent intent) {
        this.close();
        return super.onUnbind(intent);
    }

    /**
     * Must succeed before the GATT methods, because each of them checks mBluetoothAdapter. The
     * manager is looked up once, but the adapter is fetched on every call.
     */
    public boolean initialize() {
        if (this.mBluetoothManager == null) {
            this.mBluetoothManager = (BluetoothManager)this.getSystemService(Context.BLUETOOTH_SERVICE);
            if (this.mBluetoothManager == null) {
                Log.e("BluetoothLeService", "Unable to initialize BluetoothManager.");

                return false;
            }
        }

        this.mBluetoothAdapter = this.mBluetoothManager.getAdapter();
        if (this.mBluetoothAdapter == null) {
            Log.e("BluetoothLeService", "Unable to obtain a BluetoothAdapter.");

            return false;
        } else {
            return true;
        }
    }

    /**
     * True means an attempt was started, not completed; completion arrives as
     * ACTION_GATT_CONNECTED. The same address with a live BluetoothGatt reconnects that object.
     * Any other address closes the current one first, then connects with autoConnect false.
     */
    public boolean connect(String address) {
        if (this.mBluetoothAdapter != null && address != null) {
            BluetoothDevice device;
            if (address.equals(this.mBluetoothDeviceAddress) && this.mBluetoothGatt != null) {
                Log.d("BluetoothLeService", "Trying to use an existing mBluetoothGatt for connection.");
                if (this.mBluetoothGatt.connect()) {
                    this.mConnectionState = 1;
                    return true;
                } else {
                    return false;
                }
            } else {
                device = this.mBluetoothAdapter.getRemoteDevice(address);
                if (device == null) {
                    Log.w("BluetoothLeService", "Device not found.  Unable to connect.");
                    return false;
                } else {
                    this.close();
                    this.mBluetoothGatt = device.connectGatt(this, false, this.mGattCallback);
                    Log.d("BluetoothLeService", "Trying to create a new connection.");
                    this.mBluetoothDeviceAddress = address;
                    mConnectionState = STATE_CONNECTING;
                    return true;
                }
            }
        } else {
            Log.w("BluetoothLeService", "BluetoothAdapter not initialized or unspecified address.");
            return false;
        }
    }

    /**
     * Keeps the BluetoothGatt object, so a later connect with the same address can reuse it.
     */
    public void disconnect() {
        if (this.mBluetoothAdapter != null && this.mBluetoothGatt != null) {
            this.mBluetoothGatt.disconnect();
        } else {
            Log.w("BluetoothLeService", "BluetoothAdapter not initialized");
        }
    }
    /**
     * Nulling the field makes the later GATT calls log a warning and return.
     */
    public void close() {
        if (this.mBluetoothGatt == null) {
            return;
        }
        this.mBluetoothGatt.close();
        this.mBluetoothGatt = null;
    }

    public void readCharacteristic(BluetoothGattCharacteristic characteristic) {
        if (this.mBluetoothAdapter != null && this.mBluetoothGatt != null) {
            this.mBluetoothGatt.readCharacteristic(characteristic);
        } else {
            Log.w("BluetoothLeService", "readCharacteristic, BluetoothAdapter not initialized");
        }

    }
    /**
     * The caller must set the characteristic's value first. The result only says whether the write
     * was queued; the outcome arrives in onCharacteristicWrite.
     */
    public boolean writeCharacteristic(BluetoothGattCharacteristic characteristic) {
        if (this.mBluetoothAdapter != null && this.mBluetoothGatt != null) {
            return this.mBluetoothGatt.writeCharacteristic(characteristic);
        } else {
            Log.w("BluetoothLeService", "writeCharacteristic, BluetoothAdapter not initialized");
            return false;
        }
    }

    /**
     * Local change delivery is enabled for any characteristic, but the 0x2902 configuration
     * descriptor is written only for fb01. If that descriptor is absent, the call returns after
     * the local enable.
     */
    public void setCharacteristicNotification(BluetoothGattCharacteristic characteristic, boolean enabled) {
        if (this.mBluetoothAdapter != null && this.mBluetoothGatt != null) {
            this.mBluetoothGatt.setCharacteristicNotification(characteristic, enabled);
            if (UUID_HEART_RATE_MEASUREMENT.equals(characteristic.getUuid())) {
                BluetoothGattDescriptor descriptor = characteristic.getDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"));
                if (descriptor == null) {
                    return;
                }

                descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                this.mBluetoothGatt.writeDescriptor(descriptor);
            }

        } else {
            Log.w("BluetoothLeService", "BluetoothAdapter not initialized");
        }
    }

    /**
     * Null before connect and after close; the list is complete only after
     * ACTION_GATT_SERVICES_DISCOVERED.
     */
    public List<BluetoothGattService> getSupportedGattServices() {
        return this.mBluetoothGatt == null ? null : this.mBluetoothGatt.getServices();
    }

    /**
     * getService returns the service object itself, which works only for clients in the same
     * process.
     */
    public class LocalBinder extends Binder {
        public LocalBinder() {
        }

        public BluetoothLeService getService() {
            return BluetoothLeService.this;
        }
    }
}
