/*
 * Plays the Weex host for one module under Robolectric, so that a run can record what the page
 * would receive. The constructor sets the phone's Bluetooth, location permission and GPS from the
 * input object. It queues each device's advertisement for scans and hooks every GATT connection to
 * that device, then builds the named module and attaches a WXSDKInstance on a resumed Activity.
 * Steps go through step(), and each one ends by idling the main looper. Calls go through call(),
 * which finds the @JSMethod by reflection and passes fresh callbacks. Replies, toasts and dialogs
 * are added to output by reply() and collectShown(), and the gatts map lets later notify and drop
 * steps reach the links the module opened.
 */
package com.clj.fastble.example;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.Toast;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.clj.fastble.utils.HexUtil;
import com.taobao.weex.WXSDKEngine;
import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;

import org.robolectric.Robolectric;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowBluetoothLeScanner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Plays the Weex host for one module, under Robolectric: an Activity, a WXSDKInstance on it and the
 * module with mWXSDKInstance set; JS calls by method name; the phone's state and the devices in
 * range from an input object. Each reply that reaches JS through a JSCallback, each Toast and each
 * dialog goes to output, in order.
 */
public class WeexHost {
    /**
     * Turns the names in an input characteristic's "properties" array into property bits; a name
     * not in this map makes get return null, and unboxing it in service() throws
     * NullPointerException.
     */
    private static final Map<String, Integer> PROPERTIES = Map.of(
            "read", BluetoothGattCharacteristic.PROPERTY_READ,
            "write", BluetoothGattCharacteristic.PROPERTY_WRITE,
            "writeNoResponse", BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
            "notify", BluetoothGattCharacteristic.PROPERTY_NOTIFY,
            "indicate", BluetoothGattCharacteristic.PROPERTY_INDICATE);
    /**
     * Descriptor added to every characteristic that can notify or indicate.
     */
    private static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /**
     * Every line the page would see, in the order it happened, each starting with "reply: ",
     * "toast: " or "dialog: "; callers take the new lines by comparing sizes before and after.
     */
    public final List<String> output = new ArrayList<>();
    public final Activity activity;
    public final WXSDKEngine.DestroyableModule module;
    /**
     * Every GATT created per address, in creation order, including closed ones; a reconnect adds
     * an entry rather than replacing one, so readers filter through connectedGatts.
     */
    private final Map<String, List<BluetoothGatt>> gatts = new HashMap<>();
    /**
     * How many shown toasts and dialogs are already in output; collectShown resumes from these
     * counts so each one is recorded once.
     */
    private int toastsSeen;
    private int dialogsSeen;

