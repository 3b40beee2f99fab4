/*
 * Tests the target-role main screen against the test relay: activation and the access code it
 * leads to, the personal page with its quality picker and a live device rename, and the offline
 * status at home. It reuses MainScreenTest's static launch, waitFor, screen and status helpers.
 * Those share one static ActivityController, so tearDown here runs MainScreenTest's tearDown to
 * destroy the activity each test launched.
 */
package app.remote;

import static app.remote.MainScreenTest.launch;
import static app.remote.MainScreenTest.screen;
import static app.remote.MainScreenTest.status;
import static app.remote.MainScreenTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.provider.Settings;

import com.daldalia.airmirror.MainActivity;
import com.daldalia.remotelink.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** 遥应: activation, the 个人 page with its quality row, and the offline message at home. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTargetTest {
    Context context;

    @Before
    public void setUp() {
        TestRelay.ensureStarted();
        TestRelay.reset();
        context = RuntimeEnvironment.getApplication();
        // An ANDROID_ID of its own, different from the one the controller tests use.
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "7a7a0000e5f6a7b8");
        MainScreenTest.online(true);
    }

    @After
    public void tearDown() {
        new MainScreenTest().tearDown();
    }

    @Test
    public void activationOpensTheHomePageWithAnAccessCode() throws Exception {
        MainActivity a = launch();
        waitFor(() -> "申请激活".contentEquals(a.retryButton.getText()));
        a.retryButton.performClick();
        waitFor(() -> "申请已提交，正在等待审批。".equals(status(a)));
        TestRelay.op("/stub/activation/approve", "{}");
        // Once approved the app shows a nine-digit access code, and its sharing row reads as not
        // enabled.
        waitFor(() -> a.accessCodeValue != null && a.accessCode.matches("[0-9]{9}"));
        assertTrue(screen(a).contains("屏幕共享\n让对方查看这台手机的屏幕\n未开启  ›"));
        assertEquals(a.accessCode, a.accessCodeValue.getText().toString());
    }

    @Test
    public void profileShowsAccountRenamedDeviceAndQuality() throws Exception {
        DeviceSession session = MainScreenTest.signIn(context, "target");
        MainActivity a = launch();
        a.findViewById(R.id.tab_personal).performClick();
        assertTrue(screen(a).contains("alice\n已登录账号"));
        assertFalse(screen(a).contains("其他设备"));
        assertTrue(screen(a).contains("共享画质\n" + a.getString(R.string.quality_status, "流畅")));
        MainScreenTest.tap(a, "共享画质");
        // Picking list item 2 stores quality 2 and changes the row label from 流畅 to 清晰.
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 2, 2);
        assertEquals(2, a.session.getQuality());
        assertTrue(screen(a).contains("共享画质\n" + a.getString(R.string.quality_status, "清晰")));

        // The events socket must be connected so the rename below arrives live over it.
        waitFor(() -> a.eventsSocket != null && a.eventsSocket.connected);
        MainScreenTest.rename(session, session.getDeviceId(), "奶奶的手机");
        waitFor(() -> screen(a).contains("当前设备\n奶奶的手机"));
    }

    @Test
    public void offlineMessageAtHome() throws Exception {
        MainScreenTest.signIn(context, "target");
        MainActivity a = launch();
        waitFor(() -> a.accessCode.matches("[0-9]{9}"));
        MainScreenTest.online(false);
        waitFor(() -> MainScreenTest.OFFLINE.equals(status(a)));
        a.findViewById(R.id.tab_personal).performClick();
        // The offline message belongs to the home page, so the personal page must not show it.
        assertFalse(screen(a).contains(MainScreenTest.OFFLINE));
    }
}
