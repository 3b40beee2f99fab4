/*
 * Checks for an app update and downloads it, splitting the work by mode between the calling thread
 * and the UpdateManager's main handler. Mode 0 fetches and parses the version list and stores this
 * package's entry in updateInfo. When that entry is newer, mode 0 posts mode 1 to show progress,
 * downloads, and then posts mode 2 to prompt installation. Any exception in mode 0 posts the
 * failure mode instead. The steps coordinate through flags on the shared UpdateManager: destroyed
 * and cancelled stop the later steps, and progressRequested is set only around the download.
 */
package app.remote;

import android.content.pm.PackageInfo;
import android.os.Build;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

public final class UpdateCheckTask implements Runnable {
    public final int mode;
    public final UpdateManager updater;

    public UpdateCheckTask(UpdateManager updater, int mode) {
        this.mode = mode;
        this.updater = updater;
    }

    @Override public final void run() {
        switch (this.mode) {
            case 0: {
                UpdateManager updater = this.updater;
                try {
                    JSONObject versionList = new JSONObject(new String(UpdateManager.fetchVersionList(), StandardCharsets.UTF_8));
                    String packageName = updater.activity.getPackageName();
                    JSONObject apps = versionList.getJSONObject("apps");
                    // getJSONObject and the getters below throw when a key is missing, which sends
                    // the check to the failure path.
                    JSONObject appData = apps.getJSONObject(packageName);
                    updater.updateInfo = new UpdateInfo(packageName, appData.getString("packageName"), appData.getLong("versionCode"), appData.getString("versionName"), appData.getLong("size"), appData.getString("sha256"), appData.getString("url"), appData.getInt("minSdk"), Build.VERSION.SDK_INT);
                    UpdateInfo info = updater.updateInfo;
                    PackageInfo pkg = updater.activity.getPackageManager().getPackageInfo(packageName, 0);
                    // From API 28 the full long version code is read; earlier releases read the
                    // int versionCode.
                    long currentVersion = Build.VERSION.SDK_INT >= 28 ? pkg.getLongVersionCode() : pkg.versionCode;
                    // Only a strictly higher remote version starts a download; an equal or lower
                    // one removes any cached package.
                    if (info.versionCode > currentVersion) {
                        if (!updater.destroyed) {
                            updater.progressRequested = true;
                            updater.mainHandler.post(new UpdateCheckTask(updater, 1));
                            updater.downloadUpdate();
                            updater.progressRequested = false;
                            // A cancel or a destroy during the download suppresses the install
                            // prompt.
                            if (!updater.destroyed && !updater.cancelled) {
                                updater.mainHandler.post(new UpdateCheckTask(updater, 2));
                            }
                        }
                    } else {
                        File installedPackage = new File(updater.activity.getCacheDir(), "app-update/current.apk");
                        if (installedPackage.exists() && !installedPackage.delete()) {
                            Log.w("FamilyUpdate", "未能清理已安装更新包");
                        }
                        Log.i("FamilyUpdate", "当前已是最新版本");
                    }
                }
                catch (Exception exc) {
                    updater.progressRequested = false;
                    Log.w("FamilyUpdate", "检查或下载更新失败：" + exc.getMessage());
                    updater.mainHandler.post(new UpdateCheckTask(updater, 3));
                }
                break;
            }
            case 1: {
                this.updater.showProgressDialog();
                break;
            }
            case 2: {
                UpdateManager updater = this.updater;
                // The flag is set before the progress dialog is dismissed, and the install prompt
                // follows while it is still set.
                updater.downloadFinished = true;
                updater.dismissProgressDialog();
                if (updater.downloadFinished) {
                    updater.promptInstall();
                }
                break;
            }
            default: {
                UpdateManager updater = this.updater;
                updater.dismissProgressDialog();
                // The toast is skipped after a destroy or a cancel, and when no update entry has
                // been stored.
                if (!updater.destroyed && updater.updateInfo != null && !updater.cancelled) {
                    Toast.makeText(updater.activity, "更新下载失败，下次启动会重试", Toast.LENGTH_LONG).show();
                }
                break;
            }
        }
    }
}
