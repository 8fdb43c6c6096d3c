/*
 * Scans for Bluetooth LE devices for a Weex page and returns the names and addresses found as
 * JSON. initBLE must run first so BleManager is bound to the Application and configured.
 * getBleList then installs a scan rule and starts a scan. Each device reported during the scan
 * goes through addDevice into bleDeviceList, and onScanFinished serializes that list for the JS
 * callback. destroy resets the connection fields and tears BleManager down.
 */
package com.clj.fastble;

import android.app.Activity;
import android.bluetooth.BluetoothGattCharacteristic;
import android.text.TextUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.clj.fastble.callback.BleScanCallback;
import com.clj.fastble.data.BleDevice;
import com.clj.fastble.scan.BleScanRuleConfig;
import com.taobao.weex.WXSDKEngine;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class BleToolsWXMosduleOld extends WXSDKEngine.DestroyableModule {

    private EditText et_mac, ed_send;
    private EditText et_name, et_uuid;
    private Button btn_scan, btn_connect, btn_disconnect;
    private Button btn_write, btn_open_notify;
    private TextView txt;
    private static final int REQUEST_CODE_OPEN_GPS = 1;
    private static final int REQUEST_CODE_PERMISSION_LOCATION = 2;
    public String PERMISSION = "permission";
    String serviceUUID = "";
    String writeUUID = "";
    String notifyUUID = "";
    UUID uuid;
    BleDevice bleDevice;
    BluetoothGattCharacteristic characteristic = null;
    List<BluetoothGattCharacteristic> characteristics = null;

    /**
     * Resets the connection fields to null or empty strings; bleDeviceList is left as it is.
     */
    private void cleanData() {
        uuid = null;
        bleDevice = null;
        characteristics = null;
        characteristic = null;
        serviceUUID = "";
        writeUUID = "";
        notifyUUID = "";
    }


    @Override
    public void destroy() {
        // 清除数据
        cleanData();
        // Disconnects every device before destroying the BleManager singleton.
        BleManager.getInstance().clearCharacterCallback(bleDevice);
        BleManager.getInstance().disconnectAllDevice();
        BleManager.getInstance().destroy();
    }



    /**
     * Only an Activity context is used, and only to reach its Application for BleManager.init; any
     * other context does nothing. The settings are one reconnect try after 5000 ms, a 20000 ms
     * connect timeout and a 5000 ms operation timeout.
     */
    @JSMethod(uiThread = true)
    public void initBLE(){
        if (mWXSDKInstance.getContext() instanceof Activity) {
          BleManager.getInstance().init(((Activity) mWXSDKInstance.getContext()).getApplication());
            BleManager.getInstance()
                    .enableLog(true)
                    .setReConnectCount(1, 5000)
                    .setConnectOverTime(20000)
                    .setOperateTimeout(5000);
            Toast.makeText(mWXSDKInstance.getContext(),"进入初始化",Toast.LENGTH_LONG).show();
        }
    }
    @JSMethod(uiThread = true)
    public void getBleList(final JSCallback jsCallback){
        if (mWXSDKInstance.getContext() instanceof Activity) {
            Toast.makeText(mWXSDKInstance.getContext(),"开始调用",Toast.LENGTH_SHORT).show();
            // The rule is installed before the scan starts so that the scan uses it; jsCallback is
            // answered only once, from onScanFinished.
            setScanRule();
            startScan(jsCallback);
        }


    }

    private void setScanRule() {

        // connectInfo, names_s and mac are all empty, so the builder gets null service UUIDs, null
        // names and an empty address; only the 10000 ms timeout and autoConnect=false carry
        // values.
        String connectInfo= "";
        String[] uuid_service = null;
        String uuid = connectInfo;
        if (TextUtils.isEmpty(uuid)) {
            uuid_service = null;
        } else {
            uuid_service = uuid.split(",");
        }
        UUID[] serviceUuids = null;
        if (uuid_service != null && uuid_service.length > 0) {
            serviceUuids = new UUID[uuid_service.length];
            for (int i = 0; i < uuid_service.length; i++) {
                String name = uuid_service[i];
                // Only strings with exactly five dash-separated parts are parsed: "abc" splits
                // into one part and leaves a null slot, while "1-2-3-4-5" goes to UUID.fromString.
                String[] components = name.split("-");
                if (components.length != 5) {
                    serviceUuids[i] = null;
                } else {
                    serviceUuids[i] = UUID.fromString(uuid_service[i]);
                }
            }
        }

        String[] names = null;
        String names_s = "";
        if (!TextUtils.isEmpty(names_s)) {
            names = names_s.split(",");
        }
        String mac = "";
        BleScanRuleConfig scanRuleConfig = new BleScanRuleConfig.Builder()
                .setServiceUuids(serviceUuids)      // 只扫描指定的服务
                .setDeviceName(true, names)         // 只扫描指定广播名的设备 可选
                .setDeviceMac(mac)                  // 只扫描指定mac的设备 可选
                .setAutoConnect(false)      // 连接时的autoConnect参数，可选
                .setScanTimeOut(10000)              // 扫描超时时间，可选
                .build();

        BleManager.getInstance().initScanRule(scanRuleConfig);
    }
    private void startScan(final JSCallback jsCallback) {

        BleManager.getInstance().scan(new BleScanCallback() {
            @Override
            public void onScanStarted(boolean success) {

            }

            @Override
            public void onLeScan(BleDevice bleDevice) {
                Toast.makeText(mWXSDKInstance.getContext(),""+bleDevice.getDevice(),Toast.LENGTH_SHORT).show();
                super.onLeScan(bleDevice);
            }

            @Override
            public void onScanning(BleDevice result) {
                // Only this callback adds devices to bleDeviceList.
                Toast.makeText(mWXSDKInstance.getContext(),""+result.getDevice(),Toast.LENGTH_SHORT).show();
                addDevice(result);
            }

            @Override
            public void onScanFinished(List<BleDevice> scanResultList) {

                JSONObject jsonObject = new JSONObject();
                try {
                    // The list JSON is stored as a string under "BLElist", so JS receives an
                    // object whose BLElist field is itself JSON text; getBleListData is built
                    // again for the toast.
                    jsonObject.put("BLElist",getBleListData());
                    Toast.makeText(mWXSDKInstance.getContext(),getBleListData(),Toast.LENGTH_SHORT).show();
                    jsCallback.invoke(jsonObject);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        });
    }

    private List<BleDevice> bleDeviceList = new ArrayList<>();

    public void addDevice(BleDevice result) {
        // Removing entries with the same key first makes a device that is seen again move to the
        // end with its newest data: [A, B] plus B' with B's key gives [A, B'].
        removeDevice(result);
        bleDeviceList.add(result);
    }

    /**
     * Compares by getKey(); result must be non-null.
     */
    public void removeDevice(BleDevice result) {
        for (int i = 0; i < bleDeviceList.size(); i++) {
            BleDevice bleDevice = bleDeviceList.get(i);
            if (result.getKey().equals(bleDevice.getKey())) {
                bleDeviceList.remove(i);
            }
        }
    }

    private String getBleListData() {
        // Builds one address/name entry per device, in list order, with code "200" and msg
        // "success"; an empty list still gives code 200 with an empty list.
        DeviceData deviceData = new DeviceData();
        ArrayList<Devicelist> listData = new ArrayList<>();
        for (int i = 0; i < bleDeviceList.size(); i++) {
            Devicelist data = new Devicelist();
            data.setAddress(bleDeviceList.get(i).getDevice().getAddress());
            data.setName(bleDeviceList.get(i).getName());
            listData.add(data);
        }
        deviceData.setCode("200");
        deviceData.setMsg("success");
        deviceData.setList(listData);
        return JSON.toJSONString(deviceData);
    }


}
