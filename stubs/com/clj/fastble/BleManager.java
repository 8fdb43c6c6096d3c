// Stand-in for FastBle's BleManager (the library is not served here), doing its work on Android's
// own Bluetooth API: BluetoothAdapter, BluetoothLeScanner and BluetoothGatt. See README.
package com.clj.fastble;

import android.annotation.SuppressLint;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelUuid;
import android.text.TextUtils;
import android.util.Log;

import com.clj.fastble.callback.BleGattCallback;
import com.clj.fastble.callback.BleNotifyCallback;
import com.clj.fastble.callback.BleReadCallback;
import com.clj.fastble.callback.BleScanCallback;
import com.clj.fastble.callback.BleWriteCallback;
import com.clj.fastble.data.BleDevice;
import com.clj.fastble.exception.BleException;
import com.clj.fastble.scan.BleScanRuleConfig;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

/**
 * Scans for BLE devices, connects to them and sends them GATT requests. Every callback runs on the
 * main thread.
 */
@SuppressLint("MissingPermission")
public class BleManager {
    private static final String TAG = "BleManager";
    private static final int PACKET_SIZE = 20;
    private static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private static final BleManager INSTANCE = new BleManager();

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable scanTimeout = this::cancelScan;
    private final Map<String, Link> links = new HashMap<>();
    private Application context;
    private BluetoothAdapter adapter;
    private boolean log;
    private int reConnectCount;
    private long reConnectInterval;
    private long connectOverTime = 10000;
    private long operateTimeout = 5000;
    private BleScanRuleConfig scanRule = new BleScanRuleConfig.Builder().build();
    private Scan scan;

    public static BleManager getInstance() {
        return INSTANCE;
    }

    public void init(Application app) {
        context = app;
        adapter = BluetoothAdapter.getDefaultAdapter();
    }

    public BleManager enableLog(boolean enable) {
        log = enable;
        return this;
    }

    /** A connect that fails is tried again up to count times, interval ms apart. */
    public BleManager setReConnectCount(int count, long interval) {
        reConnectCount = count;
        reConnectInterval = interval;
        return this;
    }

    public BleManager setConnectOverTime(long time) {
        connectOverTime = time;
        return this;
    }

    public BleManager setOperateTimeout(long time) {
        operateTimeout = time;
        return this;
    }

    public void initScanRule(BleScanRuleConfig config) {
        scanRule = config;
    }

    public void scan(BleScanCallback callback) {
        if (adapter == null || !adapter.isEnabled() || scan != null) {
            callback.onScanStarted(false);
            return;
        }
        scan = new Scan(callback);
        callback.onScanStarted(true);
        log("scan started");
        if (scanRule.getScanTimeOut() > 0) {
            handler.postDelayed(scanTimeout, scanRule.getScanTimeOut());
        }
        adapter.getBluetoothLeScanner().startScan(null, new ScanSettings.Builder().build(), scan);
    }

    /** Ends the running scan, which hands its devices to onScanFinished. */
    public void cancelScan() {
        Scan ended = scan;
        if (ended == null) {
            return;
        }
        scan = null;
        handler.removeCallbacks(scanTimeout);
        if (adapter.getBluetoothLeScanner() != null) {
            adapter.getBluetoothLeScanner().stopScan(ended);
        }
        log("scan finished with " + ended.found.size() + " devices");
        ended.callback.onScanFinished(new ArrayList<>(ended.found.values()));
    }

    private boolean matchesRule(BleDevice device, ScanRecord record) {
        String mac = scanRule.getDeviceMac();
        if (!TextUtils.isEmpty(mac) && !mac.equalsIgnoreCase(device.getDevice().getAddress())) {
            return false;
        }
        String[] names = scanRule.getDeviceNames();
        String name = device.getName();
        boolean named = names == null || names.length == 0;
        for (int i = 0; !named && i < names.length; i++) {
            named = name != null && (scanRule.isFuzzy() ? name.contains(names[i]) : name.equals(names[i]));
        }
        List<ParcelUuid> advertised = record == null ? null : record.getServiceUuids();
        boolean filtered = false;
        boolean served = false;
        for (UUID uuid : scanRule.getServiceUuids() == null ? new UUID[0] : scanRule.getServiceUuids()) {
            if (uuid != null) {
                filtered = true;
                served |= advertised != null && advertised.contains(new ParcelUuid(uuid));
            }
        }
        return named && (served || !filtered);
    }

