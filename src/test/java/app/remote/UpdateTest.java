/*
 * Drives the app's self-update path under Robolectric against the test relay: a version is
 * published on the relay, the device is activated, MainActivity is started, and the tests check
 * the dialogs, toasts, files and intents that follow. prepare() runs before each test and resets
 * the shared static state: the package name, a network with internet, a fresh closed latch in
 * SlowArchiveParser, and the package info reported for the installed app and for the downloaded
 * archive. The shadowed archive parser blocks until a test counts that latch down, so a test can
 * act while the download is done but not yet verified. runUntil steps the main looper while
 * background work proceeds, and shownDialog finds dialogs by title.
 */
package app.remote;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.app.ApplicationPackageManager;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.ParcelFileDescriptor;
import android.os.Looper;
import android.provider.Settings;
import android.util.Base64;

import com.daldalia.airmirror.MainActivity;

import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplicationPackageManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

/** 遥指: update check, download, checks and install prompt against the relay. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = UpdateTest.SlowArchiveParser.class)
public class UpdateTest {
    /** The app's package: com.example.remotelink here, com.example.remoteecho in UpdateTargetTest. */
    static String PKG;
    /**
     * Arbitrary text bytes rather than a real package: what the package manager reports for the
     * downloaded file comes from archiveReports, so only the length and SHA-256 of these bytes
     * take part in the checks.
     */
    static final byte[] APK = "遥指 2.0 安装包（测试内容）".getBytes(StandardCharsets.UTF_8);
    /**
     * The signer given to both the installed app and the reported archive; reporting any other
     * Signature for the archive makes the signer check fail, as the last case of
     * packageNotMatchingSizeHashOrSignerIsRefused does.
     */
    static final Signature SIGNER = new Signature("308201a2");

    static Context context;
    static ShadowPackageManager packages;
    static File updateDir;

    @Before
    public void setUp() throws Exception {
        prepare();
    }

    static void prepare() {
        TestRelay.ensureStarted();
        TestRelay.reset();
        context = RuntimeEnvironment.getApplication();
        // Read from the running application rather than fixed, so the helpers below publish and
        // register package info for whichever package the build has.
        PKG = context.getPackageName();
        online(context);
        // A new latch with count 1 for every test: the archive parser blocks from here until the
        // test calls countDown, and a release made in an earlier test does not carry over.
        SlowArchiveParser.release = new CountDownLatch(1);
        packages = shadowOf(context.getPackageManager());
        // archiveReports keys its package info by absolute path under this directory, so it has to
        // be the directory holding downloading.apk and current.apk, the files the tests check for.
        updateDir = new File(context.getCacheDir(), "app-update");
        // The device's part: the installed app's signer, and what the system's archive parser
        // reports for the downloaded file (the same package, version 2, the same signer).
        packages.getInternalMutablePackageInfo(PKG).signatures = new Signature[]{SIGNER};
        // Reporting version 2 lets a published version 2 pass the version check, while a test that
        // publishes version 1 expects no update.
        archiveReports(2, SIGNER);
    }

    /** The device's network, with internet (Robolectric's default network has none). */
    static void online(Context context) {
        ConnectivityManager manager = context.getSystemService(ConnectivityManager.class);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        // Robolectric's default capabilities lack NET_CAPABILITY_INTERNET; setting them on the
        // active network makes a check for internet on that network succeed.
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(manager).setNetworkCapabilities(manager.getActiveNetwork(), capabilities);
    }

    /** The system's archive parser, answering only once the test lets it (the download is then done). */
    @Implements(ApplicationPackageManager.class)
    public static class SlowArchiveParser extends ShadowApplicationPackageManager {
        /**
         * Count 0 is an open latch, so calls made before prepare() replaces it never block.
         */
        static CountDownLatch release = new CountDownLatch(0);

        @Implementation
        @Override
        protected PackageInfo getPackageArchiveInfo(String path, int flags) {
            try {
                // Waits on whichever latch is current at call time; if no test counts it down the
                // caller stays blocked, which is why packageNotMatchingSizeHashOrSignerIsRefused
                // releases it before running checks on the test thread.
                release.await();
            } catch (InterruptedException e) {
                // Restores the interrupt flag and still answers, so an interrupt ends the wait
                // without losing the reply.
                Thread.currentThread().interrupt();
            }
            // The answer is whatever setPackageArchiveInfo registered for this path.
            return super.getPackageArchiveInfo(path, flags);
        }
    }

    /**
     * Registers one report under both the partial and the final file name, so the parser answers
     * the same whichever of the two it is asked about.
     */
    static void archiveReports(long versionCode, Signature signer) {
        PackageInfo archive = new PackageInfo();
        archive.packageName = PKG;
        archive.setLongVersionCode(versionCode);
        archive.signatures = new Signature[]{signer};
        packages.setPackageArchiveInfo(new File(updateDir, "downloading.apk").getAbsolutePath(), archive);
        packages.setPackageArchiveInfo(new File(updateDir, "current.apk").getAbsolutePath(), archive);
    }

    static void publish(long versionCode, String extra) throws Exception {
        publish(versionCode, APK, extra);
    }

    static void publish(long versionCode, byte[] apk, String extra) throws Exception {
        // The extra text lands inside the JSON object after the last field, so it must start with
        // a comma, e.g. ",\"size\":12"; with "" the relay computes size and sha256 from the bytes
        // itself. Version 2 gets versionName "2.0", and NO_WRAP keeps the Base64 on one line
        // inside the JSON string.
        TestRelay.op("/stub/update", "{\"packageName\":\"" + PKG + "\",\"versionCode\":" + versionCode
                + ",\"versionName\":\"" + versionCode + ".0\",\"apkBase64\":\""
                + Base64.encodeToString(apk, Base64.NO_WRAP) + "\"" + extra + "}");
    }

    /** Activates this device the way the activation page does, with the relay's operator approving. */
    static DeviceSession activate(Context context) throws Exception {
        DeviceSession session = new DeviceSession(context);
        NetworkUtils.postJson(session.getServerUrl(), "/api/activation/request", "", session.buildActivationPayload(false), "");
        // An empty body approves every device whose activation is pending, which after the relay
        // reset is the device that has just asked.
        TestRelay.op("/stub/activation/approve", "{}");
        // Only after approval does the relay's status answer carry a non-empty token, so request,
        // approve and status must run in this order.
        JSONObject status = NetworkUtils.postJson(session.getServerUrl(), "/api/activation/status", "", session.buildActivationPayload(true), "");
        session.secureStore.store("activation_token", status.getString("token"));
        return session;
    }

    /** Runs due main-thread tasks one at a time until the condition holds; delayed tasks stay queued. */
    static void runUntil(BooleanSupplier condition) throws InterruptedException {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        // At most 4001 checks; with an idle looper each costs a 5 ms sleep, so a wait gives up
        // after roughly 20 seconds plus the time spent running tasks.
        for (int i = 0; !condition.getAsBoolean(); i++) {
            if (i > 4000) fail("timed out");
            // Sleeping while idle gives background threads time to finish and post results;
            // delayed tasks are not run because the looper's clock is not advanced.
            if (looper.isIdle()) Thread.sleep(5);
            else looper.runOneTask();
        }
    }

    static AlertDialog shownDialog(String title) {
        // The shown-dialogs list keeps dialogs that have since been dismissed, so a test can find
        // one and then assert it is no longer showing; the first match by title is returned, or
        // null if none.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // String.valueOf turns a null title into "null", so an untitled dialog is skipped
            // instead of throwing.
            if (dialog instanceof AlertDialog && title.equals(String.valueOf(((ShadowAlertDialog) shadowOf(dialog)).getTitle()))) {
                return (AlertDialog) dialog;
            }
        }
        return null;
    }

    @Test
    public void newerVersionIsDownloadedVerifiedAndHandedToTheInstallerAfterPermission() throws Exception {
        publish(2, "");
        // Install permission is withheld, so the updater has to ask for it before it can start the
        // installer.
        packages.setCanRequestPackageInstalls(false);
        activate(context);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The progress dialog appears while the archive parser is still blocked, so verification
        // has not finished yet.
        runUntil(() -> main.updater.progressDialog != null);
        SlowArchiveParser.release.countDown();
        runUntil(() -> shownDialog("允许安装更新") != null);
        // The dialog titled 应用更新 has been shown but is no longer showing once the permission
        // dialog is up.
        assertFalse(shownDialog("应用更新").isShowing());
        shownDialog("允许安装更新").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work the click posted, so the settings activity start is recorded before it is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent settings = shadowOf(main).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
        assertEquals("package:" + PKG, settings.getDataString());

        // The permission is granted before the settings result is delivered, so the result leads
        // on to the installer intent.
        packages.setCanRequestPackageInstalls(true);
        shadowOf(main).receiveResult(settings, Activity.RESULT_OK, null);
        Intent install = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // Without FLAG_GRANT_READ_URI_PERMISSION the installer could not open the content URI.
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // The installer reads the verified package through the app's provider.
        ParcelFileDescriptor file = context.getContentResolver().openFileDescriptor(install.getData(), "r");
        try (FileInputStream in = new FileInputStream(file.getFileDescriptor())) {
            assertArrayEquals(APK, in.readAllBytes());
        }
        assertEquals("content://" + PKG + ".updates/update.apk", install.getDataString());
    }

    @Test
    public void noNewerVersionShowsNothingAndDropsAnOldPackage() throws Exception {
        // The test expects a published version 1 not to count as newer.
        publish(1, "");
        File old = new File(updateDir, "current.apk");
        // A leftover package; the wait below ends only once the update check has deleted it.
        updateDir.mkdirs();
        java.nio.file.Files.write(old.toPath(), APK);
        activate(context);
        Robolectric.buildActivity(MainActivity.class).setup();
        runUntil(() -> !old.exists());
        // Runs remaining main-thread work so any dialog would already be shown when the assertions
        // run.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shownDialog("应用更新"));
        assertNull(shownDialog("允许安装更新"));
    }

    @Test
    public void laterOnTheProgressDialogOffersNoInstall() throws Exception {
        publish(2, "");
        activate(context);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        runUntil(() -> main.updater.progressDialog != null);
        // Pressed while the archive parser is still blocked, i.e. before the package is verified.
        main.updater.progressDialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        SlowArchiveParser.release.countDown();
        // Waits for the updater to clear its progress request, which the test expects only after
        // verification has finished.
        runUntil(() -> !main.updater.progressRequested);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shownDialog("允许安装更新"));
        assertNull(shadowOf(main).getNextStartedActivity());
        // Choosing to wait is not a failure, so no failure toast may appear.
        assertFalse(ShadowToast.showedToast("更新下载失败，下次启动会重试"));
        // The verified package stays for the next start.
        assertTrue(new File(updateDir, "current.apk").exists());
    }

    @Test
    public void packageNotMatchingSizeHashOrSignerIsRefused() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Released up front because each UpdateCheckTask.run below is called on the test thread
        // and would otherwise block in the parser.
        SlowArchiveParser.release.countDown();
        String sha = hex(MessageDigest.getInstance("SHA-256").digest(APK));
        // Each case publishes version 2 with one bad field and names the reason expected at the
        // end of a log line. The hash case replaces every occurrence of the first hex digit by
        // 'a', or by 'b' when it already is 'a', so the first digit always differs: "3f3a..."
        // becomes "afaa...". The size cases claim one byte more or one byte fewer than is sent.
        String[][] cases = {
                {",\"sha256\":\"" + sha.replace(sha.charAt(0), sha.charAt(0) == 'a' ? 'b' : 'a') + "\"", "更新包校验失败"},
                {",\"size\":" + (APK.length + 1), "更新包下载不完整"},
                {",\"size\":" + (APK.length - 1), "更新包大小不匹配"},
                {"", "更新包签名不一致"},
        };
        for (String[] c : cases) {
            // The other signer is registered only for the last case and stays registered
            // afterwards; since the case is last, no other case sees it.
            if (c[1].equals("更新包签名不一致")) archiveReports(2, new Signature("30820111"));
            publish(2, c[0]);
            // Toasts and logs are cleared per case so the assertions see only this run's output.
            ShadowToast.reset();
            ShadowLog.clear();
            new UpdateCheckTask(main.updater, 0).run();
            shadowOf(Looper.getMainLooper()).idle();
            // The case's reason is the assertion message, so a failure names the case.
            assertEquals(c[1], "更新下载失败，下次启动会重试", ShadowToast.getTextOfLatestToast());
            assertTrue(c[1], ShadowLog.getLogsForTag("FamilyUpdate").stream().anyMatch(l -> l.msg.endsWith(c[1])));
            // After a refused package neither the final nor the partial file may remain.
            assertFalse(new File(updateDir, "current.apk").exists());
            assertFalse(new File(updateDir, "downloading.apk").exists());
        }
    }

    @Test
    public void updateInfoAcceptsOnlyTheRolesFileOnTheServer() {
        // 64 hex digits, the length of a SHA-256 written in hex.
        String sha = "ab".repeat(32);
        String base = NetworkUtils.SERVER_ORIGIN + "/service/downloads/";
        // Each package is accepted only with its own file name: yaozhi.apk for PKG and yaoying.apk
        // for com.example.remoteecho.
        assertEquals(2, new UpdateInfo(PKG, PKG, 2, "2.0", 10, sha, base + "yaozhi.apk", 26, 35).versionCode);
        assertEquals(2, new UpdateInfo("com.example.remoteecho", "com.example.remoteecho", 2, "2.0", 10, sha, base + "yaoying.apk", 26, 35).versionCode);
        // Refused in turn: the other package's file, an added query, a different first path
        // segment, another host, and plain http; each must fail with the same message.
        String[] refused = {base + "yaoying.apk", base + "yaozhi.apk?x=1", base.replace("/service/", "/yaolian/") + "yaozhi.apk",
                "https://203.0.113.99/service/downloads/yaozhi.apk", base.replace("https:", "http:") + "yaozhi.apk"};
        for (String url : refused) {
            try {
                new UpdateInfo(PKG, PKG, 2, "2.0", 10, sha, url, 26, 35);
                fail(url);
            } catch (IllegalArgumentException expected) {
                assertEquals("更新信息不完整或与当前应用不匹配", expected.getMessage());
            }
        }
    }

    static String hex(byte[] bytes) {
        StringBuilder out = new StringBuilder();
        // & 0xff widens the byte to 0..255 before formatting and %02x keeps the leading zero, so
        // every byte gives exactly two digits: -1 gives "ff", 10 gives "0a".
        for (byte b : bytes) out.append(String.format("%02x", b & 0xff));
        return out.toString();
    }
}
