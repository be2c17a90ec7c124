/*
 * Runs the module end to end through OtaHostExample: a whole upgrade, the ways it can stop early,
 * the permission result and the reply waits. The outcome codes are 102 for success and 103 or 404
 * for failure. Each upgrade also sends one 101, which the host answers with setMTUSuccess, 105
 * messages for progress and 100 messages for frames to send. Faults are put in through the host's
 * toDevice and toModule filters.
 */
package cn.quaterix.plugin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.UniSDKInstance;

import java.nio.file.Files;
import java.time.Duration;
import java.util.Random;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class OTA3121ProPluginTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * JUnit makes a new test instance for each method, so every test gets a fresh host, and
     * messages build up only across the calls inside one test.
     */
    private final OtaHostExample host = new OtaHostExample();

    /** 2500 bytes: with the host's device (buck 1000, packets of 240) two full bucks and a half one. */
    private byte[] firmware;

    /**
     * Also sets firmware, which the whole-file test compares with what the device received.
     */
    private String firmwareFile() throws Exception {
        firmware = new byte[2500];
        // Seed 3 gives the same bytes on every run, so a failure repeats.
        new Random(3).nextBytes(firmware);
        return Files.write(folder.getRoot().toPath().resolve("firmware.bin"), firmware).toString();
    }

    private static int code(JSONObject message) {
        return message.getIntValue("resultCode");
    }

    @Test
    public void upgradesTheDeviceWithTheWholeFile() throws Exception {
        JSONObject outcome = host.upgrade(firmwareFile());

        assertEquals(102, code(outcome));
        assertArrayEquals(firmware, host.device.receivedData());
        assertEquals(1, host.messages.stream().filter(m -> code(m) == 101).count());
        JSONObject lastProgress = host.messages.stream().filter(m -> code(m) == 105).reduce((a, b) -> b).get();
        assertEquals(100, lastProgress.getIntValue("resultData"));
    }

    @Test
    public void errorsEndTheUpgrade() throws Exception {
        String path = firmwareFile();
        // A file that is not .bin: nothing is sent.
        assertEquals(404, code(host.upgrade(folder.newFile("firmware.hex").getPath())));
        // The 404 is the only message, so the module stopped before sending any frame.
        assertEquals(1, host.messages.size());

        // A failed status in the protocol-version reply.
        host.toModule = reply -> {
            if (reply[2] == 0x10) {
                // Index 3 is the reply's status byte, and any value other than 0 is a failure.
                reply[3] = 1;
            }
            return reply;
        };
        assertEquals(404, code(host.upgrade(path)));

        // A reply with a command that the module does not know.
        host.toModule = reply -> reply[2] == 0x10 ? new byte[]{(byte) 0xab, 1, 0x20, 0} : reply;
        assertEquals(404, code(host.upgrade(path)));

        // A data packet changed on its way: the device's checksum differs.
        host.toModule = reply -> reply;
        host.toDevice = frame -> {
            if (frame[2] == 0x16) {
                // Index 10 is the sixth data byte, after head, N, command and the two-byte id;
                // every 0x16 frame reaches the device with that byte changed.
                frame[10]++;
            }
            return frame;
        };
        assertEquals(103, code(host.upgrade(path)));
    }

    @Test
    public void deniedPermissionsAreReported() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        host.module.mUniSDKInstance = new UniSDKInstance(activity);
        host.module.requestPermission(new JSONObject(), host.callback);

        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(7, request.requestedPermissions.length);
        int[] grantResults = new int[7];
        // Zero is PERMISSION_GRANTED, so only entries 1 and 4 are denied; the test expects two 103
        // messages and then nothing.
        grantResults[1] = PackageManager.PERMISSION_DENIED;
        grantResults[4] = PackageManager.PERMISSION_DENIED;
        host.module.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, grantResults);
        assertEquals(103, code(host.relay()));
        assertEquals(103, code(host.relay()));
        assertNull(host.relay());
    }

    @Test
    public void aMissingDataWriteReplyResendsThePacketOnce() throws Exception {
        // Every 0x17 reply is dropped, which leaves the upgrade waiting, so upgrade returns null
        // and not an outcome.
        host.toModule = reply -> reply[2] == 0x17 ? null : reply;
        assertNull(host.upgrade(firmwareFile()));
        JSONObject sent = host.messages.get(host.messages.size() - 1);
        int count = host.messages.size();

        // Ten seconds of looper time run the module's pending delayed task, which sends the last
        // frame again as a new 100 with the same bytes; that reply is dropped as well.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertNull(host.relay());
        assertEquals(count + 1, host.messages.size());
        JSONObject resent = host.messages.get(count);
        assertEquals(100, code(resent));
        assertArrayEquals((byte[]) sent.get("resultData"), (byte[]) resent.get("resultData"));

        // A second wait brings no new message, so the frame is sent again only once.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertNull(host.relay());
        assertEquals(count + 1, host.messages.size());
    }

    @Test
    public void aMissingReplyToAnotherRequestIsReported() throws Exception {
        // The protocol-version reply is dropped; unlike a data write, the wait ends in a 404 and
        // not in a resend.
        host.toModule = reply -> reply[2] == 0x10 ? null : reply;
        assertNull(host.upgrade(firmwareFile()));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals(404, code(host.relay()));
    }
}
