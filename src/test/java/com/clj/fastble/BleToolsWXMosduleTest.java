/*
 * Each test builds a WeexHost on example/ble-tools.json with the module and phone state it needs,
 * drives it through call and step, and compares only the output lines produced by that call or
 * step. scan is the usual opening: it starts the module, asks for a 500 ms scan and waits it out.
 * connect sends a connect call and waits 200 ms so the posted connection and discovery can finish.
 * closePage destroys the module after each test.
 */
package com.clj.fastble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.clj.fastble.data.BleDevice;
import com.clj.fastble.example.WeexHost;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

/** The modules' jobs, called as the Weex host calls them, on the devices of example/ble-tools.json. */
@RunWith(RobolectricTestRunner.class)
public class BleToolsWXMosduleTest {
    /**
     * Addresses of the three devices the tests connect to by name.
     */
    private static final String BAND = "C4:7C:8D:60:1A:01";
    private static final String JFL = "C4:7C:8D:60:1A:02";
    private static final String HEART = "C4:7C:8D:60:1A:03";
    /**
     * A phone with Bluetooth, location permission and GPS all on.
     */
    private static final String READY = "{\"bluetooth\": true, \"location\": true, \"gps\": true}";

    private WeexHost host;

    /**
     * Overwrites module and phone in the loaded input; devices is replaced only when given,
     * otherwise the file's list stays.
     */
    static WeexHost start(String module, String phone, JSONArray devices) throws Exception {
        JSONObject input = JSON.parseObject(new String(Files.readAllBytes(Paths.get("example/ble-tools.json")), StandardCharsets.UTF_8));
        input.put("module", module);
        input.put("phone", JSON.parseObject(phone));
        if (devices != null) {
            input.put("devices", devices);
        }
        return new WeexHost(input);
    }

    @After
    public void closePage() {
        // Closes the last host. Tests that build more than one host close the earlier ones
        // themselves.
        host.close();
    }

    private List<String> call(String method, String arg) throws Exception {
        // Returns a subList view of the lines added by this call; it is read at once, because
        // later additions to output invalidate the view.
        int seen = host.output.size();
        host.call(method, JSON.parseObject(arg == null ? "{}" : arg));
        return host.output.subList(seen, host.output.size());
    }

    private List<String> step(String step) throws Exception {
        int seen = host.output.size();
        host.step(JSON.parseObject(step));
        return host.output.subList(seen, host.output.size());
    }

    /**
     * The 500 ms wait matches the scan time, so the returned lines are what the scan's end
     * produced.
     */
    private List<String> scan(String phone, JSONArray devices) throws Exception {
        host = start(BleToolsWXMosdule.class.getName(), phone, devices);
        call("initBLE", null);
        call("getBleList", "{\"time\": \"500\"}");
        return step("{\"wait\": 500}");
    }

    private List<String> connect(String method, String address, String isjfl) throws Exception {
        // Builds {"deviceId": ...} and adds "isjfl" only when it is given.
        call(method, "{\"deviceId\": \"" + address + "\"" + (isjfl == null ? "" : ", \"isjfl\": \"" + isjfl + "\"") + "}");
        return step("{\"wait\": 200}");
    }

    private List<String> notifyValue(String address, String characteristic, String value) throws Exception {
        // Expands a 16-bit short form into the full UUID; "fff1" becomes
        // 0000fff1-0000-1000-8000-00805f9b34fb.
        return step("{\"notify\": \"" + address + "\", \"characteristic\": \"0000" + characteristic
                + "-0000-1000-8000-00805f9b34fb\", \"value\": \"" + value + "\"}");
    }

    /**
     * Gives typed access to the module's fields and plain Java methods.
     */
    private BleToolsWXMosdule module() {
        return (BleToolsWXMosdule) host.module;
    }

    @Test
    public void initBLEAnswers200WhenBluetoothPermissionAndGpsAreReady() throws Exception {
        host = start(BleToolsWXMosdule.class.getName(), READY, null);
        assertEquals(List.of("reply: {\"code\":\"200\",\"msg\":\"成功\"}"), call("initBLE", null));
    }

