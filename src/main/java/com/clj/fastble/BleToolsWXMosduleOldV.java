/*
 * Connects a Weex page to a Bluetooth LE device and answers every JS call through a JSCallback
 * with a JSON status. initBLE checks that Bluetooth is on, that fine location is granted and, on
 * Android M and later, that GPS is on; the GPS case may finish in onActivityResult. A scan fills
 * bleDeviceList, and clickToConnect picks a device by address into bleDevice. A successful
 * connection fills serviceUUID, writeUUID and notifyUUID from the GATT services, and openNotify
 * and inputOrder read those shared fields, so they depend on an earlier connection. destroy and
 * closeAct clear that state.
 */
package com.clj.fastble;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.clj.fastble.callback.BleGattCallback;
import com.clj.fastble.callback.BleNotifyCallback;
import com.clj.fastble.callback.BleScanCallback;
import com.clj.fastble.callback.BleWriteCallback;
import com.clj.fastble.data.BleDevice;
import com.clj.fastble.exception.BleException;
import com.clj.fastble.scan.BleScanRuleConfig;
import com.clj.fastble.utils.HexUtil;
import com.taobao.weex.WXSDKEngine;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONException;

public class BleToolsWXMosduleOldV extends WXSDKEngine.DestroyableModule {


    /**
     * Keys read from the JSON objects JS passes in: the device address for clickToConnect, hex
     * command text for inputOrder, and the scan timeout for getBleList.
     */
    public String ADDRESS = "deviceId";
    public String WRITEDATA = "codes";
    public String TIME = "time";


    /**
     * onActivityResult acts only on this request code, which is used when the location settings
     * are opened.
     */
    private static final int REQUEST_CODE_OPEN_GPS = 1;
    /**
     * Passed to requestPermissions when fine location is not yet granted.
     */
    private static final int REQUEST_CODE_PERMISSION_LOCATION = 2;


