/*
 * Downloads and checks app updates. A version manifest of at most 32 KiB is fetched over a pinned
 * HTTPS connection. The APK is streamed into the cache with size and SHA-256 checks, then matched
 * against the installed app's package name, version code and signatures before an install intent
 * is launched. Blocking work runs on a single-thread executor and posts progress to the main
 * looper, and the volatile fields carry state between these threads. updateInfo must be set before
 * showProgressDialog, updateProgress, downloadUpdate or verifyPackage runs, since each
 * dereferences it.
 */
package app.remote;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.daldalia.airmirror.MainActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.HttpsURLConnection;

public final class UpdateManager {
    private static final String MANIFEST_URL = NetworkUtils.SERVER_ORIGIN + "/service/downloads/versions.json";
    /**
     * fetchVersionList fails once the body would pass 32768 bytes.
     */
    private static final int MAX_MANIFEST_BYTES = 32 * 1024;

    public final MainActivity activity;
    /**
     * A single worker runs submitted jobs one at a time, in order.
     */
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * These fields are volatile because the download thread and the main thread both read or write
     * them.
     */
    public volatile UpdateInfo updateInfo;
    public volatile boolean destroyed;
    public volatile boolean progressRequested;
    public volatile boolean cancelled;
    /**
     * Holds the last posted percentage, so a dialog opened mid-download starts at the current
     * value.
     */
    public volatile int progress;
    public AlertDialog progressDialog;
    public AlertDialog installDialog;
    public ProgressBar progressBar;
    public TextView progressText;
    /**
     * downloadFinished, resumed and installPrompted gate when showProgressDialog and promptInstall
     * may act.
     */
    public boolean downloadFinished;
    public boolean resumed;
    public boolean installPrompted;

    public UpdateManager(MainActivity activity) {
        this.activity = activity;
    }

    /**
     * The URI is checked for the https scheme and the server first. Calling getResponseCode sends
     * the request, so any status other than 200 fails here. Since redirects are off, a 3xx reply
     * fails rather than being followed. On any failure the connection is disconnected and the
     * error rethrown. On success the caller owns the open connection and must disconnect it.
     */
    public static HttpsURLConnection openSecureConnection(String urlString)
            throws IOException, KeyManagementException, KeyStoreException, NoSuchAlgorithmException {
        URI uri = URI.create(urlString);
        NetworkUtils.checkServerUri(uri, "https");
        HttpsURLConnection connection = (HttpsURLConnection) uri.toURL().openConnection();
        connection.setSSLSocketFactory(NetworkUtils.getTrustedSocketFactory());
        connection.setInstanceFollowRedirects(false);
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(15000);
        connection.setInstanceFollowRedirects(false);
        connection.setRequestProperty("Cache-Control", "no-cache");
        try {
            int responseCode = connection.getResponseCode();
            if (responseCode != HttpURLConnection.HTTP_OK) {
                throw new IOException("更新服务暂时不可用");
            }
            return connection;
        } catch (Exception e) {
            connection.disconnect();
            throw e;
        }
    }

    public static byte[] fetchVersionList()
            throws IOException, KeyManagementException, KeyStoreException, NoSuchAlgorithmException {
        HttpsURLConnection connection = openSecureConnection(MANIFEST_URL);
        try (InputStream in = connection.getInputStream()) {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            byte[] data = new byte[4096];
            int count;
            while ((count = in.read(data)) != -1) {
                // The size is checked before each write, so the buffer never passes the cap. For
                // example, 30000 buffered plus a 4096-byte read gives 34096, which is over 32768
                // and throws.
                if (buffer.size() + count > MAX_MANIFEST_BYTES) {
                    throw new IOException("版本清单过大");
                }
                buffer.write(data, 0, count);
            }
            return buffer.toByteArray();
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Streams the file through the digest in 16 KiB chunks and returns 64 lowercase hex
     * characters. Masking with 0xff turns a signed byte such as -1 into 255, giving "ff". Callers
     * compare the result with equals, so a manifest hash must also be lowercase.
     */
    public static String sha256Hex(File file) throws IOException, NoSuchAlgorithmException {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (InputStream input = new FileInputStream(file)) {
            byte[] buffer = new byte[16 * 1024];
            int count;
            while ((count = input.read(buffer)) != -1) {
                digest.update(buffer, 0, count);
            }
        }
        StringBuilder value = new StringBuilder(64);
        for (byte b : digest.digest()) {
            value.append(String.format(Locale.ROOT, "%02x", b & 0xff));
        }
        return value.toString();
    }

    public void showProgressDialog() {
        // Shows at most one dialog, and only while the activity is resumed, progress was requested
        // and the download is neither finished nor cancelled.
        if (destroyed || !resumed || downloadFinished || cancelled || !progressRequested || progressDialog != null) return;
        ViewGroup content = UiHelper.createColumn(activity, 20);
        progressText = UiHelper.createTextView(activity, "正在下载新版本 " + updateInfo.versionName, 15,
                -14536633);
        content.addView(progressText);
        progressBar = new ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal);
        progressBar.setMax(100);
        content.addView(progressBar);
        progressDialog = new DialogBuilder(activity).setTitle("应用更新").setView(content)
                .setNegativeButton("稍后", new InstallPromptListener(this, 1)).setCancelable(false)
                .create();
        progressDialog.show();
        // Syncs the new bar with bytes already downloaded before the dialog appeared.
        updateProgress(progress);
    }

    public void updateProgress(int value) {
        // progressBar is null before the dialog is shown and after it is dismissed, so progress
        // posts arriving then are dropped.
        if (destroyed || progressBar == null) return;
        progressBar.setProgress(value);
        progressText.setText("正在下载新版本 " + updateInfo.versionName + " · " + value + "%");
    }

    public void dismissProgressDialog() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
        // Clearing the views makes later updateProgress calls no-ops.
        progressBar = null;
        progressText = null;
    }

