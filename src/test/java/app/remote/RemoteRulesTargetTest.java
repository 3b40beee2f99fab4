/*
 * Checks, in one Robolectric test per area, the rules the sharing device's jobs rely on: touch and
 * key commands becoming gestures, the byte layout of video frames and key-frame recovery, quality
 * presets and automatic bitrate, trusted-controller requests, and the share socket's reconnect or
 * sign-out. Each test builds the real service or activity and drives its methods directly rather
 * than going through the relay. The test sets static flags such as ProjectionService.running and
 * CaptureSession.dialogShowing and leaves them set, so tearDown puts them back. The helpers at the
 * end build little-endian command bytes, inspect dispatched strokes, fake a connected share socket
 * and read one masked frame back.
 */
package app.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accessibilityservice.GestureDescription;
import android.app.NotificationManager;
import android.graphics.RectF;
import android.hardware.display.DisplayManager;
import android.os.Looper;
import android.util.DisplayMetrics;

import com.daldalia.airmirror.ControlAccessibilityService;
import com.daldalia.airmirror.MainActivity;
import com.daldalia.airmirror.ProjectionService;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The rules the target's jobs rest on: commands, frames, quality, trust, the share socket's end. */
@RunWith(RobolectricTestRunner.class)
public class RemoteRulesTargetTest {

    @After
    public void tearDown() {
        // Running and instance are static and outlive a test, and a later test assumes sharing is
        // off, so both are cleared here along with the other shared statics.
        ProjectionService.running = false;
        ProjectionService.instance = null;
        ScreenShareTargetTest.reset();
    }

    /**
     * Each accepted command adds one gesture or one global action, and the final counts prove that
     * none of the rejected commands reached the system.
     */
    @Test
    public void commandsAreScaledToTheScreenCheckedAndOnlyInjectedWhileAllowed() {
        ControlAccessibilityService a = Robolectric.buildService(ControlAccessibilityService.class).create().get();
        a.onServiceConnected();
        ProjectionService.running = true;
        DisplayMetrics m = new DisplayMetrics();
        a.getSystemService(DisplayManager.class).getDisplay(0).getRealMetrics(m);
        // Coordinates are fractions of the screen scaled by size minus one, so 0.5 on a
        // 1080-pixel-wide display lands on 539.5, the last pixel column being 1079.
        float w = m.widthPixels - 1, h = m.heightPixels - 1;
        // A kind 0 tap with duration 0 becomes a single-point stroke, and the test expects it to
        // last 50 ms.
        assertTrue(a.execute(touch(0, 0, 0.5f, 0.25f)));
        assertStroke(a, 0, 0.5f * w, 0.25f * h, 0.5f * w, 0.25f * h, 50);
        // The 1.5 x is held to the right edge, so the stroke runs from the top-left corner to the
        // bottom-right; a duration of 10 is expected as a 60 ms stroke.
        assertTrue(a.execute(touch(1, 10, 0f, 0f, 1.5f, 1f)));
        assertStroke(a, 0, 0, 0, w, h, 60);
        assertTrue(a.execute(touch(5, 100, 0.5f, 0.5f)));
        assertStroke(a, 0, 0.5f * w, 0.5f * h, 0.5f * w, 0.5f * h, 500);
        // Two fingers: the four points are ordered first start, second start, first end, second
        // end. Stroke 0 therefore runs from (0.25, 0.25) to (0.25, 0.5), and stroke 1 from (0.75,
        // 0.75) to (0.75, 0.5). A duration of 9000 is expected as 5000 ms.
        assertTrue(a.execute(touch(6, 9000, 0.25f, 0.25f, 0.75f, 0.75f, 0.25f, 0.5f, 0.75f, 0.5f)));
        assertStroke(a, 0, 0.25f * w, 0.25f * h, 0.25f * w, 0.5f * h, 5000);
        assertStroke(a, 1, 0.75f * w, 0.5f * h, 0.75f * w, 0.75f * h, 5000);
        // Command 2 carries a key index in its second byte, and indices 0, 1 and 2 are expected as
        // global actions 1, 2 and 3.
        for (byte k = 0; k < 3; k++) assertTrue(a.execute(new byte[]{2, k}));
        assertEquals(List.of(1, 2, 3), shadowOf(a).getGlobalActionsPerformed());
        assertFalse(a.execute(new byte[]{2, 3}));
        // A 16-byte tap cut to 12 bytes has no y coordinate, so it must be refused rather than
        // read past the end.
        assertFalse(a.execute(java.util.Arrays.copyOf(touch(0, 0, 0.5f, 0.5f), 12)));
        assertFalse(a.execute(touch(0, 0, Float.NaN, 0.5f)));
        assertFalse(a.execute(touch(7, 0, 0.5f, 0.5f)));
        // A permission dialog on screen blocks injection until the flag is cleared again.
        CaptureSession.dialogShowing = true;
        assertFalse(a.execute(touch(0, 0, 0.5f, 0.5f)));
        CaptureSession.dialogShowing = false;
        // Turning the stored remote-control switch off refuses commands even though sharing is
        // running.
        a.getSharedPreferences("family_session", 0).edit().putBoolean("remote_control_enabled", false).commit();
        assertFalse(a.execute(touch(0, 0, 0.5f, 0.5f)));
        a.getSharedPreferences("family_session", 0).edit().putBoolean("remote_control_enabled", true).commit();
        // Without a running share, even a key command is refused.
        ProjectionService.running = false;
        assertFalse(a.execute(new byte[]{2, 0}));
        assertEquals(4, shadowOf(a).getGesturesDispatched().size());
        assertEquals(3, shadowOf(a).getGlobalActionsPerformed().size());
    }

