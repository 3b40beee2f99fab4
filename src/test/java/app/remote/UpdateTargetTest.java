/*
 * Checks that when a version 2 build of the app's own package is published and the app may not yet
 * install packages, launching the main activity ends in the dialog asking for install permission.
 * The test uses the UpdateTest helpers, so the steps must run in the order shown.
 */
package app.remote;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import com.daldalia.airmirror.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/** 遥应: its own package's new version (yaoying.apk) is fetched, checked and offered. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = UpdateTest.SlowArchiveParser.class)
public class UpdateTargetTest {

    @Test
    public void newerVersionIsOfferedForInstall() throws Exception {
        UpdateTest.prepare();
        UpdateTest.SlowArchiveParser.release.countDown();
        UpdateTest.publish(2, "");
        // With install permission denied, the expected result is the permission dialog, not the
        // system installer.
        UpdateTest.packages.setCanRequestPackageInstalls(false);
        UpdateTest.activate(UpdateTest.context);
        Robolectric.buildActivity(MainActivity.class).setup();
        UpdateTest.runUntil(() -> UpdateTest.shownDialog("允许安装更新") != null);
        assertEquals("新版本已下载，需要允许遥应安装应用更新。开启后会进入系统安装页。",
                ((ShadowAlertDialog) shadowOf(UpdateTest.shownDialog("允许安装更新"))).getMessage().toString());
    }
}
