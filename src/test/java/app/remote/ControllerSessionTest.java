/*
 * Drives the controller side of a remote session end to end against the in-process test relay.
 * Each test registers a simulated target with TestRelay.op and reaches ControllerActivity either
 * from a row in the signed-in device list or by typing the target's access code. It then checks
 * status texts, buttons and what the relay recorded at the target. The helpers chain together:
 * launchByCode submits the code, waitForController catches the started intent, surface hands the
 * video view its SurfaceTexture, and sessionByCode or open wait for a picture size. Every wait
 * turns the Robolectric main looper through waitFor and idle.
 */
package app.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.os.Looper;
import android.provider.Settings;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.daldalia.airmirror.ControllerActivity;
import com.daldalia.airmirror.MainActivity;
import com.daldalia.remotelink.R;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaCodec;

/**
 * 遥指's remote session against the relay and its simulated target: connecting from the
 * device list and by access code, the live screen, gestures and keys, view-only control requests,
 * retry and exit. The decoder is the device's part: ShadowMediaCodec with a pass-through codec.
 */
@RunWith(RobolectricTestRunner.class)
public class ControllerSessionTest {

    @Before
    public void setUp() throws Exception {
        // The relay is started once and then reset before every test, so state left by an earlier
        // test cannot carry into this one.
        TestRelay.ensureStarted();
        TestRelay.reset();
        // A fixed ANDROID_ID gives the app a stable device identity for this class; the other
        // screen test classes each set a different value.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "c0de0000a1b2c3d4");
        // Marks the active network as having internet; with online(false) the app shows its
        // offline status instead, as MainScreenTest checks.
        MainScreenTest.online(true);
        // Registered before each test, which also replaces the throwing decoder that the
        // decode-failure test installs.
        passThroughDecoder();
    }

    /** The device's H.264 decoder, as far as the app can tell: each input comes out as a picture. */
    static void passThroughDecoder() {
        // Input and output buffers are 64 KiB each (1 << 16), and the codec lambda copies every
        // input buffer into the output unchanged, so each queued input yields an output of the
        // same bytes.
        ShadowMediaCodec.addDecoder("video/avc", new ShadowMediaCodec.CodecConfig(1 << 16, 1 << 16, (in, out) -> out.put(in)));
    }

    // ---- jobs ----

    @Test
    public void ownDeviceFromListAllowedOpensLiveSession() throws Exception {
        // With decision control the simulated target accepts a connect request with full control;
        // the reply carries the target's device id, and in other tests also its code and token.
        JSONObject target = TestRelay.op("/stub/peer/target", "{\"username\":\"alice\",\"name\":\"客厅手机\",\"decision\":\"control\"}");
        Intent intent = fromList("客厅手机");
        assertEquals(target.getString("device"), intent.getStringExtra("device"));
        // The default is true, so this passes only if the list path put mirror_only=false into the
        // intent explicitly.
        assertFalse(intent.getBooleanExtra("mirror_only", true));
        ControllerActivity c = open(intent);
        // The status prefix names the mode, 远程控制 for control and 屏幕镜像 for view-only; open has
        // already waited for the ' × ' size part.
        assertTrue(c.statusText.getText().toString().startsWith("远程控制 · "));
        assertFalse(c.retryButton.isShown());
    }

    @Test
    public void retryToAListedPhoneThatStoppedSharingShowsWhyAndOpensNoView() throws Exception {
        JSONObject target = TestRelay.op("/stub/peer/target", "{\"username\":\"alice\",\"name\":\"客厅手机\",\"decision\":\"control\"}");
        ControllerActivity c = open(fromList("客厅手机"));
        // The phone's session is taken by another login: its share socket closes and it is offline.
        TestRelay.op("/stub/session/replace", "{\"device\":\"" + target.getString("device") + "\"}");
        // The controller first sees the share end; only after that does the retry go out to a
        // phone that is now offline.
        waitFor("sharing ended", () -> c.statusText.getText().toString().equals("对方已停止共享屏幕"));
        click(c.retryButton);
        // The retry is refused with the offline message rather than reconnecting.
        waitFor("refused", () -> c.statusText.getText().toString().equals("对方手机不在线，请稍后重试"));
        // Half a second more gives any late connection time to appear before the checks that none
        // did.
        idle(500);
        assertFalse(c.connected);
        assertTrue(c.retryButton.isShown());
        // The relay's state dump must hold no "view" entry, so the refused retry opened no viewing
        // link at the relay.
        assertFalse(TestRelay.op("/stub/state", null).toString().contains("\"view\""));
    }

