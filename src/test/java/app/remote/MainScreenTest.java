/*
 * Exercises the controller-role main screen against the test relay and supplies helpers that the
 * other screen tests import. launch keeps one static ActivityController, which tearDown destroys
 * and waitFor uses to dump the screen on timeout. screen and texts flatten visible TextViews into
 * newline-separated text, so a title and its subtitle can be asserted together. signIn and rename
 * go through the HTTP API with NetworkUtils.postJson and approve the e-mail steps through
 * TestRelay.op. The tests cover activation and revocation, e-mail-authorised login, live
 * device-list updates, the access-code tab, the personal page and offline handling.
 */
package app.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Build;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.InputType;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.daldalia.airmirror.ControllerActivity;
import com.daldalia.airmirror.MainActivity;
import com.daldalia.remotelink.R;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkCapabilities;

/** 遥指: activation, login, device list, 授权码 tab, 个人 page and the offline message. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    /**
     * The status shown whenever the active network lacks internet; several pages are checked for
     * it.
     */
    static final String OFFLINE = "网络未连接，请连接 Wi-Fi 或开启移动网络。";

    Context context;

    @Before
    public void setUp() {
        TestRelay.ensureStarted();
        TestRelay.reset();
        context = RuntimeEnvironment.getApplication();
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "5eed0000a1b2c3d4");
        online(true);
    }

    /** The activity is closed as the user leaves it, so its sockets and workers end with the test. */
    @After
    public void tearDown() {
        // Skipped when no activity was launched or it is already destroyed;
        // offlineMessageOnEveryPageThatShowsIt calls this itself partway through.
        if (controller != null && !controller.get().isDestroyed()) controller.pause().stop().destroy();
        controller = null;
    }

    /** The device's network: the default network with or without internet (Robolectric's has none). */
    static void online(boolean on) {
        ConnectivityManager manager = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        // Without this capability the network still exists but reports no internet.
        if (on) shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(manager).setNetworkCapabilities(manager.getActiveNetwork(), capabilities);
    }

    /**
     * Static so that static helpers such as waitFor can reach the running activity; it holds one
     * activity at a time.
     */
    static ActivityController<MainActivity> controller;

    /** Starts MainActivity as the launcher does. */
    static MainActivity launch() {
        controller = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
        return controller.get();
    }

    /** Runs the main looper (its clock moving 100 ms a turn) while the app talks to the relay. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Up to 901 rounds of 100 ms on the looper clock (about 90 s); the 15 ms real sleep runs
        // only while the condition is still false, giving relay threads time to answer.
        for (int i = 0; !condition.getAsBoolean(); i++) {
            if (i > 900) fail("timed out on:\n" + screen(controller.get()));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (!condition.getAsBoolean()) Thread.sleep(15);
        }
    }

    static String status(MainActivity a) {
        // Empty while statusText has not been created, so comparisons never meet null.
        return a.statusText == null ? "" : a.statusText.getText().toString();
    }

    /** Every text on screen, one per line. */
    static String screen(Activity a) {
        StringBuilder out = new StringBuilder();
        texts(a.getWindow().getDecorView(), out);
        return out.toString();
    }

    static void texts(View view, StringBuilder out) {
        // INVISIBLE and GONE subtrees are skipped, so only what the user could see is collected.
        if (view.getVisibility() != View.VISIBLE) return;
        // Depth-first order puts a row's title and subtitle on consecutive lines, which tests
        // match as "title\nsubtitle".
        if (view instanceof TextView) out.append(((TextView) view).getText()).append('\n');
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), out);
    }

    static TextView find(View view, String text) {
        // Unlike ControllerSessionTest.find, visibility is not checked, and the first depth-first
        // match wins.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return (TextView) view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        return null;
    }

    /** Taps the text, or the nearest row around it that takes taps. */
    static void tap(Activity a, String text) {
        // The text must exist; the loop then climbs to the nearest parent that has a click
        // listener.
        View view = find(a.getWindow().getDecorView(), text);
        while (!view.hasOnClickListeners()) view = (View) view.getParent();
        view.performClick();
        // Runs queued main-looper work without moving the clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String dialogText() {
        StringBuilder out = new StringBuilder();
        texts(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView(), out);
        return out.toString();
    }

    /** Logs in through the API as the login page does, the e-mail approval included. */
    static DeviceSession signIn(Context context, String role) throws Exception {
        // The app is activated first, since login uses the activation payload.
        DeviceSession session = UpdateTest.activate(context);
        JSONObject reply = NetworkUtils.postJson(session.getServerUrl(), "/api/login", "", session.buildActivationPayload(false)
                .put("username", "alice").put("password", "secret1").put("role", role)
                .put("deviceName", session.getDeviceName()).put("model", Build.MODEL), "");
        // The pending e-mail authorisation is approved at the relay before the status call, so
        // that call returns the token.
        TestRelay.op("/stub/login/approve", "{}");
        reply = NetworkUtils.postJson(session.getServerUrl(), "/api/login/status", "",
                session.buildActivationPayload(false).put("challenge", reply.getString("challenge")), "");
        // Token and username are written into the session's stores as the login page would, so a
        // later launch starts signed in.
        session.secureStore.store("token", reply.getString("token"));
        session.prefs.edit().putString("username", "alice").apply();
        return session;
    }

    /** Renames a device of alice's account on the server (as 其他设备 does). */
    static void rename(DeviceSession session, String device, String name) throws Exception {
        String server = session.getServerUrl(), token = session.getToken();
        // Account management needs a grant: request a challenge, approve it at the relay, read the
        // grant from the status call, then pass it as the last argument of the rename.
        String challenge = NetworkUtils.postJson(server, "/api/account/management/authorize/request", token,
                session.buildActivationPayload(false), "").getString("challenge");
        TestRelay.op("/stub/management/approve", "{}");
        String grant = NetworkUtils.postJson(server, "/api/account/management/authorize/status", token,
                session.buildActivationPayload(false).put("challenge", challenge), "").getString("grant");
        NetworkUtils.postJson(server, "/api/account/management/devices/rename", token,
                new JSONObject().put("device", device).put("name", name), grant);
    }

    @Test
    public void activationIsRequestedApprovedAndRevoked() throws Exception {
        MainActivity a = launch();
        waitFor(() -> "申请激活".contentEquals(a.retryButton.getText()));
        assertEquals("未激活", status(a));
        a.retryButton.performClick();
        waitFor(() -> "申请已提交，正在等待审批。".equals(status(a)));
        assertFalse(a.retryButton.isEnabled());
        assertEquals(View.VISIBLE, a.deviceNumberText.getVisibility());
        TestRelay.op("/stub/activation/approve", "{}");
        // The 5 s re-check sees the approval; an activated controller opens its 授权码 tab.
        waitFor(() -> a.accessCodeMode);
        a.findViewById(R.id.tab_devices).performClick();
        // Revocation names this installation's device id.
        TestRelay.op("/stub/activation/revoke", "{\"installation\":\"" + a.session.getDeviceId() + "\"}");
        waitFor(() -> a.checkingText != null && "激活已撤销，请重新申请。".equals(status(a)));
        // Revoking removes the local session, and the retry button offers activation again.
        assertFalse(a.session.hasSession());
        assertEquals("申请激活", a.retryButton.getText().toString());
    }

    @Test
    public void loginAuthorisesThisDeviceByEmailAndLogoutSignsOut() throws Exception {
        UpdateTest.activate(context);
        MainActivity a = launch();
        waitFor(() -> screen(a).contains("暂无设备\n登录后查看同账号下所有已登录设备"));
        a.findViewById(R.id.tab_personal).performClick();
        a.findViewById(R.id.profile_account).performClick();
        EditText password = a.findViewById(R.id.login_password);
        a.findViewById(R.id.login_password_visibility).performClick();
        // The visibility toggle switches the input variation to a visible password.
        assertEquals(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD, password.getInputType() & InputType.TYPE_MASK_VARIATION);
        ((EditText) a.findViewById(R.id.login_username)).setText("alice");
        password.setText("wrong");
        a.findViewById(R.id.login_button).performClick();
        // The button is enabled again once the failed login returns.
        waitFor(() -> a.findViewById(R.id.login_button).isEnabled());
        assertEquals("账号或密码错误", status(a));
        password.setText("secret1");
        a.findViewById(R.id.login_button).performClick();
        // The right password does not sign in directly; it leads to the e-mail authorisation step.
        waitFor(() -> a.findViewById(R.id.email_resend_button) != null);
        assertTrue(screen(a).contains("alice@example.com"));
        a.findViewById(R.id.email_resend_button).performClick();
        waitFor(() -> "验证邮件已重新发送，新链接有效期 10 分钟。".equals(status(a)));
        // Two e-mails: the one sent on login and the resent one.
        assertEquals(2, TestRelay.op("/stub/emails", null).getJSONArray("emails").length());
        // The e-mailed link is opened: the page hears it on /authorization-events.
        waitFor(() -> a.pollWorker.socket != null && a.pollWorker.socket.connected);
        TestRelay.op("/stub/login/approve", "{}");
        waitFor(() -> "设备已授权，请点击登录。".equals(status(a)));
        a.findViewById(R.id.email_login_button).performClick();
        waitFor(() -> a.session.isSignedIn() && a.deviceList != null);
        a.findViewById(R.id.tab_personal).performClick();
        assertTrue(screen(a).contains("alice\n查看和管理你的设备"));

        tap(a, "退出账号");
        // Confirms the sign-out dialog.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Signed out, the still activated controller is back on its 授权码 tab.
        waitFor(() -> !a.session.isSignedIn() && a.session.hasSession() && a.accessCodeMode);
        a.findViewById(R.id.tab_personal).performClick();
        assertTrue(screen(a).contains("未登录"));
    }

    @Test
    public void deviceListShowsSelfAndFollowsTheAccountLiveAndOnPull() throws Exception {
        signIn(context, "controller");
        MainActivity a = launch();
        waitFor(() -> screen(a).contains("本机") && a.eventsSocket != null && a.eventsSocket.connected);
        // Recorded before the changes so that the assertion below can show no refresh took place.
        long refreshed = a.lastRefreshMs;
        // decision none gives a phone that shares its screen but has not enabled control, as its
        // row shows.
        String phone = TestRelay.op("/stub/peer/target", "{\"username\":\"alice\",\"name\":\"测试手机\",\"decision\":\"none\"}").getString("device");
        waitFor(() -> screen(a).contains("测试手机\n屏幕共享：已开启\n远程控制：未开启\n在线  ›"));
        // Replacing the phone's session takes it offline, and its row changes to sharing off,
        // control unknown, 离线.
        TestRelay.op("/stub/session/replace", "{\"device\":\"" + phone + "\"}");
        waitFor(() -> screen(a).contains("测试手机\n屏幕共享：未开启\n远程控制：未知\n离线"));
        // Both came over /events, not from a refresh.
        assertEquals(refreshed, a.lastRefreshMs);
        assertEquals("点击在线设备开始连接", status(a));

        // A short pull does nothing; a long one refreshes.
        waitFor(() -> !a.devicesLoading);
        // pull(60) moves from y 20 to 80 and starts no refresh; pull(600) ends at y 620 and starts
        // one.
        pull(a.swipeRefresh, 60);
        assertFalse(a.swipeRefresh.refreshing);
        pull(a.swipeRefresh, 600);
        assertTrue(a.swipeRefresh.refreshing);
        assertEquals("正在刷新…", status(a));
        waitFor(() -> !a.swipeRefresh.refreshing);
        assertTrue(a.lastRefreshMs > refreshed);
        assertEquals("点击在线设备开始连接", status(a));
    }

    static void pull(View view, float distance) {
        long t = SystemClock.uptimeMillis();
        for (int[] step : new int[][]{{MotionEvent.ACTION_DOWN, 0}, {MotionEvent.ACTION_MOVE, 1}, {MotionEvent.ACTION_MOVE, 2}, {MotionEvent.ACTION_UP, 2}}) {
            // Down at y 20, two moves of distance/2 each 20 ms apart, then up at y 20 + distance;
            // x stays 40.
            MotionEvent event = MotionEvent.obtain(t, t + step[1] * 20, step[0], 40, 20 + step[1] * distance / 2, 0);
            view.dispatchTouchEvent(event);
            event.recycle();
        }
    }

    @Test
    public void accessCodeTabConnectsAndKeepsTheHistory() throws Exception {
        UpdateTest.activate(context);
        String code = TestRelay.op("/stub/peer/target", "{\"name\":\"测试手机\",\"decision\":\"control\"}").getString("code");
        MainActivity a = launch();
        a.findViewById(R.id.tab_code).performClick();
        assertTrue(screen(a).contains("暂无连接历史"));
        EditText input = a.findViewById(R.id.input_access_code);
        input.setText("12345");
        a.findViewById(R.id.btn_code_submit).performClick();
        // Five digits are refused on the field itself, before any request.
        assertEquals("请输入 9 位授权码", input.getError().toString());

        input.setText(code);
        a.findViewById(R.id.btn_code_submit).performClick();
        // The waiting dialog is already up right after the click, before the relay answers.
        assertTrue(dialogText().contains("等待对方同意中"));
        waitFor(() -> "授权码已验证".equals(status(a)));
        Intent started = shadowOf(a).getNextStartedActivity();
        assertEquals(ControllerActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(code, started.getStringExtra("access_code"));

        // Back from the remote screen, the code is listed; a tap puts it into the field.
        controller.pause().resume();
        // The pause and resume before this line play the return from the remote screen; the field
        // is then cleared so the history row can be seen to refill it.
        input.setText("");
        TextView row = find(a.findViewById(R.id.code_history), code);
        row.performClick();
        assertEquals(code, input.getText().toString());
        assertFalse(screen(a).contains("暂无连接历史"));
    }

    @Test
    public void profileShowsAccountRenamedDeviceAndAbout() throws Exception {
        DeviceSession session = signIn(context, "controller");
        MainActivity a = launch();
        a.findViewById(R.id.tab_personal).performClick();
        assertTrue(screen(a).contains("alice\n查看和管理你的设备"));
        assertTrue(screen(a).contains("当前设备\n" + session.getDeviceName()));
        waitFor(() -> a.eventsSocket != null && a.eventsSocket.connected);
        rename(session, session.getDeviceId(), "客厅平板");
        // device_updated on /events: the name is fetched again and the page redrawn.
        waitFor(() -> screen(a).contains("当前设备\n客厅平板"));
        assertTrue(a.profileMode);

        tap(a, "关于");
        String version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        assertTrue(screen(a).contains("版本 " + version + " · 扫码下载"));
        assertTrue(screen(a).contains("遥指\n主控 · 远程操作另一台手机"));
        assertTrue(screen(a).contains("遥应\n被控 · 接受远程协助"));
        // Four levels up from the 遥指 title is the container that holds both download cards, in
        // order.
        ViewGroup cards = (ViewGroup) find(a.getWindow().getDecorView(), "遥指").getParent().getParent().getParent().getParent();
        assertEquals("遥指下载二维码", ((ImageView) ((ViewGroup) cards.getChildAt(0)).getChildAt(1)).getContentDescription());
        assertEquals("遥应下载二维码", ((ImageView) ((ViewGroup) cards.getChildAt(1)).getChildAt(1)).getContentDescription());
        a.onBackPressed();
        // Back from 关于 returns to the personal page with no back action left pending.
        assertTrue(a.profileMode && a.backAction == null);
    }

    @Test
    public void offlineMessageOnEveryPageThatShowsIt() throws Exception {
        online(false);
        MainActivity first = launch();
        assertEquals(OFFLINE, status(first));
        assertEquals("重试", first.retryButton.getText().toString());
        // Destroys the first activity before a second one replaces it in the static controller.
        tearDown();
        online(true);
        signIn(context, "controller");
        MainActivity a = launch();
        waitFor(() -> "点击在线设备开始连接".equals(status(a)));
        online(false);
        waitFor(() -> OFFLINE.equals(status(a)));
        a.findViewById(R.id.tab_code).performClick();
        a.findViewById(R.id.btn_code_submit).performClick();
        // Submitting a code while offline shows the offline status.
        assertEquals(OFFLINE, status(a));
        a.findViewById(R.id.tab_personal).performClick();
        assertFalse(screen(a).contains(OFFLINE));
        a.findViewById(R.id.tab_devices).performClick();
        assertEquals(OFFLINE, status(a));
        online(true);
        waitFor(() -> "点击在线设备开始连接".equals(status(a)));
    }

    /** Rows: own device, offline and online; only an online other device can be tapped into a connect. */
    @Test
    public void onlyOnlineOtherDevicesStartAConnect() throws Exception {
        signIn(context, "controller");
        TestRelay.op("/stub/peer/target", "{\"username\":\"alice\",\"name\":\"新手机\",\"decision\":\"none\"}");
        MainActivity a = launch();
        waitFor(() -> screen(a).contains("本机") && screen(a).contains("新手机"));
        // A copy of the current list with an offline device d2 added, rendered directly; the put
        // changes only the copy, not a.devices.
        a.renderDevices(new JSONArray(a.devices.toString()).put(new JSONObject().put("id", "d2").put("name", "旧手机").put("online", false)));
        tap(a, a.session.getDeviceName());
        tap(a, "旧手机");
        // Tapping the own device or an offline one starts no connect and opens no dialog.
        assertFalse(a.connecting);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        tap(a, "新手机");
        assertTrue(a.connecting);
        // 取消 in the waiting dialog withdraws the request.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialogText().contains("等待对方同意中"));
        find(dialog.getWindow().getDecorView(), "取消").performClick();
        // 取消 ends connecting at once, and the dialog stays open showing the same 申请已取消 message as
        // the status.
        assertFalse(a.connecting);
        assertEquals("申请已取消", status(a));
        assertTrue(dialogText().contains("申请已取消"));
    }
}
