/*
 * Exposes Bluetooth Low Energy and Facebook login to Weex JavaScript as a destroyable module, and
 * answers each call through a JSCallback with JSON text, mostly built by getStatus. The usual path
 * is initBLE to check the adapter, permission and location, then getBleList to scan into
 * bleDeviceList, then clickToConnect or clickToConnectHeartRate to pick a device by address and
 * connect. After that, the notify, write and read methods use the service and characteristic UUIDs
 * that the connect callbacks found. A general connection also creates mDevice; bleOtaOpen must
 * connect it before bleOtaUpdate can send firmware, and deviceCallback stores the progress. Module
 * fields hold all of this shared state, and destroy or closeAct tears it down.
 */
package com.clj.fastble;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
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
import android.util.Log;
import android.util.SparseArray;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.clj.fastble.callback.BleGattCallback;
import com.clj.fastble.callback.BleNotifyCallback;
import com.clj.fastble.callback.BleReadCallback;
import com.clj.fastble.callback.BleScanCallback;
import com.clj.fastble.callback.BleWriteCallback;
import com.clj.fastble.data.BleDevice;
import com.clj.fastble.exception.BleException;
import com.clj.fastble.otable.Device;
import com.clj.fastble.scan.BleScanRuleConfig;
import com.clj.fastble.utils.HexUtil;
import com.clj.fastble.utils.ScanRecordUtil;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.taobao.weex.WXSDKEngine;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

public class BleToolsWXMosdule extends WXSDKEngine.DestroyableModule {
    /**
     * Keys looked up in the JSONObject arguments that JS passes in. ADDRESS must match a scanned
     * device's MAC address, TIME becomes the scan timeout, WRITEDATA is a hex string and TYPE
     * picks which version characteristic readBleVersion reads.
     */
    public String ADDRESS = "deviceId";
    public String ISJFL = "isjfl";//是否是JFL扫描
    public String WRITEDATA = "codes";
    public String RETURNTYPE = "returnType";
    public String PATH = "path";//ota升级本地文件路径
    public String TYPE = "type";
    public String TIME = "time";
    /**
     * Holds the latest notification as JSON. openNotifyData and openNotifyDataReturn write it, and
     * returnNotifyData hands it to JS. clearNotify empties it, and so does a successful inputOrder
     * whose returnType is not "1".
     */
    public String jsonString = "";//通知返回
    /**
     * Persists across inputOrder calls: a call without a returnType key reuses the last value that
     * was sent, which starts as "1".
     */
    public String returnType = "1";
    public String isjfl = "1";//是否是JFL协议

    /**
     * Three connection slots. selectDevice fills bleDevice, startConnectJFL copies bleDevice into
     * JFLbleDevice, and selectHRDevice fills heartRateBleDevice; each disconnect method works only
     * on its own slot.
     */
    BleDevice bleDevice;//普通设备
    BleDevice JFLbleDevice;//JFL设备
    BleDevice heartRateBleDevice;//心率设备

    UUID readUuid;//设备信息服务uuid

    /**
     * Tracks only the OTA link opened by bleOtaOpen, as reported through deviceCallback, and not
     * the BleManager connection.
     */
    private int mConnectState = BluetoothProfile.STATE_DISCONNECTED;

    /**
     * Filled by the onConnectSuccess callbacks and empty until a connection succeeds. serviceUUID,
     * writeUUID and notifyUUID are shared by the general and JFL connect paths, so the most recent
     * connection decides where inputOrder and openNotify go.
     */
    String serviceUUID = "";
    String JFLserviceUUID = "";
    String serviceReadUUID = "";
    String writeUUID = "";
    String JFLwriteUUID = "";
    String readUUID = "";
    String readUUID2 = "";
    String notifyUUID = "";
    String JFLnotifyUUID = "";//JFL通知uuid
    String heartRateServiceUUID = "";
    String heartRateWriteUUID = "";
    String heartRateNotifyUUID = "";//心率通知uuid

    private static final int REQUEST_CODE_OPEN_GPS = 1;
    private static final int REQUEST_CODE_PERMISSION_LOCATION = 2;
    /**
     * OTA handle, created in startConnect's success callback from the scan record and RSSI, and
     * used by bleOtaOpen, bleOtaUpdate and onDisConnect.
     */
    private Device mDevice;
    /**
     * Last value copied from Device.getOtaProgress on a progress event; bleOtaUpdatePrograss
     * reports it as text.
     */
    int otaProgress = 0;//显示ota升级进度
    /**
     * Set false on a failed OTA and true on a finished one by deviceCallback.onOtaStateChanged.
     */
    boolean otaStatus = false;

    /**
     * Characteristic objects kept alongside their UUID strings. characteristics is reused by every
     * connect path for the most recently scanned service's list.
     */
    BluetoothGattCharacteristic characteristic = null;
    BluetoothGattCharacteristic characteristicHR = null;//心率
    List<BluetoothGattCharacteristic> characteristics = null;
    UUID uuid;