    public WeexHost(JSONObject input) throws ReflectiveOperationException {
        // setup() takes the Activity through create, start and resume, so the module can show
        // dialogs and start activities for a result from it.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        JSONObject phone = input.getJSONObject("phone");
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // Bluetooth is switched on first because getBluetoothLeScanner returns null while it is
        // off, and addDevice needs the scanner.
        shadowOf(adapter).setEnabled(true);
        // The input must hold a "devices" array; a missing one makes getJSONArray return null and
        // this loop throw.
        for (Object device : input.getJSONArray("devices")) {
            addDevice(adapter, (JSONObject) device);
        }
        // The phone's real Bluetooth state is applied only after the devices are queued; a missing
        // "bluetooth" key reads as false.
        shadowOf(adapter).setEnabled(phone.getBooleanValue("bluetooth"));
        ShadowApplication application = shadowOf(activity.getApplication());
        // getBooleanValue gives false for a missing key, so the location permission is denied
        // unless "location" is true.
        if (phone.getBooleanValue("location")) {
            application.grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        } else {
            application.denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        }
        // The GPS provider follows phone.gps, and it is off when the key is missing.
        shadowOf(activity.getSystemService(LocationManager.class))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, phone.getBooleanValue("gps"));
        // The class named in "module" is loaded and built with its public no-argument constructor;
        // a class that is not a DestroyableModule throws ClassCastException.
        module = (WXSDKEngine.DestroyableModule) Class.forName(input.getString("module")).getConstructor().newInstance();
        // The instance is attached before any JS call, in the same way Weex attaches one once it
        // creates a module.
        module.mWXSDKInstance = new WXSDKInstance(activity);
        // The baselines are taken after setup, so anything shown while building the host never
        // reaches output.
        toastsSeen = shadowOf(activity.getApplication()).getShownToasts().size();
        dialogsSeen = ShadowDialog.getShownDialogs().size();
    }

    /** A device in range: its advertisement is queued for scans, and each GATT made to it connects. */
    private void addDevice(BluetoothAdapter adapter, JSONObject spec) {
        String address = spec.getString("address");
        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(spec.getString("name"));
        ScanRecord record = ScanRecord.parseFromBytes(HexUtil.hexStringToBytes(spec.getString("advertisement")));
        ShadowBluetoothLeScanner scanner = Shadow.extract(adapter.getBluetoothLeScanner());
        // A missing "rssi" gives 0, and the timestamp is the current elapsed-realtime clock.
        scanner.addScanResult(new ScanResult(device, record, spec.getIntValue("rssi"), SystemClock.elapsedRealtimeNanos()));
        // Runs for each connectGatt to this device. The connection is posted to the main looper,
        // so the connect callback arrives on a later idle, after connectGatt has returned, as it
        // would on a phone.
        shadowOf(device).setGattConnectionInterceptor(gatt -> {
            gatts.computeIfAbsent(address, key -> new ArrayList<>()).add(gatt);
            // Services are built afresh for each GATT, so every link has its own characteristic
            // objects and values.
            for (Object service : spec.getJSONArray("services")) {
                shadowOf(gatt).addDiscoverableService(service(gatt, (JSONObject) service));
            }
            new Handler(Looper.getMainLooper()).post(() -> shadowOf(gatt).notifyConnection(address));
        });
    }

    private BluetoothGattService service(BluetoothGatt gatt, JSONObject spec) {
        // Every service is made primary.
        BluetoothGattService service = new BluetoothGattService(UUID.fromString(spec.getString("uuid")), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        for (Object item : spec.getJSONArray("characteristics")) {
            JSONObject c = (JSONObject) item;
            int properties = 0;
            // ORs the named bits together; for example ["read", "notify"] gives PROPERTY_READ |
            // PROPERTY_NOTIFY.
            for (Object name : c.getJSONArray("properties")) {
                properties |= PROPERTIES.get((String) name);
            }
            // Read and write permissions are granted on every characteristic, whatever its
            // properties are.
            BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(UUID.fromString(c.getString("uuid")), properties,
                    BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
            characteristic.setValue(HexUtil.hexStringToBytes(c.getString("value")));
            // Only notify or indicate characteristics get the descriptor and are allowed to notify
            // by the GATT shadow.
            if ((properties & (BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_INDICATE)) != 0) {
                characteristic.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIG, BluetoothGattDescriptor.PERMISSION_WRITE));
                shadowOf(gatt).allowCharacteristicNotification(characteristic);
            }
            service.addCharacteristic(characteristic);
        }
        return service;
    }

    /**
     * Runs the steps in order. The first step that throws stops the run, and Example still prints
     * the output gathered so far.
     */
    public void run(JSONArray steps) throws ReflectiveOperationException {
        for (Object step : steps) {
            step((JSONObject) step);
        }
    }

    /**
     * One step: {"call": method, "arg": {...}}, {"wait": ms}, {"notify": address, "characteristic":
     * uuid, "value": hex}, {"drop": address}, {"press": "positive" or "negative"} or {"signIn":
     * "cancelled" or "failed"}.
     */
    public void step(JSONObject step) throws ReflectiveOperationException {
        // The keys are checked in this order, so a step holding both "call" and "wait" runs only
        // as a call.
        if (step.containsKey("call")) {
            // A missing "arg" becomes an empty object, so the module never receives null.
            call(step.getString("call"), step.containsKey("arg") ? step.getJSONObject("arg") : new JSONObject());
        } else if (step.containsKey("wait")) {
            // Advances the looper clock by the given number of milliseconds and runs every task,
            // delayed ones included, that falls due by then.
            idle(step.getLongValue("wait"));
        } else if (step.containsKey("notify")) {
            notifyValue(step.getString("notify"), step.getString("characteristic"), step.getString("value"));
        } else if (step.containsKey("drop")) {
            // Only GATTs still connected to that address get the disconnection; an unknown address
            // does nothing.
            for (BluetoothGatt gatt : connectedGatts(step.getString("drop"))) {
                shadowOf(gatt).notifyDisconnection(step.getString("drop"));
            }
        } else if (step.containsKey("press")) {
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            // Acts on the most recently shown alert dialog. Any value other than "positive"
            // presses the negative button.
            dialog.getButton("positive".equals(step.getString("press")) ? AlertDialog.BUTTON_POSITIVE : AlertDialog.BUTTON_NEGATIVE).performClick();
        } else if (step.containsKey("signIn")) {
            signIn(step.getString("signIn"));
        } else {
            throw new IllegalArgumentException("unknown step " + step);
        }
        // Every step ends here, so work the step posted runs and its toasts and dialogs are
        // collected before the next step.
        idle(0);
    }

    /** Calls the module's @JSMethod by name, as Weex does: the JSON argument and a JSCallback. */
    public void call(String method, JSONObject arg) throws ReflectiveOperationException {
        // getMethods includes inherited public methods. The first one whose name matches and that
        // carries @JSMethod is invoked, so overloads are not told apart.
        for (Method m : module.getClass().getMethods()) {
            if (m.getName().equals(method) && m.isAnnotationPresent(JSMethod.class)) {
                Object[] args = new Object[m.getParameterCount()];
                for (int i = 0; i < args.length; i++) {
                    // Each JSCallback parameter gets its own new callback, and every other
                    // parameter gets the same arg object; a parameter type that arg cannot be
                    // assigned to makes invoke throw IllegalArgumentException.
                    args[i] = m.getParameterTypes()[i] == JSCallback.class ? callback() : arg;
                }
                // An exception thrown inside the module arrives wrapped in
                // InvocationTargetException.
                m.invoke(module, args);
                // Runs the main-thread work the call posted, so replies that are due now are in
                // output when call returns.
                idle(0);
                return;
            }
        }
        throw new NoSuchMethodException(method);
    }

    /** A callback as Weex makes one for a call: JS lets it go after its first plain invoke. */
    public JSCallback callback() {
        // invokeAndKeepAlive replies every time until the first invoke, which replies once and
        // then silences the callback; for example keepAlive, keepAlive, invoke, invoke gives three
        // replies.
        return new JSCallback() {
            private boolean released;

            @Override
            public void invoke(Object data) {
                invokeAndKeepAlive(data);
                // Set after replying, so the first plain invoke is still delivered.
                released = true;
            }

            @Override
            public void invokeAndKeepAlive(Object data) {
                if (!released) {
                    reply(data);
                }
            }
        };
    }

    private void reply(Object data) {
        // Collects first, so a toast or dialog shown before this reply appears above it in output.
        collectShown();
        // The text is data's toString, and null appears as "null".
        output.add("reply: " + data);
    }

    /** Lets the main looper run what is due within ms. */
    public void idle(long ms) {
        // A Duration of zero runs only the tasks already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        collectShown();
    }

    private void notifyValue(String address, String uuid, String value) {
        // Sets the value and calls the link's GATT callback directly, on this thread, for each
        // connected GATT of that address that has a service holding the characteristic. The uuid
        // must be in full form, or UUID.fromString throws.
        for (BluetoothGatt gatt : connectedGatts(address)) {
            for (BluetoothGattService service : gatt.getServices()) {
                BluetoothGattCharacteristic characteristic = service.getCharacteristic(UUID.fromString(uuid));
                if (characteristic != null) {
                    characteristic.setValue(HexUtil.hexStringToBytes(value));
                    shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, characteristic);
                }
            }
        }
    }

    private List<BluetoothGatt> connectedGatts(String address) {
        List<BluetoothGatt> connected = new ArrayList<>();
        // An address with no GATT gives an empty list.
        for (BluetoothGatt gatt : gatts.getOrDefault(address, new ArrayList<>())) {
            if (shadowOf(gatt).isConnected()) {
                connected.add(gatt);
            }
        }
        return connected;
    }

    /** The sign-in screen's answer to the module; the example signs no one in. */
    private void signIn(String answer) {
        // Any other answer throws before the module is touched.
        if (!answer.equals("cancelled") && !answer.equals("failed")) {
            throw new IllegalArgumentException("the sign-in screen answers cancelled or failed, not " + answer);
        }
        // Takes the next activity started for a result, so each signIn step answers one earlier
        // sign-in launch, in order.
        ShadowActivity.IntentForResult screen = shadowOf(activity).getNextStartedActivityForResult();
        // "failed" is sent as RESULT_FIRST_USER, a result code that is neither OK nor cancelled,
        // with no data.
        module.onActivityResult(screen.requestCode, answer.equals("cancelled") ? Activity.RESULT_CANCELED : Activity.RESULT_FIRST_USER, null);
    }

    private void collectShown() {
        List<Toast> toasts = shadowOf(activity.getApplication()).getShownToasts();
        // Starts from the count already recorded; the toast text is read from the shadow's private
        // "text" field by reflection.
        for (; toastsSeen < toasts.size(); toastsSeen++) {
            output.add("toast: " + ReflectionHelpers.getField(Shadow.extract(toasts.get(toastsSeen)), "text"));
        }
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        for (; dialogsSeen < dialogs.size(); dialogsSeen++) {
            ShadowAlertDialog dialog = Shadow.extract(dialogs.get(dialogsSeen));
            // Each dialog is written as its title, then " / ", then its message.
            output.add("dialog: " + dialog.getTitle() + " / " + dialog.getMessage());
        }
    }

    /** The page closes: Weex destroys the module. */
    public void close() {
        // Idles after destroy so that work posted during destroy runs and anything it shows is
        // recorded.
        module.destroy();
        idle(0);
    }
}