    @Test
    public void initBLEAnswers400WithBluetoothOff() throws Exception {
        host = start(BleToolsWXMosdule.class.getName(), "{\"bluetooth\": false, \"location\": true, \"gps\": true}", null);
        assertEquals(List.of("reply: {\"code\":\"400\",\"msg\":\"蓝牙初始化失败，请检查蓝牙状态\"}"), call("initBLE", null));
    }

    @Test
    public void initBLEAsksForTheDeniedPermissionAndAnswersNothing() throws Exception {
        host = start(BleToolsWXMosdule.class.getName(), "{\"bluetooth\": true, \"location\": false, \"gps\": true}", null);
        // With location denied, initBLE answers nothing and asks for the fine-location permission
        // instead.
        assertTrue(call("initBLE", null).isEmpty());
        ShadowActivity.PermissionsRequest request = shadowOf(host.activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, request.requestedPermissions[0]);
    }

    @Test
    public void initBLEWithGpsOffFailsOnCancelAndAnswersAfterTheLocationSettings() throws Exception {
        // Both module classes are held to the same dialog behaviour. Each host is closed at the
        // end of its iteration.
        for (Class<?> module : new Class<?>[]{BleToolsWXMosdule.class, BleToolsWXMosduleOldV.class}) {
            host = start(module.getName(), "{\"bluetooth\": true, \"location\": true, \"gps\": false}", null);
            assertTrue(call("initBLE", null).contains("dialog: 提示 / 当前手机扫描蓝牙需要打开定位功能。"));
            // Negative answers at once with exactly one 400 reply.
            List<String> replies = step("{\"press\": \"negative\"}");
            assertEquals(1, replies.size());
            assertTrue(replies.get(0), replies.get(0).contains("\"code\":\"400\""));
            call("initBLE", null);
            // Positive answers nothing yet and opens the location settings screen for a result.
            assertTrue(step("{\"press\": \"positive\"}").isEmpty());
            ShadowActivity.IntentForResult settings = shadowOf(host.activity).getNextStartedActivityForResult();
            assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, settings.intent.getAction());
            // GPS is turned on before the result comes back, so the module can answer 200 even
            // though the result code is RESULT_CANCELED.
            shadowOf(host.activity.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
            host.module.onActivityResult(settings.requestCode, Activity.RESULT_CANCELED, null);
            assertEquals("reply: {\"code\":\"200\",\"msg\":\"成功\"}", host.output.get(host.output.size() - 1));
            host.close();
        }
    }

    @Test
    public void getBleListAnswersEachDeviceWithItsFirstManufacturerEntry() throws Exception {
        List<String> replies = scan(READY, null);
        assertEquals(1, replies.size());
        JSONObject reply = JSON.parseObject(replies.get(0).substring("reply: ".length()));
        assertEquals("200", reply.getString("code"));
        JSONArray list = reply.getJSONArray("list");
        // One entry for each device in the file.
        assertEquals(3, list.size());
        for (Object item : list) {
            JSONObject device = (JSONObject) item;
            if (device.getString("address").equals(BAND)) {
                assertEquals("Band", device.getString("name"));
                assertEquals("01020304", device.getString("advertis"));
            }
        }
    }

    @Test
    public void getBleListReadsWhatItCanOfACutShortAdvertisement() throws Exception {
        // The first structure has length 5, type 0xff, the company-id bytes 34 12 and then aabb,
        // and it is whole. The second declares length 7 with fewer bytes left, so only aabb is
        // read.
        JSONArray devices = JSON.parseArray("[{\"address\": \"" + BAND + "\", \"name\": \"Band\", \"rssi\": -50,"
                + " \"advertisement\": \"05ff3412aabb 07ff4c0001\", \"services\": []}]");
        JSONObject device = JSON.parseObject(scan(READY, devices).get(0).substring("reply: ".length())).getJSONArray("list").getJSONObject(0);
        assertEquals("aabb", device.getString("advertis"));
    }