    @Test
    public void framesReadAsFrameParserExpectsAndWaitForAKeyFrameAfterADroppedBacklog() {
        // The client is never opened, and connectedClient only marks it connected, so sendVideo
        // queues packets in pendingFrames without any network.
        ProjectionService s = Robolectric.buildService(ProjectionService.class).create().get();
        WebSocketClient client = connectedClient(s);
        // A rate limit high enough that pacing never holds back one of these small frames.
        client.setRate(1_000_000);
        s.width = 720;
        s.height = 1280;
        s.codecConfig = ScreenShareTargetTest.SPS_PPS;
        // 6 bytes, so its frame shows up below as length 6.
        byte[] delta = {0, 0, 0, 1, 0x41, 1};
        s.sendVideo(ScreenShareTargetTest.KEY, 10, true);
        s.sendVideo(delta, 20, false);
        // Marking a dropped backlog makes the next delta frame, at timestamp 30, be discarded,
        // since the viewer could not decode it.
        client.backlogDropped = true;
        s.sendVideo(delta, 30, false);
        s.requestKeyFrame();
        s.sendVideo(ScreenShareTargetTest.KEY, 40, true);
        // The key frame at 40 clears the dropped state, so later deltas would flow again.
        assertFalse(client.backlogDropped);
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        // The queued packets are joined into one stream to check that pendingBytes counts exactly
        // their bytes and that FrameParser can split them.
        for (Object packet : client.pendingFrames) all.write(((TimestampedBytes) packet).data, 0, ((TimestampedBytes) packet).data.length);
        assertEquals(all.size(), client.pendingBytes);
        List<String> frames = new ArrayList<>();
        new FrameParser((FrameSubmitter) (p, fw, fh, ts, key) -> frames.add(p.length + ":" + fw + "x" + fh + ":" + ts + ":" + key))
                .appendFrameData(all.size(), all.toByteArray());
        // Traced: the 14-byte codec config and the 7-byte key go out with timestamp 10, the delta
        // at 20 follows, the delta at 30 is missing, and the key frame at 40 is again preceded by
        // the codec config.
        assertEquals(List.of("14:720x1280:10:true", "7:720x1280:10:true", "6:720x1280:20:false", "14:720x1280:40:true", "7:720x1280:40:true"), frames);
    }

    @Test
    public void qualityPicksSizeAndRateAndAutoFollowsTheBacklog() {
        ProjectionService s = Robolectric.buildService(ProjectionService.class).create().get();
        DeviceSession session = new DeviceSession(s);
        // Quality 3 gives the same size and bitrate as quality 1; it is the automatic setting that
        // adjustQuality then moves.
        int[][] expected = {{960, 1_500_000}, {1280, 3_000_000}, {1920, 6_000_000}, {1280, 3_000_000}};
        for (int q = 0; q < 4; q++) {
            session.prefs.edit().putInt("quality", q).commit();
            s.applyConfig(session);
            assertEquals(expected[q][0], s.maxSide);
            assertEquals(expected[q][1], s.bitrate);
        }
        ProjectionService.running = true;
        WebSocketClient client = connectedClient(s);
        client.setRate(s.bitrate);
        // 500,000 queued bytes counts as a backlog, so the bitrate drops by a quarter: 3,000,000 ×
        // 0.75 = 2,250,000.
        client.pendingBytes = 500_000;
        ProjectionService.adjustQuality(s);
        assertEquals(2_250_000, s.bitrate);
        // The rate limiter is resized with the bitrate, holding 1.5 seconds of bytes: 2,250,000 /
        // 8 × 1.5 ≈ 421,875.
        assertEquals(2_250_000 / 8 * 1.5, client.rateLimit.capacity, 1);
        // An empty queue and a full token bucket count as headroom, so the bitrate rises by a
        // tenth: 2,250,000 × 1.1 = 2,475,000.
        client.pendingBytes = 0;
        client.rateLimit.tokens = client.rateLimit.capacity;
        ProjectionService.adjustQuality(s);
        assertEquals(2_475_000, s.bitrate);
        client.backlogDropped = true;
        // Ten drops in a row are enough to reach the floor and stay there.
        for (int i = 0; i < 10; i++) ProjectionService.adjustQuality(s);
        assertEquals(ProjectionService.AUTO_MIN_BITRATE, s.bitrate);
        // With a fixed quality, adjustQuality leaves the preset's bitrate alone.
        session.prefs.edit().putInt("quality", 0).commit();
        s.applyConfig(session);
        ProjectionService.adjustQuality(s);
        assertEquals(1_500_000, s.bitrate);
    }