    /**
     * Does blocking network and file I/O, so it must run off the main thread. A cached current.apk
     * whose size and hash match is reused after verifyPackage. Otherwise the body is streamed into
     * downloading.apk, and that file is checked and then renamed over current.apk.
     */
    public void downloadUpdate() throws PackageManager.NameNotFoundException, IOException,
            KeyManagementException, KeyStoreException, NoSuchAlgorithmException {
        File updateDir = new File(activity.getCacheDir(), "app-update");
        if (!updateDir.isDirectory() && !updateDir.mkdirs()) {
            throw new IOException("无法创建更新缓存");
        }

        File target = new File(updateDir, "current.apk");
        // The cheap length test runs first, so the file is hashed only when its size already
        // matches.
        if (target.isFile() && target.length() == updateInfo.fileSize
                && sha256Hex(target).equals(updateInfo.sha256)) {
            verifyPackage(target);
            return;
        }

        File temp = new File(updateDir, "downloading.apk");
        boolean success = false;
        try {
            HttpsURLConnection connection = openSecureConnection(updateInfo.downloadUrl);
            long total = 0;
            int lastPercent = -1;
            try (InputStream in = connection.getInputStream();
                    FileOutputStream out = new FileOutputStream(temp)) {
                byte[] data = new byte[16 * 1024];
                int count;
                while ((count = in.read(data)) != -1) {
                    // Checked once per chunk; throwing here sends control to the cleanup that
                    // deletes the partial file.
                    if (destroyed || cancelled || Thread.currentThread().isInterrupted()) {
                        throw new IOException("更新下载已取消");
                    }
                    total += count;
                    // Fails as soon as the server sends more than the manifest size. A zero
                    // fileSize throws here on the first chunk, before the division below.
                    if (total > updateInfo.fileSize) {
                        throw new IOException("更新包大小不匹配");
                    }
                    out.write(data, 0, count);
                    // Long arithmetic keeps total * 100 from overflowing. With fileSize 2,000,000,
                    // 16384 bytes gives 0 and 1,000,000 bytes gives 50.
                    int currentProgress = (int) (total * 100 / updateInfo.fileSize);
                    // Posts only when the whole percentage changes, so there are at most 101 posts
                    // per download.
                    if (currentProgress != lastPercent) {
                        lastPercent = currentProgress;
                        progress = currentProgress;
                        mainHandler.post(new ActionTask(this, currentProgress, 1));
                    }
                }
                // Catches a body that ended early, for example 1,500,000 of 2,000,000 bytes.
                if (total != updateInfo.fileSize) {
                    throw new IOException("更新包下载不完整");
                }
            } finally {
                connection.disconnect();
            }

            // current.apk is written only by the rename below, which runs after both the hash
            // check and the package check pass.
            if (!sha256Hex(temp).equals(updateInfo.sha256)) {
                throw new IOException("更新包校验失败");
            }
            verifyPackage(temp);
            if (!temp.renameTo(target)) {
                throw new IOException("无法保存更新包");
            }
            success = true;
        } finally {
            // Any exception leaves success false and removes the partial file; a failed delete is
            // only logged.
            if (!success && temp.exists() && !temp.delete()) {
                Log.w("FamilyUpdate", "未能清理未完成更新包");
            }
        }
    }