    @Test
    public void clickToConnectAnswers200OnceTheServicesAreKnown() throws Exception {
        scan(READY, null);
        assertEquals(List.of("reply: {\"code\":\"200\",\"msg\":\"连接成功\"}"), connect("clickToConnect", BAND, "0"));
        // The Band's write characteristic is the one the module picks.
        assertEquals("0000fff2-0000-1000-8000-00805f9b34fb", module().writeUUID);
    }

    @Test
    public void clickToConnectAnswers400ForADeviceNotScanned() throws Exception {
        scan(READY, null);
        // An address that was never scanned answers 400 once the wait runs.
        call("clickToConnect", "{\"deviceId\": \"00:11:22:33:44:55\"}");
        assertEquals(List.of("reply: {\"code\":\"400\",\"msg\":\"连接失败\"}"), step("{\"wait\": 200}"));
    }

    @Test
    public void clickToConnectHeartRateFindsTheHeartRateCharacteristic() throws Exception {
        scan(READY, null);
        assertEquals(List.of("reply: {\"code\":\"200\",\"msg\":\"连接成功\"}"), connect("clickToConnectHeartRate", HEART, null));
        call("openHRNotify", null);
        List<String> replies = notifyValue(HEART, "2a37", "0648");
        // The notified bytes reach JS as spaced hex, so 0648 becomes "06 48".
        assertTrue(replies.toString(), replies.get(0).contains("\"code\":\"202\",\"data\":\"06 48\""));
    }

    @Test
    public void openNotifyHandsEachNotificationToJs() throws Exception {
        scan(READY, null);
        connect("clickToConnect", BAND, "0");
        // openNotify replies nothing itself; its kept-alive callback answers each later
        // notification with code 202.
        assertTrue(call("openNotify", null).isEmpty());
        List<String> replies = notifyValue(BAND, "fff1", "0102");
        assertTrue(replies.toString(), replies.get(0).contains("\"code\":\"202\",\"data\":\"01 02\""));
        replies = notifyValue(BAND, "fff1", "0304");
        assertTrue(replies.toString(), replies.get(0).contains("\"code\":\"202\",\"data\":\"03 04\""));
    }

    @Test
    public void notificationsAreBufferedForReturnNotifyDataUntilCleared() throws Exception {
        scan(READY, null);
        connect("clickToConnect", BAND, "0");
        call("openNotifyNew", null);
        notifyValue(BAND, "fff1", "0a0b");
        assertTrue(call("returnNotifyData", null).get(0).contains("\"data\":\"0a 0b\""));
        assertEquals(List.of("reply: {\"code\":\"200\",\"msg\":\"清零成功\"}"), call("clearNotify", null));
        // Once cleared, the buffer replies with empty text.
        assertEquals(List.of("reply: "), call("returnNotifyData", null));
    }

    @Test
    public void inputOrderAnswersByReturnTypeAndKeepsTheLastOne() throws Exception {
        scan(READY, null);
        connect("clickToConnect", BAND, "0");
        // returnType "0" answers with the clear message; "1", or no returnType at all, answers
        // "write success".
        assertEquals(List.of("reply: {\"code\":\"200\",\"msg\":\"清零成功\"}"), call("inputOrder", "{\"codes\": \"a1b2\", \"returnType\": \"0\"}"));
        assertEquals(List.of("reply: write success"), call("inputOrder", "{\"codes\": \"a1b2\", \"returnType\": \"1\"}"));
        assertEquals(List.of("reply: write success"), call("inputOrder", "{\"codes\": \"a1b2\"}"));
    }

    @Test
    public void inputOrderWithNoLinkAnswers400() throws Exception {
        scan(READY, null);
        // With no link, writing answers 400.
        assertEquals(List.of("reply: {\"code\":\"400\",\"msg\":\"指令发送失败\"}"), call("inputOrder", "{\"codes\": \"a1b2\"}"));
    }

