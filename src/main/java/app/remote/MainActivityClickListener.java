/*
 * One click listener class serves many MainActivity buttons, choosing its action from the caseId
 * fixed at construction. Some cases act directly on the activity: activation checks, page switches
 * and copying the access code. Others open confirmation or choice dialogs whose buttons are
 * handled by RemoteControlDialogListener or QualityDialogListener. Case 5 builds the about page in
 * place and gives its header a listener with case 14, which returns to main page 2. Any caseId
 * above 14 falls through to the login page, the same as case 3.
 */
package app.remote;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.daldalia.airmirror.AccountManagementActivity;
import com.daldalia.airmirror.MainActivity;
import com.daldalia.airmirror.ProjectionService;
import com.daldalia.remotelink.R;

public final class MainActivityClickListener implements View.OnClickListener {
    public final int caseId;
    public final MainActivity activity;

    public MainActivityClickListener(MainActivity activity, int caseId) {
        this.caseId = caseId;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        switch (caseId) {
            case 0:
                this.activity.checkActivation(false);
                return;
            case 1:
                MainActivity activity = this.activity;
                boolean running = ProjectionService.running;
                // The wording and the listener's flag follow whether projection is running at
                // click time, so the same button either stops or starts sharing.
                // RemoteControlDialogListener gets kind 1 for this screen-sharing choice.
                new DialogBuilder(activity).setTitle(running ? "是否关闭屏幕共享？" : "是否同意屏幕共享？").setMessage(running ? "关闭后，对方将无法继续查看这台手机的屏幕。" : "同意后，对方可查看这台手机的屏幕，请在接下来的系统提示中确认。").setNegativeButton("取消", null).setPositiveButton(running ? "关闭" : "同意", new RemoteControlDialogListener(activity, running, 1)).show();
                return;
            case 2:
                MainActivity activity2 = this.activity;
                // Remote control counts as active only when the accessibility service is connected
                // and the saved setting is on. With no service it is treated as off even if the
                // setting is true, so the dialog offers to enable it.
                boolean remoteControlActive = ConnectionUtils.accessibilityService != null ? activity2.session.isRemoteControlEnabled() : false;
                new DialogBuilder(activity2).setTitle(remoteControlActive ? "是否关闭远程控制？" : "是否同意远程控制？").setMessage(remoteControlActive ? "关闭后，对方将无法继续点击、滑动和输入。" : "同意后，对方可在连接期间操作这台手机。").setNegativeButton("取消", null).setPositiveButton(remoteControlActive ? "关闭" : "同意", new RemoteControlDialogListener(activity2, remoteControlActive, 0)).show();
                return;
            case 3:
                this.activity.showLoginPage();
                return;
            case 4:
                MainActivity activity3 = this.activity;
                // The saved quality is passed as the checked index into the four options, so
                // values 0 to 3 map to them in order.
                new DialogBuilder(activity3).setTitle("共享画质").setSingleChoiceItems(new String[] {"流畅", "均衡", "清晰", "自动"}, activity3.session.getQuality(), new QualityDialogListener(activity3, 0)).setNegativeButton("取消", null).show();
                return;
            case 5:
                MainActivity activity4 = this.activity;
                // Profile mode is set and access code mode cleared before the page is built. Other
                // code reads these flags; for example, the status-message job in DeferredAction
                // does nothing while profileMode is true.
                activity4.profileMode = true;
                activity4.accessCodeMode = false;
                MainActivity activity5 = this.activity;
                activity5.setupHeader("关于", new MainActivityClickListener(activity5, 14));
                ViewGroup aboutContent = UiHelper.createColumn(this.activity, 16);
                this.activity.newContentLayout().addView(aboutContent);
                aboutContent.addView(UiHelper.createTextView(this.activity, "一端遥指，一端遥应。", 23, 0xFF223047));
                // The version starts empty, so the label still reads as a version line if the
                // package lookup throws.
                String versionName = "";
                try {
                    versionName = this.activity.getPackageManager().getPackageInfo(this.activity.getPackageName(), 0).versionName;
                } catch (PackageManager.NameNotFoundException ignored) {}
                aboutContent.addView(UiHelper.createTextView(this.activity, "版本 " + versionName + " · 扫码下载", 14, 0xFF738096));
                LinearLayout downloadGrid = UiHelper.createColumn(this.activity, 0);
                LinearLayout.LayoutParams downloadGridParams = new LinearLayout.LayoutParams(-1, -2);
                downloadGridParams.topMargin = UiHelper.dpToPx(this.activity, 12);
                aboutContent.addView(downloadGrid, downloadGridParams);
                this.activity.addDownloadCard(downloadGrid, "遥指", "主控 · 远程操作另一台手机", R.mipmap.yaozhi, R.drawable.download_yaozhi);
                this.activity.addDownloadCard(downloadGrid, "遥应", "被控 · 接受远程协助", R.mipmap.yaoying, R.drawable.download_yaoying);
                return;
            case 6:
                MainActivity activity6 = this.activity;
                new DialogBuilder(activity6).setTitle("是否退出当前账号？").setMessage("退出后将断开当前连接，需要重新登录账号。").setNegativeButton("取消", null).setPositiveButton("退出", new QualityDialogListener(activity6, 1)).show();
                return;
            case 7:
                MainActivity activity7 = this.activity;
                // A pending control request is answered with deny before it is cleared. The empty
                // check avoids sending when there is no request. The deadline is then reset to 0.
                if (!activity7.pendingControlId.isEmpty()) {
                    activity7.notifyDevice(activity7.pendingControlId, "deny");
                }
                activity7.pendingControlId = "";
                activity7.controlDeadline = 0L;
                activity7.showMainPage(0);
                return;
            case 8:
                MainActivity activity8 = this.activity;
                // The setting is saved before the stream is refreshed. If the accessibility
                // service is not connected, the user is then sent to the system accessibility
                // settings.
                activity8.session.prefs.edit().putBoolean("remote_control_enabled", true).apply();
                ProjectionService.refreshStream();
                activity8.showMainPage(0);
                if (ConnectionUtils.accessibilityService == null) {
                    activity8.startActivity(new Intent("android.settings.ACCESSIBILITY_SETTINGS"));
                    return;
                }
                return;
            case 9:
                MainActivity activity9 = this.activity;
                // A new code is fetched, passing true, only when ensureNetwork reports a usable
                // connection.
                if (activity9.ensureNetwork()) {
                    activity9.fetchAccessCode(true);
                    return;
                }
                return;
            case 10:
                MainActivity activity10 = this.activity;
                // Nothing is copied while the stored access code is still empty.
                if (!activity10.accessCode.isEmpty()) {
                    ((ClipboardManager) activity10.getSystemService(ClipboardManager.class)).setPrimaryClip(ClipData.newPlainText("授权码", activity10.accessCode));
                    Toast.makeText(activity10, "授权码已复制", Toast.LENGTH_SHORT).show();
                    return;
                }
                return;
            case 11:
                this.activity.checkActivation(false);
                return;
            case 12:
                MainActivity activity11 = this.activity;
                // Target sessions never open account management; only the other side reaches it.
                if (activity11.session.isTarget) {
                    return;
                }
                activity11.startActivity(new Intent(activity11, (Class<?>) AccountManagementActivity.class));
                return;
            case 13:
                this.activity.checkActivation(true);
                return;
            case 14:
                this.activity.showMainPage(2);
                return;
            // Case 3 and every value above 14 both show the login page.
            default:
                this.activity.showLoginPage();
                return;
        }
    }
}
