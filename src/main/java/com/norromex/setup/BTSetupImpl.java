/*
 * Drives Bluetooth LE Wi-Fi provisioning of a camera as a process-wide singleton. startSearch runs
 * a timed scan that collects advertisers whose service data matches a fixed pattern, then
 * connectDevice binds BluetoothLeService and registers a local receiver for its GATT broadcasts.
 * After service discovery the code reads a session-key characteristic, then the device ID, then
 * each Wi-Fi list characteristic in turn, decrypting the replies with that key. startSetup and
 * updatePassword encrypt requests and write them back, and results reach ISetupCallback mostly
 * through a main-thread Handler. Connection, characteristic and list state is shared across these
 * steps and reset when the service disconnects.
 */
package com.norromex.setup;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.ParcelUuid;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.decoder.util.AESCodec;
import com.norromex.JSWSmartCameraSDK;
import com.norromex.provider.ISetup;
import com.norromex.provider.ISetupCallback;
import com.norromex.setup.support.BleGattAttributes;
import com.norromex.setup.support.BluetoothLeService;
import com.p2p.extend.AVIOCtrlHead;
import com.p2p.extend.Ex_IOCTRLSetWifiReq;
import com.p2p.extend.Ex_SWifiAp;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Description: Bluetooth Setup implementation class
 * 描述：蓝牙配网实现类
 */
public class BTSetupImpl implements ISetup {

    private static final String TAG = BTSetupImpl.class.getSimpleName();   // 调试TAG

    /**
     * Set once by init and returned by getInstance; the public constructor can still create
     * separate instances outside it.
     */
    private static BTSetupImpl sInstance;   // 单例

    /**
     * Bound to the main looper, so callbacks posted through it run on the UI thread even when they
     * are triggered from the scan callback or the search thread.
     */
    private static final Handler sHandler = new Handler(Looper.getMainLooper());   // 主线程回调

    private final LocalBroadcastManager mBroadMan;   // 应用内的消息广播器
    private final Context mContext;    // 上下文

    /**
     * Keyed by Bluetooth MAC address, so repeated advertisements from one device overwrite its
     * entry with the latest RSSI and scan record; cleared at the start of each search.
     */
    private final HashMap<String, BTSetupDevice> mDeviceList = new HashMap<>();    // 搜索到的设备列表
    private BluetoothAdapter mBluetoothAdapter;    // 蓝牙适配器

    private Thread mSearchThread;   // 搜索线程

    private final ISetupCallback mCallback;  // 信息回调

    /**
     * Raw bytes read from the fc01 characteristic; null until that read arrives, and while it is
     * null every decrypt returns null.
     */
    private byte[] mSessionKey;     // 会话密钥

    /**
     * False while the Wi-Fi list characteristics are being read one after another; once the last
     * one is handled it turns true, and later replies on those characteristics only feed the
     * setup-result check.
     */
    private final AtomicBoolean mDoneGettingWifiList = new AtomicBoolean();  // 完成获取Wi-Fi列表
    private BluetoothLeService mBluetoothLeService;  // 蓝牙服务
    private BluetoothGattCharacteristic mDIDCharacteristic;   // 设备ID
    private BluetoothGattCharacteristic mSelectWifiCharacteristic;  // 选择Wi-Fi
    private final ArrayList<BluetoothGattCharacteristic> mGattCharacteristics = new ArrayList<>();  // 特征列表
    private BluetoothGattCharacteristic mNotifyCharacteristic;    // 通知特征值
    /**
     * Index into mWiFiListCharacteristics of the characteristic currently being read during list
     * collection.
     */
    private int mGetWifiListCount;   // 获取Wi-Fi列表计数
    private String mDeviceDID;        // 设备ID
    /**
     * True from a bind in connectDevice until the next teardown, so connectDevice knows to unbind
     * and unregister before binding again.
     */
    private final AtomicBoolean mIsServiceBound = new AtomicBoolean();   // 服务绑定状态
    /**
     * Used by onServiceConnected and by the status 133 reconnect; null after disconnectDevice.
     */
    private String mTargetBTAddress;    // 目标蓝牙设备MAC地址

    /**
     * Scan callbacks only record matching devices; the caller gets the list when the search thread
     * finishes.
     */
    private final ScanCallback mLeScanCallback = new ScanCallback() {
        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            for (ScanResult scanResult : results) {
                processScanResult(scanResult);
            }
        }

        @Override
        public void onScanFailed(int errorCode) {
            // The scanner's error code is passed on as the third argument of setupFail with code
            // 6.
            sHandler.post(() -> mCallback.setupFail(6, "ble scan fail", errorCode));
        }

        @Override
        public void onScanResult(int callbackType, ScanResult scanResult) {
            // Skips results without a scan record, because processScanResult dereferences it.
            if (scanResult.getScanRecord() == null) {
                return;
            }
            processScanResult(scanResult);
        }