    /**
     * Unlike FastBle's connect, which returns the BluetoothGatt and calls onConnectFail at once
     * when Bluetooth is off, this stub returns nothing, skips the Bluetooth check, and reports
     * only a null device, through a post to the main thread rather than directly.
     */
    public void connect(BleDevice bleDevice, BleGattCallback callback) {
        if (bleDevice == null) {
            handler.post(() -> callback.onConnectFail(null, new BleException(BleException.ERROR_CODE_OTHER, "no device to connect")));
            return;
        }
        callback.onStartConnect();
        Link link = new Link(bleDevice, callback);
        Link old = links.put(bleDevice.getKey(), link);
        if (old != null) {
            handler.removeCallbacks(old.connectTimeout);
            old.gatt.close();
        }
        link.open();
    }

    public boolean isConnected(BleDevice bleDevice) {
        return connectedLink(bleDevice) != null;
    }

    public void disconnect(BleDevice bleDevice) {
        Link link = connectedLink(bleDevice);
        if (link != null) {
            link.active = true;
            link.gatt.disconnect();
        }
    }

    public void disconnectAllDevice() {
        for (Link link : new ArrayList<>(links.values())) {
            disconnect(link.device);
        }
    }

    /** Forgets the notify callbacks and the waiting request of bleDevice's link. */
    public void clearCharacterCallback(BleDevice bleDevice) {
        Link link = bleDevice == null ? null : links.get(bleDevice.getKey());
        if (link != null) {
            link.notifyCallbacks.clear();
            link.pending = null;
        }
    }

    /** Stops the scan, ends and closes every link and forgets every callback. */
    public void destroy() {
        if (scan != null && adapter.getBluetoothLeScanner() != null) {
            adapter.getBluetoothLeScanner().stopScan(scan);
        }
        scan = null;
        for (Link link : links.values()) {
            link.gatt.disconnect();
            link.gatt.close();
        }
        links.clear();
        handler.removeCallbacksAndMessages(null);
    }