    /**
     * The trust keys are 64 hex characters and the request ids 32 characters; requests that break
     * either shape are dropped without asking anyone.
     */
    @Test
    public void trustedControllersAreLetInWithoutAskingOthersAreAskedBadRequestsDropped() throws Exception {
        ProjectionService s = Robolectric.buildService(ProjectionService.class).create().get();
        ProjectionService.running = true;
        ByteArrayOutputStream wire = new ByteArrayOutputStream();
        connectedClient(s).output = wire;
        CaptureSession link = new CaptureSession(s, new ProjectionMessageConsumer(s));
        String trusted = "ab".repeat(32), other = "cd".repeat(32), id1 = "A".repeat(32), id2 = "B".repeat(32);
        link.trustedPrefs.edit().putBoolean(trusted, true).commit();
        // The known key gets an immediate allow decision on the share socket, and nothing is left
        // pending.
        new UiEventTask(link, request("connection_request", id1, trusted), 7).run();
        waitForBytes(wire);
        // The decision goes out as a masked client text frame, which unmask turns back into its
        // JSON.
        assertEquals("{\"type\":\"connection_decision\",\"requestId\":\"" + id1 + "\",\"allow\":true}", unmask(wire.toByteArray()));
        assertTrue(link.pendingRequests.isEmpty());
        // One request has a short id and one has a key that is not hex; neither is recorded.
        new UiEventTask(link, request("connection_request", "short", other), 7).run();
        new UiEventTask(link, request("connection_request", id2, "XY".repeat(32)), 7).run();
        assertTrue(link.pendingRequests.isEmpty());
        // An unknown but well-formed key leaves the request pending and posts notification 12 to
        // ask the user.
        new UiEventTask(link, request("connection_request", id2, other), 7).run();
        assertTrue(link.pendingRequests.containsKey(id2));
        // No screen and no accessibility service to ask on: the notification asks.
        assertNotNull(shadowOf(s.getSystemService(NotificationManager.class)).getNotification(12));
        link.sendDecision(id2, true, true, other);
        // A connection_started whose key differs from the one recorded for the request stores no
        // trust.
        new UiEventTask(link, request("connection_started", id2, "ef".repeat(32)), 7).run();
        assertFalse(link.trustedPrefs.contains("ef".repeat(32)));
        // With the request's key recorded in trustKeys, the matching connection_started stores
        // that key as trusted.
        link.trustKeys.put(id2, other);
        new UiEventTask(link, request("connection_started", id2, other), 7).run();
        assertTrue(link.trustedPrefs.getBoolean(other, false));
        link.close();
    }

    /**
     * The first disconnect reason leads to a reconnect after a delay, while the second clears the
     * session and stops sharing.
     */
    @Test
    public void lostShareSocketReconnectsButAGoneSessionSignsOut() {
        ProjectionService s = Robolectric.buildService(ProjectionService.class).create().get();
        DeviceSession session = new DeviceSession(s);
        // A server that refuses at once, so the reconnect below fails quietly.
        session.prefs.edit().putString("server", "https://127.0.0.1:9/service").commit();
        // A stored token lets the reconnect attempt start, so wsClient is set again even though
        // the connection fails.
        session.secureStore.store("token", "t");
        ProjectionService.running = true;
        ProjectionService.instance = s;
        RemoteCommandHandler handler = new RemoteCommandHandler(s);
        s.configPending = false;
        // A one-byte message of value 4 on the share socket marks the encoder config as pending.
        handler.onBinaryMessage(1, new byte[]{4});
        assertTrue(s.configPending);
        handler.onStatus("中继 WebSocket 已连接");
        handler.onDisconnected("Connection reset");
        // 3.1 seconds of main-looper time is enough for the scheduled reconnect to run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3100));
        assertNotNull(s.wsClient);
        // This reason signs the device out: the session is cleared, sharing stops, the socket is
        // dropped and the service stops itself.
        handler.onDisconnected("登录已失效");
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(session.hasSession());
        assertFalse(ProjectionService.running);
        assertNull(s.wsClient);
        assertTrue(shadowOf(s).isStoppedBySelf());
    }