    /**
     * bleDeviceList gathers scan results and is deduplicated by key; devicelists is rebuilt by
     * getBleListData as the JSON output. bleDeviceList is not cleared between scans, only by
     * cleanData.
     */
    ArrayList<BleDevice> bleDeviceList = new ArrayList<>();
    ArrayList<Devicelist> devicelists = new ArrayList<>();


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 从定位设置返回：按定位是否已打开回复initBLE
        if (requestCode == REQUEST_CODE_OPEN_GPS && openGpsCallback != null) {
            if (checkGPSIsOpen()) {
                openGpsCallback.invoke(getStatus("200", "成功"));
            } else {
                openGpsCallback.invoke(getStatus("400", "蓝牙初始化失败，请检查蓝牙状态"));
            }
            // Cleared so a later activity result cannot invoke this one-shot callback a second
            // time.
            openGpsCallback = null;
        }
        // facebook回调仅在initFaceBook之后存在
        if (callbackManager != null) {
            // Forwarding the result here is what lets the Facebook SDK deliver the login outcome
            // to the listener registered in initFaceBook.
            callbackManager.onActivityResult(requestCode, resultCode, data);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private CallbackManager callbackManager;
    private JSCallback openGpsCallback;//前往定位设置时的initBLE回调

    /**
     * 销毁数据
     */

    private void cleanData() {
        // Resets every field back to its initial empty or null value, so the UUIDs and device
        // slots must be found again through a new scan and connect.
        bleDeviceList.clear();
        devicelists.clear();

        uuid = null;
        bleDevice = null;
        JFLbleDevice = null;
        heartRateBleDevice = null;
        characteristics = null;
        characteristic = null;
        characteristicHR = null;
        mDevice = null;

        serviceUUID = "";
        writeUUID = "";
        JFLwriteUUID = "";
        notifyUUID = "";
        JFLnotifyUUID = "";
        JFLserviceUUID = "";
        heartRateServiceUUID = "";
        heartRateWriteUUID = "";
        heartRateNotifyUUID = "";

        readUUID2 = "";
        readUUID = "";
        serviceReadUUID = "";
        readUuid = null;
    }

    @Override
    public void destroy() {
        if(bleDevice != null)
        BleManager.getInstance().clearCharacterCallback(bleDevice);
        if(JFLbleDevice != null)
            BleManager.getInstance().clearCharacterCallback(JFLbleDevice);
        if(heartRateBleDevice != null)
            BleManager.getInstance().clearCharacterCallback(heartRateBleDevice);
        if (mDevice != null) {
            mDevice.setDeviceStateCallback(null);
            mDevice.disconnect();
        }
        // The callbacks are cleared and the OTA link closed first because cleanData nulls the
        // references they need.
        cleanData();
        // BleManager is shut down only after this module has let go of its own references.
        BleManager.getInstance().disconnectAllDevice();
        BleManager.getInstance().destroy();
    }

    @JSMethod(uiThread = true)
    public void initFaceBook(JSCallback jsCallback) {
        // Must run before loginFaceBook for login results to reach JS, because onActivityResult
        // forwards to callbackManager only when it is non-null.
        callbackManager = CallbackManager.Factory.create();
        // invokeAndKeepAlive lets this same JS callback receive the 200 acknowledgement below and
        // later the 202, 203 or 400 login outcomes.
        LoginManager.getInstance().registerCallback(callbackManager,
                new FacebookCallback<LoginResult>() {
                    @Override
                    public void onSuccess(LoginResult loginResult) {
                        jsCallback.invokeAndKeepAlive(getStatus("202", "facebook登录成功"));
                    }

                    @Override
                    public void onCancel() {
                        jsCallback.invokeAndKeepAlive(getStatus("203", "取消facebook登录"));
                    }

                    @Override
                    public void onError(FacebookException exception) {
                        jsCallback.invokeAndKeepAlive(getStatus("400", "facebook登录错误"));
                        Log.e("TAG", "exception: " + exception);
                    }
                });
        jsCallback.invokeAndKeepAlive(getStatus("200", "初始化facebook"));
    }

    @JSMethod(uiThread = true)
    public void loginFaceBook(JSCallback jsCallback) {
        // Starts login with only the public_profile read permission. The 200 reply means the call
        // was made; the outcome arrives later on the callback registered in initFaceBook.
        LoginManager.getInstance().logInWithReadPermissions((Activity) mWXSDKInstance.getContext(), Arrays.asList("public_profile"));
        jsCallback.invoke(getStatus("200", "调用facebook成功"));
    }

    @JSMethod(uiThread = true)
    public void initBLE(JSCallback jsCallback) {
        // When the Weex context is not an Activity, nothing is initialised and jsCallback is never
        // invoked.
        if (mWXSDKInstance.getContext() instanceof Activity) {
            BleManager.getInstance().init(((Activity) mWXSDKInstance.getContext()).getApplication());
            // Configures BleManager once at init time: one reconnect attempt with a 5000 interval,
            // a connect timeout of 20000 and an operation timeout of 5000, in BleManager's own
            // units.
            BleManager.getInstance()
                    .enableLog(true)
                    .setReConnectCount(1, 5000)
                    .setConnectOverTime(20000)
                    .setOperateTimeout(5000);
            // The reply comes from checkPermissions and its helpers, either at once or after the
            // location dialog.
            checkPermissions(jsCallback);
        }
    }

    private void checkPermissions(JSCallback jsCallback) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // A disabled adapter ends init with 400 before any permission check.
        if (!adapter.isEnabled()) {
            jsCallback.invoke(getStatus("400", "蓝牙初始化失败，请检查蓝牙状态"));
            return;
        }

        String[] permissions = {Manifest.permission.ACCESS_FINE_LOCATION};
        List<String> permissionDeniedList = new ArrayList<>();
        // A granted permission is handed to onPermissionGranted, which invokes jsCallback; a
        // denied one is collected for a system request.
        for (String permission : permissions) {
            int permissionCheck = ContextCompat.checkSelfPermission(mWXSDKInstance.getContext(), permission);
            if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
                onPermissionGranted(permission, jsCallback);
            } else {
                permissionDeniedList.add(permission);
            }
        }
        // On this request path jsCallback is not invoked, so JS gets no reply from this call.
        if (!permissionDeniedList.isEmpty()) {
            String[] deniedPermissions = permissionDeniedList.toArray(new String[permissionDeniedList.size()]);
            ActivityCompat.requestPermissions((Activity) mWXSDKInstance.getContext(), deniedPermissions, REQUEST_CODE_PERMISSION_LOCATION);
        }
    }

    /**
     * Wraps a code and a message in a BaseBean and serializes it with fastjson, then removes every
     * backslash, including escape backslashes. For example, getStatus("400", msg) gives a JSON
     * object carrying "400" and msg.
     */
    private String getStatus(String status, String msg) {
        BaseBean baseBean = new BaseBean();
        baseBean.setCode(status);
        baseBean.setMsg(msg);
        return JSON.toJSONString(baseBean).replace("\\", "");
    }

    /**
     * Checks only the GPS provider, so a phone with only network location on still counts as
     * closed. A missing LocationManager also yields false.
     */
    private boolean checkGPSIsOpen() {
        LocationManager locationManager = (LocationManager) mWXSDKInstance.getContext().getSystemService(Context.LOCATION_SERVICE);
        if (locationManager == null)
            return false;
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    private void onPermissionGranted(String permission, JSCallback jsCallback) {
        switch (permission) {
            case Manifest.permission.ACCESS_FINE_LOCATION:
                // From Android M on, BLE scanning needs location turned on. Cancel reports 400;
                // "go to settings" opens the location settings, and onActivityResult answers.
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
                                            openGpsCallback = jsCallback;
                                            Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                            ((Activity) mWXSDKInstance.getContext()).startActivityForResult(intent, REQUEST_CODE_OPEN_GPS);
                                        }
                                    })
                            .setCancelable(false)
                            .show();
                } else {
                    // Reached when the SDK is below M or GPS is already on, so init succeeds with
                    // no dialog.
                    String status = getStatus("200", "成功");
                    jsCallback.invoke(status);
                }
                break;
        }
    }

    /**
     * 启用蓝牙扫描，获取蓝牙列表
     *
     * @param jsonObject 该参数为json格式，包含扫描超时时间
     * @param jsCallback 回调
     */
    @JSMethod(uiThread = true)//是否运行在UI线程
    public void getBleList(JSONObject jsonObject, JSCallback jsCallback) {
        // Ignored when the context is not an Activity, and then no reply is sent.
        if (mWXSDKInstance.getContext() instanceof Activity) {
            // The scan rule must be installed before startScan so the timeout applies. TIME must
            // be a decimal integer string or setScanRule throws before any scan starts.
            setScanRule(jsonObject.getString(TIME));
            startScan(jsCallback);
        }
    }


    /**
     * 连接设备
     *
     * @param jsonObject 该参数为json格式
     * @param jsCallback 回调
     */
    @JSMethod(uiThread = true)//是否运行在UI线程
    public void clickToConnect(JSONObject jsonObject, JSCallback jsCallback) {
        if (mWXSDKInstance.getContext() instanceof Activity) {
            // When the address matches no scanned device, bleDevice keeps its previous value,
            // which may be null, and the connect below uses it.
            selectDevice(jsonObject.getString(ADDRESS));
            try {
                // fastjson's getString returns null for a missing key, so an absent isjfl falls
                // back to a general connection. Only the exact string "1" picks the JFL path.
                if (jsonObject.getString(ISJFL) != null) {
                    isjfl = jsonObject.getString(ISJFL);
                    if (isjfl.equals("1")) {
                        startConnectJFL(jsCallback);
                    } else {
                        startConnect(jsCallback);
                    }
                } else {
                    startConnect(jsCallback);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 连接设备
     *
     * @param jsonObject 该参数为json格式
     * @param jsCallback 回调
     */
    @JSMethod(uiThread = true)//是否运行在UI线程
    public void clickToConnectHeartRate(JSONObject jsonObject, JSCallback jsCallback) {
        if (mWXSDKInstance.getContext() instanceof Activity) {
            // Same lookup rule as clickToConnect, but it fills the heart-rate slot so both
            // connections can exist at once.
            selectHRDevice(jsonObject.getString(ADDRESS));
            startConnectHeartRate(jsCallback);
        }
    }

    /**
     * 选择要连接的心率设备
     *
     * @param address
     */
    private void selectHRDevice(String address) {
        // Linear search by MAC address that stops at the first match and leaves heartRateBleDevice
        // unchanged when nothing matches.
        for (int i = 0; i < bleDeviceList.size(); i++) {
            if (bleDeviceList.get(i).getDevice().getAddress().equals(address)) {
                heartRateBleDevice = bleDeviceList.get(i);
                break;
            }
        }
    }

    private void selectDevice(String address) {
        for (int i = 0; i < bleDeviceList.size(); i++) {
            if (bleDeviceList.get(i).getDevice().getAddress().equals(address)) {
                bleDevice = bleDeviceList.get(i);
                break;
            }
        }
    }

    @JSMethod(uiThread = false)
    public void clearNotify(JSCallback jsCallback) {
        // Only empties the stored notification; the notification subscription stays open.
        jsonString = "";
        String status = getStatus("200", "清零成功");
        jsCallback.invoke(status);
    }

    @JSMethod(uiThread = false)
    public void openNotifyNew(JSCallback jsCallback) {
        Log.e("serviceUUID", "serviceUUID:=" + serviceUUID);
        Log.e("notifyUUID", "notifyUUID:=" + notifyUUID);
        // jsCallback is not used; notifications reach JS only by polling returnNotifyData.
        openNotifyData();
    }

    @JSMethod(uiThread = false)
    public void openNotifyReturn(JSCallback jsCallback) {
        Log.e("serviceUUID", "serviceUUID:=" + serviceUUID);
        Log.e("notifyUUID", "notifyUUID:=" + notifyUUID);
        openNotifyDataReturn(jsCallback);
    }

    @JSMethod(uiThread = false)
    public void returnNotifyData(JSCallback jsCallback) {
        // Returns the empty string until a notification has arrived, or after clearNotify or a
        // clearing inputOrder.
        jsCallback.invoke(jsonString);
    }

    @JSMethod(uiThread = false)
    public void openNotify(JSCallback jsCallback) {
        Log.e("serviceUUID", "serviceUUID:=" + serviceUUID);
        Log.e("notifyUUID", "notifyUUID:=" + notifyUUID);
        // Subscribes on bleDevice using the UUIDs from the last connect. Success sends nothing,
        // failure sends a one-shot 400, and each change is pushed with invokeAndKeepAlive so the
        // callback stays usable for a stream of data.
        BleManager.getInstance().notify(bleDevice, serviceUUID, notifyUUID, new BleNotifyCallback() {
            @Override
            public void onNotifySuccess() {


            }

            @Override
            public void onNotifyFailure(BleException exception) {
                String status = getStatus("400", "打开通知失败");
                jsCallback.invoke(status);
            }

            @Override
            public void onCharacteristicChanged(byte[] data) {
                // Each notification becomes code 202 with the bytes as HexUtil text and a
                // millisecond timestamp from currentTimeMillis.
                BleDataBean baseBean = new BleDataBean();
                baseBean.setData(HexUtil.formatHexString(data, true));
                baseBean.setCode("202");
                baseBean.setMsg("连接成功");
                baseBean.setTime(System.currentTimeMillis());
                String statusJson = JSON.toJSONString(baseBean).replace("\\", "");
                jsCallback.invokeAndKeepAlive(statusJson);
            }
        });
    }

    public void openNotifyData() {
        // Failures are dropped silently here, and each change only overwrites jsonString, so
        // between polls every value but the last is lost.
        BleManager.getInstance().notify(bleDevice, serviceUUID, notifyUUID, new BleNotifyCallback() {
            @Override
            public void onNotifySuccess() {

            }

            @Override
            public void onNotifyFailure(BleException exception) {

            }

            @Override
            public void onCharacteristicChanged(byte[] data) {
                BleDataBean baseBean = new BleDataBean();
                baseBean.setData(HexUtil.formatHexString(data, true));
                baseBean.setCode("202");
                baseBean.setMsg("连接成功");
                baseBean.setTime(System.currentTimeMillis());
                String statusJson = JSON.toJSONString(baseBean);
                jsonString = statusJson.replace("\\", "");
            }
        });
    }

    public void openNotifyDataReturn(JSCallback jsCallback) {
        // Combines both styles: each change is stored in jsonString for returnNotifyData and also
        // streamed to JS.
        BleManager.getInstance().notify(bleDevice, serviceUUID, notifyUUID, new BleNotifyCallback() {
            @Override
            public void onNotifySuccess() {

            }

            @Override
            public void onNotifyFailure(BleException exception) {
                String status = getStatus("400", "打开通知失败");
                jsCallback.invoke(status);
            }

            @Override
            public void onCharacteristicChanged(byte[] data) {
                BleDataBean baseBean = new BleDataBean();
                baseBean.setData(HexUtil.formatHexString(data, true));
                baseBean.setCode("202");
                baseBean.setMsg("连接成功");
                baseBean.setTime(System.currentTimeMillis());
                String statusJson = JSON.toJSONString(baseBean);
                jsonString = statusJson.replace("\\", "");
                jsCallback.invokeAndKeepAlive(jsonString);
            }
        });
    }


    /**
     * 打开心率通知
     *
     * @param jsCallback
     */
    @JSMethod(uiThread = false)
    public void openHRNotify(JSCallback jsCallback) {
        // Uses the heart-rate slot and the UUIDs found by startConnectHeartRate, so
        // clickToConnectHeartRate must succeed first.
        BleManager.getInstance().notify(heartRateBleDevice, heartRateServiceUUID, heartRateNotifyUUID, new BleNotifyCallback() {
            @Override
            public void onNotifySuccess() {

            }

            @Override
            public void onNotifyFailure(BleException exception) {
                String status = getStatus("400", "打开通知失败");
                jsCallback.invoke(status);
            }

            @Override
            public void onCharacteristicChanged(byte[] data) {
                BleDataBean baseBean = new BleDataBean();
                baseBean.setData(HexUtil.formatHexString(data, true));
                baseBean.setCode("202");
                baseBean.setMsg("连接成功");
                baseBean.setTime(System.currentTimeMillis());
                String statusJson = JSON.toJSONString(baseBean).replace("\\", "");
                jsCallback.invokeAndKeepAlive(statusJson);
            }
        });
    }


    /**
     * 输入指令：
     *
     * @param jsonObject
     * @param jsCallback
     */
    @JSMethod(uiThread = false)
    public void inputOrder(JSONObject jsonObject, JSCallback jsCallback) {
        // The codes value is a hex string that HexUtil turns into the bytes written.
        String writeData = jsonObject.getString(WRITEDATA);
        try {
            // getString returns null for a missing key, which keeps the returnType stored from the
            // previous call.
            if (jsonObject.getString(RETURNTYPE) != null) {
                returnType = jsonObject.getString(RETURNTYPE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Goes to the write characteristic found by the most recent general or JFL connect, which
        // shares these fields.
        BleManager.getInstance().write(
                bleDevice,
                serviceUUID,
                writeUUID,
                HexUtil.hexStringToBytes(writeData),
                new BleWriteCallback() {
                    @Override
                    public void onWriteSuccess(int current, int total, final byte[] justWrite) {
                        // "1" answers with the plain text "write success", not JSON. Any other
                        // value first clears jsonString, so the next returnNotifyData poll sees
                        // only data arriving after this write.
                        if (returnType.equals("1")) {
                            jsCallback.invoke("write success");
                        } else {
                            jsonString = "";
                            String status = getStatus("200", "清零成功");
                            jsCallback.invoke(status);
                        }
                    }

                    @Override
                    public void onWriteFailure(BleException exception) {
                        String status = getStatus("400", "指令发送失败");
                        jsCallback.invoke(status);
                    }
                });
    }

    /**
     * 获取蓝牙ota版本
     *
     * @param jsonObject
     * @param jsCallback
     */
    @JSMethod(uiThread = false)
    public void readBleVersion(JSONObject jsonObject, JSCallback jsCallback) {
        // type must be present, since equals is called on it. "1" reads readUUID and any other
        // value, such as "2", reads readUUID2. Both come from the 180a service scan in
        // startConnect, so a JFL-only connection leaves them empty.
        String type = jsonObject.getString(TYPE);

        String readType = readUUID;
        if (!type.equals("1")) {
            readType = readUUID2;
        }

        BleManager.getInstance().read(
                bleDevice,
                serviceReadUUID,
                readType,
                new BleReadCallback() {
                    @Override
                    public void onReadSuccess(final byte[] data) {

                        // The read bytes travel as HexUtil text in the message field, with code
                        // 200.
                        jsCallback.invoke(getStatus("200", HexUtil.formatHexString(data, true)));
                    }

                    @Override
                    public void onReadFailure(BleException exception) {
                        String status = getStatus("400", "指令发送失败");
                        jsCallback.invoke(status);
                    }
                });
    }

    /**
     * Parses comma-separated decimal character codes into text, so "72,105" gives "Hi". A
     * non-number entry throws NumberFormatException.
     */
    public String asciiToString(String value) {
        StringBuffer sbu = new StringBuffer();
        String[] chars = value.split(",");
        for (int i = 0; i < chars.length; i++) {
            sbu.append((char) Integer.parseInt(chars[i]));
        }
        return sbu.toString();
    }

    /**
     * 断蓝牙
     *
     * @param jsonObject
     * @param jsCallback
     */
    @JSMethod(uiThread = true)
    public void onDisConnect(JSONObject jsonObject, JSCallback jsCallback) {
        // Only acts when bleDevice is connected, but the 200 reply is sent either way.
        if (BleManager.getInstance().isConnected(bleDevice)) {
            BleManager.getInstance().disconnect(bleDevice);
            if (mDevice != null) {
                // STATE_CONNECTED is set by deviceCallback.onConnected, so the OTA link is closed
                // only when it actually connected.
                if (mConnectState == BluetoothProfile.STATE_CONNECTED) {
                    mDevice.setDeviceStateCallback(null);
                    mDevice.disconnect();
                }
                // Dropped even when the OTA link never connected, so bleOtaOpen needs a new
                // startConnect success before it can run again.
                mDevice = null;
            }
        }

        jsCallback.invoke(getStatus("200", "断开成功"));
    }

    /**
     * ota升级
     *
     * @param jsonObject
     * @param jsCallback
     */
    @JSMethod(uiThread = true)
    public void bleOtaUpdate(JSONObject jsonObject, JSCallback jsCallback) {
        if (mDevice == null) {
            jsCallback.invoke(getStatus("400", "蓝牙ota升级失败"));
            return;
        }
        // PATH is a local file path; readFirmware loads the whole file into memory.
        String path = jsonObject.getString(PATH);
        byte[] firmware = readFirmware(path);
        if (firmware == null) {
            // An unreadable file is reported as 202 rather than 400.
            jsCallback.invoke(getStatus("202", "firmware null"));
            return;
        }
        // mDevice is created only in startConnect's success callback, and bleOtaOpen must have
        // connected it before this; without it JS gets 400 above.
        mDevice.startOta(firmware);
        // Replies as soon as the transfer starts; JS learns progress by polling
        // bleUpdatePrograss-style calls to bleOtaUpdatePrograss.
        jsCallback.invoke(getStatus("200", "蓝牙ota升级"));
    }

    /**
     * ota进度查询
     *
     * @param jsCallback
     */
    @JSMethod(uiThread = true)
    public void bleOtaUpdatePrograss(JSCallback jsCallback) {
        // This is the last progress stored on Device.STATE_PROGRESS, sent as text in msg.
        jsCallback.invoke(getStatus("200", otaProgress + ""));
    }

    /**
     * ota蓝牙连接服务准备
     *
     * @param jsCallback
     */
    @JSMethod(uiThread = true)
    public void bleOtaOpen(JSCallback jsCallback) {
        // mDevice must come from a successful startConnect, else JS gets 400. This opens a
        // second, separate OTA connection.
        if (mDevice == null) {
            jsCallback.invoke(getStatus("400", "打开蓝牙ota升级失败"));
            return;
        }
        // The state callback is attached before connect so the OTA connection events update
        // mConnectState and the service UUID.
        mDevice.setDeviceStateCallback(deviceCallback);
        mDevice.connect(mWXSDKInstance.getContext());
        jsCallback.invoke(getStatus("200", "打开蓝牙ota升级"));
    }


    /**
     * Sizes the buffer from available() and fills it with one read. An IOException, including a
     * missing file, is printed and yields null.
     */
    private byte[] readFirmware(String filePath) {
        try (InputStream is = new FileInputStream(filePath)) {
            byte[] data = new byte[is.available()];
            is.read(data);
            return data;
        } catch (IOException e) {
            e.printStackTrace();
        }

        return null;
    }


    @JSMethod(uiThread = true)
    public void onHRDisConnect(JSONObject jsonObject, JSCallback jsCallback) {
        // Touches only the heart-rate slot; the general and JFL connections stay up.
        if (BleManager.getInstance().isConnected(heartRateBleDevice)) {
            BleManager.getInstance().disconnect(heartRateBleDevice);
        }
        jsCallback.invoke(getStatus("200", "断开成功"));
    }

    /*******************************************************************************
     * JFL独立出来
     */
    @JSMethod(uiThread = true)
    public void onJFLDisConnect(JSONObject jsonObject, JSCallback jsCallback) {
        // JFLbleDevice is the same object that startConnectJFL took from bleDevice, so this also
        // ends the connection that inputOrder writes to.
        if (BleManager.getInstance().isConnected(JFLbleDevice)) {
            BleManager.getInstance().disconnect(JFLbleDevice);
        }
        jsCallback.invoke(getStatus("200", "断开成功"));
    }


    public void startConnect(JSCallback jsCallback) {
        // Handler() binds to the calling thread's Looper, which is the UI thread here because
        // clickToConnect runs with uiThread = true. The connect starts 200 after the call.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // An already connected device gets no new connect attempt, and jsCallback is not
                // invoked.
                if (!BleManager.getInstance().isConnected(bleDevice)) {
                    // Scanning is stopped before connecting.
                    BleManager.getInstance().cancelScan();
                    BleManager.getInstance().connect(bleDevice, new BleGattCallback() {
                        @Override
                        public void onStartConnect() {
                            //开始连接

                        }

                        @Override
                        public void onConnectFail(BleDevice bleDevice, BleException exception) {
                            String status = getStatus("400", "连接失败");
                            jsCallback.invoke(status);
                        }

                        @SuppressLint("MissingPermission")
                        @Override
                        public void onConnectSuccess(BleDevice bleDevice, BluetoothGatt gatt, int status) {
                            List<BluetoothGattService> allServices = gatt.getServices();
                            // Building the OTA Device here is what enables bleOtaOpen and
                            // bleOtaUpdate later.
                            mDevice = new Device(bleDevice.getDevice(), bleDevice.getScanRecord(), bleDevice.getRssi());
                            for (int i = 0; i < allServices.size(); i++) {
                                // Any service whose UUID string contains "fff0" matches, and the
                                // first test is covered by the second. When more than one service
                                // matches, the last one decides serviceUUID.
                                if (allServices.get(i).getUuid().toString().contains("0000fff0") || allServices.get(i).getUuid().toString().contains("fff0")) {//可写可通知
                                    uuid = allServices.get(i).getUuid();//服务id
                                    serviceUUID = uuid.toString();
                                    characteristics = allServices.get(i).getCharacteristics();
                                    for (int j = 0; j < characteristics.size(); j++) {
                                        int charaProp = characteristics.get(j).getProperties();
                                        // Within the matched service, the last characteristic with
                                        // write or write-without-response wins writeUUID, and the
                                        // last one with notify wins notifyUUID and characteristic.
                                        if (((charaProp & BluetoothGattCharacteristic.PROPERTY_WRITE) > 0)
                                                || ((charaProp & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) > 0)) {
                                            writeUUID = characteristics.get(j).getUuid().toString();
                                        }
                                        if ((charaProp & BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0) { // 查找可通知特征
                                            if (notifyUUID != null) {
                                                notifyUUID = characteristics.get(j).getUuid().toString();
                                                characteristic = characteristics.get(j);
                                            }
                                        }
                                    }
                                }

                                // Service 180a is the device information service; its readable
                                // characteristics whose UUIDs contain 2a24 and 2a28 become the two
                                // targets of readBleVersion.
                                if (allServices.get(i).getUuid().toString().contains("0000180a")) {//设备信息服务
                                    readUuid = allServices.get(i).getUuid();//服务id
                                    serviceReadUUID = readUuid.toString();
                                    List<BluetoothGattCharacteristic> deviceInfoCharacteristics = allServices.get(i).getCharacteristics();
                                    for (int j = 0; j < deviceInfoCharacteristics.size(); j++) {
                                        int charaProp = deviceInfoCharacteristics.get(j).getProperties();
                                        if ((charaProp & BluetoothGattCharacteristic.PROPERTY_READ) > 0) {
                                            if (deviceInfoCharacteristics.get(j).getUuid().toString().contains("2a24")) {
                                                readUUID = deviceInfoCharacteristics.get(j).getUuid().toString();
                                            }
                                            if (deviceInfoCharacteristics.get(j).getUuid().toString().contains("2a28")) {
                                                readUUID2 = deviceInfoCharacteristics.get(j).getUuid().toString();
                                            }
                                        }
                                    }
                                }

                            }
                            // Kept alive so the same callback can still report the disconnect
                            // below.
                            String statusJson = getStatus("200", "连接成功");
                            jsCallback.invokeAndKeepAlive(statusJson);
                        }

                        @Override
                        public void onDisConnected(boolean isActiveDisConnected, BleDevice device, BluetoothGatt gatt, int status) {
                            //断开连接
                            String statusJson = null;
                            // Both kinds of disconnect use code 100 and differ only in the
                            // message: true for one started by this side, false for a link loss.
                            if (isActiveDisConnected) {
                                statusJson = getStatus("100", "断开了");
                            } else {
                                statusJson = getStatus("100", "连接断开了");
                            }
                            // invoke is one-shot, so after a disconnect this JS callback gets no
                            // more messages.
                            jsCallback.invoke(statusJson);
                        }
                    });
                }
            }
        }, 200);


    }

    public void startConnectJFL(JSCallback jsCallback) {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!BleManager.getInstance().isConnected(bleDevice)) {
                    BleManager.getInstance().cancelScan();
                    // Connects bleDevice but records it in the JFL slot as well; the discovered
                    // UUIDs go into the same shared fields as the general path.
                    JFLbleDevice = bleDevice;
                    BleManager.getInstance().connect(bleDevice, new BleGattCallback() {
                        @Override
                        public void onStartConnect() {
                            //开始连接

                        }

                        @Override
                        public void onConnectFail(BleDevice bleDevice, BleException exception) {
                            String status = getStatus("400", "连接失败");
                            jsCallback.invoke(status);
                        }

                        @SuppressLint("MissingPermission")
                        @Override
                        public void onConnectSuccess(BleDevice bleDevice, BluetoothGatt gatt, int status) {
                            List<BluetoothGattService> allServices = gatt.getServices();
                            for (int i = 0; i < allServices.size(); i++) {
                                // Unlike startConnect, no OTA Device is created and the device
                                // information service is not scanned.
                                if (allServices.get(i).getUuid().toString().contains("0000fff0") || allServices.get(i).getUuid().toString().contains("fff0")) {//可写可通知
                                    uuid = allServices.get(i).getUuid();//服务id
                                    serviceUUID = uuid.toString();
                                    characteristics = allServices.get(i).getCharacteristics();
                                    for (int j = 0; j < characteristics.size(); j++) {
                                        int charaProp = characteristics.get(j).getProperties();
                                        // Only a characteristic whose UUID contains fff2 and can
                                        // be written is taken for writes, and only one containing
                                        // fff1 with notify is taken for notifications. Otherwise
                                        // the previous values remain.
                                        if (((charaProp & BluetoothGattCharacteristic.PROPERTY_WRITE) > 0 && characteristics.get(j).getUuid().toString().contains("fff2"))
                                                || ((charaProp & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) > 0 && characteristics.get(j).getUuid().toString().contains("fff2"))) {
                                            writeUUID = characteristics.get(j).getUuid().toString();
                                        }
                                        if (((charaProp & BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0) && characteristics.get(j).getUuid().toString().contains("fff1")) { // 查找可通知特征
                                            notifyUUID = characteristics.get(j).getUuid().toString();
                                            characteristic = characteristics.get(j);
                                        }
                                    }
                                }
                            }
                            // Kept alive so the disconnect message can reach the same callback.
                            String statusJson = getStatus("200", "连接成功");
                            jsCallback.invokeAndKeepAlive(statusJson);
                        }

                        @Override
                        public void onDisConnected(boolean isActiveDisConnected, BleDevice device, BluetoothGatt gatt, int status) {
                            //断开连接
                            String statusJson = null;
                            if (isActiveDisConnected) {
                                statusJson = getStatus("100", "断开了");
                            } else {
                                statusJson = getStatus("100", "连接断开了");
                            }
                            jsCallback.invoke(statusJson);
                        }
                    });
                }
            }
        }, 200);


    }

    public void startConnectHeartRate(JSCallback jsCallback) {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // Checks and connects the heart-rate slot, so it can run beside a general
                // connection.
                if (!BleManager.getInstance().isConnected(heartRateBleDevice)) {
                    BleManager.getInstance().cancelScan();
                    BleManager.getInstance().connect(heartRateBleDevice, new BleGattCallback() {
                        @Override
                        public void onStartConnect() {
                            //开始连接

                        }

                        @Override
                        public void onConnectFail(BleDevice bleDevice, BleException exception) {
                            String status = getStatus("400", "连接失败");
                            jsCallback.invoke(status);
                        }

                        @Override
                        public void onConnectSuccess(BleDevice bleDevice, BluetoothGatt gatt, int status) {
                            List<BluetoothGattService> allServices = gatt.getServices();
                            for (int i = 0; i < allServices.size(); i++) {
                                // The service whose UUID contains 180d supplies
                                // heartRateServiceUUID; properties are not checked for either the
                                // service or the characteristic.
                                if (allServices.get(i).getUuid().toString().contains("180d")) {
                                    uuid = allServices.get(i).getUuid();//服务id
                                    heartRateServiceUUID = uuid.toString();
                                    characteristics = allServices.get(i).getCharacteristics();
                                    for (int j = 0; j < characteristics.size(); j++) {
                                        // The characteristic containing 00002a37 becomes the
                                        // notification source for openHRNotify.
                                        if (characteristics.get(j).getUuid().toString().contains("00002a37")) { // 查找心率测量特征
                                            heartRateNotifyUUID = characteristics.get(j).getUuid().toString();
                                            characteristicHR = characteristics.get(j);
                                        }
                                    }
                                }
                            }
                            // Kept alive so the disconnect message can reach the same callback.
                            String statusJson = getStatus("200", "连接成功");
                            jsCallback.invokeAndKeepAlive(statusJson);
                        }

                        @Override
                        public void onDisConnected(boolean isActiveDisConnected, BleDevice device, BluetoothGatt gatt, int status) {
                            //断开连接
                            String statusJson = null;
                            if (isActiveDisConnected) {
                                statusJson = getStatus("100", "断开了");
                            } else {
                                statusJson = getStatus("100", "连接断开了");
                            }
                            jsCallback.invoke(statusJson);
                        }
                    });
                }
            }
        }, 200);


    }


    /**
     * Receives OTA link and transfer events for mDevice after bleOtaOpen attaches it.
     */
    private Device.DeviceStateCallback deviceCallback = new Device.DeviceStateCallback() {
        @SuppressLint("MissingPermission")
        @Override
        public void onConnected(Device device) {
            mConnectState = BluetoothProfile.STATE_CONNECTED;
        }

        @Override
        public void onDisconnected(Device device) {
            mConnectState = BluetoothProfile.STATE_DISCONNECTED;
        }

        @Override
        public void onServicesDiscovered(Device device, List<BluetoothGattService> services) {
            // Finds the service that holds Device.CHARACTERISTIC_UUID_WRITE. The break exits only
            // the inner loop, so when several services hold it the last one found is used.
            UUID serviceUUID = null;
            for (BluetoothGattService service : services) {
                for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
                    if (characteristic.getUuid().equals(Device.CHARACTERISTIC_UUID_WRITE)) {
                        serviceUUID = service.getUuid();
                        break;
                    }
                }
            }
            // With no match, device.SERVICE_UUID keeps whatever value Device already had.
            if (serviceUUID != null) {
                device.SERVICE_UUID = serviceUUID;
            }
        }

        @Override
        public void onOtaStateChanged(Device device, int state) {
            // STATE_FAILED clears otaStatus, STATE_DONE sets it, and STATE_PROGRESS only copies
            // progress. Other values are ignored.
            switch (state) {
                case Device.STATE_FAILED: {
                    otaStatus = false;
                }
                break;

                case Device.STATE_PROGRESS: {
                    otaProgress = device.getOtaProgress();
                }
                break;

                case Device.STATE_DONE: {
                    otaStatus = true;
                }
                break;
            }
        }
    };

    /**
     * Builds a rule with no filters: both uuid and name strings are empty, so serviceUuids and
     * names stay null and mac is empty. Only the timeout comes from JS.
     */
    private void setScanRule(String time) {//设置扫描相关信息
        String str_uuids = "";
        String[] uuids;
        UUID[] serviceUuids = null;
        if (TextUtils.isEmpty(str_uuids)) {
            uuids = null;
        } else {
            uuids = str_uuids.split(",");
        }
        if (uuids != null && uuids.length > 0) {
            serviceUuids = new UUID[uuids.length];
            for (int i = 0; i < uuids.length; i++) {
                String name = uuids[i];
                String[] components = name.split("-");
                // An entry must split into exactly five dash-separated parts to be parsed; any
                // other entry becomes a null slot in serviceUuids.
                if (components.length != 5) {
                    serviceUuids[i] = null;
                } else {
                    serviceUuids[i] = UUID.fromString(uuids[i]);
                }
            }
        }

        str_uuids = "";
        String[] names;
        if (TextUtils.isEmpty(str_uuids)) {
            names = null;
        } else {
            names = str_uuids.split(",");
        }

        String mac = "";

        boolean isAutoConnect = false;

        BleScanRuleConfig scanRuleConfig = new BleScanRuleConfig.Builder()
                .setServiceUuids(serviceUuids)      // 只扫描指定的服务的设备，可选
                .setDeviceName(true, names)         // 只扫描指定广播名的设备，可选
                .setDeviceMac(mac)                  // 只扫描指定mac的设备，可选
                .setAutoConnect(isAutoConnect)      // 连接时的autoConnect参数，可选
                .setScanTimeOut(Integer.valueOf(time))              // 扫描超时时间，可选
                .build();
        BleManager.getInstance().initScanRule(scanRuleConfig);
    }

    private void startScan(JSCallback jsCallback) {
        // Uses the rule installed by setScanRule and replies once, when the scan finishes.
        BleManager.getInstance().scan(new BleScanCallback() {
            @Override
            public void onScanStarted(boolean success) {
                //执行扫描
            }

            @Override
            public void onLeScan(BleDevice bleDevice) {
                super.onLeScan(bleDevice);
            }

            @Override
            public void onScanning(BleDevice result) {
                //扫描到一个符合扫描规则的BLE设备
                addDevice(result);
            }

            @Override
            public void onScanFinished(List<BleDevice> scanResultList) {
                //本次搜索结束，返回结果
                try {
                    // The reply lists everything in bleDeviceList, including devices kept from
                    // earlier scans, and not just scanResultList.
                    jsCallback.invoke(getBleListData());
                } catch (Exception e) {
                    e.printStackTrace();
                    // A failure while building the list turns into a 400 reply instead of a crash.
                    String statusJson = getStatus("400", "蓝牙错误");
                    jsCallback.invoke(statusJson);
                }

            }
        });
    }

    /**
     * 添加设备
     *
     * @param result
     */

    public void addDevice(BleDevice result) {
        //去重,重复加入
        removeDevice(result);
        // Removing first and then appending moves a rediscovered device to the end of the list
        // with its latest scan data.
        bleDeviceList.add(result);
    }

    /**
     * 清理设备
     *
     * @param result
     */
    public void removeDevice(BleDevice result) {
        // Compares by getKey, so it removes any entry equal to the new result.
        for (int i = 0; i < bleDeviceList.size(); i++) {
            BleDevice bleDevice = bleDeviceList.get(i);
            if (result.getKey().equals(bleDevice.getKey())) {
                bleDeviceList.remove(i);
            }
        }
    }

    /**
     * 返回设备列表数据
     *
     * @return
     */
    private String getBleListData() {
        //此处利用fastjson生成目标对象
        DeviceData list = new DeviceData();
        // Cleared on each call so the output reflects only the current bleDeviceList.
        devicelists.clear();
        for (int i = 0; i < bleDeviceList.size(); i++) {
            Devicelist device = new Devicelist();
            device.setName(bleDeviceList.get(i).getName());
            device.setAddress(bleDeviceList.get(i).getDevice().getAddress());
            device.setRSSI(bleDeviceList.get(i).getRssi());
            // Parses the raw scan record and takes its manufacturer-specific data.
            SparseArray<byte[]> sa = ScanRecordUtil.parseFromBytes(bleDeviceList.get(i).getScanRecord()).getManufacturerSpecificData();
            try {
                // Only the first manufacturer entry, at keyAt(0), is shown as hex. When the record
                // has none, the exception is caught and advertis stays unset for that device.
                device.setAdvertis(HexUtil.formatHexString(sa.get(sa.keyAt(0))));
            } catch (Exception e) {
                e.printStackTrace();
            }
            devicelists.add(device);
        }
        list.setMsg("成功");
        list.setCode("200");
        list.setList(devicelists);
        // Unlike getStatus, this JSON is returned without removing backslashes.
        String statusJson = JSON.toJSONString(list);
        Log.e("jsonString", "" + statusJson);
        return statusJson;
    }

    //销毁模块
    @JSMethod(uiThread = true)
    public void closeAct() {
        // Lets JS start the same full teardown that Weex runs on destroy.
        destroy();
    }

    //实例demo
    @JSMethod(uiThread = false)
    public void demo(JSCallback jsCallback) {
    }

}
