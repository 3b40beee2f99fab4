/*
 * Runs the sharing device end to end against a local test relay, whose stub endpoints create
 * simulated controllers, report their state and send commands as they would. Each test opens the
 * real MainActivity, then takes the system's part by hand: granting permissions, returning the
 * capture consent with a proxied projection token, building the services from the intents the app
 * started, binding the accessibility service, and feeding encoded units into a passthrough
 * ShadowMediaCodec encoder. Results are read back both from the app (fields, dialogs, toasts, log
 * lines) and from the relay (peer state, mode, frame and byte counts, the device's sockets).
 * Static app state is cleared before and after each test, because services and dialogs record it
 * in statics that outlive the test.
 */
package app.remote;

import static app.remote.ControllerSessionTest.click;
import static app.remote.ControllerSessionTest.dialogRoot;
import static app.remote.ControllerSessionTest.find;
import static app.remote.ControllerSessionTest.idle;
import static app.remote.ControllerSessionTest.root;
import static app.remote.ControllerSessionTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Intent;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.projection.IMediaProjection;
import android.media.projection.IMediaProjectionCallback;
import android.os.Binder;
import android.os.Bundle;
import android.util.Base64;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.TextView;

import com.daldalia.airmirror.ControlAccessibilityService;
import com.daldalia.airmirror.DevicePresenceService;
import com.daldalia.airmirror.MainActivity;
import com.daldalia.airmirror.ProjectionService;
import com.daldalia.remotelink.R;

import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowToast;