    @Test
    public void controlGrantAndPermissionDialogUseTheFieldsTheirReadersRead() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Accepting the control dialog records the request id and a deadline for the accessibility
        // service to connect.
        new MainDialogClickListener(main, "req1", 2).onClick(null, 0);
        assertEquals("req1", main.pendingControlId);
        assertTrue(main.controlDeadline > 0);
        new MainChoiceClickListener(main, false, "req2").onClick(null, 0);
        assertEquals("req2", main.pendingControlId);
        // Removing the device with the pending id clears it to the empty string, not to null.
        main.onDeviceRemoved("req2");
        assertEquals("", main.pendingControlId);
        CaptureSession.dialogShowing = true;
        // Dismissing the permission dialog clears the static dialogShowing flag, so commands are
        // no longer blocked.
        new DismissHandler(main, 1).onDismiss(null);
        assertFalse(CaptureSession.dialogShowing);
    }

    // ---- helpers ----

    static byte[] touch(int kind, int duration, float... xy) {
        // Layout: byte 0 is the kind, bytes 1 to 3 stay zero, a little-endian int duration sits at
        // offset 4, and the floats follow from offset 8, four bytes each. touch(0, 0, 0.5f, 0.25f)
        // is 16 bytes.
        ByteBuffer b = ByteBuffer.allocate(8 + 4 * xy.length).order(ByteOrder.LITTLE_ENDIAN);
        // putInt with an index writes at offset 4 without moving the position.
        b.put((byte) kind).putInt(4, duration);
        for (int i = 0; i < xy.length; i++) b.putFloat(8 + 4 * i, xy[i]);
        return b.array();
    }

    /**
     * Checks stroke index of the last dispatched gesture by its path's bounding box, within one
     * pixel, so the stroke's direction is not checked, only its extent and duration.
     */
    static void assertStroke(ControlAccessibilityService a, int index, float x1, float y1, float x2, float y2, long duration) {
        List<?> gestures = shadowOf(a).getGesturesDispatched();
        GestureDescription g = shadowOf(a).getGesturesDispatched().get(gestures.size() - 1).description();
        GestureDescription.StrokeDescription stroke = g.getStroke(index);
        RectF bounds = new RectF();
        // A single-point path has zero-size bounds at that point, which is why a tap is given with
        // equal start and end.
        stroke.getPath().computeBounds(bounds, true);
        assertEquals(Math.min(x1, x2), bounds.left, 1);
        assertEquals(Math.max(y1, y2), bounds.bottom, 1);
        assertEquals(Math.max(x1, x2), bounds.right, 1);
        assertEquals(Math.min(y1, y2), bounds.top, 1);
        assertEquals(duration, stroke.getDuration());
    }

    /**
     * The client points at a local relay address but is never opened; setting connected by hand
     * lets sends queue as if the socket were up.
     */
    static WebSocketClient connectedClient(ProjectionService s) {
        WebSocketClient client = new WebSocketClient("wss://127.0.0.1/service/share", "", null, new RemoteCommandHandler(s));
        client.connected = true;
        s.wsClient = client;
        return client;
    }

    /**
     * The request JSON has the fields that UiEventTask reads: type, requestId, trustKey, a display
     * name, and mode "control".
     */
    static JSONObject request(String type, String id, String key) throws Exception {
        return new JSONObject().put("type", type).put("requestId", id).put("trustKey", key).put("name", "主控").put("mode", "control");
    }

    /**
     * Polls for up to 2 seconds (200 × 10 ms), because the decision is written off the test
     * thread; the assertion that follows reports a timeout.
     */
    static void waitForBytes(ByteArrayOutputStream wire) throws InterruptedException {
        for (int i = 0; i < 200 && wire.size() == 0; i++) Thread.sleep(10);
    }

    /** The text of one short masked client frame. */
    static String unmask(byte[] frame) {
        // Payload lengths under 126 sit in the low seven bits of byte 1, with the four-byte mask
        // at bytes 2 to 5 and the payload from byte 6.
        byte[] text = new byte[frame[1] & 127];
        // Each payload byte is XORed with the mask byte at its index modulo 4.
        for (int i = 0; i < text.length; i++) text[i] = (byte) (frame[6 + i] ^ frame[2 + (i & 3)]);
        return new String(text, StandardCharsets.UTF_8);
    }
}