        private void processScanResult(ScanResult scanResult) {
            // 获取 ServiceDataUuidMap 的数据
            Map<ParcelUuid, byte[]> serviceData = scanResult.getScanRecord().getServiceData();
            if (serviceData == null) {
                return;
            }
            if (serviceData.isEmpty()) {
                return;
            }
            // 只处理第一个匹配的服务数据
            for (Map.Entry<ParcelUuid, byte[]> entry : serviceData.entrySet()) {
                // An advertisement can carry several service data entries; the first one that
                // passes isJswBleCamera adds the device and the loop stops, so one result never
                // adds the device twice.
                if (!isJswBleCamera(entry)) {
                    continue;
                }
                BTSetupDevice info = new BTSetupDevice(scanResult.getDevice(),
                        scanResult.getRssi(), scanResult.getScanRecord().getBytes());
                mDeviceList.put(scanResult.getDevice().getAddress(), info);
                if (JSWSmartCameraSDK.isDebug()) {
                    Log.v(TAG, "onScanResult, data:" + Arrays.toString(entry.getValue()));
                }
                break;
            }
        }
    };
    /**
     * Set when an updatePassword write is accepted; the next fe01 write confirmation consumes it
     * with getAndSet and triggers reboot.
     */
    private final AtomicBoolean mReboot = new AtomicBoolean(); // 重启
    // Wi-Fi列表特征
    private final ArrayList<BluetoothGattCharacteristic> mWiFiListCharacteristics = new ArrayList<>();
    /**
     * Holds only APs with a positive signal and a non-empty SSID, in the order they were read.
     */
    private final ArrayList<Ex_SWifiAp> mWifiList = new ArrayList<>();  // Wi-Fi列表
    // 与Wi-Fi列表一一对应的特征
    private final ArrayList<BluetoothGattCharacteristic> mWifiListItemCharacteristics = new ArrayList<>();

    // 服务连接
    private final ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            // The binder is cast to the service's LocalBinder, so this connection expects
            // BluetoothLeService to run in the same process.
            mBluetoothLeService = ((BluetoothLeService.LocalBinder) service).getService();
            if (!mBluetoothLeService.initialize()) {
                if (JSWSmartCameraSDK.isDebug()) {
                    Log.e(TAG, "Unable to initialize Bluetooth");
                }
            }
            if (JSWSmartCameraSDK.isDebug()) {
                Log.i(TAG, "onServiceConnected: ");
            }
            // The connect is attempted even if initialize failed; GATT progress then arrives as
            // local broadcasts handled by mGattUpdateReceiver.
            mBluetoothLeService.connect(mTargetBTAddress);
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Drops every piece of per-connection state so that a later connectDevice starts again
            // from service discovery, then tears down the binding.
            mBluetoothLeService.close();
            mBluetoothLeService = null;
            Log.i(TAG, "onServiceDisconnected: ");
            sHandler.post(() -> mCallback.setupFail(7, "ble service connect fail",
                    null));
            mDIDCharacteristic = null;
            mSelectWifiCharacteristic = null;
            mNotifyCharacteristic = null;
            mGattCharacteristics.clear();
            mWiFiListCharacteristics.clear();
            mDoneGettingWifiList.set(false);
            mReboot.set(false);
            mGetWifiListCount = 0;
            mWifiList.clear();
            mWifiListItemCharacteristics.clear();
            // disconnectDevice also clears the target address and stops the service.
            disconnectDevice();
        }
    };

    // 处理蓝牙LE消息
    private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (JSWSmartCameraSDK.isDebug()) {
                Log.i(TAG, "onReceive: ");
            }
            if ("bluetooth.le.ACTION_GATT_CONNECTED".equals(action)) {
                if (JSWSmartCameraSDK.isDebug()) {
                    Log.i(TAG, "GattUpdateReceiver, gatt connected.");
                }
                sHandler.post(mCallback::connected);
            } else if ("bluetooth.le.ACTION_GATT_DISCONNECTED".equals(action)) {
                if (JSWSmartCameraSDK.isDebug()) {
                    Log.i(TAG, "GattUpdateRecdata:eiver, gatt disconnected.");
                }
                // Without a status bundle the disconnect is reported directly.
                Bundle data = intent.getBundleExtra("bluetooth.le.bundle");
                if (data == null) {
                    sHandler.post(mCallback::disconnected);
                    return;
                }
                // 133蓝牙连接错误
                int status = data.getInt("status");
                // Status 133 retries the connection to the same address instead of reporting a
                // disconnect; if the service or the address is gone at that point, nothing is
                // reported at all.
                if (status == 133) {
                    if (mBluetoothLeService != null && !TextUtils.isEmpty(mTargetBTAddress)) {
                        int newState = data.getInt("newState");
                        Log.d(TAG, "reConnectBleDevice, BluetoothLeService Connect result=\n "
                                + "Status:" + status + " New state:" + newState);
                        boolean result = mBluetoothLeService.connect(mTargetBTAddress);
                        Log.d(TAG, "reConnectBleDevice, BluetoothLeService Connect result="
                                + result + " dev addr=" + mTargetBTAddress);
                    }
                } else {
                    sHandler.post(mCallback::disconnected);
                }
            } else if ("bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED".equals(action)) { // 服务发现
                // The service list comes from the bound service; parseGattServices then starts the
                // read chain of key, ID and Wi-Fi list.
                parseGattServices(mBluetoothLeService.getSupportedGattServices());
            } else if ("bluetooth.le.ACTION_DATA_AVAILABLE".equals(action)) { // 特征数据通知
                parseCharaData(intent);
            } else if ("bluetooth.le.ACTION_DATA_WRITED".equals(action)) { // 特征值写入蓝牙设备
                Bundle data = intent.getBundleExtra("bluetooth.le.bundle");
                if (data == null) {
                    return;
                }
                String uuid = data.getString("bluetooth.le.bundle.NAME");
                if (TextUtils.isEmpty(uuid)) {
                    return;
                }
                byte[] charaData = data.getByteArray("bluetooth.le.EXTRA_DATA");
                if (charaData == null || charaData.length == 0) {
                    return;
                }
                // The hex dump is built for every write confirmation but logged only in debug
                // mode.
                StringBuilder stringBuilder = new StringBuilder(charaData.length);
                for (byte byteChar : charaData) {
                    stringBuilder.append(String.format("%02X ", byteChar));
                }
                if (JSWSmartCameraSDK.isDebug()) {
                    Log.d(TAG, "ACTION_DATA_WRITTEN, name=" + BleGattAttributes.lookup(uuid, "unknown")
                            + " length=" + charaData.length + " uuid=" + uuid
                            + "\n hex=" + stringBuilder.toString());
                }
                // Confirms a write to the device ID characteristic, which both updatePassword and
                // reboot use. Only the first confirmation after updatePassword triggers reboot,
                // because getAndSet clears the flag; updatePasswordSuccess is posted for each
                // confirmation.
                if (uuid.equals("0000fe01-0000-1000-8000-00805f9b34fb")) {
                    Log.i(TAG, "onReceive: 修改成功连线密码");
                    if (mReboot.getAndSet(false)) {
                        reboot();
                    }
                    sHandler.post(mCallback::updatePasswordSuccess);
                } else if (uuid.startsWith("0000fd")) {
                    Log.i(TAG, "onReceive: 无法连接网络 请检查网络连线状态");
                    if (mBluetoothLeService != null) {
                        mBluetoothLeService.close();
                    }
                    sHandler.post(() -> mCallback.setupFail(9,
                            "connect target wifi fail", null));
                }
            }
        }
    };

    /**
     * Throws until init has run; it never creates the instance itself.
     */
    public static BTSetupImpl getInstance() {
        if (sInstance == null) {
            throw new RuntimeException("Call init() first.");
        }
        return sInstance;
    }

    public static void init(Context context, ISetupCallback callback) {
        // The class lock makes concurrent init calls create a single instance; later calls are
        // ignored, including the callback they pass.
        synchronized (BTSetupImpl.class) {
            // 只初始化一次
            if (sInstance == null) {
                sInstance = new BTSetupImpl(context, callback);
            }
        }
    }

    public BTSetupImpl(Context context, ISetupCallback callback) {
        // The application context keeps the long-lived singleton from holding on to an Activity.
        mContext = context.getApplicationContext(); // 应用级别上下文
        mCallback = callback;
        // The GATT receiver is registered with this manager, so only broadcasts sent through
        // LocalBroadcastManager reach it.
        mBroadMan = LocalBroadcastManager.getInstance(context); // 创建本地或者说应用内的广播器
    }

    /**
     * Below API level S (Android 12) it checks BLUETOOTH, then BLUETOOTH_ADMIN; from S on it
     * checks BLUETOOTH_SCAN, then BLUETOOTH_CONNECT. The first missing permission is requested
     * through the callback on the caller's thread and false is returned, so the caller must check
     * again after each grant.
     */
    @Override
    public boolean checkPermission() {
        // 检查发现周围蓝牙所需的权限
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            if (ContextCompat.checkSelfPermission(mContext, Manifest.permission.BLUETOOTH)
                    != PackageManager.PERMISSION_GRANTED) {
                mCallback.requestPermission(Manifest.permission.BLUETOOTH);
                return false;
            }
            if (ContextCompat.checkSelfPermission(mContext, Manifest.permission.BLUETOOTH_ADMIN)
                    != PackageManager.PERMISSION_GRANTED) {
                mCallback.requestPermission(Manifest.permission.BLUETOOTH_ADMIN);
                return false;
            }
        } else {
            if (ContextCompat.checkSelfPermission(mContext, Manifest.permission.BLUETOOTH_SCAN)
                    != PackageManager.PERMISSION_GRANTED) {
                mCallback.requestPermission(Manifest.permission.BLUETOOTH_SCAN);
                return false;
            }
            if (ContextCompat.checkSelfPermission(mContext, Manifest.permission.BLUETOOTH_CONNECT)
                    != PackageManager.PERMISSION_GRANTED) {
                mCallback.requestPermission(Manifest.permission.BLUETOOTH_CONNECT);
                return false;
            }
        }
        return true;
    }

    /**
     * Tears down any earlier binding first, so the receiver is never registered twice. An empty
     * address stops right after that teardown, with the stored address set to it and nothing
     * bound. Otherwise the receiver is registered before the bind so that no broadcast from the
     * new connection is missed, and the actual connect happens in onServiceConnected.
     */
    @Override
    public void connectDevice(String mac) {
        if (mIsServiceBound.getAndSet(false)) {
            mContext.unbindService(mServiceConnection);
            mBroadMan.unregisterReceiver(mGattUpdateReceiver);
        }
        mTargetBTAddress = mac;
        if (TextUtils.isEmpty(mac)) {
            return;
        }
        mBroadMan.registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter());
        Intent serviceIntent = new Intent(mContext, BluetoothLeService.class);
        mContext.bindService(serviceIntent, mServiceConnection, Context.BIND_AUTO_CREATE);
        mIsServiceBound.set(true);
    }

    /**
     * 解密特征数据，去掉16字节的头部后返回数据部分
     */
    private byte[] decryptCharacteristicData(byte[] charaData) {
        if (mSessionKey == null || charaData == null || charaData.length == 0) {
            return null;
        }
        // The header and payload are read back from the same array after this call.
        int code = decryptPacket(charaData, charaData.length);
        if (code < 0) {
            return null;
        }
        AVIOCtrlHead head = new AVIOCtrlHead();
        head.setData(charaData, 0);
        int dataSize = head.getDataSize();
        // Example: for a 48-byte packet whose header gives dataSize 20, bytes 16 to 35 are
        // returned; a dataSize above 32 or below 0 returns null, so a bad header never reads past
        // the array.
        if (dataSize < 0 || dataSize > charaData.length - 16) {
            return null;
        }
        byte[] data = new byte[dataSize];
        System.arraycopy(charaData, 16, data, 0, dataSize);
        return data;
    }

    /**
     * 解密
     */
    private int decryptPacket(byte[] dataBuffer, int dataBufferSize) {
        // Anything shorter than the 16-byte header is rejected with -2 before it reaches the
        // codec; otherwise the codec's code is returned, and the caller treats a negative code as
        // failure.
        if (dataBufferSize < 16) {
            return -2;
        }
        return AESCodec.IoctrlDec(mSessionKey, dataBuffer, 0);
    }

    /**
     * Clears the bound flag and the target first, then unbinds and unregisters inside a try,
     * because unbindService throws when nothing is bound, for example after onServiceDisconnected
     * or on a second call; stopService runs either way.
     */
    @Override
    public void disconnectDevice() {
        mIsServiceBound.set(false);
        mTargetBTAddress = null;
        try {
            mContext.unbindService(mServiceConnection);
            mBroadMan.unregisterReceiver(mGattUpdateReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
        Intent serviceIntent = new Intent(mContext, BluetoothLeService.class);
        mContext.stopService(serviceIntent);
    }

    /**
     * 加密数据
     */
    private byte[] encryptData(int ioType, byte[] data, int length) {
        // The output holds a 16-byte header and then the encrypted payload; this class uses ioType
        // 21 for updatePassword, 29 for Wi-Fi setup and 79 for reboot.
        byte[] data_enc = new byte[16 + data.length];
        // ioctrl数据的加密
        AESCodec.IoctrlEnc(mSessionKey, ioType, data, data_enc);
        return data_enc;
    }

    /**
     * 获取特征
     */
    private void getCharacteristic(String uuidString, boolean isSwitchNotify) {
        // Searches only mGattCharacteristics, which parseGattServices fills with the
        // characteristics that are neither fe01 nor fd-prefixed; every match is read.
        if (!TextUtils.isEmpty(uuidString) && !mGattCharacteristics.isEmpty()) {
            for (BluetoothGattCharacteristic characteristic : mGattCharacteristics) {
                if (characteristic.getUuid().toString().equals(uuidString)) {
                    readBleGattCharacteristic(characteristic, isSwitchNotify);
                }
            }
        }
    }

    private void getDeviceId() {
        if (JSWSmartCameraSDK.isDebug()) {
            Log.i(TAG, "getDeviceId: ");
        }
        // Uses the characteristic stored during discovery when present, otherwise falls back to a
        // UUID search of mGattCharacteristics.
        if (mDIDCharacteristic == null) {
            getCharacteristic("0000fe01-0000-1000-8000-00805f9b34fb", false);
        } else {
            readBleGattCharacteristic(mDIDCharacteristic, false);
        }
    }

    /**
     * 获取Wi-Fi特征值
     */
    private BluetoothGattCharacteristic getWiFiCharacteristic(Ex_SWifiAp select, ArrayList<Ex_SWifiAp> wifiList) {
        // Matches by SSID and returns the characteristic at the same index in
        // mWifiListItemCharacteristics, which relies on parseCharaData appending to both lists
        // together; returns null when no SSID matches.
        BluetoothGattCharacteristic result = null;
        for (int i = 0; i < wifiList.size(); i++) {
            if (wifiList.get(i).getSSIDString().equals(select.getSSIDString())) {
                result = mWifiListItemCharacteristics.get(i);
                break;
            }
        }
        return result;
    }

    private void getWiFiList() {
        if (JSWSmartCameraSDK.isDebug()) {
            Log.i(TAG, "getWiFiList: ");
        }
        // Resets list state and the selected characteristic, then reads only the first Wi-Fi list
        // characteristic; each reply handled in parseCharaData triggers the next read. With no
        // such characteristics nothing is read and no list callback fires.
        mWifiList.clear();
        mWifiListItemCharacteristics.clear();
        mSelectWifiCharacteristic = null;
        mDoneGettingWifiList.set(false);
        if (JSWSmartCameraSDK.isDebug()) {
            Log.d(TAG, "getWiFiList, the mWiFiListCharacteristics size=" + mWiFiListCharacteristics.size());
        }
        if (mWiFiListCharacteristics.size() > 0) {
            mGetWifiListCount = 0;
            readBleGattCharacteristic(mWiFiListCharacteristics.get(0), false);
        }
    }

    /**
     * Requires the service data UUID string to begin with 0000110c, compared case-insensitively,
     * and the data to equal the nine bytes below exactly; longer or shorter data fails.
     */
    private boolean isJswBleCamera(Map.Entry<ParcelUuid, byte[]> entry) {
        byte[] camerBytes = new byte[]{0x38, 0x36, 0x37, 0x31, 0x30, 0x38, 0x35, 0x31, 0};
        // 比较服务UUID前缀和服务数据内容
        return entry.getKey().getUuid().toString().substring(0, 8).equalsIgnoreCase("0000110c") &&
                Arrays.equals(camerBytes, entry.getValue());
    }

    // GATT事件处理.
    private IntentFilter makeGattUpdateIntentFilter() {
        // These action strings must match the literals compared in onReceive.
        final IntentFilter intentFilter = new IntentFilter();
        // 注册蓝牙已连接广播接收
        intentFilter.addAction("bluetooth.le.ACTION_GATT_CONNECTED");
        // 注册蓝牙断开连接广播接收
        intentFilter.addAction("bluetooth.le.ACTION_GATT_DISCONNECTED");
        // 注册服务发现广播接收
        intentFilter.addAction("bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED");
        // 注册特征改变通知的广播接收
        intentFilter.addAction("bluetooth.le.ACTION_DATA_AVAILABLE");
        // 注册蓝牙写入指定UUID特征的数据广播接收
        intentFilter.addAction("bluetooth.le.ACTION_DATA_WRITED");
        return intentFilter;
    }

    /**
     * 解析特征数据
     */
    private void parseCharaData(Intent intent) {
        // Dispatches on the characteristic UUID in the bundle: fc01 stores the session key and
        // requests the device ID, fe01 decodes the ID and starts the Wi-Fi list, and fd-prefixed
        // ones feed the list or report the setup result.
        Bundle bundle = intent.getBundleExtra("bluetooth.le.bundle");
        if (bundle == null) {
            return;
        }
        // 获取Action中缓存的UUID，判断和哪一个特征进行交互
        String uuid = bundle.getString("bluetooth.le.bundle.NAME");
        if (TextUtils.isEmpty(uuid)) {
            return;
        }
        byte[] charaData = bundle.getByteArray("bluetooth.le.EXTRA_DATA"); // 获取特征的通知数据
        if (charaData == null || charaData.length == 0) {
            return;
        }
        if (JSWSmartCameraSDK.isDebug()) {
            Log.d(TAG, "parseCharaData, name=" + BleGattAttributes.lookup(uuid, "unknow")
                    + " length=" + charaData.length + " uuid=" + uuid);
        }
        // 与设备协商公共密钥
        if (uuid.equals("0000fc01-0000-1000-8000-00805f9b34fb")) {
            // The new key replaces any earlier one, and the device ID read that follows needs it
            // to decrypt.
            mSessionKey = new byte[charaData.length];  // 取得intent里key数据
            System.arraycopy(charaData, 0, mSessionKey, 0, charaData.length);
            getDeviceId();
            if (JSWSmartCameraSDK.isDebug()) {
                Log.i(TAG, "ParseCharaData, Get session key, lenth=" + (mSessionKey == null ? "null" : mSessionKey.length));
            }
        } else if (uuid.equals("0000fe01-0000-1000-8000-00805f9b34fb")) {
            byte[] baData = decryptCharacteristicData(charaData);
            if (baData != null && baData.length > 0) {
                // Decoded with the default charset; for example, the bytes of "ABC" followed by
                // two zero bytes become "ABC" once the NUL characters are removed.
                String receiveDataString = new String(baData);

                // 去除因为尾部跟随的空字符
                receiveDataString = receiveDataString.replaceAll("\0", "");
                mDeviceDID = receiveDataString;
            }
            // Runs even when decryption failed, in which case mDeviceDID keeps its previous value.
            getWiFiList();
            if (JSWSmartCameraSDK.isDebug()) {
                Log.i(TAG, "ParseCharaData, Get Device ID=" + mDeviceDID);
            }
        } else if (uuid.startsWith("0000fd")) {
            byte[] dec = decryptCharacteristicData(charaData);
            if (dec == null) {
                Log.e(TAG, "ParseCharaData, decryptharacteristicData failure");
                return;
            }
            // The decoded AP serves both list collection and, once a Wi-Fi has been selected, the
            // setup status check.
            Ex_SWifiAp wifiAP = new Ex_SWifiAp(dec);
            if (!mDoneGettingWifiList.get()) {
                String ssid = wifiAP.getSSIDString();
                if (JSWSmartCameraSDK.isDebug()) {
                    Log.i(TAG, "ParseCharaData, Get Wi-Fi AP=" + ssid +
                            " rssi=" + wifiAP.signal +
                            " status=" + wifiAP.status +
                            " data length=" + dec.length);
                }
                // Entries with no signal or an empty SSID are dropped, but the read index still
                // advances below; each accepted AP is paired with the characteristic at the
                // current index, so the two lists stay aligned.
                if (wifiAP.signal > 0 && !TextUtils.isEmpty(ssid)) {
                    mWifiList.add(wifiAP);
                    mWifiListItemCharacteristics.add(mGetWifiListCount < mWiFiListCharacteristics.size()
                            ? mWiFiListCharacteristics.get(mGetWifiListCount) : null);
                }
                // Example with three list characteristics: the replies at index 0 and 1 trigger
                // reads of 1 and 2; the reply at 2 raises the index to 3, which ends collection
                // and posts the list.
                if (!mWiFiListCharacteristics.isEmpty()
                        && ++mGetWifiListCount < mWiFiListCharacteristics.size()) {
                    readBleGattCharacteristic(mWiFiListCharacteristics.get(mGetWifiListCount), false);
                } else {
                    mDoneGettingWifiList.set(true);
                    sHandler.post(() -> mCallback.getWifiList(mWifiList));
                }
            }
            if (mSelectWifiCharacteristic != null) {
                // Only a reply on the characteristic chosen by startSetup counts; status 1 posts
                // setupSuccess, and any other status is only logged.
                if (uuid.equals(mSelectWifiCharacteristic.getUuid().toString())) {
                    if (wifiAP.status == 1) {
                        if (JSWSmartCameraSDK.isDebug()) {
                            Log.i(TAG, "parseCharaData: 连接成功");
                        }
                        sHandler.post(mCallback::setupSuccess);
                    } else {
                        if (JSWSmartCameraSDK.isDebug()) {
                            Log.i(TAG, "parseCharaData: 连接失败");
                        }
                    }
                    if (JSWSmartCameraSDK.isDebug()) {
                        Log.i(TAG, "ParseCharaData, Set Wi-Fi AP=" + wifiAP.getSSIDString() +
                                " rssi=" + wifiAP.signal +
                                " status=" + wifiAP.status +
                                " data length=" + dec.length);
                    }
                }
            }
        }
    }

    /**
     * 解析服务
     */
    private void parseGattServices(List<BluetoothGattService> gattServices) {
        if (gattServices == null || gattServices.isEmpty()) {
            return;
        }
        // State from an earlier discovery is dropped so that repeated discovery does not duplicate
        // entries; a null or empty service list has already returned above and keeps the old
        // state.
        mDIDCharacteristic = null;
        mGattCharacteristics.clear();
        mWiFiListCharacteristics.clear();
        for (BluetoothGattService gattservice : gattServices) {
            String uuid = gattservice.getUuid().toString();
            String svrName = BleGattAttributes.lookup(uuid, "unknown_service");
            if (JSWSmartCameraSDK.isDebug()) {
                Log.d(TAG, "Get service name=" + svrName + " uuid=" + uuid);
            }
            // Only characteristics of service ff01 are kept.
            if (!uuid.equals("0000ff01-0000-1000-8000-00805f9b34fb")) {
                continue;
            }
            List<BluetoothGattCharacteristic> lsCha = gattservice.getCharacteristics();
            for (BluetoothGattCharacteristic characteristic : lsCha) {
                String cUuid = characteristic.getUuid().toString();
                String cName = BleGattAttributes.lookup(cUuid, "unknown_characteristic");
                if (JSWSmartCameraSDK.isDebug()) {
                    Log.d(TAG, "Get Characteristic name=" + cName + " uuid=" + cUuid);
                }
                if (cUuid.equals("0000fe01-0000-1000-8000-00805f9b34fb")) {
                    mDIDCharacteristic = characteristic;
                } else if (cUuid.startsWith("0000fd")) {
                    mWiFiListCharacteristics.add(characteristic);
                } else {
                    mGattCharacteristics.add(characteristic);
                }
            }
        }
        if (JSWSmartCameraSDK.isDebug()) {
            Log.i(TAG, "getSessionKey: ");
        }
        // fc01 was sorted into mGattCharacteristics above, so this reads the session key and
        // starts the chain.
        getCharacteristic("0000fc01-0000-1000-8000-00805f9b34fb", false);
    }

    /**
     * Posts setupFail with code 5 when no adapter is available and enableHardware when the adapter
     * is off, returning false in both cases; an adapter found on an earlier call is kept if the
     * manager lookup returns null.
     */
    @Override
    public boolean prepare() {
        BluetoothManager bluetoothManager = (BluetoothManager)
                mContext.getSystemService(Context.BLUETOOTH_SERVICE);
        if (bluetoothManager != null) {
            mBluetoothAdapter = bluetoothManager.getAdapter();
        }
        if (mBluetoothAdapter == null) {
            sHandler.post(() -> mCallback.setupFail(5, "ble not support", null));
            return false;
        }
        if (!mBluetoothAdapter.isEnabled()) {
            sHandler.post(mCallback::enableHardware);
            return false;
        }
        return true;
    }

    // 读取特征
    private void readBleGattCharacteristic(BluetoothGattCharacteristic characteristic, boolean isSwitchNotify) {
        if (JSWSmartCameraSDK.isDebug()) {
            Log.v(TAG, "readBleGattCharacteristic, name ="
                    + BleGattAttributes.lookup(characteristic.getUuid().toString(), "Unknow") +
                    " uuid=" + characteristic.getUuid().toString());
        }
        final int charaProp = characteristic.getProperties();
        // 读取
        if ((charaProp | BluetoothGattCharacteristic.PROPERTY_READ) > 0) {
            // If there is an active notification on a characteristic, clear it first.
            if (mNotifyCharacteristic != null) {
                // An active notification is switched off and forgotten before each read.
                mBluetoothLeService.setCharacteristicNotification(mNotifyCharacteristic, false);
                mNotifyCharacteristic = null;
            }
            mBluetoothLeService.readCharacteristic(characteristic);
        }
        // 监听通知
        if ((charaProp | BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0 && isSwitchNotify) {
            // Remembered so that the next read can switch this notification off again.
            mNotifyCharacteristic = characteristic;
            mBluetoothLeService.setCharacteristicNotification(characteristic, true);
        }
    }

    /**
     * 重启
     */
    private void reboot() {
        // Set device to restart.
        byte[] restart = new byte[8];
        Arrays.fill(restart, (byte) 0);
        // Eight zero bytes, sent with ioType 79 to the device ID characteristic.
        byte[] encrypt = encryptData(79, restart, restart.length);
        boolean writeable = writeBleGattCharacteristic(mDIDCharacteristic, encrypt);
        // The wait and the disconnect happen only when the service accepted the write; since this
        // runs from the broadcast receiver, the 1.5 second sleep holds up that thread.
        if(writeable){
            Log.i(TAG, "onReceive: 设备重启");
            SystemClock.sleep(1500); //延迟后
            disconnectDevice();
        }
    }

    /**
     * Permission and adapter checks come first, and a search already running makes this a no-op;
     * devices and Wi-Fi lists from the last session are cleared before scanning.
     */
    @Override
    public void startSearch() {
        if (!checkPermission() || !prepare()) {
            return;
        }
        if (mSearchThread != null) {
            return;
        }
        mDeviceList.clear();
        mWifiList.clear();
        mWifiListItemCharacteristics.clear();
        mReboot.set(false);
        mSearchThread = new Thread() {
            @Override
            public void interrupt() {
                // Interrupting finishes at once on the interrupting thread: scanning stops, the
                // collected devices are posted and the slot is freed; run then returns from its
                // sleep without calling finish a second time.
                super.interrupt();
                finish();
            }

            private void finish() {
                mBluetoothAdapter.getBluetoothLeScanner().stopScan(mLeScanCallback);
                // Posts a snapshot copy of the device map's values.
                sHandler.post(() -> mCallback.searchComplete(new ArrayList<>(mDeviceList.values())));
                Log.i(TAG, "run: stop scan ble");
                // Clearing the field lets the next startSearch begin a new scan.
                mSearchThread = null;
            }

            @Override
            public void run() {
                // No filters are passed, so every advertisement reaches processScanResult, which
                // does the matching.
                ArrayList<ScanFilter> filters = new ArrayList<>();
                ScanSettings settings = new ScanSettings.Builder()
                        .setScanMode(ScanSettings.SCAN_MODE_BALANCED)
                        .build();
                mBluetoothAdapter.getBluetoothLeScanner().startScan(filters,
                        settings, mLeScanCallback);
                try {
                    // The scan window is 7.5 seconds unless stopSearch interrupts it first.
                    Thread.sleep(7500);
                } catch (InterruptedException e) {
                    return;
                }
                finish();
            }
        };
        mSearchThread.start();
    }

    /**
     * 开始配网
     */
    @Override
    public void startSetup(String ssid, String password) {
        // This failure is reported directly on the caller's thread instead of being posted.
        if (TextUtils.isEmpty(ssid)) {
            mCallback.setupFail(8, "SSID cannot be null", null);
            return;
        }
        // A missing password is sent as an empty byte string.
        if (TextUtils.isEmpty(password)) {
            password = "";
        }
        // 选择要配置的Wi-Fi
        for (int i = 0; i < mWifiList.size(); i++) {
            Ex_SWifiAp wifiAP = mWifiList.get(i);
            String oSSID = wifiAP.getSSIDString();
            if (!oSSID.equals(ssid)) {
                continue;
            }
            mSelectWifiCharacteristic = getWiFiCharacteristic(mWifiList.get(i), mWifiList);
            if (mSelectWifiCharacteristic != null) {
                // The request takes the raw SSID bytes, mode and enctype from the scanned AP, plus
                // the password bytes in the default charset.
                byte[] sendData = Ex_IOCTRLSetWifiReq.toBytes(
                        mWifiList.get(i).ssid,
                        mWifiList.get(i).mode,
                        mWifiList.get(i).enctype,
                        password.getBytes());
                byte[] encrypt = encryptData(29, sendData, sendData.length);
                // The write result is not returned; progress arrives later through the fd write
                // confirmation and the status reply on this characteristic.
                writeBleGattCharacteristic(mSelectWifiCharacteristic, encrypt);
            }
            break;
        }
    }

    /**
     * 设置Wi-Fi信息
     */
    public void setWifiInfo(String ssid, int enctype, String password) {
        // Unlike startSetup, this method refuses an empty password with code 8.
        if (TextUtils.isEmpty(ssid) || TextUtils.isEmpty(password)) {
            mCallback.setupFail(8, "Neither SSID nor password and can be null",
                    null);
            return;
        }
        // Works only after startSetup has selected a characteristic; the mode byte is always 0 and
        // enctype comes from the caller.
        if (mSelectWifiCharacteristic == null) {
            return;
        }
        byte[] sendData = Ex_IOCTRLSetWifiReq.toBytes(ssid.getBytes(), (byte) 0,
                (byte) enctype, password.getBytes());
        byte[] encrypt = encryptData(29, sendData, sendData.length);
        writeBleGattCharacteristic(mSelectWifiCharacteristic, encrypt);
    }

    @Override
    public void stopSearch() {
        if (mSearchThread != null) {
            try {
                // The search thread's interrupt override stops the scan and posts the results on
                // this thread.
                mSearchThread.interrupt();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * 修改连线密码：旧密码占前32字节，新密码从第32字节开始
     */
    @Override
    public void updatePassword(String oldPwd, String newPwd) {
        // Needs a discovered device ID characteristic and non-empty passwords of at most 32 bytes
        // each in the default charset; if any check fails, it returns without a callback.
        if (mDIDCharacteristic == null) {
            return;
        }
        if (TextUtils.isEmpty(oldPwd) || TextUtils.isEmpty(newPwd)) {
            return;
        }
        if (oldPwd.getBytes().length > 32 || newPwd.getBytes().length > 32) {
            return;
        }
        // Example: old "abc" and new "xyz" fill bytes 0 to 2 and 32 to 34 of the 64-byte block,
        // and the rest stays zero.
        byte[] data = new byte[64];
        Arrays.fill(data, (byte) 0);
        System.arraycopy(oldPwd.getBytes(), 0, data, 0, oldPwd.getBytes().length);
        System.arraycopy(newPwd.getBytes(), 0, data, 32, newPwd.getBytes().length);
        // 加密
        byte[] sendData = encryptData(21, data, data.length);
        boolean b = writeBleGattCharacteristic(mDIDCharacteristic, sendData);
        // A rejected write leaves the flag false, so no reboot follows the next confirmation.
        mReboot.set(b);
    }

    // 写入蓝牙设备
    private boolean writeBleGattCharacteristic(BluetoothGattCharacteristic characteristic,
                                               byte[] value) {
        boolean result = false;
        // Stores the value on the characteristic and then returns the service's own write result.
        if ((characteristic.getProperties() | BluetoothGattCharacteristic.PROPERTY_WRITE) > 0) {
            characteristic.setValue(value);
            result = mBluetoothLeService.writeCharacteristic(characteristic);
        }
        return result;
    }

    /**
     * Ble_设备信息
     */
    public static class BTSetupDevice {
        /**
         * Keeps one scan hit for searchComplete; the scan record array is stored and returned as
         * given.
         */
        private final BluetoothDevice mDevice;    // 蓝牙设备实例
        private final int mRssi;                  // 蓝牙设备信号强度

        private final byte[] mScanRecord;  // 扫描记录

        public BTSetupDevice(BluetoothDevice mDevice, int mRssi, byte[] scanRecord) {
            this.mDevice = mDevice;
            this.mRssi = mRssi;
            mScanRecord = scanRecord;
        }

        public BluetoothDevice getDevice() {
            return mDevice;
        }

        public int getRssi() {
            return mRssi;
        }

        public byte[] getScanRecord() {
            return mScanRecord;
        }

    }
}