    @Test
    public void readBleVersionReadsModelForType1AndFirmwareOtherwise() throws Exception {
        scan(READY, null);
        connect("clickToConnect", BAND, "0");
        // The value comes back as spaced hex: type "1" reads one characteristic and any other type
        // reads another.
        assertEquals(List.of("reply: {\"code\":\"200\",\"msg\":\"4d 6f 64 65 6c 31\"}"), call("readBleVersion", "{\"type\": \"1\"}"));
        assertEquals(List.of("reply: {\"code\":\"200\",\"msg\":\"76 31 2e 32\"}"), call("readBleVersion", "{\"type\": \"2\"}"));
    }

    @Test
    public void eachDisconnectEndsItsOwnLink() throws Exception {
        scan(READY, null);
        connect("clickToConnect", JFL, "1");
        // A JFL link ended by its own disconnect gives two replies, 200 and then code 100.
        assertEquals(List.of("reply: {\"code\":\"200\",\"msg\":\"断开成功\"}", "reply: {\"code\":\"100\",\"msg\":\"断开了\"}"),
                call("onJFLDisConnect", null));
        connect("clickToConnect", BAND, "0");
        connect("clickToConnectHeartRate", HEART, null);
        // Dropping the heart-rate link reports code 100 only through that link's callback. Its own
        // disconnect afterwards answers 200 alone, and the Band link's disconnect then answers 200
        // and 100.
        assertEquals(List.of("reply: {\"code\":\"100\",\"msg\":\"连接断开了\"}"), step("{\"drop\": \"" + HEART + "\"}"));
        assertEquals(List.of("reply: {\"code\":\"200\",\"msg\":\"断开成功\"}"), call("onHRDisConnect", null));
        assertEquals(List.of("reply: {\"code\":\"200\",\"msg\":\"断开成功\"}", "reply: {\"code\":\"100\",\"msg\":\"断开了\"}"),
                call("onDisConnect", null));
    }

    @Test
    public void otaUpdateSendsTheImageAndReportsItsProgress() throws Exception {
        scan(READY, null);
        connect("clickToConnect", BAND, "0");
        call("bleOtaOpen", null);
        // Called directly, so that the main looper runs one acknowledgement at a time.
        module().bleOtaUpdate(JSON.parseObject("{\"path\": \"example/firmware.bin\"}"), host.callback());
        // Runs one posted task only, so the first progress read falls mid-transfer and the next
        // call's idle finishes the transfer.
        shadowOf(Looper.getMainLooper()).runOneTask();
        assertEquals(List.of("reply: {\"code\":\"200\",\"msg\":\"44\"}"), call("bleOtaUpdatePrograss", null));
        assertEquals(List.of("reply: {\"code\":\"200\",\"msg\":\"100\"}"), call("bleOtaUpdatePrograss", null));
        // otaStatus is set once the whole image is acknowledged.
        assertTrue(module().otaStatus);
        // A path with no file answers code 202.
        assertEquals(List.of("reply: {\"code\":\"202\",\"msg\":\"firmware null\"}"), call("bleOtaUpdate", "{\"path\": \"example/none.bin\"}"));
    }

    @Test
    public void otaUpdateFailsWhenTheDeviceHasNoOtaCharacteristic() throws Exception {
        scan(READY, null);
        connect("clickToConnect", JFL, "0");
        call("bleOtaOpen", null);
        // Forced true so the test can see the failure clear it.
        module().otaStatus = true;
        // The JFL device has no OTA characteristic, so the call answers 200, the first write
        // fails, otaStatus goes false and progress reads 0.
        assertEquals(List.of("reply: {\"code\":\"200\",\"msg\":\"蓝牙ota升级\"}"), call("bleOtaUpdate", "{\"path\": \"example/firmware.bin\"}"));
        assertFalse(module().otaStatus);
        assertEquals(List.of("reply: {\"code\":\"200\",\"msg\":\"0\"}"), call("bleOtaUpdatePrograss", null));
    }