    /**
     * Filled by onConnectSuccess and read by openNotify and inputOrder; cleanData resets them to
     * "".
     */
    String serviceUUID = "";
    String writeUUID = "";
    String notifyUUID = "";
    UUID uuid;
    /**
     * Set by selectDevice; it keeps its previous value when no scanned address matches.
     */
    BleDevice bleDevice;
    BluetoothGattCharacteristic characteristic = null;
    List<BluetoothGattCharacteristic> characteristics = null;
    /**
     * Holds every device seen in any scan; nothing in this class empties it, so later scans add to
     * earlier results.
     */
    List<BleDevice> bleDeviceList = new ArrayList<>();
/**
 * Reused by getBleListData, which clears it before refilling it.
 */
ArrayList<Devicelist> devicelists= new ArrayList<Devicelist>();
    private JSCallback openGpsCallback;//前往定位设置时的initBLE回调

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
        // Runs before cleanData so that it still receives the selected device rather than null.
        BleManager.getInstance().clearCharacterCallback(bleDevice);
        // 清除数据
        cleanData();
        BleManager.getInstance().disconnectAllDevice();
        BleManager.getInstance().destroy();
    }



    @JSMethod(uiThread = true)
    public void initBLE(final JSCallback jsCallback){
        // With a non-Activity context jsCallback is never invoked; otherwise the answer comes from
        // checkPermissions.
        if (mWXSDKInstance.getContext() instanceof Activity) {
            BleManager.getInstance().init(((Activity) mWXSDKInstance.getContext()).getApplication());
            BleManager.getInstance()
                    .enableLog(true)
                    .setReConnectCount(1, 5000)
                    .setConnectOverTime(20000)
                    .setOperateTimeout(5000);
            Toast.makeText(mWXSDKInstance.getContext(),"进入初始化",Toast.LENGTH_LONG).show();
            checkPermissions(jsCallback);
        }
    }
    private void checkPermissions(final JSCallback jsCallback) {
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // With Bluetooth off the answer is 400 and no permission check or request follows.
        if (!bluetoothAdapter.isEnabled()) {
            jsCallback.invoke(getStatus("400","蓝牙初始化失败，请检查蓝牙状态"));
            return;
        }
        String[] permissions = {
                Manifest.permission.ACCESS_FINE_LOCATION,
        };

        List<String> permissionDeniedList = new ArrayList<>();
        // Only fine location is checked; when it is granted, onPermissionGranted gives the answer.
        for (String permission : permissions) {
            int permissionCheck = ContextCompat.checkSelfPermission(mWXSDKInstance.getContext(), permission);
            if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
                onPermissionGranted(permission,jsCallback);
            } else {
                permissionDeniedList.add(permission);
            }
        }
        // On the denied path the system permission dialog is requested, and this method does not
        // invoke jsCallback itself.
        if (!permissionDeniedList.isEmpty()) {
            String[] deniedPermissions = permissionDeniedList.toArray(new String[permissionDeniedList.size()]);
            ActivityCompat.requestPermissions((Activity)mWXSDKInstance.getContext(), deniedPermissions, REQUEST_CODE_PERMISSION_LOCATION);
        }

    }

    private String getStatus(String code,String msg) {
        BaseBean  baseBean = new BaseBean();
        baseBean.setCode(code);
        baseBean.setMsg(msg);
        // Every backslash in the serialized text is removed, whatever it escaped.
        return JSON.toJSONString(baseBean).replace("\\", "");
    }
    private boolean checkGPSIsOpen() {
        LocationManager locationManager = (LocationManager) mWXSDKInstance.getContext().getSystemService(Context.LOCATION_SERVICE);
        // A missing LocationManager counts as GPS off.
        if (locationManager == null)
            return false;
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    /**
     * From Android M on, the dialog is shown when GPS is off. It cannot be cancelled, so JS gets
     * its answer only through one of the two buttons: cancel answers 400, and "go to settings"
     * opens the location settings, after which onActivityResult answers once.
     */
    private void onPermissionGranted(String permission, final JSCallback jsCallback) {
        switch (permission) {
            case Manifest.permission.ACCESS_FINE_LOCATION:
                // Below Android M, or with GPS already on, the answer is 200 at once; for example
                // SDK 22 answers 200 whatever the GPS state.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !checkGPSIsOpen()) {
                    new AlertDialog.Builder(mWXSDKInstance.getContext())
                            .setTitle("提示")
                            .setMessage("当前手机扫描蓝牙需要打开定位功能。")
                            .setNegativeButton("取消",
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            String status = getStatus("400", "蓝牙初始化失败，请检查蓝牙状态");
                                            jsCallback.invoke(status);
                                        }
                                    })
                            .setPositiveButton("前往设置",
                                    new DialogInterface.OnClickListener() {

                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // Kept in a field because the answer arrives later in
                                            // onActivityResult; pressing the button again before
                                            // then replaces the stored callback.
                                            openGpsCallback = jsCallback;
                                            Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                            ((Activity) mWXSDKInstance.getContext()).startActivityForResult(intent, REQUEST_CODE_OPEN_GPS);
                                        }
                                    })
                            .setCancelable(false)
                            .show();
                } else {
                    String status = getStatus("200", "成功");
                   jsCallback.invoke(status);
                }
                break;
        }
    }

    /**
     * Back from the location settings: answers initBLE by whether GPS is on now.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE_OPEN_GPS && openGpsCallback != null) {
            if (checkGPSIsOpen()) {
                openGpsCallback.invoke(getStatus("200", "成功"));
            } else {
                openGpsCallback.invoke(getStatus("400", "蓝牙初始化失败，请检查蓝牙状态"));
            }
            // Cleared so that a later result with the same request code does not answer again.
            openGpsCallback = null;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }


    @JSMethod(uiThread = true)
    public void getBleList(JSONObject jsonObject,final JSCallback jsCallback){
        if (mWXSDKInstance.getContext() instanceof Activity) {
            // time is passed to setScanTimeOut through Integer.valueOf, so a missing or
            // non-numeric value throws in setScanRule before any scan starts.
            String time = jsonObject.getString(TIME);
            setScanRule(time);
            startScan(jsCallback);
        }
    }

    @JSMethod(uiThread = true)
    public void clickToConnect(JSONObject jsonObject,final JSCallback jsCallback) {
        if (mWXSDKInstance.getContext() instanceof Activity) {
            // If no scanned device has this address, startConnect uses the previously selected
            // device, or null after cleanData.
            String address = jsonObject.getString(ADDRESS);
            selectDevice(address);
            startConnect(jsCallback);
        }

    }

    /**
     * Returns on the first match; addresses are compared with equals, so the case must match
     * exactly.
     */
    private void selectDevice(String address) {
        for(int i=0;i<bleDeviceList.size();i++){
            if( bleDeviceList.get(i).getDevice().getAddress().equals(address)){
                bleDevice =bleDeviceList.get(i);
                return;
            }
        }

    }
    @JSMethod(uiThread = true)
    public void openNotify(final JSCallback  jsCallback){
        // Uses serviceUUID and notifyUUID from the last successful connection, so it needs
        // clickToConnect to have answered 200 first.
        BleManager.getInstance().notify(
                bleDevice,
                serviceUUID,
                notifyUUID,
                new BleNotifyCallback() {

                    @Override
                    public void onNotifySuccess() {
                        String status = getStatus("200", "notify success");
                        // Kept alive so that every later notification reaches the same callback.
                        jsCallback.invokeAndKeepAlive(status);
                    }

                    @Override
                    public void onNotifyFailure(BleException exception) {
                        String status = getStatus("400", "打开通知失败");
                        // A failure ends the callback with 400.
                        jsCallback.invoke(status);
                    }

                    @Override
                    public void onCharacteristicChanged(byte[] data) {
                        // Each notification is sent as code 202 with the bytes as hex text.
                        BleDataBean baseBean = new BleDataBean();
                        baseBean.setData(HexUtil.formatHexString(data, true));
                        baseBean.setCode("202");
                        baseBean.setMsg("连接成功");
                        String statusJson = JSON.toJSONString(baseBean).replace("\\", "");
                        jsCallback.invokeAndKeepAlive(statusJson);
                    }
                }
        );
    }
    @JSMethod(uiThread = true)
    public void inputOrder(JSONObject jsonObject,final JSCallback  jsCallback) {
        // The codes text is turned into bytes by HexUtil and written to the characteristic found
        // at connect time; only a failure answers JS, while success leaves jsCallback uninvoked.
        String orders = jsonObject.getString(WRITEDATA);
        BleManager.getInstance().write(
                bleDevice,
                serviceUUID,
                writeUUID,
                HexUtil.hexStringToBytes(orders),
                new BleWriteCallback() {
                    @Override
                    public void onWriteSuccess(int current, int total, byte[] justWrite) {


                    }

                    @Override
                    public void onWriteFailure(BleException exception) {
                        String status = getStatus("400", "指令发送失败");
                        jsCallback.invoke(status);
                    }
                });
    }
    @JSMethod(uiThread = true)
    public void onDisConnect(JSONObject jsonObject,JSCallback jsCallback) {
        // disconnect is called only for a connected device, but the answer is 200 either way.
        if (BleManager.getInstance().isConnected(bleDevice)) {
            BleManager.getInstance().disconnect(bleDevice);
        }
        jsCallback.invoke(getStatus("200", "断开成功"));
    }





    public void startConnect(final JSCallback jsCallback) {
        // The 200 ms delay runs on a Handler bound to the calling thread's Looper, which for
        // clickToConnect is the UI thread.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // If the device is already connected nothing happens and jsCallback is never
                // invoked; scanning is cancelled before a new connection.
                if (!BleManager.getInstance().isConnected(bleDevice)) {
                    BleManager.getInstance().cancelScan();
                    BleManager.getInstance().connect(bleDevice, new BleGattCallback() {
                        @Override
                        public void onStartConnect() {
                        }

                        @Override
                        public void onConnectFail(BleDevice bleDevice, BleException exception) {
                            String status = getStatus("400", "连接失败");
                            jsCallback.invoke(status);
                        }

                        @Override
                        public void onConnectSuccess(BleDevice bleDevice, BluetoothGatt gatt, int status) {
                            List<BluetoothGattService> bluetoothGattServices = gatt.getServices();
                            // Looks for a service whose UUID text contains "0000fff0", then takes
                            // its characteristics containing "0000fff2" for writes and "0000fff1"
                            // for notifications; a later match overwrites an earlier one. If
                            // nothing matches, the UUID fields keep their old values and 200 is
                            // still sent.
                            for (int i = 0; i < bluetoothGattServices.size(); i++) {

                                if (bluetoothGattServices.get(i).getUuid().toString().contains("0000fff0")) {
                                    uuid = bluetoothGattServices.get(i).getUuid();
                                    serviceUUID = uuid.toString();
                                    characteristics = bluetoothGattServices.get(i).getCharacteristics();
                                    for (int j = 0; j < characteristics.size(); j++) {
                                        if (characteristics.get(j).getUuid().toString().contains("0000fff2")) {
                                            writeUUID = characteristics.get(j).getUuid().toString();
                                        }
                                        if (characteristics.get(j).getUuid().toString().contains("0000fff1")) {
                                            notifyUUID = characteristics.get(j).getUuid().toString();
                                            characteristic = characteristics.get(j);
                                        }
                                    }
                                }
                            }

                            String statusJson = getStatus("200", "连接成功");
                            // Kept alive so that the same callback can later report a disconnect.
                            jsCallback.invokeAndKeepAlive(statusJson);
                        }

                        @Override
                        public void onDisConnected(boolean isActiveDisConnected, final BleDevice bleDevice, final BluetoothGatt gatt, int status) {
                            // Active and passive disconnects both answer code 100 and differ only
                            // in the message; this plain invoke ends the callback.
                            if (isActiveDisConnected) {
                                String statusJson = getStatus("100", "断开了");
                                jsCallback.invoke(statusJson);
                            } else {
                                String statusJson = getStatus("100", "连接断开了");
                                jsCallback.invoke(statusJson);
                            }

                        }
                    });
                }

            }
        }, 200);
    }







    private void setScanRule(String time) {

        String[] uuid_service = null;
        // uuid, names_s and mac are all empty, so the builder gets null service UUIDs, null names
        // and an empty address; only the timeout from time and autoConnect=false carry values.
        String uuid = "";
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
                // "abc" splits into one part and leaves a null slot; "1-2-3-4-5" has five parts
                // and goes to UUID.fromString.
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
                .setScanTimeOut(Integer.valueOf(time))     // 扫描超时时间，可选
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
                super.onLeScan(bleDevice);
            }

            @Override
            public void onScanning(BleDevice result) {
                // Only this callback adds devices to bleDeviceList.
                addDevice(result);
            }

            @Override
            public void onScanFinished(List<BleDevice> scanResultList) {

                try {
                    // Answers once with the whole accumulated list as JSON text, or with 400 if
                    // building it throws JSONException.
                    jsCallback.invoke(getBleListData());
                } catch (JSONException e) {
                    e.printStackTrace();
                    jsCallback.invoke(getStatus("400","蓝牙错误"));
                }

            }
        });
    }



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

    /**
     * Returns code 200 with one name/address entry for each device in bleDeviceList.
     */
    private String getBleListData() throws JSONException {
        DeviceData deviceData = new DeviceData();
        // Clearing the shared list first stops entries from an earlier call from appearing twice.
        devicelists.clear();

        for (int i = 0; i < bleDeviceList.size(); i++) {
            Devicelist data = new Devicelist();

            data.setName(bleDeviceList.get(i).getName());
            data.setAddress(bleDeviceList.get(i).getDevice().getAddress());
            devicelists.add(data);
        }

        deviceData.setList(devicelists);
        deviceData.setMsg("成功");
        deviceData.setCode("200");
        return JSON.toJSONString(deviceData);
    }

    @JSMethod(uiThread = true)
    public void closeAct(){
        // Runs the same teardown as destroy from JS; afterwards bleDevice and the UUID fields are
        // empty, so openNotify and inputOrder need a new clickToConnect.
        destroy();
    }


}