    public void notify(BleDevice bleDevice, String uuid_service, String uuid_notify, BleNotifyCallback callback) {
        Link link = connectedLink(bleDevice);
        Consumer<BleException> failure = callback::onNotifyFailure;
        BluetoothGattCharacteristic characteristic = find(link, uuid_service, uuid_notify, failure);
        if (characteristic == null) {
            return;
        }
        int properties = characteristic.getProperties();
        if ((properties & (BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_INDICATE)) == 0) {
            fail(failure, BleException.ERROR_CODE_OTHER, "characteristic is not notifiable");
            return;
        }
        if (!link.gatt.setCharacteristicNotification(characteristic, true)) {
            fail(failure, BleException.ERROR_CODE_GATT, "notification refused");
            return;
        }
        link.notifyCallbacks.put(characteristic, callback);
        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CLIENT_CONFIG);
        if (descriptor == null) {
            handler.post(callback::onNotifySuccess);
            return;
        }
        descriptor.setValue((properties & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0
                ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE : BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
        request(link, () -> link.gatt.writeDescriptor(descriptor), value -> callback.onNotifySuccess(), exception -> {
            link.notifyCallbacks.remove(characteristic);
            callback.onNotifyFailure(exception);
        });
    }

    /** Writes data in packets of at most 20 bytes, each once the one before was acknowledged. */
    public void write(BleDevice bleDevice, String uuid_service, String uuid_write, byte[] data, BleWriteCallback callback) {
        Link link = connectedLink(bleDevice);
        BluetoothGattCharacteristic characteristic = find(link, uuid_service, uuid_write, callback::onWriteFailure);
        if (characteristic == null) {
            return;
        }
        if (data == null || data.length == 0) {
            fail(callback::onWriteFailure, BleException.ERROR_CODE_OTHER, "no data to write");
            return;
        }
        writePacket(link, characteristic, data, 0, callback);
    }

    private void writePacket(Link link, BluetoothGattCharacteristic characteristic, byte[] data, int index, BleWriteCallback callback) {
        int total = (data.length + PACKET_SIZE - 1) / PACKET_SIZE;
        byte[] packet = Arrays.copyOfRange(data, index * PACKET_SIZE, Math.min(data.length, (index + 1) * PACKET_SIZE));
        request(link, () -> characteristic.setValue(packet) && link.gatt.writeCharacteristic(characteristic), value -> {
            callback.onWriteSuccess(index + 1, total, packet);
            if (index + 1 < total) {
                writePacket(link, characteristic, data, index + 1, callback);
            }
        }, callback::onWriteFailure);
    }

    public void read(BleDevice bleDevice, String uuid_service, String uuid_read, BleReadCallback callback) {
        Link link = connectedLink(bleDevice);
        BluetoothGattCharacteristic characteristic = find(link, uuid_service, uuid_read, callback::onReadFailure);
        if (characteristic != null) {
            request(link, () -> link.gatt.readCharacteristic(characteristic), callback::onReadSuccess, callback::onReadFailure);
        }
    }

    private Link connectedLink(BleDevice bleDevice) {
        Link link = bleDevice == null ? null : links.get(bleDevice.getKey());
        return link != null && link.connected ? link : null;
    }

    /** The characteristic on link, or null once failure has been handed the reason. */
    private BluetoothGattCharacteristic find(Link link, String uuid_service, String uuid_characteristic, Consumer<BleException> failure) {
        BluetoothGattCharacteristic characteristic = null;
        if (link != null) {
            try {
                BluetoothGattService service = link.gatt.getService(UUID.fromString(uuid_service));
                characteristic = service == null ? null : service.getCharacteristic(UUID.fromString(uuid_characteristic));
            } catch (RuntimeException notAUuid) {
                characteristic = null;
            }
        }
        if (characteristic == null) {
            fail(failure, BleException.ERROR_CODE_OTHER, link == null ? "device not connected" : "no such characteristic");
        }
        return characteristic;
    }

    private void fail(Consumer<BleException> failure, int code, String description) {
        log(description);
        handler.post(() -> failure.accept(new BleException(code, description)));
    }

    /** Sends one GATT request; the device's answer, a refusal or the operate time-out ends it. */
    private void request(Link link, BooleanSupplier send, Consumer<byte[]> success, Consumer<BleException> failure) {
        Request request = new Request(link, success, failure);
        link.pending = request;
        handler.postDelayed(request, operateTimeout);
        if (!send.getAsBoolean()) {
            link.pending = null;
            handler.removeCallbacks(request);
            fail(failure, BleException.ERROR_CODE_GATT, "request refused");
        }
    }

    private void log(String message) {
        if (log) {
            Log.i(TAG, message);
        }
    }

    private class Request implements Runnable {
        final Link link;
        final Consumer<byte[]> success;
        final Consumer<BleException> failure;

        Request(Link link, Consumer<byte[]> success, Consumer<BleException> failure) {
            this.link = link;
            this.success = success;
            this.failure = failure;
        }

        /** The operate time-out. */
        @Override
        public void run() {
            if (link.pending == this) {
                link.pending = null;
                log("no answer in " + operateTimeout + " ms");
                failure.accept(new BleException(BleException.ERROR_CODE_TIMEOUT, "no answer in " + operateTimeout + " ms"));
            }
        }

        void answer(int status, byte[] value) {
            handler.removeCallbacks(this);
            if (status == BluetoothGatt.GATT_SUCCESS) {
                success.accept(value);
            } else {
                failure.accept(new BleException(BleException.ERROR_CODE_GATT, "gatt status " + status));
            }
        }
    }

    private class Scan extends ScanCallback {
        final BleScanCallback callback;
        final Map<String, BleDevice> found = new LinkedHashMap<>();

        Scan(BleScanCallback callback) {
            this.callback = callback;
        }

        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            if (scan != this) {
                return;
            }
            ScanRecord record = result.getScanRecord();
            BleDevice device = new BleDevice(result.getDevice(), result.getRssi(), record == null ? null : record.getBytes());
            callback.onLeScan(device);
            if (matchesRule(device, record) && !found.containsKey(device.getKey())) {
                found.put(device.getKey(), device);
                callback.onScanning(device);
            }
        }
    }