    @Test
    public void otaWithoutAGenericConnectAnswers400() throws Exception {
        scan(READY, null);
        connect("clickToConnect", JFL, "1");
        // A link opened with isjfl "1" is not the generic one, so OTA cannot be opened or started
        // on it.
        assertEquals(List.of("reply: {\"code\":\"400\",\"msg\":\"打开蓝牙ota升级失败\"}"), call("bleOtaOpen", null));
        assertEquals(List.of("reply: {\"code\":\"400\",\"msg\":\"蓝牙ota升级失败\"}"), call("bleOtaUpdate", "{\"path\": \"example/firmware.bin\"}"));
    }

    @Test
    public void facebookLoginAnswersTheSignInScreensResult() throws Exception {
        host = start(BleToolsWXMosdule.class.getName(), READY, null);
        assertEquals(List.of("reply: {\"code\":\"200\",\"msg\":\"初始化facebook\"}"), call("initFaceBook", null));
        call("loginFaceBook", null);
        // Cancelling answers 203 and a failed sign-in answers 400; each sign-in step answers one
        // loginFaceBook.
        assertEquals(List.of("reply: {\"code\":\"203\",\"msg\":\"取消facebook登录\"}"), step("{\"signIn\": \"cancelled\"}"));
        call("loginFaceBook", null);
        assertEquals(List.of("reply: {\"code\":\"400\",\"msg\":\"facebook登录错误\"}"), step("{\"signIn\": \"failed\"}"));
        call("loginFaceBook", null);
        ShadowActivity.IntentForResult screen = shadowOf(host.activity).getNextStartedActivityForResult();
        // RESULT_OK with the screen's own intent gives the 202 success reply.
        host.module.onActivityResult(screen.requestCode, Activity.RESULT_OK, screen.intent);
        assertEquals("reply: {\"code\":\"202\",\"msg\":\"facebook登录成功\"}", host.output.get(host.output.size() - 1));
    }

    @Test
    public void closeActEndsEveryLinkAndForgetsTheCallbacks() throws Exception {
        scan(READY, null);
        connect("clickToConnect", BAND, "0");
        call("openNotify", null);
        // closeAct answers nothing. Afterwards notifications reach no callback and BleManager no
        // longer reports the Band as connected.
        assertTrue(call("closeAct", null).isEmpty());
        assertTrue(notifyValue(BAND, "fff1", "0102").isEmpty());
        BluetoothDevice band = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(BAND);
        assertFalse(BleManager.getInstance().isConnected(new BleDevice(band, 0, null)));
    }

    @Test
    public void asciiToStringReadsDecimalCharCodes() throws Exception {
        host = start(BleToolsWXMosdule.class.getName(), READY, null);
        // Reads comma-separated decimal char codes: 72 and 105 give "Hi".
        assertEquals("Hi", module().asciiToString("72,105"));
    }

    @Test
    public void olderModulesListTheScannedDevicesAndOldVHandsOnEachNotification() throws Exception {
        host = start(BleToolsWXMosduleOldV.class.getName(), READY, null);
        call("initBLE", null);
        call("getBleList", "{\"time\": \"500\"}");
        List<String> replies = step("{\"wait\": 500}");
        assertTrue(replies.toString(), replies.get(0).contains("\"address\":\"" + BAND + "\""));
        connect("clickToConnect", BAND, null);
        // OldV answers openNotify itself and then passes on every notification.
        assertEquals(List.of("reply: {\"code\":\"200\",\"msg\":\"notify success\"}"), call("openNotify", null));
        assertTrue(notifyValue(BAND, "fff1", "0102").get(0).contains("\"data\":\"01 02\""));
        assertTrue(notifyValue(BAND, "fff1", "0304").get(0).contains("\"data\":\"03 04\""));
        host.close();
        host = start(BleToolsWXMosduleOld.class.getName(), READY, null);
        call("initBLE", null);
        call("getBleList", null);
        // Old is given no scan time, so the test waits 10000 ms; its last reply holds the list as
        // a JSON string under BLElist.
        replies = step("{\"wait\": 10000}");
        assertTrue(replies.toString(), replies.get(replies.size() - 1).startsWith("reply: {\"BLElist\":\"{"));
        assertTrue(replies.toString(), replies.get(replies.size() - 1).contains(BAND));
    }
}