    @Test
    public void ownDeviceDeniedShowsMessageAndWaitingCanBeCancelled() throws Exception {
        TestRelay.op("/stub/peer/target", "{\"username\":\"alice\",\"name\":\"拒绝手机\",\"decision\":\"deny\"}");
        // Two targets on the same account: one refuses every request and one never answers, so the
        // denial path and the waiting path both start from one device list.
        JSONObject silent = TestRelay.op("/stub/peer/target", "{\"username\":\"alice\",\"name\":\"沉默手机\",\"decision\":\"none\"}");
        MainActivity main = signedIn();
        waitFor("device rows", () -> find(root(main), "沉默手机") != null && find(root(main), "拒绝手机") != null);
        click(find(root(main), "拒绝手机"));
        // A denial ends connecting and paints the status in UiHelper.accentColor, which these
        // tests use to recognise an error message; the wording itself is not asserted.
        waitFor("denial", () -> !main.connecting && main.statusText.getCurrentTextColor() == UiHelper.accentColor);
        assertTrue(main.statusText.getText().length() > 0);
        click(find(root(main), "沉默手机"));
        waitFor("waiting", () -> main.statusText.getText().toString().equals("等待对方确认连接…"));
        // Cancelling in the waiting dialog must deliver permission_request_ended to the silent
        // target, which texts reads back from the relay.
        click(find(dialogRoot(), "取消"));
        waitFor("cancel reaches the target", () -> texts(silent).contains("permission_request_ended"));
        assertFalse(main.connecting);
        // A null next started activity shows that neither tap launched ControllerActivity.
        assertEquals(null, shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void accessCodeWrongThenAllowedOpensSession() throws Exception {
        // Without a username this target is not on the controller's account and can only be
        // reached through its access code.
        JSONObject target = TestRelay.op("/stub/peer/target", "{\"name\":\"外婆手机\",\"decision\":\"control\"}");
        MainActivity main = activate();
        // Nine digits pass the app's local length check (five digits are refused on the field in
        // MainScreenTest), so this code reaches the relay and is refused there.
        enterCode(main, "000000000");
        waitFor("wrong code message", () -> main.statusText.getCurrentTextColor() == UiHelper.accentColor);
        // After the refusal the submit button is enabled again, so a second code can be tried.
        assertTrue(main.codeSubmitButton.isEnabled());
        enterCode(main, target.getString("code"));
        Intent intent = waitForController(main);
        assertEquals(target.getString("code"), intent.getStringExtra("access_code"));
        assertEquals(target.getString("device"), intent.getStringExtra("device"));
        open(intent);
    }

    @Test
    public void accessCodeWaitingCanBeCancelled() throws Exception {
        JSONObject target = TestRelay.op("/stub/peer/target", "{\"name\":\"沉默手机\",\"decision\":\"none\"}");
        MainActivity main = activate();
        enterCode(main, target.getString("code"));
        waitFor("waiting", () -> main.statusText.getText().toString().equals("等待对方确认连接…"));
        click(find(dialogRoot(), "取消"));
        // On the access-code path a cancel reaches the target as connection_cancelled, not as the
        // list path's permission_request_ended.
        waitFor("cancel reaches the target", () -> texts(target).contains("connection_cancelled"));
        assertTrue(main.codeSubmitButton.isEnabled());
        assertEquals(null, shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void gesturesAndKeysReachTheTargetInTheContractLayout() throws Exception {
        JSONObject target = TestRelay.op("/stub/peer/target", "{\"name\":\"外婆手机\",\"decision\":\"control\"}");
        ControllerActivity c = sessionByCode(target);
        View v = c.videoView;
        // Commands carry coordinates as fractions of the view size, so w and h only place touches
        // at known fractions.
        float w = v.getWidth();
        float h = v.getHeight();
        // A tap at (w/2, h/4), expected as kind 0 with duration 0 and the point 0.5, 0.25.
        touch(v, MotionEvent.ACTION_DOWN, w / 2, h / 4);
        touch(v, MotionEvent.ACTION_UP, w / 2, h / 4);
        // A swipe from the left quarter to the right quarter of the middle row, expected as kind 1
        // with both end points.
        touch(v, MotionEvent.ACTION_DOWN, w / 4, h / 2);
        touch(v, MotionEvent.ACTION_UP, w * 3 / 4, h / 2);
        touch(v, MotionEvent.ACTION_DOWN, w / 2, h / 2);
        // Advancing the looper 700 ms between down and up makes a long press, expected as kind 5
        // with duration 700.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
        touch(v, MotionEvent.ACTION_UP, w / 2, h / 2);
        twoFingers(v, w, h);
        // The three key buttons are expected as two-byte commands [2, 0], [2, 1] and [2, 2], in
        // tap order.
        click(find(root(c), "返回"));
        click(find(root(c), "主页"));
        click(find(root(c), "最近任务"));
        List<byte[]> got = new ArrayList<>();
        // Four gestures and three keys make seven commands; commands drops the key-frame requests.
        waitFor("commands at the target", () -> commands(target, got) >= 7);
        assertTouch(got.get(0), 0, 0, 0.5f, 0.25f);
        // Every event here carries time 0, so the 60 ms swipe duration cannot come from the
        // events' own timestamps.
        assertTouch(got.get(1), 1, 60, 0.25f, 0.5f, 0.75f, 0.5f);
        assertTouch(got.get(2), 5, 700, 0.5f, 0.5f);
        // The fingers were held for 6 s, yet 5000 is expected, so the test requires the reported
        // duration to stop at 5000 ms.
        assertTouch(got.get(3), 6, 5000, 0.25f, 0.25f, 0.75f, 0.75f, 0.25f, 0.5f, 0.75f, 0.5f);
        for (int k = 0; k < 3; k++) assertEquals("[2, " + k + "]", java.util.Arrays.toString(got.get(4 + k)));
    }

    @Test
    public void viewOnlyAsksForControlCancelsAndGetsIt() throws Exception {
        JSONObject target = TestRelay.op("/stub/peer/target", "{\"name\":\"外婆手机\",\"decision\":\"control\"}");
        // Its user keeps remote control off (so the session starts view-only) but allows it when asked.
        NetworkUtils.postJson(System.getProperty("remote.server") + "/service", "/api/devices/upsert", target.getString("token"), new JSONObject().put("controlEnabled", false), "");
        ControllerActivity c = sessionByCode(target);
        assertTrue(c.mirrorOnly);
        assertTrue(c.statusText.getText().toString().startsWith("屏幕镜像 · "));
        assertFalse(c.keyRow.isShown());
        // Touches in view-only mode must send nothing; the last assertion counts zero commands at
        // the target.
        touch(c.videoView, MotionEvent.ACTION_DOWN, 10, 10);
        touch(c.videoView, MotionEvent.ACTION_UP, 10, 10);
        click(find(root(c), "申请控制"));
        // The button stays disabled while a request is pending, so a second request cannot be sent
        // on top of the first.
        assertFalse(c.requestButton.isEnabled());
        click(find(dialogRoot(), "取消"));
        waitFor("request withdrawn at the target", () -> texts(target).contains("permission_request_ended"));
        assertTrue(c.requestButton.isEnabled());
        // This second request is granted because the target's decision is control.
        click(find(root(c), "申请控制"));
        waitFor("control granted", () -> !c.mirrorOnly);
        assertTrue(c.keyRow.isShown());
        assertTrue(c.statusText.getText().toString().startsWith("远程控制 · "));
        // The waiting dialog closes when control is granted.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(0, commands(target, new ArrayList<>()));
    }

    @Test
    public void retryAfterTheLinkDropsAndExitAfterConfirmation() throws Exception {
        JSONObject target = TestRelay.op("/stub/peer/target", "{\"name\":\"外婆手机\",\"decision\":\"control\"}");
        ControllerActivity c = sessionByCode(target);
        // Closing the underlying socket drops the link without the relay ending the session.
        c.socket.socket.close();
        waitFor("link dropped", () -> c.retryButton.isShown());
        assertFalse(c.connected);
        click(c.retryButton);
        // videoWidth > 0 shows that a new stream arrived, not only that a socket reconnected.
        waitFor("connected again", () -> c.connected && c.videoWidth > 0);
        click(find(root(c), "退出"));
        // 退出 asks for confirmation first: 取消 keeps the activity, and the dialog's own 退出 finishes
        // it.
        click(find(dialogRoot(), "取消"));
        assertFalse(c.isFinishing());
        click(find(root(c), "退出"));
        click(find(dialogRoot(), "退出"));
        assertTrue(c.isFinishing());
    }

    // ---- rules the jobs rest on ----

    @Test
    public void frameAssemblyCutsFramesAcrossChunksAndRejectsBadHeaders() {
        List<String> frames = new ArrayList<>();
        // Each completed frame is recorded as payloadLength:widthxheight:timestamp:keyFlag.
        FrameParser parser = new FrameParser((FrameSubmitter) (p, w, h, ts, key) -> frames.add(p.length + ":" + w + "x" + h + ":" + ts + ":" + key));
        // One frame with the 32-byte header (5-byte payload, key frame) and one with the 40-byte
        // header (3-byte payload, not key, crops 2 and 100): 37 + 43 = 80 bytes.
        byte[] one = frame(0x46525631, 5, 720, 1280, 1, 0, 0);
        byte[] two = frame(0x46525632, 3, 1280, 720, 0, 2, 100);
        byte[] both = new byte[one.length + two.length];
        System.arraycopy(one, 0, both, 0, one.length);
        System.arraycopy(two, 0, both, one.length, two.length);
        // The first 20 bytes do not even hold a whole 32-byte header, so no frame may be emitted
        // yet.
        parser.appendFrameData(20, both);
        assertTrue(frames.isEmpty());
        // The other 60 bytes complete both frames, so the parser must cut the second frame out of
        // the same chunk.
        parser.appendFrameData(both.length - 20, java.util.Arrays.copyOfRange(both, 20, both.length));
        // Both frames report the timestamp 7 that frame writes, and the second keeps its 720
        // height even though crop values were set.
        assertEquals(List.of("5:720x1280:7:true", "3:1280x720:7:false"), frames);
        // count is back to 0 once both frames are consumed.
        assertEquals(0, parser.count);
        // An unknown magic is reported as a protocol mismatch, not as bad parameters.
        assertRejected(frame(0x12345678, 5, 720, 1280, 1, 0, 0), "画面协议不匹配，请升级两端应用");
        // A width of 1921 is refused, where 720 and 1280 passed.
        assertRejected(frame(0x46525631, 5, 1921, 1280, 1, 0, 0), "画面参数无效");
        // A bottom crop of 6 on a 1280-high frame is refused, where 2 passed on a 720-high one.
        assertRejected(frame(0x46525631, 5, 720, 1280, 1, 6, 0), "画面参数无效");
        // A top crop of 100 on a 100-high frame is refused.
        assertRejected(frame(0x46525632, 5, 720, 100, 1, 0, 100), "画面参数无效");
    }

    @Test
    public void failedDecodeOrBadStreamResetsTheSessionForRetry() throws Exception {
        // This decoder throws on every input, and its message must appear verbatim after the
        // status prefix.
        ShadowMediaCodec.addDecoder("video/avc", new ShadowMediaCodec.CodecConfig(1 << 16, 1 << 16, (in, out) -> {
            throw new IllegalStateException("硬件解码器不可用");
        }));
        JSONObject target = TestRelay.op("/stub/peer/target", "{\"name\":\"外婆手机\",\"decision\":\"control\"}");
        // launchByCode rather than sessionByCode, because no picture size will ever be shown.
        ControllerActivity c = launchByCode(target);
        waitFor("decode failure", () -> c.statusText.getText().toString().equals("画面解码失败：硬件解码器不可用"));
        assertTrue(c.retryButton.isShown());
        assertFalse(c.connected);
        // The working decoder is restored before the retry so that the second attempt reaches a
        // picture.
        passThroughDecoder();
        click(c.retryButton);
        waitFor("connected again", () -> c.connected && c.videoWidth > 0);
        // 32 zero bytes go straight into the listener as if from the socket: a whole 32-byte
        // header whose magic matches neither frame format.
        new SocketEventListener(c, c.sessionId, 2).onBinaryMessage(32, new byte[32]);
        waitFor("protocol message", () -> c.statusText.getText().toString().equals("画面协议不匹配，请升级两端应用"));
        // After the stream error both the frame assembler and the socket are dropped, leaving the
        // session for a retry.
        assertEquals(null, c.frameAssembler);
        assertEquals(null, c.socket);
    }

    @Test
    public void remoteSizeSetsOrientationStatusAndVideoAspect() {
        // No relay session is involved; only the resolution handling runs, in view-only mode.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ControllerActivity.class)
                .putExtra("device", "d1").putExtra("device_name", "客厅手机").putExtra("mirror_only", true);
        ControllerActivity c = Robolectric.buildActivity(ControllerActivity.class, intent).setup().get();
        new ResolutionUpdateTask(c, 1920, 1080).run();
        idle(300);
        // 0 is ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, so a wider-than-tall remote screen turns
        // the activity to landscape.
        assertEquals(0, c.getRequestedOrientation());
        assertEquals("屏幕镜像 · 1920 × 1080", c.statusText.getText().toString());
        // The video height follows the remote aspect: view width × 1080 / 1920, within 1 pixel for
        // rounding.
        assertEquals(c.videoView.getWidth() * 1080 / 1920, c.videoView.getHeight(), 1);
        // A zero width is ignored, so the earlier 1920 stays.
        new ResolutionUpdateTask(c, 0, 500).run();
        assertEquals(1920, c.videoWidth);
    }

    // ---- helpers ----

    static ControllerActivity sessionByCode(JSONObject target) throws Exception {
        ControllerActivity c = launchByCode(target);
        // ' × ' matches the size part of the status, which appears only once a resolution has been
        // reported.
        waitFor("remote screen", () -> c.videoWidth > 0 && c.statusText.getText().toString().contains(" × "));
        return c;
    }

    static ControllerActivity launchByCode(JSONObject target) throws Exception {
        MainActivity main = activate();
        enterCode(main, target.getString("code"));
        // Robolectric only records startActivity, so the captured intent is built into a new
        // ControllerActivity here.
        return surface(Robolectric.buildActivity(ControllerActivity.class, waitForController(main)).setup().get());
    }

    static ControllerActivity open(Intent intent) {
        ControllerActivity c = surface(Robolectric.buildActivity(ControllerActivity.class, intent).setup().get());
        waitFor("remote screen", () -> c.videoWidth > 0 && c.statusText.getText().toString().contains(" × "));
        return c;
    }

    /** The device's compositor hands the video view its surface. */
    static ControllerActivity surface(ControllerActivity c) {
        // Idling first lets the view be laid out, so it has a non-zero size to report.
        idle(200);
        // Calls the listener the activity set on the view directly, with the view's current size,
        // as the framework would when the surface becomes available.
        c.videoView.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), c.videoView.getWidth(), c.videoView.getHeight());
        return c;
    }

    /** An activated 遥指 (activation as the activation page does it) on its 授权码 tab. */
    static MainActivity activate() throws Exception {
        UpdateTest.activate(RuntimeEnvironment.getApplication());
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        click(main.findViewById(R.id.tab_code));
        // The activated app is on the code tab once accessCodeMode is set.
        waitFor("code tab", () -> main.accessCodeMode);
        return main;
    }

    /** 遥指 signed in as alice (the login page's requests and the e-mail approval), on its device list. */
    static MainActivity signedIn() throws Exception {
        // The controller role makes the main screen open on the account's device list.
        MainScreenTest.signIn(RuntimeEnvironment.getApplication(), "controller");
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** 遥指 signed in as alice taps the named phone in its device list; returns the session it starts. */
    static Intent fromList(String name) throws Exception {
        MainActivity main = signedIn();
        waitFor("device row", () -> find(root(main), name) != null);
        click(find(root(main), name));
        return waitForController(main);
    }

    static void enterCode(MainActivity main, String code) {
        ((EditText) main.findViewById(R.id.input_access_code)).setText(code);
        click(main.findViewById(R.id.btn_code_submit));
    }

    static Intent waitForController(MainActivity main) {
        // A one-element array lets the lambda keep the intent; getNextStartedActivity removes it
        // from the queue, so the first non-null read must be kept.
        Intent[] started = new Intent[1];
        waitFor("controller launched", () -> (started[0] = shadowOf(main).getNextStartedActivity()) != null);
        assertEquals(ControllerActivity.class.getName(), started[0].getComponent().getClassName());
        return started[0];
    }

    static void touch(View v, int action, float x, float y) {
        // Single-pointer event with downTime and eventTime both 0 and metaState 0.
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    /** Two fingers from the top corners to the middle row, held for 6 s. */
    static void twoFingers(View v, float w, float h) {
        MotionEvent.PointerProperties[] props = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        // Pointer 0 keeps the default id 0 and pointer 1 gets id 1.
        props[1].id = 1;
        touch(v, MotionEvent.ACTION_DOWN, w / 4, h / 4);
        float[][] steps = {{w / 4, h / 4, w * 3 / 4, h * 3 / 4}, {w / 4, h / 2, w * 3 / 4, h / 2}};
        // Pointer index 1 is shifted into the action, so the second finger goes down and up while
        // the first stays down.
        int[] actions = {MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), MotionEvent.ACTION_MOVE, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT)};
        for (int i = 0; i < 3; i++) {
            // Step 0 (second finger down) uses the corner positions; the move and the pointer-up
            // both use the middle-row positions.
            float[] p = steps[Math.min(i, 1)];
            MotionEvent.PointerCoords a = new MotionEvent.PointerCoords();
            MotionEvent.PointerCoords b = new MotionEvent.PointerCoords();
            a.x = p[0]; a.y = p[1]; b.x = p[2]; b.y = p[3];
            v.dispatchTouchEvent(MotionEvent.obtain(0, 0, actions[i], 2, props, new MotionEvent.PointerCoords[]{a, b}, 0, 0, 1, 1, 0, 0, 0, 0));
            // The 6 s hold falls between the move and the second finger lifting.
            if (i == 1) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        }
        // The last finger lifts at the first pointer's final position.
        touch(v, MotionEvent.ACTION_UP, w / 4, h / 2);
    }

    /** Fills got with the target's binary commands other than key-frame requests; returns how many. */
    static int commands(JSONObject target, List<byte[]> got) {
        // Cleared on each call because waitFor polls repeatedly and every read returns the full
        // list.
        got.clear();
        try {
            JSONArray binary = TestRelay.op("/stub/peer/commands?device=" + target.getString("device"), null).getJSONArray("binary");
            for (int i = 0; i < binary.length(); i++) {
                byte[] b = Base64.decode(binary.getString(i), Base64.DEFAULT);
                // A lone byte 4 is skipped; every other command is kept in arrival order.
                if (!(b.length == 1 && b[0] == 4)) got.add(b);
            }
        } catch (Exception e) {
            // Checked exceptions are rethrown as AssertionError because a BooleanSupplier lambda
            // cannot throw them.
            throw new AssertionError(e);
        }
        return got.size();
    }

    static String texts(JSONObject target) {
        try {
            // The recorded text messages come back as one JSON string, so callers match them with
            // contains.
            return TestRelay.op("/stub/peer/commands?device=" + target.getString("device"), null).getJSONArray("text").toString();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    static void assertTouch(byte[] b, int kind, int duration, float... xy) {
        ByteBuffer in = ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN);
        // 8 header bytes plus 4 per float, so a tap with one point is 16 bytes and the two-finger
        // gesture is 40.
        assertEquals(8 + xy.length * 4, b.length);
        assertEquals(kind, in.get(0));
        // Bytes 1 to 3 after the kind must be zero; bytes 4 to 7 hold the little-endian duration.
        assertEquals(0, in.get(1) | in.get(2) | in.get(3));
        assertEquals(duration, in.getInt(4));
        // Coordinates must lie within 0.01 of the expected view fractions.
        for (int i = 0; i < xy.length; i++) assertEquals(xy[i], in.getFloat(8 + i * 4), 0.01f);
    }

    static byte[] frame(int magic, int payload, int width, int height, int key, int cropBottom, int cropTop) {
        // The second magic selects the 40-byte header and any other value selects the 32-byte one.
        int header = magic == 0x46525632 ? 40 : 32;
        ByteBuffer b = ByteBuffer.allocate(header + payload);
        // ByteBuffer's default big-endian order: magic, payload length, timestamp 7 as a long,
        // width, height, key flag, bottom crop; the payload bytes stay zero.
        b.putInt(magic).putInt(payload).putLong(7).putInt(width).putInt(height).putInt(key).putInt(cropBottom);
        // The 40-byte header adds an int 0 and then the top crop.
        if (header == 40) b.putInt(0).putInt(cropTop);
        return b.array();
    }

    static void assertRejected(byte[] data, String message) {
        try {
            // Only IllegalArgumentException is caught, so a frame coming through or any other
            // exception fails the test.
            new FrameParser((FrameSubmitter) (p, w, h, ts, key) -> fail("frame passed")).appendFrameData(data.length, data);
            fail("accepted");
        } catch (IllegalArgumentException e) {
            assertEquals(message, e.getMessage());
        }
    }

    static View root(Activity a) {
        return a.getWindow().getDecorView();
    }

    static View dialogRoot() {
        return ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }

    /** The shown view whose text is exactly text, or null. */
    static View find(View v, String text) {
        // Only shown views match, so a hidden view with the same text is passed over.
        if (v instanceof TextView && v.isShown() && text.equals(((TextView) v).getText().toString())) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = find(((ViewGroup) v).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    static void click(View v) {
        assertNotNull(v);
        while (!v.hasOnClickListeners()) v = (View) v.getParent();
        // After climbing to the nearest ancestor with a click listener, the click goes there, as a
        // tap on the row would.
        v.performClick();
        idle(100);
    }

    static void idle(long ms) {
        // Each round advances the looper clock 50 ms and sleeps 10 ms of real time until ms of
        // real time have passed, so looper time runs ahead of the wall clock; at least one round
        // always runs.
        long end = System.currentTimeMillis() + ms;
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        } while (System.currentTimeMillis() < end);
    }

    static void waitFor(String what, BooleanSupplier condition) {
        // A 20 s wall-clock limit, after which the test fails and names what it was waiting for.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
            idle(50);
        }
    }
}
