/*
 * Robolectric tests that drive AccountManagementActivity against the stub relay TestRelay. Each
 * test starts from a reset relay. It signs in as the controller "alice", opens the activity and
 * waits for its e-mail challenge, then approves the challenge through a stub endpoint. Only then
 * does the admin WebView appear, and the test calls its AdminBridge interface as the page would.
 * Replies come back only as JavaScript that the activity evaluates, so the scripts list gathers
 * them while runUntil polls. The activity field is set by open() or directly by a test. page() and
 * pageGot() rely on both the activity field and the scripts list.
 */
package app.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Looper;
import android.view.View;
import android.webkit.JsResult;

import com.daldalia.airmirror.AccountManagementActivity;
import com.daldalia.airmirror.MainActivity;
import com.daldalia.remotelink.R;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowJsResult;
import org.robolectric.shadows.ShadowToast;

/** 遥指 其他设备: e-mail authorisation, then the admin page through its bridge. */
@RunWith(RobolectricTestRunner.class)
public class AccountManagementTest {
    /**
     * pageGot matches by prefix, so this full string must begin the evaluated script; the rename
     * test waits for it before listing the devices again.
     */
    static final String REFRESH = "if(window.refreshAdmin)window.refreshAdmin();";

    Context context;
    AccountManagementActivity activity;
    /** Every script the app has handed to the page so far, in order. */
    final List<String> scripts = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // The relay is started once and reset before every test, so e-mail counts and devices
        // start fresh in each test.
        TestRelay.ensureStarted();
        TestRelay.reset();
        context = RuntimeEnvironment.getApplication();
        UpdateTest.online(context);
    }

    /** Logs this controller in as the login page does (with the e-mail approval of a first login). */
    static DeviceSession signIn(Context context) throws Exception {
        // Activation comes first, because the login payload is built from the activated session.
        DeviceSession session = UpdateTest.activate(context);
        String server = session.getServerUrl();
        JSONObject reply = NetworkUtils.postJson(server, "/api/login", "", session.buildActivationPayload(false)
                .put("username", "alice").put("password", "secret1").put("role", "controller")
                .put("deviceName", session.getDeviceName()).put("model", Build.MODEL), "");
        // When no e-mail approval is needed, the first reply already carries the token and
        // username.
        if (reply.optBoolean("authorizationRequired")) {
            TestRelay.op("/stub/login/approve", "{}");
            reply = NetworkUtils.postJson(server, "/api/login/status", "",
                    session.buildActivationPayload(false).put("challenge", reply.getString("challenge")), "");
        }
        // The token and server are stored on the returned session, which the activity built in
        // replacedOrExpiredSessionEndsThePage uses to connect.
        session.secureStore.store("token", reply.getString("token"));
        session.prefs.edit().putString("server", server).putString("username", reply.getString("username")).apply();
        return session;
    }

    /** Opens 其他设备 from the profile tab, as the user does. */
    AccountManagementActivity open() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.tab_personal).performClick();
        main.findViewById(R.id.other_devices_entry).performClick();
        // Robolectric records the started intent but does not launch it, so the activity is built
        // here from that same intent.
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(AccountManagementActivity.class.getName(), intent.getComponent().getClassName());
        return activity = Robolectric.buildActivity(AccountManagementActivity.class, intent).setup().get();
    }

    /** The management e-mails the relay has "sent". */
    static int emails() throws Exception {
        JSONArray all = TestRelay.op("/stub/emails", null).getJSONArray("emails");
        int count = 0;
        // Only entries of kind "management" count, so other e-mails on the relay leave the total
        // unchanged.
        for (int i = 0; i < all.length(); i++) if ("management".equals(all.getJSONObject(i).getString("kind"))) count++;
        return count;
    }

    String status() {
        return activity.statusText.getText().toString();
    }

    void approveAndWaitForPage() throws Exception {
        UpdateTest.runUntil(() -> !activity.code.isEmpty() && activity.socket != null && activity.socket.connected);
        // The socket's connect check of the grant (ActionTask 0, posted right after) ends first.
        Thread.sleep(50);
        // The approval is sent only after the activity has no request open and the main looper is
        // idle.
        UpdateTest.runUntil(() -> !activity.requested && shadowOf(Looper.getMainLooper()).isIdle());
        TestRelay.op("/stub/management/approve", "{\"challenge\":\"" + activity.code + "\"}");
        UpdateTest.runUntil(() -> activity.webView.getVisibility() == View.VISIBLE);
    }

    boolean pageGot(String prefix) {
        String last = shadowOf(activity.webView).getLastEvaluatedJavascript();
        // The shadow keeps only the last evaluated script, so each poll appends it when it is not
        // the same String object as the last one recorded. An equal script held by a new object is
        // recorded again, which anyMatch tolerates.
        if (last != null && (scripts.isEmpty() || scripts.get(scripts.size() - 1) != last)) scripts.add(last);
        return scripts.stream().anyMatch(s -> s.startsWith(prefix));
    }

    /** Calls the bridge as portal.js does and returns the reply handed to window.adminReply. */
    JSONObject page(String id, String path, Object body) throws Exception {
        // The bridge answers asynchronously; the reply is found by the id-specific prefix, so ids
        // must not repeat within one test.
        WebRequestBridge bridge = (WebRequestBridge) shadowOf(activity.webView).getJavascriptInterface("AdminBridge");
        bridge.request(id, path, String.valueOf(body));
        String prefix = "window.adminReply(" + id + ",";
        UpdateTest.runUntil(() -> pageGot(prefix));
        String js = scripts.stream().filter(s -> s.startsWith(prefix)).findFirst().get();
        // The reply is a JSON string literal inside the call, and the last two characters ");" are
        // dropped. For example, window.adminReply(1,"{\"ok\":true}"); yields the String
        // {"ok":true}, which is then parsed as the object.
        return new JSONObject((String) new JSONTokener(js.substring(prefix.length(), js.length() - 2)).nextValue());
    }

    static JSONObject device(JSONObject reply, String id) throws Exception {
        // Returns null when the id is missing; the revoke check relies on that.
        JSONArray devices = reply.getJSONObject("data").getJSONArray("devices");
        for (int i = 0; i < devices.length(); i++) {
            if (devices.getJSONObject(i).getString("id").equals(id)) return devices.getJSONObject(i);
        }
        return null;
    }

    /** The page's confirm(): AdminWebChromeClient shows the app's dialog; returns the page's answer. */
    boolean confirm(String message, int button) {
        boolean[] confirmed = {false};
        // The lambda receives the JsResult when the dialog answers, and stores the page's boolean.
        JsResult result = new JsResult(r -> confirmed[0] = r.getResult());
        assertTrue(shadowOf(activity.webView).getWebChromeClient().onJsConfirm(activity.webView, "", message, result));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(message, ((ShadowAlertDialog) shadowOf(dialog)).getMessage().toString());
        // Button 0 stands for the back key: the dialog is cancelled instead of a button being
        // clicked.
        if (button == 0) dialog.cancel();
        else dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Robolectric's JsResult records a cancel instead of passing it on; the page gets one answer.
        assertTrue(confirmed[0] != ((ShadowJsResult) Shadow.extract(result)).wasCancelled());
        return confirmed[0];
    }

    @Test
    public void emailApprovalOpensThePageThatListsRenamesAndRevokesTheAccountsDevices() throws Exception {
        signIn(context);
        // Registers a device under alice on the relay; its id is used to find it in the page's
        // device list.
        String phone = TestRelay.op("/stub/peer/target", "{\"username\":\"alice\",\"name\":\"测试手机\",\"decision\":\"none\"}").getString("device");
        open();
        UpdateTest.runUntil(() -> status().startsWith("验证邮件已发送到 alice@example.com"));
        assertEquals(1, emails());
        activity.resendButton.performClick();
        // The resend is done once the button is enabled again and a challenge code is present,
        // giving exactly one more management e-mail.
        UpdateTest.runUntil(() -> activity.resendButton.isEnabled() && !activity.code.isEmpty());
        assertEquals(2, emails());

        approveAndWaitForPage();
        // Once the page is visible, the e-mail form is hidden.
        assertEquals(View.GONE, activity.formLayout.getVisibility());
        assertEquals("https://appassets.androidplatform.net/admin/index.html", shadowOf(activity.webView).getLastLoadedUrl());
        assertEquals("测试手机", device(page("1", "account/management/devices", null), phone).getString("name"));

        assertTrue(page("2", "account/management/devices/rename", new JSONObject().put("device", phone).put("name", "客厅手机")).getBoolean("ok"));
        UpdateTest.runUntil(() -> pageGot(REFRESH));
        assertEquals("客厅手机", device(page("3", "account/management/devices", null), phone).getString("name"));

        // The positive button makes confirm() answer true, as the page needs before it asks for
        // the revoke.
        assertTrue(confirm("撤销「客厅手机」后，该设备需要重新申请激活。确定撤销吗？", DialogInterface.BUTTON_POSITIVE));
        assertTrue(page("4", "account/management/devices/revoke", new JSONObject().put("device", phone)).getBoolean("ok"));
        assertEquals(null, device(page("5", "account/management/devices", null), phone));
        // Besides dropping out of the page's list, the revoked device is marked "revoked" in the
        // relay's own state.
        JSONArray all = TestRelay.op("/stub/state", null).getJSONArray("devices");
        for (int i = 0; i < all.length(); i++) {
            if (all.getJSONObject(i).getString("id").equals(phone)) assertEquals("revoked", all.getJSONObject(i).getString("activation"));
        }

        activity.findViewById(R.id.title_back).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void expiredGrantAsksForANewEmail() throws Exception {
        signIn(context);
        open();
        approveAndWaitForPage();
        int sent = emails();
        // The grant's end passes (wall clock); the next 10 s check asks again.
        activity.grantExpiresAt = System.currentTimeMillis();
        // Advancing the main looper by 10 s runs the grant check, which finds the expiry time
        // passed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals(View.GONE, activity.webView.getVisibility());
        assertEquals(View.VISIBLE, activity.formLayout.getVisibility());
        UpdateTest.runUntil(() -> status().startsWith("验证邮件已发送到"));
        assertEquals(sent + 1, emails());
        // The expired grant's token is cleared, and a fresh e-mail is requested.
        assertTrue(activity.token.isEmpty());
    }

    @Test
    public void pageRequestsNeedTheGrantAndAKnownPath() throws Exception {
        signIn(context);
        open();
        WebRequestBridge bridge = (WebRequestBridge) shadowOf(activity.webView).getJavascriptInterface("AdminBridge");
        // No grant yet: the call is dropped.
        bridge.request("1", "account/management/devices", "null");
        approveAndWaitForPage();
        // A path that climbs out of account/management with ".." is refused with an error reply.
        JSONObject refused = page("2", "account/management/devices/../../logout", "{}");
        assertFalse(refused.getBoolean("ok"));
        assertEquals("不允许的管理请求", refused.getString("error"));
        // The call made before the grant never got a reply, even after the grant arrived.
        assertFalse(pageGot("window.adminReply(1,"));
        // 取消 and back both answer the page's confirm() with false.
        assertFalse(confirm("确定撤销吗？", DialogInterface.BUTTON_NEGATIVE));
        assertFalse(confirm("确定撤销吗？", 0));
    }

    @Test
    public void replacedOrExpiredSessionEndsThePage() throws Exception {
        DeviceSession session = signIn(context);
        // Built with no intent, since only the socket's reaction to the session matters here.
        activity = Robolectric.buildActivity(AccountManagementActivity.class).setup().get();
        UpdateTest.runUntil(() -> activity.socket != null && activity.socket.connected);
        // Replacing this device's session on the relay ends the activity with the re-login toast.
        TestRelay.op("/stub/session/replace", new JSONObject().put("device", session.getDeviceId()).toString());
        UpdateTest.runUntil(() -> activity.isFinishing());
        assertEquals("登录已失效，请重新登录。", ShadowToast.getTextOfLatestToast());

        // A login the server no longer knows: authorize/request answers 401.
        signIn(context);
        TestRelay.reset();
        // The toast shadow is cleared so the next assertion reads the second toast, not the one
        // from the first half.
        ShadowToast.reset();
        activity = Robolectric.buildActivity(AccountManagementActivity.class).setup().get();
        UpdateTest.runUntil(() -> activity.isFinishing());
        assertEquals("登录已失效，请重新登录。", ShadowToast.getTextOfLatestToast());
    }
}