/**
 * 遥应's screen sharing and requests against the relay and its simulated controllers. The
 * device's parts are
 * the test's: the capture consent hands over a projection token (the system's IMediaProjection),
 * the encoder is ShadowMediaCodec fed with encoded units as the screen would, the system starts
 * and binds the services, and the network callback reports the network.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreenShareTargetTest {
    /**
     * Fed as codec config; its 14 bytes are what the viewer's byte count includes.
     */
    static final byte[] SPS_PPS = {0, 0, 0, 1, 0x67, 0x42, 0, 0x1f, 0, 0, 0, 1, 0x68, (byte) 0xce};
    static final byte[] KEY = {0, 0, 0, 1, 0x65, (byte) 0x88, 0x10};
    /**
     * Captured when the service calls start on the fake projection, so a test can end capture from
     * the system's side.
     */
    static IMediaProjectionCallback systemSide;
    /**
     * Kept so a test can destroy the service as the system would after it is stopped.
     */
    static ServiceController<ProjectionService> sharing;

    @Before
    public void setUp() throws Exception {
        // The relay is started once and shared, so its state is reset for each test.
        TestRelay.ensureStarted();
        TestRelay.reset();
        reset();
        MainScreenTest.online(true);
        // A 64 KiB input and output buffer encoder that copies each input unchanged to its output,
        // so the units fed in reach the viewer byte for byte.
        ShadowMediaCodec.addEncoder("video/avc", new ShadowMediaCodec.CodecConfig(1 << 16, 1 << 16, (in, out) -> out.put(in)));
    }

    @After
    public void tearDown() throws Exception {
        // Stops a share a test left running, so its socket and encoder do not reach into the next
        // test.
        if (ProjectionService.instance != null) ProjectionService.instance.stopMirror();
        reset();
    }

    /**
     * Clears every static that a dialog, request or log in one test could leave set for the next.
     */
    static void reset() {
        Logger.activeActivity = null;
        ConnectionUtils.accessibilityService = null;
        CaptureSession.dialogShowing = false;
        DevicePresenceService.pendingRequest = null;
        DevicePresenceService.endedRequestIds.clear();
        // The static log list is locked while it is cleared, since it is shared state that other
        // threads may be appending to.
        synchronized (Logger.logLines) {
            Logger.logLines.clear();
        }
    }

    // ---- jobs ----

    @Test
    public void accessCodeIsShownRefreshedAndCopied() throws Exception {
        MainActivity main = home();
        TextView shown = main.findViewById(R.id.access_code_value);
        String first = main.accessCode;
        // The code may be shown with spaces for grouping, so they are removed before looking for
        // it.
        assertTrue(shown.getText().toString().replace(" ", "").contains(first));
        click(main.findViewById(R.id.btn_code_refresh));
        // A refreshed code is nine digits and differs from the one before it.
        waitFor("new code", () -> main.accessCode.matches("[0-9]{9}") && !main.accessCode.equals(first));
        click(main.findViewById(R.id.btn_code_copy));
        ClipboardManager clipboard = main.getSystemService(ClipboardManager.class);
        assertEquals(main.accessCode, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        // The relay must also know the new code, or controllers could not find the device with it.
        assertTrue(TestRelay.op("/stub/state", null).toString().contains(main.accessCode));
    }

    @Test
    public void sharingRunsInTheForegroundSendsFramesToAViewerAndStops() throws Exception {
        MainActivity main = home();
        ProjectionService s = startSharing(main);
        // Sharing must run as a foreground service with a notification.
        assertNotNull(shadowOf(s).getLastForegroundNotification());
        waitFor("status row", () -> ((TextView) main.findViewById(R.id.mirror_state)).getText().toString().startsWith("已开启"));
        String viewer = viewer(main.accessCode);
        // A controller that uses the access code makes the device ask, and choosing the one-time
        // option lets it connect without storing trust.
        waitFor("confirmation", () -> ShadowDialog.getLatestDialog() != null && find(dialogRoot(), "仅此次连接") != null);
        click(find(dialogRoot(), "仅此次连接"));
        waitFor("viewer connected", () -> peer(viewer).optString("state").equals("connected"));
        waitFor("notice", () -> "屏幕共享已连接".equals(ShadowToast.getTextOfLatestToast()));
        feed(s, MediaCodec.BUFFER_FLAG_CODEC_CONFIG, SPS_PPS);
        feed(s, MediaCodec.BUFFER_FLAG_KEY_FRAME, KEY);
        waitFor("codec config and key frame at the viewer", () -> peer(viewer).optInt("frames") >= 2);
        // Each of the two frames reaches the viewer with 32 bytes more than its unit: 2 × 32 + 14
        // + 7 = 85.
        assertEquals(2 * 32 + SPS_PPS.length + KEY.length, peer(viewer).optInt("bytes"));
        click(main.findViewById(R.id.mirror_state));
        click(find(dialogRoot(), "关闭"));
        // Closing from the status row asks to stop ProjectionService; Robolectric only records
        // that request.
        assertEquals(ProjectionService.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());
        // Destroying by hand runs the service's teardown as the system would, which clears running
        // and tells the viewer the session ended.
        sharing.destroy();
        assertFalse(ProjectionService.running);
        waitFor("viewer told", () -> peer(viewer).optString("state").equals("ended"));
    }

    @Test
    public void systemEndingCaptureStopsSharing() throws Exception {
        MainActivity main = home();
        ProjectionService s = startSharing(main);
        // The system's onStop must alone stop sharing: running cleared, socket dropped, service
        // stopped by itself, a toast shown, and the share socket gone from the relay.
        systemSide.onStop();
        idle(200);
        assertFalse(ProjectionService.running);
        assertEquals(null, s.wsClient);
        assertTrue(shadowOf(s).isStoppedBySelf());
        assertEquals("系统停止了屏幕录制", ShadowToast.getTextOfLatestToast());
        waitFor("off the relay", () -> !sockets(main).contains("share"));
    }

    @Test
    public void accessCodeRequestsAreDeniedOrTrusted() throws Exception {
        MainActivity main = home();
        ProjectionService s = startSharing(main);
        String denied = viewer(main.accessCode);
        waitFor("confirmation", () -> ShadowDialog.getLatestDialog() != null && find(dialogRoot(), "拒绝") != null);
        // Three controllers in turn: refused with the button, refused by cancelling the dialog,
        // and accepted with trust.
        click(find(dialogRoot(), "拒绝"));
        waitFor("denied", () -> peer(denied).optString("state").equals("denied"));
        String backed = viewer(main.accessCode);
        waitFor("confirmation again", () -> ShadowDialog.getLatestDialog().isShowing() && find(dialogRoot(), "拒绝") != null);
        ShadowDialog.getLatestDialog().cancel(); // a back press denies too (CancelCallback)
        waitFor("denied by back", () -> peer(backed).optString("state").equals("denied"));
        String trusted = viewer(main.accessCode);
        waitFor("second confirmation", () -> ShadowDialog.getLatestDialog().isShowing() && find(dialogRoot(), "信任并连接") != null);
        click(find(dialogRoot(), "信任并连接"));
        waitFor("trusted viewer", () -> peer(trusted).optString("state").equals("connected"));
        // Accepting with trust stores exactly one entry in the local trusted-controllers
        // preferences.
        waitFor("trust kept", () -> s.getSharedPreferences("local_trusted_controllers", 0).getAll().size() == 1);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void sameAccountRequestIsAnsweredFromThePermissionDialog() throws Exception {
        // A controller signed in to the same account reaches the device through the presence
        // socket and is answered from MainActivity's permission dialog, not the access-code
        // confirmation.
        MainActivity main = signedIn();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        String id = main.session.getDeviceId();
        startPresence();
        waitFor("online", () -> sockets(main).contains("presence"));
        // The stub controller uses the account's username and this device's id instead of an
        // access code.
        String mirror = TestRelay.op("/stub/peer/controller", "{\"username\":\"alice\",\"device\":\"" + id + "\"}").optString("request");
        waitFor("permission dialog", () -> main.permissionDialog != null && main.permissionDialog.isShowing());
        // While the permission dialog shows, dialogShowing blocks remote commands.
        assertTrue(CaptureSession.dialogShowing);
        click(find(dialogRoot(), "仅屏幕共享"));
        waitFor("mirror only", () -> peer(mirror).optString("mode").equals("mirror"));
        assertFalse(CaptureSession.dialogShowing);
        // Choosing screen sharing only also launches the capture consent with request code 1001.
        assertEquals(1001, shadowOf(main).getNextStartedActivityForResult().requestCode);
        String denied = TestRelay.op("/stub/peer/controller", "{\"username\":\"alice\",\"device\":\"" + id + "\"}").optString("request");
        waitFor("second dialog", () -> main.permissionDialog != null && main.permissionDialog.isShowing());
        main.permissionDialog.cancel();
        waitFor("denied", () -> peer(denied).optString("state").equals("denied"));
        String control = TestRelay.op("/stub/peer/controller", "{\"username\":\"alice\",\"device\":\"" + id + "\"}").optString("request");
        waitFor("third dialog", () -> main.permissionDialog != null && main.permissionDialog.isShowing());
        // Asking to turn on permissions leaves the request pending until the accessibility service
        // connects, and that connection grants control and clears the pending id.
        click(find(dialogRoot(), "开启权限"));
        assertFalse(main.pendingControlId.isEmpty());
        connectAccessibility();
        waitFor("control granted", () -> peer(control).optString("mode").equals("control"));
        assertEquals("", main.pendingControlId);
    }

    @Test
    public void remoteControlTurnsOnAndCommandsBecomeGesturesKeysAndText() throws Exception {
        MainActivity main = home();
        // Remote control is switched on and the accessibility service bound before sharing starts,
        // so the controller's session starts in control mode.
        click(main.findViewById(R.id.control_state));
        click(find(dialogRoot(), "同意"));
        click(main.findViewById(R.id.open_control_settings));
        assertEquals("android.settings.ACCESSIBILITY_SETTINGS", shadowOf(main).getNextStartedActivity().getAction());
        ControlAccessibilityService a = connectAccessibility();
        AccessibilityNodeInfo field = AccessibilityNodeInfo.obtain();
        field.setEditable(true);
        field.setFocused(true);
        // A focused, editable node as the active window gives the text command somewhere to go.
        shadowOf(a).setRootInActiveWindow(field);
        ProjectionService s = startSharing(main);
        String viewer = viewer(main.accessCode);
        waitFor("confirmation", () -> ShadowDialog.getLatestDialog() != null && find(dialogRoot(), "仅此次连接") != null);
        click(find(dialogRoot(), "仅此次连接"));
        waitFor("control session", () -> peer(viewer).optString("mode").equals("control") && peer(viewer).optString("state").equals("connected"));
        // Either an overlay or a toast warns the person at the phone that it is being controlled.
        waitFor("notice", () -> s.signalingLink.overlayView != null || ShadowToast.showedToast("当前手机正在被远程操控,请勿操作手机!"));
        // A 16-byte tap command: kind 0 and duration 0 from the zeroed buffer, with x 0.5 and y
        // 0.25 at offsets 8 and 12.
        send(viewer, ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN).putFloat(8, 0.5f).putFloat(12, 0.25f).array());
        // Key index 0 is expected as global action 1.
        send(viewer, new byte[]{2, 0});
        byte[] text = "你好".getBytes(StandardCharsets.UTF_8);
        // Command 3 is followed by the text as UTF-8 bytes, which the service sets on the focused
        // field.
        byte[] command = new byte[text.length + 1];
        command[0] = 3;
        System.arraycopy(text, 0, command, 1, text.length);
        send(viewer, command);
        waitFor("tap, back and text", () -> shadowOf(a).getGesturesDispatched().size() == 1 && shadowOf(a).getGlobalActionsPerformed().size() == 1
                && !shadowOf(field).getPerformedActionsWithArgs().isEmpty());
        assertEquals(Integer.valueOf(AccessibilityNodeInfo.ACTION_SET_TEXT), shadowOf(field).getPerformedActionsWithArgs().get(0).first);
        assertEquals("你好", shadowOf(field).getPerformedActionsWithArgs().get(0).second.getCharSequence(AccessibilityNodeInfo.ACTION_ARGUMENT_SET_TEXT_CHARSEQUENCE).toString());
        assertEquals(Integer.valueOf(1), shadowOf(a).getGlobalActionsPerformed().get(0));
        click(main.findViewById(R.id.control_state));
        click(find(dialogRoot(), "关闭"));
        assertFalse(main.session.isRemoteControlEnabled());
        // With control switched off this key is logged as ignored, and the global action count
        // stays at one.
        send(viewer, new byte[]{2, 1});
        waitFor("ignored", () -> String.join("\n", Logger.logLines).contains("远程控制未开启，已忽略对方操作"));
        assertEquals(1, shadowOf(a).getGlobalActionsPerformed().size());
    }

    /**
     * 411 × 891 dp at xxhdpi (3×) is 1233 × 2673 px. Scaling the long side to 960 gives about
     * 442.8 for the short side, expected as 442; scaling it to 1920 gives about 885.6, expected as
     * 886.
     */
    @Test
    @Config(qualifiers = "w411dp-h891dp-xxhdpi")
    public void qualityChoiceChangesTheEncoding() throws Exception {
        MainActivity main = home();
        ProjectionService s = startSharing(main);
        assertFormat(s, 442, 960, 1_500_000);
        click(main.findViewById(R.id.tab_personal));
        click(find(root(main), "共享画质"));
        // Item 2 is the 1920-pixel, 6 Mbps choice, and it must re-encode the running share without
        // restarting it.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(2);
        idle(200);
        assertEquals(2, main.session.getQuality());
        assertFormat(s, 886, 1920, 6_000_000);
    }

    @Test
    public void presenceKeepsTheDeviceOnlineReconnectsAndSignsOutWhenReplaced() throws Exception {
        MainActivity main = home();
        DevicePresenceService p = startPresence();
        waitFor("online", () -> sockets(main).contains("presence"));
        // The network callback is driven by hand: losing the network takes the presence socket off
        // the relay, and getting it back reconnects.
        NetworkMonitor monitor = p.networkMonitor;
        android.net.Network network = monitor.activeNetwork;
        monitor.networkCallback.onLost(network);
        waitFor("offline", () -> !sockets(main).contains("presence"));
        monitor.networkCallback.onAvailable(network);
        waitFor("back online", () -> sockets(main).contains("presence"));
        startSharing(main);
        String replaced = main.session.getToken();
        // When the relay replaces the session, the app must drop its token and stop sharing; the
        // token may come back as a different fresh one.
        TestRelay.op("/stub/session/replace", "{\"device\":\"" + main.session.getDeviceId() + "\"}");
        // Signed out of the replaced session (the app may then take a fresh activation token).
        waitFor("signed out", () -> !replaced.equals(main.session.getToken()) && !ProjectionService.running);
    }

    @Test
    public void replacementSeenFirstByPresenceStillEndsTheOpenPage() throws Exception {
        MainActivity main = home();
        DevicePresenceService p = startPresence();
        waitFor("online", () -> sockets(main).contains("presence"));
        String replaced = main.session.getToken();
        // The presence socket's session_replaced is handled before the events socket's.
        p.socket.listener.onStatus("{\"type\":\"session_replaced\"}");
        // The presence socket's message alone must clear the session before the relay's
        // replacement is seen.
        idle(100);
        assertFalse(main.session.hasSession());
        TestRelay.op("/stub/session/replace", "{\"device\":\"" + main.session.getDeviceId() + "\"}");
        // The page signs out as the app's own logout does, and the activation page activates again.
        waitFor("activated again", () -> main.session.hasSession() && main.accessCode.matches("[0-9]{9}"));
        // Activating again must produce a new token, not bring back the replaced one.
        assertNotEquals(replaced, main.session.getToken());
    }

    // ---- the app's way in, and the device's part ----

    /** An activated 遥应 opened from the launcher, at home with its access code. */
    static MainActivity home() throws Exception {
        // Activates the app's stored session before the activity starts, so it opens at home
        // instead of the activation page.
        UpdateTest.activate(RuntimeEnvironment.getApplication());
        return launched();
    }

    static MainActivity signedIn() throws Exception {
        MainScreenTest.signIn(RuntimeEnvironment.getApplication(), "target");
        return launched();
    }

    /**
     * setup runs the activity through resume; the access code arrives from the relay later, so it
     * is waited for.
     */
    static MainActivity launched() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor("access code", () -> main.accessCode.matches("[0-9]{9}"));
        return main;
    }

    /** Share from the main page: notification permission, consent, then the system starts the service. */
    static ProjectionService startSharing(MainActivity main) {
        // The permission is granted first so that starting the share does not stop to ask for
        // notifications.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        click(main.findViewById(R.id.mirror_state));
        click(find(dialogRoot(), "同意"));
        // The consent screen is expected under request code 1001, and its result is delivered with
        // the fake projection token.
        ShadowActivity.IntentForResult consent = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(1001, consent.requestCode);
        shadowOf(main).receiveResult(consent.intent, Activity.RESULT_OK, consent());
        Intent start = started(ProjectionService.class);
        assertEquals("com.daldalia.airmirror.START", start.getAction());
        // Robolectric does not start services on its own, so the service is built from the intent
        // the app started and given startCommand as the system would.
        sharing = Robolectric.buildService(ProjectionService.class, start).create().startCommand(0, 1);
        ProjectionService s = sharing.get();
        // The share socket connecting to the relay is what marks sharing as ready for the test.
        waitFor("share socket", () -> s.wsClient != null && s.wsClient.connected);
        return s;
    }

    static Intent started(Class<?> service) {
        Intent intent;
        // Skips other services the app started, such as presence, until the requested class
        // appears; running out of started intents fails the test.
        do {
            intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            assertNotNull(intent);
        } while (!service.getName().equals(intent.getComponent().getClassName()));
        return intent;
    }

    static DevicePresenceService startPresence() {
        // Built and started by hand, as the system would after the app asked for it.
        return Robolectric.buildService(DevicePresenceService.class).create().startCommand(0, 1).get();
    }

    /** The system binds the accessibility service once the user switched it on. */
    static ControlAccessibilityService connectAccessibility() {
        ControlAccessibilityService a = Robolectric.buildService(ControlAccessibilityService.class).create().get();
        a.onServiceConnected();
        // Connecting posts work to the main looper, which is run here so the app sees the service.
        idle(200);
        return a;
    }

    /** What the consent screen returns: the system's projection token for this app. */
    static Intent consent() {
        // Every projection call returns a default value, except start, whose callback argument is
        // kept so the test can later stop capture from the system side.
        IMediaProjection system = (IMediaProjection) Proxy.newProxyInstance(IMediaProjection.class.getClassLoader(), new Class<?>[]{IMediaProjection.class}, (proxy, method, args) -> {
            if (method.getName().equals("start")) systemSide = (IMediaProjectionCallback) args[0];
            Class<?> type = method.getReturnType();
            return type == boolean.class ? (Object) false : type == int.class ? (Object) 0 : type == long.class ? (Object) 0L : null;
        });
        // attachInterface makes queryLocalInterface on this Binder return the proxy, so the app
        // gets the fake projection in-process with no system service behind it.
        Binder token = new Binder();
        token.attachInterface(system, "android.media.projection.IMediaProjection");
        Bundle extras = new Bundle();
        // The extra the platform's consent result carries the projection token under.
        extras.putBinder("android.media.projection.extra.EXTRA_MEDIA_PROJECTION", token);
        return new Intent().putExtras(extras);
    }

    /** The screen hands the encoder one encoded unit, as its input surface would. */
    static void feed(ProjectionService s, int flags, byte[] unit) {
        MediaCodec codec = s.encoder;
        // Waits up to one second for an input buffer, then queues the unit with a 40 ms timestamp
        // and the given flags, which the passthrough encoder copies to its output.
        int index = codec.dequeueInputBuffer(1_000_000);
        codec.getInputBuffer(index).put(unit);
        codec.queueInputBuffer(index, 0, unit.length, 40_000, flags);
    }

    static void assertFormat(ProjectionService s, int width, int height, int bitrate) {
        // The format the share configured on the encoder, whose size and bitrate reflect the
        // chosen quality.
        MediaFormat format = s.encoder.getInputFormat();
        assertEquals(width, format.getInteger(MediaFormat.KEY_WIDTH));
        assertEquals(height, format.getInteger(MediaFormat.KEY_HEIGHT));
        assertEquals(bitrate, format.getInteger(MediaFormat.KEY_BIT_RATE));
    }

    static String viewer(String code) {
        // The relay stub creates a controller that asks for the device by access code and returns
        // its request id.
        String request = TestRelay.op("/stub/peer/controller", "{\"code\":\"" + code + "\"}").optString("request");
        // An empty id means the relay refused the controller.
        assertNotEquals("", request);
        return request;
    }

    /**
     * The relay's view of one controller: its state, mode and the frames and bytes it received.
     */
    static JSONObject peer(String request) {
        return TestRelay.op("/stub/peer/controller?request=" + request, null);
    }

    static void send(String request, byte[] command) {
        // NO_WRAP keeps the base64 on one line inside the JSON string.
        TestRelay.op("/stub/peer/controller/send", "{\"request\":\"" + request + "\",\"base64\":\"" + Base64.encodeToString(command, Base64.NO_WRAP) + "\"}");
    }

    /** The kinds of socket the relay holds for this device. */
    static String sockets(MainActivity main) {
        // Returns the device's socket list as JSON text, so tests check a kind with contains.
        String id = main.session.getDeviceId();
        try {
            org.json.JSONArray devices = TestRelay.op("/stub/state", null).getJSONArray("devices");
            for (int i = 0; i < devices.length(); i++)
                if (id.equals(devices.getJSONObject(i).optString("id"))) return devices.getJSONObject(i).optJSONArray("sockets").toString();
        } catch (Exception e) {
            // A relay reply that cannot be read fails the test instead of looking like a device
            // with no sockets.
            throw new AssertionError(e);
        }
        // A device the relay does not list has no sockets.
        return "";
    }
}