    /** One device's GATT link. The radio's callbacks are handed on to the main thread. */
    private class Link extends BluetoothGattCallback {
        final BleDevice device;
        final BleGattCallback callback;
        final Map<BluetoothGattCharacteristic, BleNotifyCallback> notifyCallbacks = new HashMap<>();
        final Runnable connectTimeout = () -> fail(BleException.ERROR_CODE_TIMEOUT, "no link in " + connectOverTime + " ms");
        int retries = reConnectCount;
        BluetoothGatt gatt;
        boolean connected;
        boolean active;
        Request pending;

        Link(BleDevice device, BleGattCallback callback) {
            this.device = device;
            this.callback = callback;
        }

        void open() {
            log("connecting " + device.getKey());
            handler.postDelayed(connectTimeout, connectOverTime);
            gatt = device.getDevice().connectGatt(context, scanRule.isAutoConnect(), this, BluetoothDevice.TRANSPORT_LE);
        }

        boolean current(BluetoothGatt g) {
            return links.get(device.getKey()) == this && g == gatt;
        }

        /** The link came down before it was up: try again while retries are left. */
        void retry(int status) {
            gatt.close();
            if (retries-- > 0) {
                handler.removeCallbacks(connectTimeout);
                handler.postDelayed(() -> {
                    if (links.get(device.getKey()) == this) {
                        open();
                    }
                }, reConnectInterval);
            } else {
                fail(BleException.ERROR_CODE_GATT, "connect failed, gatt status " + status);
            }
        }

        void fail(int code, String description) {
            log(description);
            handler.removeCallbacks(connectTimeout);
            links.remove(device.getKey(), this);
            gatt.disconnect();
            gatt.close();
            callback.onConnectFail(device, new BleException(code, description));
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            handler.post(() -> {
                if (!current(g)) {
                    return;
                }
                if (newState == BluetoothProfile.STATE_CONNECTED) {
                    log("link up, discovering services of " + device.getKey());
                    if (!gatt.discoverServices()) {
                        retry(status);
                    }
                } else if (newState == BluetoothProfile.STATE_DISCONNECTED && connected) {
                    log("link ended " + device.getKey());
                    connected = false;
                    links.remove(device.getKey());
                    gatt.close();
                    callback.onDisConnected(active, device, gatt, status);
                } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    retry(status);
                }
            });
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            handler.post(() -> {
                if (!current(g) || connected) {
                    return;
                }
                if (status != BluetoothGatt.GATT_SUCCESS) {
                    retry(status);
                    return;
                }
                handler.removeCallbacks(connectTimeout);
                connected = true;
                log("connected " + device.getKey());
                callback.onConnectSuccess(device, gatt, status);
            });
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic characteristic) {
            byte[] value = characteristic.getValue();
            handler.post(() -> {
                BleNotifyCallback notifyCallback = notifyCallbacks.get(characteristic);
                if (current(g) && notifyCallback != null) {
                    notifyCallback.onCharacteristicChanged(value);
                }
            });
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
            answer(g, status, null);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
            answer(g, status, characteristic.getValue());
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            answer(g, status, null);
        }

        private void answer(BluetoothGatt g, int status, byte[] value) {
            handler.post(() -> {
                Request request = pending;
                if (current(g) && request != null) {
                    pending = null;
                    request.answer(status, value);
                }
            });
        }
    }
}