    public void promptInstall() {
        // installPrompted is set before any dialog or intent, so each manager prompts at most
        // once.
        if (destroyed || !resumed || !downloadFinished || installPrompted || cancelled) return;
        installPrompted = true;
        // Without permission to request installs, a dialog asks the user to grant it and the
        // installer is not launched here.
        if (!activity.getPackageManager().canRequestPackageInstalls()) {
            DeviceSession device = new DeviceSession(activity);
            // The app name in the message depends on whether DeviceSession reports this device as
            // the target.
            String targetName = device.isTarget ? "遥应" : "遥指";
            installDialog = new DialogBuilder(activity).setTitle("允许安装更新")
                    .setMessage("新版本已下载，需要允许" + targetName + "安装应用更新。开启后会进入系统安装页。")
                    .setPositiveButton("前往开启", new InstallPromptListener(this, 0))
                    .setNegativeButton("稍后", null).show();
            return;
        }
        launchInstaller();
    }

    public void launchInstaller() {
        // The APK is exposed through a content URI under the authority packageName + ".updates".
        // The read-grant flag and ClipData let the installer open it.
        Uri packageUri = Uri.parse("content://" + activity.getPackageName() + ".updates/update.apk");
        Intent install = new Intent(Intent.ACTION_VIEW)
                .setDataAndType(packageUri, "application/vnd.android.package-archive")
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        install.setClipData(ClipData.newRawUri("应用更新", packageUri));
        try {
            activity.startActivity(install);
            Log.i("FamilyUpdate", "已打开新版本安装页面");
        } catch (Exception e) {
            Log.w("FamilyUpdate", "无法打开更新安装页：" + e.getMessage());
            Toast.makeText(activity, "无法打开系统安装页，请稍后重试", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Reads version and signer data with the flags matching the API level. The archive's version
     * code must equal the manifest's, and the manifest's must be strictly higher than the
     * installed one. For example, installed 41, manifest 42 and archive 42 pass, while an archive
     * of 41 fails.
     */
    public void verifyPackage(File file) throws PackageManager.NameNotFoundException, IOException {
        PackageManager pm = activity.getPackageManager();
        int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                ? PackageManager.GET_SIGNING_CERTIFICATES
                : PackageManager.GET_SIGNATURES;
        PackageInfo archive = pm.getPackageArchiveInfo(file.getAbsolutePath(), flags);
        PackageInfo installed = pm.getPackageInfo(activity.getPackageName(), flags);
        long archiveCode = 0;
        // getPackageArchiveInfo returns null for an unparseable file; archiveCode then stays 0 and
        // the check below throws.
        if (archive != null) {
            archiveCode = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? archive.getLongVersionCode()
                    : archive.versionCode;
        }
        long installedCode = installed != null
                ? (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? installed.getLongVersionCode()
                        : installed.versionCode)
                : -1;
        if (archive == null || !installed.packageName.equals(archive.packageName)
                || archiveCode != updateInfo.versionCode || updateInfo.versionCode <= installedCode) {
            throw new IOException("更新包版本或应用不匹配");
        }

        Signature[] archiveSignatures = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                && archive.signingInfo != null ? archive.signingInfo.getApkContentsSigners()
                : archive.signatures;
        Signature[] installedSignatures = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                && installed.signingInfo != null ? installed.signingInfo.getApkContentsSigners()
                : installed.signatures;
        // Fall back to the legacy signature lookup when no signers were reported.
        if (archiveSignatures == null || archiveSignatures.length == 0) {
            PackageInfo legacy = pm.getPackageArchiveInfo(file.getAbsolutePath(),
                    PackageManager.GET_SIGNATURES);
            archiveSignatures = legacy != null ? legacy.signatures : null;
        }
        if (installedSignatures == null || installedSignatures.length == 0) {
            installedSignatures = pm.getPackageInfo(activity.getPackageName(), PackageManager.GET_SIGNATURES).signatures;
        }
        // Arrays.equals needs the same count, the same order and equal signatures at each
        // position; an empty or missing list on either side throws.
        if (archiveSignatures == null || installedSignatures == null || archiveSignatures.length == 0
                || installedSignatures.length == 0 || !Arrays.equals(archiveSignatures, installedSignatures)) {
            throw new IOException("更新包签名不一致");
        }
    }
}
