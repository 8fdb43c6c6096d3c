// Stand-in for FastBle's scan callback (the library is not served here); see README.
package com.clj.fastble.callback;

import com.clj.fastble.data.BleDevice;

import java.util.List;

public abstract class BleScanCallback {
    public abstract void onScanStarted(boolean success);

    /** Each advertisement received, whether or not it matches the scan rule. */
    public void onLeScan(BleDevice bleDevice) {
    }

    /** Each device that matches the scan rule, once a scan. */
    public abstract void onScanning(BleDevice bleDevice);

    public abstract void onScanFinished(List<BleDevice> scanResultList);
}
