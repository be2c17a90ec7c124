/*
 * Connects the module to an OtaDevice inside the test JVM. Every frame the module asks to send
 * goes through toDevice, the device and toModule, and any reply returns through receiveMsg. The
 * messages from that call join the same queue, so one relay call drives the whole exchange until
 * an outcome arrives or nothing is left to send. The permission flow in run works like a user who
 * allows everything.
 */
package cn.quaterix.plugin;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import ble.OtaDevice;

import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.function.UnaryOperator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/**
 * Plays the uni-app host and its JavaScript side for OTA3121ProPlugin, with the device stand-in:
 * mvn -B test -Dtest=OtaHostExample -Dota.file=/path/to/firmware.bin
 * The callback only queues the module's messages; relay() handles them one after another.
 */
@RunWith(RobolectricTestRunner.class)
public class OtaHostExample {

    final OTA3121ProPlugin module = new OTA3121ProPlugin();
    final OtaDevice device = new OtaDevice(1000, 245);
    /** Every message that the module sent, in order. */
    final List<JSONObject> messages = new ArrayList<>();
    /** What the air does to a frame on its way to the device, and to a reply on its way back; null drops it. */
    UnaryOperator<byte[]> toDevice = frame -> frame;
    UnaryOperator<byte[]> toModule = reply -> reply;

    private final Deque<JSONObject> queue = new ArrayDeque<>();
    final UniJSCallback callback = data -> queue.add((JSONObject) data);

    @Test
    public void run() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        module.mUniSDKInstance = new UniSDKInstance(activity);
        module.requestPermission(new JSONObject(), callback);
        // The user allows what the prompt asks for, and the host hands the result to the module.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // Granting through the application shadow makes checkSelfPermission below return GRANTED
        // for each permission that was asked for.
        shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
        int[] grantResults = new int[request.requestedPermissions.length];
        for (int i = 0; i < grantResults.length; i++) {
            grantResults[i] = activity.checkSelfPermission(request.requestedPermissions[i]);
        }
        module.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, grantResults);
        // The path comes from the ota.file system property; run fails when no closing 102, 103 or
        // 404 arrives.
        assertNotNull("the upgrade stopped without an outcome", upgrade(System.getProperty("ota.file")));
    }

    JSONObject upgrade(String filePath) {
        JSONObject options = new JSONObject();
        options.put("filePath", filePath);
        module.initOtaFile(options, callback);
        return relay();
    }

    /**
     * Handles the queued messages as the JavaScript side does. Returns the closing 102, 103 or
     * 404, or null when nothing is left to handle first.
     */
    JSONObject relay() {
        JSONObject message;
        while ((message = queue.poll()) != null) {
            messages.add(message);
            Object data = message.get("resultData");
            // Byte payloads print as hex, and other data, such as progress, prints as it is.
            System.out.println(message.getIntValue("resultCode") + " " + message.getString("resultMsg") + " "
                    + (data instanceof byte[] ? TypeConversion.bytes2HexString((byte[]) data) : data));
            // Codes not listed here, such as 105 progress, are only recorded.
            switch (message.getIntValue("resultCode")) {
                case 100:
                    deliver((byte[]) data);
                    break;
                case 101:
                    module.setMTUSuccess();
                    break;
                case 104:
                    deliver((byte[]) data);
                    // A 104 frame is sent and then confirmed at once through sendSuccess, while a
                    // 100 frame gets no such call.
                    module.sendSuccess();
                    break;
                case 102:
                case 103:
                case 404:
                    return message;
            }
        }
        return null;
    }

    private void deliver(byte[] frame) {
        byte[] onAir = toDevice.apply(frame);
        // A null from either filter or from the device ends this frame's exchange with no call
        // into the module, so relay gets nothing new from it.
        byte[] reply = onAir == null ? null : device.receive(onAir);
        reply = reply == null ? null : toModule.apply(reply);
        if (reply == null) {
            return;
        }
        StringBuilder decimals = new StringBuilder();
        for (byte b : reply) {
            // The reply goes back as unsigned decimals joined by commas, so ab 02 gives "171,2".
            decimals.append(decimals.length() == 0 ? "" : ",").append(b & 0xff);
        }
        JSONObject options = new JSONObject();
        options.put("data", decimals.toString());
        module.receiveMsg(options, callback);
    }
}
