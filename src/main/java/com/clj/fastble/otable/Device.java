/*
 * Opens its own GATT link over LE and reports connection, service discovery and firmware transfer
 * through DeviceStateCallback. Every GATT callback is reposted to the main thread and dropped
 * unless it comes from the current gatt, so events from a closed link are ignored. startOta stores
 * the image, and sendNext writes up to PACKET_SIZE bytes starting at acknowledged. Each successful
 * write acknowledgement advances acknowledged by sending and triggers the next write. connect must
 * have run and SERVICE_UUID must be set before startOta, or the first write fails. A failed write,
 * a missing characteristic or a disconnect during the transfer reports STATE_FAILED and clears the
 * image.
 */
package com.clj.fastble.otable;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.Arrays;
import java.util.List;
import java.util.UUID;

/**
 * A second GATT link to a device, separate from BleManager's, that sends it a firmware image.
 * Its callbacks run on the main thread.
 */
@SuppressLint("MissingPermission")
public class Device {
    /** The characteristic that the image is written to. */
    public static final UUID CHARACTERISTIC_UUID_WRITE = UUID.fromString("0000ffd1-0000-1000-8000-00805f9b34fb");
    /**
     * The most bytes sent in one write; a 45-byte image goes out as 20, 20 and 5.
     */
    private static final int PACKET_SIZE = 20;

    /** The states handed to DeviceStateCallback.onOtaStateChanged. */
    public static final int STATE_FAILED = 0;
    public static final int STATE_DONE = 1;
    public static final int STATE_PROGRESS = 2;

    /** The service that holds CHARACTERISTIC_UUID_WRITE, set once the services are known. */
    public UUID SERVICE_UUID;

    private final BluetoothDevice device;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private DeviceStateCallback callback;
    private BluetoothGatt gatt;
    private byte[] firmware;
    /**
     * Bytes of the image the device has acknowledged; sending holds the size of the write in
     * flight, added only once it succeeds.
     */
    private int acknowledged;
    private int sending;

    public interface DeviceStateCallback {
        void onConnected(Device device);

        void onDisconnected(Device device);

        void onServicesDiscovered(Device device, List<BluetoothGattService> services);

        void onOtaStateChanged(Device device, int state);
    }

    /** scanRecord and rssi are what the scan gave; the link needs only the device. */
    public Device(BluetoothDevice device, byte[] scanRecord, int rssi) {
        this.device = device;
    }

    public void setDeviceStateCallback(DeviceStateCallback callback) {
        this.callback = callback;
    }

    public void connect(Context context) {
        // autoConnect is false; callbacks are later matched against this stored gatt.
        gatt = device.connectGatt(context, false, gattCallback, BluetoothDevice.TRANSPORT_LE);
    }

    public void disconnect() {
        // Does nothing when there is no link; the gatt is cleared so late callbacks from it fail
        // the g != gatt checks.
        if (gatt != null) {
            gatt.disconnect();
            gatt.close();
            gatt = null;
        }
    }

    /** The share of the image that the device has acknowledged, 0 to 100. */
    public int getOtaProgress() {
        // An integer percentage; 40 of 45 bytes gives 4000 / 45 = 88. After STATE_DONE or a
        // failure the image is cleared, so this returns 0.
        return firmware == null || firmware.length == 0 ? 0 : acknowledged * 100 / firmware.length;
    }

    /** Writes the image to CHARACTERISTIC_UUID_WRITE in order, a packet once the one before was acknowledged. */
    public void startOta(byte[] firmware) {
        // A null image makes sendNext throw at firmware.length; an empty one reports STATE_DONE at
        // once without writing.
        this.firmware = firmware;
        acknowledged = 0;
        sendNext();
    }

    private void sendNext() {
        // Checked before each write, so completion is reported right after the last
        // acknowledgement.
        if (acknowledged == firmware.length) {
            firmware = null;
            state(STATE_DONE);
            return;
        }
        // A missing gatt, SERVICE_UUID, service or characteristic all leave characteristic null
        // and end in failed().
        BluetoothGattService service = gatt == null || SERVICE_UUID == null ? null : gatt.getService(SERVICE_UUID);
        BluetoothGattCharacteristic characteristic = service == null ? null : service.getCharacteristic(CHARACTERISTIC_UUID_WRITE);
        // The last packet may be short; with 45 bytes and 40 acknowledged, 5 are sent.
        sending = Math.min(PACKET_SIZE, firmware.length - acknowledged);
        // Any of these failing reports STATE_FAILED synchronously; for the first packet that
        // happens inside startOta.
        if (characteristic == null
                || !characteristic.setValue(Arrays.copyOfRange(firmware, acknowledged, acknowledged + sending))
                || !gatt.writeCharacteristic(characteristic)) {
            failed();
        }
    }

    private void failed() {
        // Clearing the image makes later write acknowledgements ignored at the firmware == null
        // check.
        firmware = null;
        state(STATE_FAILED);
    }

    private void state(int state) {
        if (callback != null) {
            callback.onOtaStateChanged(this, state);
        }
    }

    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            // Moves all state changes onto the main thread, the same thread the handler delivers
            // DeviceStateCallback on.
            handler.post(() -> {
                // Drops events from a link that was closed or replaced.
                if (g != gatt) {
                    return;
                }
                if (newState == BluetoothProfile.STATE_CONNECTED) {
                    if (callback != null) {
                        callback.onConnected(Device.this);
                    }
                    // Discovery starts after onConnected has been delivered.
                    gatt.discoverServices();
                } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    gatt.close();
                    gatt = null;
                    // A transfer in progress is reported as STATE_FAILED before onDisconnected, in
                    // that order.
                    if (firmware != null) {
                        failed();
                    }
                    if (callback != null) {
                        callback.onDisconnected(Device.this);
                    }
                }
            });
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            handler.post(() -> {
                if (g == gatt && callback != null) {
                    callback.onServicesDiscovered(Device.this, gatt.getServices());
                }
            });
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
            handler.post(() -> {
                // Also drops acknowledgements that arrive when no transfer is running.
                if (g != gatt || firmware == null) {
                    return;
                }
                if (status != BluetoothGatt.GATT_SUCCESS) {
                    failed();
                    return;
                }
                // Only a successful write advances the offset, so a packet is never counted before
                // the device accepts it.
                acknowledged += sending;
                state(STATE_PROGRESS);
                sendNext();
            });
        }
    };
}
