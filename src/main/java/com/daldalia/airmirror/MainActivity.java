/*
 * Builds every screen of the app in code and runs its network work on background task objects.
 * setupHeader resets per-page view references and pending work, then installs a fresh root column.
 * A page method fills that column through newContentLayout: activation, login, the tabbed main
 * page or the control guide. session.isTarget picks the role. The target side shows sharing and
 * control state and its own access code; the other side lists same-account devices and takes a
 * nine-digit code. Slow work goes to a three-thread executor, and results come back through tasks
 * built with this activity. The connectSeq, pendingSeq and sessionSeq counters are bumped on
 * cancel so that results from an abandoned request or socket can be told apart. Lifecycle
 * callbacks keep the resumed flag, the network monitor, the events socket, device polling, the
 * pairing worker and the update manager in step.
 */
package com.daldalia.airmirror;

import app.remote.PairingTask;
import app.remote.DeviceAuthenticator;
import app.remote.PermissionGuideListener;
import app.remote.RequestProgressDialog;
import app.remote.FrameParser;
import app.remote.NetworkMonitor;
import app.remote.DismissHandler;
import app.remote.NetworkUtils;
import app.remote.PullToRefreshView;
import app.remote.NetworkChangeHandler;
import app.remote.ConnectionUtils;
import app.remote.ClickHandler;
import app.remote.DialogBuilder;
import app.remote.UiHelper;
import app.remote.TargetRunnable;
import app.remote.Logger;
import app.remote.BackgroundTask;
import app.remote.CaptureSession;
import app.remote.UiEventTask;
import app.remote.PollRunnable;
import app.remote.MainActivityTask;
import app.remote.MainDialogClickListener;
import app.remote.WebSocketClient;
import app.remote.MainChoiceClickListener;
import app.remote.DenyCancelListener;
import app.remote.MainActionTask;
import app.remote.ResponseTask;
import app.remote.IndexClickListener;
import app.remote.MainActivityClickListener;
import app.remote.ResultTask;
import app.remote.AccessCodeRequestTask;
import app.remote.DeferredAction;
import app.remote.LoginClickListener;
import app.remote.DeviceAuthTask;
import app.remote.DeviceSession;
import app.remote.AccessCodeTask;
import app.remote.LoginTask;
import app.remote.ConnectTask;
import app.remote.UpdateCheckTask;
import app.remote.UpdateManager;

import com.daldalia.remotelink.R;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.RippleDrawable;
import android.media.projection.MediaProjectionConfig;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.HashSet;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends Activity {
    /**
     * Set nowhere in the shown code except in setupHeader, which clears it. While true,
     * checkActivation leaves the current status text alone instead of writing its own progress
     * text.
     */
    public boolean activationPending;
    /**
     * Kept in step with the lifecycle: true from onResume until onPause. Many methods check it so
     * that nothing starts, and no dialog is shown, while the activity is in the background.
     */
    public boolean resumed;
    /**
     * Set only by showOpenControlGuide and cleared by setupHeader. While set, refreshDevices,
     * renderDevices, updateNetworkStatus and setDeviceName skip their work, so the guide page is
     * not overwritten.
     */
    public boolean loginInProgress;
    /**
     * Guards refreshDevices against starting a second device fetch while one is running.
     */
    public boolean devicesLoading;
    /**
     * Records whether a session existed at the last onCreate or onResume. onResume compares it
     * with the current session to notice a logout that happened while the activity was away.
     */
    public boolean wasLoggedIn;
    /**
     * Set just before asking for the notification permission. onRequestPermissionsResult continues
     * into screen capture only when this flag shows that request was made from here.
     */
    public boolean notificationPending;
    public boolean codeLoading;
    public boolean profileMode;
    /**
     * profileMode and accessCodeMode together encode the current tab: 2 for profile, 1 for access
     * code, 0 when both are false. showLoginPage and setDeviceName rebuild that number from them.
     */
    public boolean accessCodeMode;
    /**
     * True while an activation check is running. checkActivation refuses to start another, and
     * setupHeader clears it when the page changes.
     */
    public boolean requesting;
    public boolean connecting;
    public boolean loginScreen;
    /**
     * An elapsedRealtime deadline for a pending control grant. 0 means none is pending.
     * checkPendingControl resets it to 0 on expiry or when the grant completes.
     */
    public long controlDeadline;
    /**
     * -1 is the reset value written by cancelEventsSocket whenever the events socket is dropped.
     */
    public long pendingStamp = -1L;
    public long codeFetchedMs;
    public long lastRefreshMs;
    /**
     * Bumped by cancelPendingConnect. startDeviceConnect ignores any call whose seq no longer
     * matches, so a connect started before a cancel cannot continue after it.
     */
    public int connectSeq;
    /**
     * Bumped by cancelPendingAuth and by each first attempt in connectWithCode. The value is
     * handed to AccessCodeTask so that its results can be matched to the current attempt.
     */
    public int pendingSeq;
    /**
     * Generation number for the events socket. It is bumped on every start and every cancel, so
     * frames parsed with an older generation belong to a socket that is gone.
     */
    public int sessionSeq;
    /**
     * Request id of the control grant waiting on controlDeadline. It is cleared together with the
     * deadline.
     */
    public String pendingControlId = "";
    /**
     * The target's own access code. Empty means none has been loaded, which lets refreshStatus
     * fetch one and keeps the copy button disabled.
     */
    public String accessCode = "";
    /**
     * pendingAuthRequestId, pendingServer, pendingCode and pendingToken describe the code
     * connection in flight. cancelPendingAuth needs all four to report the abandoned request.
     */
    public String pendingAuthRequestId = "";
    public String pendingServer = "";
    public String pendingCode = "";
    public String pendingToken = "";
    public String pendingConnectRequestId = "";
    /**
     * The device, together with pendingConnectRequestId, that cancelPendingConnect reports through
     * DeviceAuthTask when a connect is abandoned.
     */
    public JSONObject pendingDevice;
    public DeviceSession session;
    public DeviceAuthenticator historyStore;
    public RequestProgressDialog dialogHelper;
    public UpdateManager updater;
    public LinearLayout contentLayout;
    public LinearLayout deviceList;
    public LinearLayout historyList;
    public EditText accessCodeInput;
    public TextView accessCodeValue;
    public TextView codeHint;
    public TextView historyHint;
    public ImageButton refreshCodeButton;
    public Button copyCodeButton;
    public Button codeSubmitButton;
    public PullToRefreshView swipeRefresh;
    /**
     * The back handler of the current page. null marks a top-level page, where onBackPressed falls
     * through to the default behaviour and setDeviceName may rebuild the page.
     */
    public View.OnClickListener backAction;
    public NetworkMonitor networkMonitor;
    public WebSocketClient eventsSocket;
    /**
     * Pairing worker owned by this activity. onPause only cancels it. setupHeader and onDestroy
     * also mark it discarded and shut down its executor, so onResume will not restart it.
     */
    public PairingTask pollWorker;
    public Button retryButton;
    public boolean pendingShare;
    public boolean pendingLaunch;
    public TextView deviceNumberText;
    public TextView checkingText;
    public AlertDialog permissionDialog;
    public String permissionTarget = "";
    /**
     * Three threads shared by all network tasks. onDestroy shuts it down, and the cancel methods
     * check isShutdown before submitting.
     */
    public final ExecutorService executor = Executors.newFixedThreadPool(3);
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Both runnables are reposted on mainHandler. Each post is preceded by removeCallbacks so that
     * at most one copy is queued.
     */
    public final PollRunnable devicesTask = new PollRunnable(this, 3);
    public final MainActivityTask statusTask = new MainActivityTask(this, 4);
    public ResponseTask pendingConnectTask;
    public LoginTask pendingAuthTask;
    public TextView statusText;
    public TextView mirrorStateText;
    public TextView controlStateText;
    /**
     * Last known device list. showMainPage renders it at once, before refreshDevices replaces it.
     * Login and logout reset it to an empty array.
     */
    public JSONArray devices = new JSONArray();

    /**
     * A null view is ignored, so callers can pass fields that setupHeader may have cleared.
     */
    public final void setStatusText(TextView view, String text, boolean error) {
        if (view == null)
            return;
        view.setText(text);
        // error switches the text to the accent colour; any other text gets the normal secondary
        // colour.
        view.setTextColor(error ? UiHelper.accentColor : -9207658);
        // codeHint is hidden while empty, so clearing the hint also removes its padding from the
        // card.
        if (view == codeHint)
            view.setVisibility(text.isEmpty() ? View.GONE : View.VISIBLE);
    }

    /**
     * Builds the account login form. Without a session, the activation page is shown instead,
     * because login is only offered after activation.
     */
    public final void showLoginPage() {
        if (!session.hasSession()) {
            showActivationPage();
            return;
        }
        // Read before the two flags are cleared below. The back handler returns to the tab the
        // user came from, for example 2 when opened from the profile tab.
        int returnMode = profileMode ? 2 : accessCodeMode ? 1 : 0;
        profileMode = false;
        accessCodeMode = false;
        setupHeader("登录", new IndexClickListener(this, returnMode, 1));
        // Set after setupHeader, which clears loginScreen. Setting it earlier would be undone;
        // while it is set, refreshDevices does nothing.
        loginScreen = true;
        LinearLayout layout = newContentLayout();
        layout.setFocusableInTouchMode(true);
        LinearLayout header = UiHelper.createColumn(this, 20);
        header.setGravity(Gravity.CENTER);
        header.setPadding(UiHelper.dpToPx(this, 20), UiHelper.dpToPx(this, 28),
                UiHelper.dpToPx(this, 20), 0);
        header.setId(R.id.login_brand);
        layout.addView(header);
        ImageView logo = new ImageView(this);
        // The logo, app name and tagline all follow the session role, so the same form serves both
        // the target and the controller build.
        logo.setImageResource(session.isTarget ? R.mipmap.yaoying : R.mipmap.yaozhi);
        logo.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        header.addView(logo, new LinearLayout.LayoutParams(UiHelper.dpToPx(this, 64),
                UiHelper.dpToPx(this, 64)));
        TextView subtitle = UiHelper.createTextView(this, session.isTarget ? "遥应" : "遥指", 24,
                -14536633);
        subtitle.setGravity(Gravity.CENTER);
        subtitle.setTypeface(null, Typeface.BOLD);
        subtitle.setPadding(0, UiHelper.dpToPx(this, 12), 0, 0);
        header.addView(subtitle);
        TextView tagline = UiHelper.createTextView(this, session.isTarget ? "共享手机屏幕，让亲友协助你"
                : "连接亲友设备，提供远程协助", 13, -9207658);
        tagline.setGravity(Gravity.CENTER);
        tagline.setPadding(0, UiHelper.dpToPx(this, 8), 0, 0);
        header.addView(tagline);
        // This spacer has weight 0.25 and the one after the card has weight 1. Spare height is
        // split 1:4 between them, so the card sits above the centre.
        layout.addView(new View(this), new LinearLayout.LayoutParams(1, UiHelper.dpToPx(this, 24),
                0.25f));
        ViewGroup card = UiHelper.addCard(this, layout, 16);
        TextView title = UiHelper.createTextView(this, "账号登录", 20, -14536633);
        title.setTypeface(null, Typeface.BOLD);
        title.setPadding(0, 0, 0, UiHelper.dpToPx(this, 16));
        card.addView(title);
        EditText usernameField = UiHelper.createEditText(this, "账号",
                InputType.TYPE_CLASS_TEXT);
        setIconDrawable(usernameField, R.drawable.ic_tab_personal);
        usernameField.setId(R.id.login_username);
        // The last saved username is filled in; the password always starts empty.
        usernameField.setText(session.prefs.getString("username", ""));
        card.addView(usernameField,
                new LinearLayout.LayoutParams(-1, UiHelper.dpToPx(this, 48)));
        EditText passwordField = UiHelper.createEditText(this, "密码",
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        passwordField.setId(R.id.login_password);
        setIconDrawable(passwordField, R.drawable.ic_login_lock);
        // The 54dp right padding keeps typed text clear of the 52dp visibility toggle, which is
        // laid over the field's end inside the FrameLayout.
        passwordField.setPadding(UiHelper.dpToPx(this, 14), 0,
                UiHelper.dpToPx(this, 54), 0);
        FrameLayout passwordWrapper = new FrameLayout(this);
        LinearLayout.LayoutParams passwordWrapperParams = new LinearLayout.LayoutParams(
                -1, UiHelper.dpToPx(this, 48));
        passwordWrapperParams.topMargin = UiHelper.dpToPx(this, 12);
        card.addView(passwordWrapper, passwordWrapperParams);
        passwordWrapper.addView(passwordField, new FrameLayout.LayoutParams(-1, -1));
        ImageView visibilityToggle = new ImageView(this);
        visibilityToggle.setImageResource(R.drawable.ic_password_eye);
        visibilityToggle.setContentDescription("显示密码");
        visibilityToggle.setId(R.id.login_password_visibility);
        visibilityToggle.setPadding(UiHelper.dpToPx(this, 14), UiHelper.dpToPx(this, 14),
                UiHelper.dpToPx(this, 14), UiHelper.dpToPx(this, 14));
        visibilityToggle.setFocusable(true);
        visibilityToggle.setBackground(new RippleDrawable(
                ColorStateList.valueOf(UiHelper.resolveThemeColor(this, com.daldalia.remotelink.R.attr.familyTint)),
                UiHelper.roundedBackground(this, Color.TRANSPARENT, 12), null));
        FrameLayout.LayoutParams passwordButtonParams = new FrameLayout.LayoutParams(
                UiHelper.dpToPx(this, 52), -1, Gravity.END);
        passwordWrapper.addView(visibilityToggle, passwordButtonParams);
        // The toggle handler receives both the icon and the password field it acts on.
        visibilityToggle.setOnClickListener(new ClickHandler(visibilityToggle, passwordField));
        Button loginButton = UiHelper.createButton(this, "登录", true);
        loginButton.setId(R.id.login_button);
        LinearLayout.LayoutParams loginButtonParams = new LinearLayout.LayoutParams(
                -1, UiHelper.dpToPx(this, 48));
        loginButtonParams.topMargin = UiHelper.dpToPx(this, 16);
        card.addView(loginButton, loginButtonParams);
        statusText = UiHelper.createTextView(this, "", 12, -9207658);
        statusText.setPadding(0, UiHelper.dpToPx(this, 12), 0, 0);
        statusText.setLineSpacing(UiHelper.dpToPx(this, 3), 1);
        card.addView(statusText);
        layout.addView(new View(this), new LinearLayout.LayoutParams(1,
                UiHelper.dpToPx(this, 40), 1));
        // The column is made focusable in touch mode just above, so it takes the initial focus
        // instead of the username field.
        layout.requestFocus();
        // The listener receives both fields and the button, and reads the typed values itself when
        // clicked.
        loginButton.setOnClickListener(
                new LoginClickListener(this, usernameField, passwordField, loginButton)
        );
    }

    /**
     * Shows a device-brand guide for turning on remote control permissions. loginInProgress is set
     * after setupHeader, which clears it, and it keeps device refreshes and network warnings off
     * this page.
     */
    public final void showOpenControlGuide() {
        profileMode = false;
        accessCodeMode = false;
        setupHeader("开启远程控制", new MainActivityClickListener(this, 7));
        loginInProgress = true;
        LinearLayout layout = newContentLayout();
        LinearLayout content = UiHelper.createColumn(this, 16);
        layout.addView(content);
        content.addView(UiHelper.createTextView(this, "按图片开启权限", 22, -14536633));
        String[] brandNames = new String[]{"小米 / 红米", "荣耀", "vivo/oppo", "其他"};
        Spinner brandSelector = new Spinner(this);
        brandSelector.setId(R.id.guide_brand);
        brandSelector.setAdapter(new ArrayAdapter<>(this,
                android.R.layout.simple_spinner_dropdown_item, brandNames));
        content.addView(brandSelector, new LinearLayout.LayoutParams(-1,
                UiHelper.dpToPx(this, 48)));
        LinearLayout guideContainer = UiHelper.createColumn(this, 0);
        content.addView(guideContainer);
        // The listener is attached before setSelection below, so the automatic selection also
        // fills guideContainer with the guide for that brand.
        brandSelector.setOnItemSelectedListener(new PermissionGuideListener(this, guideContainer));
        // Manufacturer and brand are joined and lowercased before matching. For example "Xiaomi"
        // and "Redmi" give "xiaomi redmi", index 0; "OnePlus OnePlus" gives index 2; an unmatched
        // brand falls to 3, the last entry.
        String brandIdentifier = (Build.MANUFACTURER + " " + Build.BRAND).toLowerCase(Locale.ROOT);
        int brandIndex;
        if (brandIdentifier.contains("xiaomi") || brandIdentifier.contains("redmi"))
            brandIndex = 0;
        else if (brandIdentifier.contains("honor"))
            brandIndex = 1;
        else if (brandIdentifier.contains("vivo") || brandIdentifier.contains("iqoo")
                || brandIdentifier.contains("oppo") || brandIdentifier.contains("realme")
                || brandIdentifier.contains("oneplus"))
            brandIndex = 2;
        else
            brandIndex = 3;
        brandSelector.setSelection(brandIndex);
        LinearLayout actions = UiHelper.createColumn(this, 12);
        actions.setBackgroundColor(Color.WHITE);
        // The button text depends on whether the accessibility service is connected right now. It
        // is not updated while the page stays open.
        Button openSettingsButton = UiHelper.createButton(this,
                ConnectionUtils.accessibilityService == null ? "前往开启" : "开启远程控制", true);
        openSettingsButton.setId(R.id.open_control_settings);
        openSettingsButton.setOnClickListener(new MainActivityClickListener(this, 8));
        actions.addView(openSettingsButton);
        // The action bar is added to contentLayout, not to the scrolling layout. Because the
        // scroller has weight 1, the bar stays pinned at the bottom.
        contentLayout.addView(actions);
    }

    /**
     * Creates a pull-to-refresh scroller that holds one vertical column and returns that column
     * for the page to fill. swipeRefresh is replaced on every call, so refresh callbacks always
     * reach the current page.
     */
    public final LinearLayout newContentLayout() {
        PullToRefreshView refreshLayout = new PullToRefreshView(this);
        refreshLayout.setFillViewport(true);
        swipeRefresh = refreshLayout;
        LinearLayout layout = UiHelper.createColumn(this, 0);
        refreshLayout.addView(layout);
        // Height 0 with weight 1 lets the scroller take whatever height the header and any later
        // siblings, such as the tab bar, leave free.
        contentLayout.addView(refreshLayout, new LinearLayout.LayoutParams(-1, 0, 1));
        return layout;
    }

    /**
     * tabIndex is 0 for the home or device list, 1 for access codes and 2 for profile. The target
     * role has no tab 1, so a request for it is turned into 0.
     */
    public final void showMainPage(int tabIndex) {
        if (session.isTarget && tabIndex == 1)
            tabIndex = 0;
        // Without a session, the target role always goes to activation. The controller can still
        // open its device and access-code tabs, and only the profile tab sends it to activation.
        if (!session.hasSession() && (session.isTarget || tabIndex == 2)) {
            showActivationPage();
            return;
        }
        profileMode = tabIndex == 2;
        accessCodeMode = tabIndex == 1;
        setupHeader(profileMode ? "个人" : accessCodeMode ? "授权码" : session.isTarget ? "遥应" : "遥指", null);
        LinearLayout layout = newContentLayout();
        layout.setPadding(0, 0, 0, UiHelper.dpToPx(this, 20));
        if (profileMode) {
            LinearLayout profileCard = UiHelper.addGradientCard(this, layout, 18);
            profileCard.setId(R.id.profile_account);
            LinearLayout accountRow = new LinearLayout(this);
            accountRow.setGravity(Gravity.CENTER_VERTICAL);
            profileCard.addView(accountRow, new LinearLayout.LayoutParams(-1, -2));
            ImageView avatarIcon = new ImageView(this);
            avatarIcon.setImageResource(R.drawable.ic_tab_personal);
            avatarIcon.setImageTintList(ColorStateList.valueOf(Color.WHITE));
            int avatarPadding = UiHelper.dpToPx(this, 11);
            avatarIcon.setPadding(avatarPadding, avatarPadding, avatarPadding, avatarPadding);
            avatarIcon.setBackground(
                    UiHelper.roundedBackground(this, 0x30FFFFFF, 14));
            accountRow.addView(avatarIcon,
                    new LinearLayout.LayoutParams(UiHelper.dpToPx(this, 44),
                            UiHelper.dpToPx(this, 44)));
            LinearLayout infoColumn = UiHelper.createColumn(this, 0);
            LinearLayout.LayoutParams infoColumnParams = new LinearLayout.LayoutParams(
                    0, -2, 1);
            infoColumnParams.leftMargin = UiHelper.dpToPx(this, 14);
            accountRow.addView(infoColumn, infoColumnParams);
            TextView accountTitle = UiHelper.createTextView(this,
                    session.isSignedIn() ? session.prefs.getString("username", "") : "未登录",
                    20, Color.WHITE);
            accountTitle.setTypeface(null, Typeface.BOLD);
            accountTitle.setMaxLines(2);
            accountTitle.setEllipsize(TextUtils.TruncateAt.END);
            infoColumn.addView(accountTitle);
            TextView accountSubtitle = UiHelper.createTextView(this,
                    session.isSignedIn() ? session.isTarget ? "已登录账号" : "查看和管理你的设备"
                            : session.isTarget ? "点击登录账号" : "点击登录，查看同账号设备",
                    12, 0xFFF1F5FF);
            accountSubtitle.setPadding(0, UiHelper.dpToPx(this, 7), 0, 0);
            infoColumn.addView(accountSubtitle);
            // Only a signed-out card is clickable. It gets a chevron, a ripple drawn over its
            // existing gradient background, and a listener that leads to login.
            if (!session.isSignedIn()) {
                TextView chevron = UiHelper.createTextView(this, "›", 26, Color.WHITE);
                chevron.setPadding(UiHelper.dpToPx(this, 8), 0, 0, 0);
                accountRow.addView(chevron);
                profileCard.setBackground(new RippleDrawable(
                        ColorStateList.valueOf(0x30FFFFFF),
                        profileCard.getBackground(), null));
                profileCard.setContentDescription("未登录，点击登录");
                profileCard.setFocusable(true);
                profileCard.setOnClickListener(new MainActivityClickListener(this, 3));
            }
            UiHelper.addSectionTitle(this, layout, session.isTarget ? "设备设置" : "设备管理");
            // The current device row has no listener, so addMenuItem hides its chevron and the row
            // cannot be clicked; the device name appears as the summary.
            TextView deviceNameItem = addMenuItem(layout, "当前设备", session.getDeviceName(), null);
            ((View) deviceNameItem.getParent()).setId(R.id.current_device);
            if (!session.isTarget && session.isSignedIn()) {
                LinearLayout otherDevicesGroup = UiHelper.createColumn(this, 0);
                layout.addView(otherDevicesGroup);
                TextView otherDevicesItem = addMenuItem(otherDevicesGroup, "其他设备",
                        "查看同账号的其他设备",
                        new MainActivityClickListener(this, 12));
                ((View) otherDevicesItem.getParent()).setId(R.id.other_devices_entry);
            }
            if (session.isTarget) {
                TextView qualityItem = addMenuItem(layout, "共享画质", "",
                        new MainActivityClickListener(this, 4));
                // The stored quality value indexes a four-entry label array, so values 0 to 3 map
                // to the four choices. The label replaces the chevron text of the row.
                qualityItem.setText(
                        getString(R.string.quality_status,
                                new String[]{"流畅", "均衡", "清晰", "自动"}[session.getQuality()]));
                qualityItem.setTextSize(12);
            }
            UiHelper.addSectionTitle(this, layout, "应用");
            addMenuItem(layout, "关于", "应用版本与下载二维码",
                    new MainActivityClickListener(this, 5));
            if (session.isSignedIn())
                addMenuItem(layout, "退出账号", "退出当前登录账号",
                        new MainActivityClickListener(this, 6));
        } else if (accessCodeMode) {
            UiHelper.addSectionHeader(this, layout, "连接对方设备", "输入对方的 9 位授权码");
            ViewGroup cardGroup = UiHelper.addCard(this, layout, 20);
            TextView codeLabel = UiHelper.createTextView(this, "对方的授权码", 14, -14536633);
            codeLabel.setPadding(0, 0, 0, UiHelper.dpToPx(this, 14));
            cardGroup.addView(codeLabel);
            EditText codeInput = UiHelper.createEditText(this, "9 位授权码",
                    InputType.TYPE_CLASS_NUMBER);
            codeInput.setTextSize(21);
            codeInput.setGravity(Gravity.CENTER);
            codeInput.setLetterSpacing(0.08f);
            codeInput.setPadding(UiHelper.dpToPx(this, 14), 0,
                    UiHelper.dpToPx(this, 14), 0);
            codeInput.setLayoutParams(
                    new LinearLayout.LayoutParams(-1, UiHelper.dpToPx(this, 48)));
            codeInput.setId(R.id.input_access_code);
            // The nine-character limit matches the nine-digit pattern that refreshHistory accepts
            // for saved codes.
            codeInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(9)});
            cardGroup.addView(codeInput);
            accessCodeInput = codeInput;
            statusText = UiHelper.createTextView(this, "首次连接需在被控手机确认", 12,
                    -9207658);
            statusText.setPadding(0, UiHelper.dpToPx(this, 16), 0, UiHelper.dpToPx(this, 16));
            cardGroup.addView(statusText);
            // The label is captured in a local variable because connectWithCode later compares it
            // with the current statusText. A result meant for a replaced page then fails that
            // check and is dropped.
            TextView statusLabel = statusText;
            Button connectButton = UiHelper.createButton(this, "连接", true);
            connectButton.setId(R.id.btn_code_submit);
            cardGroup.addView(connectButton);
            codeSubmitButton = connectButton;
            connectButton.setOnClickListener(
                    new LoginClickListener(this, statusLabel, codeInput, connectButton)
            );
            UiHelper.addSectionTitle(this, layout, "连接历史");
            historyList = UiHelper.createColumn(this, 0);
            historyList.setId(R.id.code_history);
            layout.addView(historyList);
            historyHint = UiHelper.createTextView(this, "点击记录可填入授权码", 12,
                    -9207658);
            historyHint.setGravity(Gravity.CENTER);
            historyHint.setPadding(0, UiHelper.dpToPx(this, 10), 0, UiHelper.dpToPx(this, 10));
            layout.addView(historyHint);
            // Fills the history list from saved codes. Both historyList and accessCodeInput must
            // be set first, because refreshHistory returns early without them.
            refreshHistory();
        } else if (session.isTarget) {
            UiHelper.addSectionHeader(this, layout, "远程协助", "需要帮助时，开启屏幕共享");
            UiHelper.addSectionTitle(this, layout, "共享与控制");
            mirrorStateText = addMenuItem(layout, "屏幕共享", "让对方查看这台手机的屏幕",
                    new MainActivityClickListener(this, 1));
            mirrorStateText.setId(R.id.mirror_state);
            controlStateText = addMenuItem(layout, "远程控制", "允许对方点击、滑动和输入",
                    new MainActivityClickListener(this, 2));
            controlStateText.setId(R.id.control_state);
            LinearLayout statusColumn = UiHelper.createColumn(this, 0);
            statusColumn.setPadding(UiHelper.dpToPx(this, 22), UiHelper.dpToPx(this, 10),
                    UiHelper.dpToPx(this, 22), UiHelper.dpToPx(this, 6));
            layout.addView(statusColumn);
            statusText = UiHelper.createTextView(this, "", 12,
                    -9207658);
            statusColumn.addView(statusText);
            statusColumn.addView(
                    UiHelper.createTextView(this, "共享由你开启，也可随时停止。", 12,
                            -9207658));
            // Clearing the code and the fetch time makes the refreshStatus call at the end of this
            // branch fetch a new code immediately, without waiting out the five-second throttle.
            accessCode = "";
            codeFetchedMs = 0;
            ViewGroup authCard = UiHelper.addCard(this, layout, 16);
            authCard.setPadding(UiHelper.dpToPx(this, 16), UiHelper.dpToPx(this, 10),
                    UiHelper.dpToPx(this, 16), UiHelper.dpToPx(this, 16));
            LinearLayout.LayoutParams authCardParams = (LinearLayout.LayoutParams) authCard.getLayoutParams();
            authCardParams.topMargin = UiHelper.dpToPx(this, 6);
            authCard.setLayoutParams(authCardParams);
            LinearLayout authRow = new LinearLayout(this);
            authRow.setGravity(Gravity.CENTER_VERTICAL);
            authCard.addView(authRow);
            TextView authLabel = UiHelper.createTextView(this, "我的授权码", 14, -14536633);
            authLabel.setTypeface(null, Typeface.BOLD);
            authRow.addView(authLabel,
                    new LinearLayout.LayoutParams(0, -2, 1));
            refreshCodeButton = new ImageButton(this);
            refreshCodeButton.setId(R.id.btn_code_refresh);
            refreshCodeButton.setImageResource(R.drawable.ic_code_refresh);
            refreshCodeButton.setImageTintList(ColorStateList.valueOf(UiHelper.resolveThemeColor(this, com.daldalia.remotelink.R.attr.familyPrimary)));
            refreshCodeButton.setContentDescription("刷新授权码");
            refreshCodeButton.setPadding(UiHelper.dpToPx(this, 8), UiHelper.dpToPx(this, 8),
                    UiHelper.dpToPx(this, 8), UiHelper.dpToPx(this, 8));
            refreshCodeButton.setBackground(new RippleDrawable(ColorStateList.valueOf(UiHelper.resolveThemeColor(this, com.daldalia.remotelink.R.attr.familyTint)),
                    UiHelper.roundedBackground(this, Color.TRANSPARENT, 12), null));
            authRow.addView(refreshCodeButton,
                    new LinearLayout.LayoutParams(UiHelper.dpToPx(this, 36),
                            UiHelper.dpToPx(this, 36)));
            refreshCodeButton.setOnClickListener(new MainActivityClickListener(this, 9));
            accessCodeValue = UiHelper.createTextView(this, "— — —", 27, -14536633);
            accessCodeValue.setTypeface(Typeface.create("monospace", Typeface.BOLD));
            accessCodeValue.setLetterSpacing(0.06f);
            accessCodeValue.setId(R.id.access_code_value);
            accessCodeValue.setGravity(Gravity.CENTER);
            accessCodeValue.setBackground(UiHelper.roundedBackground(this, UiHelper.resolveThemeColor(this, com.daldalia.remotelink.R.attr.familyTint),
                    12));
            accessCodeValue.setTextIsSelectable(true);
            authCard.addView(accessCodeValue,
                    new LinearLayout.LayoutParams(-1, UiHelper.dpToPx(this, 68)));
            codeHint = UiHelper.createTextView(this, "", 12,
                    -9207658);
            codeHint.setVisibility(View.GONE);
            codeHint.setPadding(0, UiHelper.dpToPx(this, 10), 0, UiHelper.dpToPx(this, 4));
            authCard.addView(codeHint);
            copyCodeButton = UiHelper.createButton(this, "复制授权码", false);
            copyCodeButton.setId(R.id.btn_code_copy);
            // Starts disabled; updateButtons enables it once a code has been loaded and no fetch
            // is running.
            copyCodeButton.setEnabled(false);
            authCard.addView(copyCodeButton);
            copyCodeButton.setOnClickListener(new MainActivityClickListener(this, 10));
            TextView connectionNotice = UiHelper.createTextView(this,
                    "对方在遥指中输入后，需由你确认首次连接。", 12,
                    -9207658);
            connectionNotice.setLineSpacing(UiHelper.dpToPx(this, 3), 1);
            connectionNotice.setPadding(UiHelper.dpToPx(this, 22), UiHelper.dpToPx(this, 12),
                    UiHelper.dpToPx(this, 22), 0);
            layout.addView(connectionNotice);
            refreshStatus();
        } else {
            UiHelper.addSectionHeader(this, layout, "我的设备", "连接同账号的设备");
            statusText = UiHelper.createTextView(this, "", 12,
                    -9207658);
            statusText.setPadding(UiHelper.dpToPx(this, 22), 0, UiHelper.dpToPx(this, 22),
                    UiHelper.dpToPx(this, 2));
            layout.addView(statusText);
            deviceList = UiHelper.createColumn(this, 0);
            layout.addView(deviceList);
            // The cached list is drawn at once, and the refreshDevices call after the tab bar
            // replaces it when new data arrives.
            renderDevices(devices);
            swipeRefresh.refreshListener = new MainActivityTask(this, 1);
        }
        LinearLayout tabBar = new LinearLayout(this);
        tabBar.setBackgroundColor(Color.WHITE);
        tabBar.setPadding(UiHelper.dpToPx(this, 12), UiHelper.dpToPx(this, 7),
                UiHelper.dpToPx(this, 12), UiHelper.dpToPx(this, 5));
        // Positions in the bar and tab numbers differ for the target. Its position 1 is tab 2, so
        // its icon and label come from index 1 while its view id comes from index 2
        // (tab_personal).
        int[] visibleTabIndices = session.isTarget ? new int[]{0, 2} : new int[]{0, 1, 2};
        int[] tabIcons = session.isTarget
                ? new int[]{R.drawable.ic_remote_home, R.drawable.ic_tab_personal}
                : new int[]{R.drawable.ic_tab_devices, R.drawable.ic_tab_code, R.drawable.ic_tab_personal};
        String[] tabLabels = session.isTarget ? new String[]{"首页", "个人"}
                : new String[]{"设备", "授权码", "个人"};
        for (int tabIdx = 0; tabIdx < visibleTabIndices.length; tabIdx++) {
            int navIndex = visibleTabIndices[tabIdx];
            int activeColor = tabIndex == navIndex
                    ? UiHelper.resolveThemeColor(this, com.daldalia.remotelink.R.attr.familyPrimary)
                    : -9207658;
            LinearLayout tabItem = UiHelper.createColumn(this, 0);
            tabItem.setGravity(Gravity.CENTER);
            tabItem.setId(new int[]{R.id.tab_devices, R.id.tab_code, R.id.tab_personal}[navIndex]);
            tabItem.setContentDescription(tabLabels[tabIdx]);
            ImageView tabIcon = new ImageView(this);
            tabIcon.setImageResource(tabIcons[tabIdx]);
            tabIcon.setImageTintList(ColorStateList.valueOf(activeColor));
            LinearLayout iconWrapper = UiHelper.createColumn(this, 0);
            iconWrapper.setGravity(Gravity.CENTER);
            if (tabIndex == navIndex)
                tabItem.setBackground(UiHelper.roundedBackground(this, UiHelper.resolveThemeColor(this, com.daldalia.remotelink.R.attr.familyTint), 16));
            iconWrapper.addView(tabIcon,
                    new LinearLayout.LayoutParams(UiHelper.dpToPx(this, 20),
                            UiHelper.dpToPx(this, 20)));
            tabItem.addView(iconWrapper,
                    new LinearLayout.LayoutParams(UiHelper.dpToPx(this, 56),
                            UiHelper.dpToPx(this, 30)));
            TextView tabText = UiHelper.createTextView(this, tabLabels[tabIdx], 11, activeColor);
            tabText.setGravity(Gravity.CENTER);
            LinearLayout.LayoutParams tabTextParams = new LinearLayout.LayoutParams(-1, -2);
            tabTextParams.topMargin = UiHelper.dpToPx(this, 4);
            tabItem.addView(tabText, tabTextParams);
            // The selected tab gets the primary colour, a tinted rounded background and the
            // selected state; the others stay in the secondary colour.
            tabItem.setSelected(tabIndex == navIndex);
            // Each tab reopens showMainPage-style navigation through IndexClickListener with its
            // own tab number and mode 0.
            tabItem.setOnClickListener(new IndexClickListener(this, navIndex, 0));
            tabBar.addView(tabItem,
                    new LinearLayout.LayoutParams(0, UiHelper.dpToPx(this, 54), 1));
        }
        contentLayout.addView(tabBar);
        // Both calls return early when they do not apply, for example refreshDevices on the
        // profile tab or startEventsSocket when a socket already exists.
        refreshDevices();
        startEventsSocket();
    }

    /**
     * Shows the device card used while activation is checked or requested. The number and retry
     * button start hidden or disabled until checkActivation or its task updates them.
     */
    public final void showActivationPage() {
        profileMode = false;
        accessCodeMode = false;
        setupHeader(session.isTarget ? "遥应" : "遥指", null);
        LinearLayout layout = newContentLayout();
        UiHelper.addTitledCard(this, layout, "亲友远程协助", "设备激活",
                "申请通过后即可使用，后续无需重复激活。");
        ViewGroup infoCard = UiHelper.addCard(this, layout, 20);
        infoCard.addView(UiHelper.createTextView(this, session.getDeviceName(), 21, -14536633));
        // Takes the first eight characters of the device id, uppercased. A device id of eight
        // characters or more is needed here.
        deviceNumberText = UiHelper.createTextView(this,
                "编号：" + session.getDeviceId().substring(0, 8).toUpperCase(Locale.ROOT), 14,
                -9207658);
        infoCard.addView(deviceNumberText);
        deviceNumberText.setVisibility(View.GONE);
        checkingText = UiHelper.createTextView(this, "正在检查…", 14,
                -9207658);
        infoCard.addView(checkingText);
        // statusText points to the same view as checkingText, so general status messages such as
        // the offline warning land on this card.
        statusText = checkingText;
        retryButton = UiHelper.createButton(this, "正在检查…", true);
        infoCard.addView(retryButton);
        retryButton.setEnabled(false);
        // When not resumed, the statusTask is posted later by onResume, which does so whenever
        // checkingText is set.
        if (resumed)
            mainHandler.post(statusTask);
    }

    /**
     * Rebuilds the history list of access codes from the stored "code_devices" JSON. A missing
     * view returns early, and unparsable storage counts as empty.
     */
    public final void refreshHistory() {
        if (historyList == null || accessCodeInput == null)
            return;
        String server = session.getServerUrl();
        JSONArray entries = new JSONArray();
        JSONArray stored;
        try {
            stored = new JSONArray(historyStore.store.get("code_devices"));
        } catch (JSONException e) {
            stored = new JSONArray();
        }
        // Keep at most 20 distinct 9-digit codes saved for the current server
        HashSet<String> seen = new HashSet<>();
        // Entries are taken in stored order until 20 are kept. For example, the codes 123456789,
        // 123456789 and 12345 saved for this server keep only the first one: the second fails
        // seen.add and the third fails the pattern.
        for (int index = 0; index < stored.length() && entries.length() < 20; index++) {
            JSONObject entry = stored.optJSONObject(index);
            if (entry != null && server.equals(entry.optString("server"))) {
                String code = entry.optString("code");
                if (code.matches("[0-9]{9}") && seen.add(code))
                    entries.put(code);
            }
        }
        LinearLayout list = historyList;
        EditText input = accessCodeInput;
        list.removeAllViews();
        if (entries.length() == 0) {
            TextView emptyView = UiHelper.createTextView(this, "暂无连接历史", 13, -9207658);
            emptyView.setPadding(UiHelper.dpToPx(this, 22), UiHelper.dpToPx(this, 12),
                    UiHelper.dpToPx(this, 22), UiHelper.dpToPx(this, 12));
            list.addView(emptyView);
        } else {
            // Each row gets a ClickHandler bound to the code input field and its own code.
            for (int index = 0; index < entries.length(); index++) {
                String code = entries.optString(index);
                if (!code.matches("[0-9]{9}"))
                    continue;
                TextView codeView = UiHelper.createTextView(this, code, 17, -14536633);
                codeView.setGravity(Gravity.CENTER_VERTICAL);
                codeView.setPadding(UiHelper.dpToPx(this, 18), 0, UiHelper.dpToPx(this, 18), 0);
                codeView.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
                codeView.setBackground(new RippleDrawable(ColorStateList.valueOf(UiHelper.resolveThemeColor(this,
                        com.daldalia.remotelink.R.attr.familyTint)), UiHelper.createBorderDrawable(this), null));
                codeView.setFocusable(true);
                codeView.setOnClickListener(new ClickHandler(input, code, 0));
                LinearLayout.LayoutParams codeParams = new LinearLayout.LayoutParams(-1, UiHelper.dpToPx(this, 48));
                codeParams.setMargins(UiHelper.dpToPx(this, 20), UiHelper.dpToPx(this, 4),
                        UiHelper.dpToPx(this, 20), UiHelper.dpToPx(this, 4));
                list.addView(codeView, codeParams);
            }
        }
        // The hint line is shown only when there is at least one code to tap.
        if (historyHint != null)
            historyHint.setVisibility(entries.length() == 0 ? View.GONE : View.VISIBLE);
    }

    /**
     * Updates target-side state: it first settles any pending control grant, may start an
     * access-code fetch, then redraws the buttons and the sharing and control labels.
     */
    public final void refreshStatus() {
        // Runs first because a completed grant switches remote control on, which changes the
        // control label drawn below.
        checkPendingControl();
        // A fetch starts only when the code is still empty, nothing is loading and at least 5000
        // ms have passed since the last attempt began. For example, an attempt at 10000 ms that
        // leaves the code empty blocks calls at 13000 ms, and a call at 15000 ms retries.
        if (session.isTarget && accessCodeValue != null && accessCode.isEmpty() && resumed
                && !codeLoading && (codeFetchedMs == 0
                || SystemClock.elapsedRealtime() - codeFetchedMs >= 5000)) {
            fetchAccessCode(false);
        }
        updateButtons();
        // mirrorStateText and controlStateText are set only on the target home page, so every
        // other page stops here.
        if (mirrorStateText == null)
            return;
        mirrorStateText.setTextSize(12);
        mirrorStateText.setText(ProjectionService.running ? "已开启  ›" : "未开启  ›");
        mirrorStateText.setTextColor(ProjectionService.running
                ? UiHelper.resolveThemeColor(this, com.daldalia.remotelink.R.attr.familyPrimary)
                : -9207658);
        // Control counts as on only when the accessibility service is connected and the user
        // setting is enabled; either alone shows "未开启".
        boolean controlReady = ConnectionUtils.accessibilityService != null
                && session.isRemoteControlEnabled();
        controlStateText.setTextSize(12);
        controlStateText.setText(controlReady ? "已开启  ›" : "未开启  ›");
        controlStateText.setTextColor(controlReady
                ? UiHelper.resolveThemeColor(this, com.daldalia.remotelink.R.attr.familyPrimary)
                : -9207658);
        // A missing network overwrites the status line with the offline warning after the labels
        // are drawn.
        if (!NetworkMonitor.isNetworkAvailable(this))
            updateNetworkStatus();
    }

    /**
     * The refresh button is disabled while a fetch runs. The copy button also needs a code to be
     * present.
     */
    public final void updateButtons() {
        if (refreshCodeButton != null)
            refreshCodeButton.setEnabled(!codeLoading);
        if (copyCodeButton != null)
            copyCodeButton
                    .setEnabled(!codeLoading && !accessCode.isEmpty());
    }

    /**
     * The offline message is not written on the profile page or while the control guide is open.
     */
    public final void updateNetworkStatus() {
        if (statusText != null && !profileMode && !loginInProgress)
            setStatusText(statusText, "网络未连接，请连接 Wi-Fi 或开启移动网络。", true);
    }

    /**
     * Completes a control grant that waits on controlDeadline. It either drops the grant or turns
     * control on and continues into sharing.
     */
    public final void checkPendingControl() {
        if (controlDeadline == 0)
            return;
        // The grant is dropped without effect when its time has passed, the session is gone or
        // DevicePresenceService lists the request as ended.
        if (SystemClock.elapsedRealtime() > controlDeadline
                || !session.hasSession()
                || DevicePresenceService.endedRequestIds.contains(pendingControlId)) {
            controlDeadline = 0;
            pendingControlId = "";
            return;
        }
        // Otherwise the grant stays pending until the activity is resumed and the accessibility
        // service is connected; a later refreshStatus call checks again.
        if (!resumed || ConnectionUtils.accessibilityService == null)
            return;
        // The pending state is cleared before the work below. The refreshStatus call at the end
        // runs this method again, and it must then find nothing pending instead of repeating the
        // grant.
        String deviceId = pendingControlId;
        controlDeadline = 0;
        pendingControlId = "";
        // Stores the control setting, refreshes the stream and device list, then sends the
        // "control" event to the requesting device through the events socket.
        session.prefs.edit().putBoolean("remote_control_enabled", true).apply();
        ProjectionService.refreshStream();
        refreshDevices();
        notifyDevice(deviceId, "control");
        // When sharing is not running yet, the notification-permission and screen-capture steps
        // follow; otherwise only the labels are redrawn.
        if (!ProjectionService.running)
            requestNotificationPermission();
        else
            refreshStatus();
    }

    /**
     * Starts a background fetch of the device list when the current page shows it and a session
     * exists.
     */
    public final void refreshDevices() {
        // Returns on any page that does not show devices, while a fetch is already running, or
        // without a session.
        if (devicesLoading || profileMode || loginInProgress || accessCodeMode
                || loginScreen || !session.hasSession()) {
            return;
        }
        // When offline, the pull-to-refresh spinner is stopped here because no task will run to
        // stop it.
        if (!NetworkMonitor.isNetworkAvailable(this)) {
            updateNetworkStatus();
            if (swipeRefresh != null)
                swipeRefresh.setRefreshing(false);
            return;
        }
        // The fetch time is recorded, and the token and the current scroller are captured at
        // submit time for BackgroundTask mode 7.
        devicesLoading = true;
        lastRefreshMs = SystemClock.elapsedRealtime();
        String token = session.getToken();
        PullToRefreshView refreshLayout = swipeRefresh;
        executor.execute(new BackgroundTask(this, token, refreshLayout, 7));
    }

    /**
     * Redraws the device rows from a JSON array. It returns early unless the device list view
     * exists and no other page mode is active.
     */
    public final void renderDevices(JSONArray list) {
        if (deviceList == null || profileMode || accessCodeMode || loginInProgress)
            return;
        boolean networkAvailable = NetworkMonitor.isNetworkAvailable(
                this);
        // loggedOut is also true for a signed-in account with an empty list. Both cases show the
        // empty state, with a hint text chosen by sign-in status.
        boolean loggedOut = !session.isSignedIn() || list.length() == 0;
        deviceList.removeAllViews();
        // While a connection is in progress the status line is left alone, so connection progress
        // text is not replaced by the list hint.
        if (!connecting)
            setStatusText(statusText,
                    networkAvailable ? loggedOut ? "" : "点击在线设备开始连接"
                            : "网络未连接，请连接 Wi-Fi 或开启移动网络。",
                    !networkAvailable);
        if (loggedOut) {
            String emptyHint = session.isSignedIn()
                    ? "登录同一账号的设备会显示在这里" : "登录后查看同账号下所有已登录设备";
            LinearLayout emptyState = UiHelper.createColumn(this, 20);
            emptyState.setId(R.id.empty_devices);
            emptyState.setGravity(Gravity.CENTER);
            emptyState.setMinimumHeight(UiHelper.dpToPx(this, 380));
            deviceList.addView(emptyState);
            ImageView illustration = new ImageView(this);
            illustration.setImageResource(R.drawable.ill_empty_devices);
            illustration.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            emptyState.addView(illustration, new LinearLayout.LayoutParams(UiHelper.dpToPx(this, 170),
                    UiHelper.dpToPx(this, 145)));
            TextView emptyTitle = UiHelper.createTextView(this, "暂无设备", 18, -14536633);
            emptyTitle.setTypeface(null, Typeface.BOLD);
            emptyTitle.setGravity(Gravity.CENTER);
            emptyTitle.setPadding(0, UiHelper.dpToPx(this, 22), 0, 0);
            emptyState.addView(emptyTitle);
            TextView emptyText = UiHelper.createTextView(this, emptyHint, 13, -9207658);
            emptyText.setGravity(Gravity.CENTER);
            emptyText.setPadding(0, UiHelper.dpToPx(this, 10), 0, 0);
            emptyState.addView(emptyText);
            return;
        }
        for (int deviceIndex = 0; deviceIndex < list.length(); deviceIndex++) {
            JSONObject device = list.optJSONObject(deviceIndex);
            if (device == null)
                continue;
            boolean online = device.optBoolean("online");
            boolean self = isSelfDevice(device);
            // When "sharing" is absent, the device's "online" value is used instead. For example
            // {online:true} shows sharing as on, and {online:true, sharing:false} shows it as off.
            String mirrorState = (device.optBoolean("sharing", device.optBoolean("online"))
                    ? "已开启" : "未开启");
            // An offline device shows control as unknown, whatever its "controlEnabled" value
            // says.
            String controlState = online
                    ? device.optBoolean("controlEnabled") ? "已开启" : "未开启" : "未知";
            TextView deviceItem = addMenuItem(deviceList, device.optString("name"),
                    "屏幕共享：" + mirrorState + "\n远程控制：" + controlState,
                    new ClickHandler(this, device, 1)
            );
            deviceItem.setTextSize(12);
            // The right-hand label reuses the row's chevron view. The device marked by
            // isSelfDevice always shows as this phone, and only online devices other than this one
            // get the primary colour.
            deviceItem.setText(self ? "本机" : online ? "在线  ›" : "离线");
            deviceItem.setTextColor(online && !self
                    ? UiHelper.resolveThemeColor(this, com.daldalia.remotelink.R.attr.familyPrimary) : -9207658);
        }
    }

    /**
     * Adds one bordered row with an icon, a bold title and an optional summary, and returns the
     * trailing chevron TextView. Callers overwrite that view to show a state such as "已开启  ›".
     */
    public final TextView addMenuItem(LinearLayout parent, String title, String summary,
                                      View.OnClickListener listener) {
        LinearLayout row = new LinearLayout(this);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(UiHelper.dpToPx(this, 14), UiHelper.dpToPx(this, 12),
                UiHelper.dpToPx(this, 14), UiHelper.dpToPx(this, 12));
        row.setMinimumHeight(UiHelper.dpToPx(this, 64));
        // The ripple is added only when the row has a listener, so rows that cannot be clicked
        // give no touch feedback.
        row.setBackground(listener == null ? UiHelper.createBorderDrawable(this)
                : new RippleDrawable(ColorStateList.valueOf(UiHelper.resolveThemeColor(this, com.daldalia.remotelink.R.attr.familyTint)),
                UiHelper.createBorderDrawable(this), null));
        ImageView icon = new ImageView(this);
        int resId;
        // The checks run in order and the first match wins. Rows of the device list always get the
        // device icon. "退出账号" contains both "退出" and "账号", but gets the logout icon because "退出"
        // is tested first.
        if (parent == deviceList) {
            resId = R.drawable.ic_tab_devices;
        } else if (session.isTarget && title.equals("屏幕共享"))
            resId = R.drawable.ic_action_monitor;
        else if (session.isTarget && title.equals("远程控制"))
            resId = R.drawable.ic_action_touch;
        else if (title.contains("控制"))
            resId = R.drawable.ic_action_pointer;
        else if (title.contains("画质"))
            resId = R.drawable.ic_quality;
        else if (title.contains("关于"))
            resId = R.drawable.ic_action_info;
        else if (title.contains("退出"))
            resId = R.drawable.ic_action_logout;
        else if (title.contains("账号"))
            resId = R.drawable.ic_tab_personal;
        else
            resId = R.drawable.ic_tab_devices;
        icon.setImageResource(resId);
        icon.setImageTintList(ColorStateList.valueOf(UiHelper.resolveThemeColor(this, com.daldalia.remotelink.R.attr.familyPrimary)));
        icon.setPadding(UiHelper.dpToPx(this, 8), UiHelper.dpToPx(this, 8),
                UiHelper.dpToPx(this, 8), UiHelper.dpToPx(this, 8));
        icon.setBackground(
                UiHelper.roundedBackground(this, UiHelper.resolveThemeColor(this, com.daldalia.remotelink.R.attr.familyTint), 12));
        LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(
                UiHelper.dpToPx(this, 40), UiHelper.dpToPx(this, 40));
        iconParams.rightMargin = UiHelper.dpToPx(this, 12);
        row.addView(icon, iconParams);
        LinearLayout textColumn = UiHelper.createColumn(this, 0);
        TextView titleView = UiHelper.createTextView(this, title, 16, -14536633);
        titleView.setTypeface(null, Typeface.BOLD);
        titleView.setMaxLines(2);
        titleView.setEllipsize(TextUtils.TruncateAt.END);
        textColumn.addView(titleView);
        // An empty summary adds no second line, so the row stays a single title line within its
        // 64dp minimum height.
        if (!summary.isEmpty()) {
            TextView summaryView = UiHelper.createTextView(this, summary, 11,
                    -9207658);
            summaryView.setMaxLines(2);
            summaryView.setEllipsize(TextUtils.TruncateAt.END);
            summaryView.setPadding(0, UiHelper.dpToPx(this, 5), 0, 0);
            textColumn.addView(summaryView);
        }
        row.addView(textColumn,
                new LinearLayout.LayoutParams(0, -2, 1));
        TextView chevron = UiHelper.createTextView(this, "›", 18, -9207658);
        chevron.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
        chevron.setMaxWidth(UiHelper.dpToPx(this, 78));
        chevron.setMaxLines(2);
        chevron.setPadding(UiHelper.dpToPx(this, 8), 0, 0, 0);
        row.addView(chevron);
        // Without a listener, the chevron is hidden but still returned, so writing text into it
        // shows nothing on such a row.
        if (listener == null)
            chevron.setVisibility(View.GONE);
        else
            row.setOnClickListener(listener);
        LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(-1, -2);
        rowParams.setMargins(UiHelper.dpToPx(this, 20), UiHelper.dpToPx(this, 8),
                UiHelper.dpToPx(this, 20), 0);
        parent.addView(row, rowParams);
        return chevron;
    }

    /**
     * Extends the object from NetworkUtils.buildDeviceInfo with this device's id, the given
     * display name, its identity and secret, and a controlEnabled value. That value needs both the
     * user setting and a connected accessibility service.
     */
    public final JSONObject buildDeviceInfo(String displayName)
            throws PackageManager.NameNotFoundException, JSONException {
        return NetworkUtils.buildDeviceInfo(this).put("id", session.getDeviceId())
                .put("name", displayName)
                .put("controlEnabled",
                        session.isRemoteControlEnabled()
                                && ConnectionUtils.accessibilityService != null)
                .put("deviceIdentity", session.deviceIdentity)
                .put("deviceSecret", session.getDeviceSecret());
    }

    /**
     * Runs an activation check, or with requestActivation an activation request, for the
     * activation page. It returns unless resumed, on that page and not already requesting.
     */
    public final void checkActivation(boolean requestActivation) {
        if (!resumed || checkingText == null || requesting)
            return;
        TextView targetText = checkingText;
        Button targetButton = retryButton;
        // Removes any queued statusTask so a scheduled recheck cannot run beside this one.
        mainHandler.removeCallbacks(statusTask);
        // When offline, the button becomes a "重试" retry wired to listener mode 0, and no request
        // is made.
        if (!NetworkMonitor.isNetworkAvailable(this)) {
            setStatusText(targetText, "网络未连接，请连接 Wi-Fi 或开启移动网络。", true);
            targetButton.setText("重试");
            targetButton.setEnabled(true);
            targetButton
                    .setOnClickListener(new MainActivityClickListener(this, 0));
            return;
        }
        // requesting stays true until cleared elsewhere, for example by setupHeader; until then
        // further calls return at the guard.
        requesting = true;
        targetButton.setEnabled(false);
        // activationPending keeps the current status text in place during this request.
        if (!activationPending)
            setStatusText(targetText, requestActivation ? "正在申请…" : "正在检查…",
                    false);
        // The task gets the text view and button captured above, not the fields, so the views it
        // updates are the ones of this page.
        executor.execute(new BackgroundTask(this, requestActivation, targetText,
                targetButton, 8));
    }

    public final void startEventsSocket() {
        if (!resumed || !session.hasSession() || eventsSocket != null
                || !NetworkMonitor.isNetworkAvailable(this))
            return;
        // The new generation number goes to the FrameParser. cancelEventsSocket bumps sessionSeq
        // again, which lets frames from a closed socket be recognised by their older number.
        int socketGeneration = ++sessionSeq;
        String socketToken = session.getToken();
        eventsSocket = new WebSocketClient(
                session.getServerUrl().replaceFirst("^http", "ws") + "/events", socketToken,
                new DeviceAuthenticator(this),
                new FrameParser(this, socketGeneration, socketToken, 2));
        eventsSocket.connect();
    }

    /**
     * Sends an event to another device through the events socket. The socket is read now, on the
     * calling thread, and the send runs on the executor.
     */
    public final void notifyDevice(String deviceId, String event) {
        WebSocketClient socket = eventsSocket;
        executor.execute(
                new BackgroundTask(deviceId, event, socket)
        );
    }

    /**
     * Starts screen sharing on the target: first the notification permission where needed, then
     * the capture prompt. It does nothing when sharing already runs or there is no session.
     */
    public final void requestNotificationPermission() {
        if (!session.isTarget || !session.hasSession()
                || ProjectionService.running) {
            return;
        }
        // Android 13 (API 33) and later need POST_NOTIFICATIONS at runtime. The capture request
        // then continues from onRequestPermissionsResult with request code 1002.
        if (Build.VERSION.SDK_INT >= 33 && checkSelfPermission(
                Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            notificationPending = true;
            requestPermissions(
                    new String[]{Manifest.permission.POST_NOTIFICATIONS}, 1002);
            return;
        }
        // Below API 33, or with the permission already granted, the capture prompt opens directly.
        requestScreenCapture();
    }

    /**
     * When a device goes away, its open permission dialog is dismissed and any control grant still
     * waiting for it is dropped.
     */
    public final void onDeviceRemoved(String deviceId) {
        if (deviceId.equals(permissionTarget) && permissionDialog != null) {
            permissionDialog.dismiss();
        }
        if (deviceId.equals(pendingControlId)) {
            pendingControlId = "";
            controlDeadline = 0;
        }
    }

    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions,
                                                 int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Screen capture is requested whether or not the notification permission was granted, but
        // only when this activity made the request.
        if (requestCode == 1002 && notificationPending) {
            notificationPending = false;
            requestScreenCapture();
        }
    }

    /**
     * Opens the system screen-capture prompt. Its result arrives in onActivityResult with request
     * code 1001.
     */
    public final void requestScreenCapture() {
        MediaProjectionManager manager = getSystemService(MediaProjectionManager.class);
        // From API 34 the prompt is limited to the default display through MediaProjectionConfig.
        Intent captureIntent = Build.VERSION.SDK_INT >= 34
                ? manager.createScreenCaptureIntent(MediaProjectionConfig
                .createConfigForDefaultDisplay())
                : manager.createScreenCaptureIntent();
        startActivityForResult(captureIntent, 1001);
    }

    /**
     * Starts loading the target's own access code. It does nothing while a fetch runs, when the
     * code view is absent, without a session or offline.
     */
    public final void fetchAccessCode(boolean force) {
        if (codeLoading || accessCodeValue == null || !session.hasSession()
                || !NetworkMonitor.isNetworkAvailable(this)) {
            return;
        }
        codeLoading = true;
        // The time is stored when the attempt starts, so the five-second throttle in refreshStatus
        // counts from the start, not from the reply.
        codeFetchedMs = SystemClock.elapsedRealtime();
        updateButtons();
        // A forced fetch clears the current code and shows the placeholder at once; a normal fetch
        // leaves the old value on screen until the reply arrives.
        if (force) {
            accessCode = "";
            accessCodeValue.setText("— — —");
        }
        String requestToken = session.getToken();
        TextView targetCodeValue = accessCodeValue;
        TextView targetCodeHint = codeHint;
        setStatusText(targetCodeHint, "正在获取授权码…", false);
        // The token and both views are captured now, so the reply updates the views of the page
        // that asked for it.
        executor.execute(new AccessCodeRequestTask(this, requestToken, force, targetCodeValue,
                targetCodeHint));
    }

    /**
     * Applies a login reply: it stores the token, server and username, then opens the main page
     * and restarts device polling.
     */
    public final void onLoginSuccess(String server, JSONObject response) {
        String token = response.optString("token");
        // A reply without a token counts as failure, and the user is sent back to the activation
        // page.
        if (token.isEmpty()) {
            showMessage(
                    "登录失败",
                    "暂时无法登录，请稍后重试。"
            );
            showActivationPage();
            return;
        }
        // The old socket is closed before the new token is stored, so startEventsSocket in
        // showMainPage opens a fresh socket with the new token.
        cancelEventsSocket();
        String username = response.optString("username");
        session.secureStore.store("token", token);
        session.prefs.edit().putString("server", server).putString("username", username).apply();
        // The previous account's device list is dropped so showMainPage does not draw it for the
        // new account.
        devices = new JSONArray();
        wasLoggedIn = true;
        showMainPage(0);
        DevicePresenceService.startIfEnabled(this);
        // Removing before posting keeps only one queued devicesTask.
        mainHandler.removeCallbacks(devicesTask);
        mainHandler.post(devicesTask);
        Toast.makeText(this, "登录成功", Toast.LENGTH_SHORT).show();
    }

    /**
     * Shared first step of every page. It abandons pending connects, code requests and the pairing
     * worker, clears every page-specific view field and installs a new root column with the
     * header.
     */
    public final void setupHeader(String title, View.OnClickListener onBack) {
        cancelPendingConnect();
        cancelPendingAuth();
        codeSubmitButton = null;
        // The worker is marked discarded here, unlike in onPause, so onResume will not restart its
        // polling.
        if (pollWorker != null) {
            pollWorker.discarded = true;
            pollWorker.cancel();
            pollWorker.executor.shutdownNow();
            pollWorker = null;
        }
        // The view fields are nulled so that later callbacks and refreshes see no views to update.
        // Methods such as refreshHistory and refreshStatus return early on null.
        mainHandler.removeCallbacks(statusTask);
        checkingText = null;
        deviceNumberText = null;
        retryButton = null;
        requesting = false;
        activationPending = false;
        loginInProgress = false;
        loginScreen = false;
        backAction = onBack;
        deviceList = null;
        mirrorStateText = null;
        controlStateText = null;
        accessCodeValue = null;
        historyList = null;
        accessCodeInput = null;
        historyHint = null;
        refreshCodeButton = null;
        copyCodeButton = null;
        codeHint = null;
        // contentLayout is replaced, not cleared, so any view an older task still holds is
        // detached from the screen.
        contentLayout = UiHelper.createColumn(this, 0);
        contentLayout.setBackgroundColor(UiHelper.resolveThemeColor(this, com.daldalia.remotelink.R.attr.familyBackground));
        View header;
        if (onBack == null) {
            TextView title2 = UiHelper.createTextView(this, title, 20,
                    UiHelper.resolveThemeColor(this, com.daldalia.remotelink.R.attr.familyPrimary));
            header = title2;
            title2.setTypeface(null, Typeface.BOLD);
            title2.setGravity(Gravity.CENTER_VERTICAL);
            title2.setPadding(UiHelper.dpToPx(this, 18), 0,
                    UiHelper.dpToPx(this, 18), 0);
            header.setBackgroundColor(UiHelper.resolveThemeColor(this, com.daldalia.remotelink.R.attr.familyBackground));
            // Only the two app-name titles get the app logo beside them, and the logo follows the
            // title, not the session role.
            if (title.equals("遥指") || title.equals("遥应")) {
                Drawable logo = getDrawable(title.equals("遥应") ? R.mipmap.yaoying : R.mipmap.yaozhi);
                logo.setBounds(0, 0,
                        UiHelper.dpToPx(this, 30), UiHelper.dpToPx(this, 30));
                title2.setCompoundDrawables(logo, null, null, null);
                title2.setCompoundDrawablePadding(UiHelper.dpToPx(this, 10));
            }
            header.setLayoutParams(
                    new LinearLayout.LayoutParams(-1, UiHelper.dpToPx(this, 56)));
        } else {
            header = UiHelper.createTitleBar(this, title, onBack);
        }
        contentLayout.addView(header);
        // Inset padding is applied to the new root and header before setContentView replaces the
        // whole screen.
        NetworkUtils.applyInsetPadding(this,
                contentLayout, header);
        setContentView(contentLayout);
    }

    /**
     * Asks the target user to allow a remote device's viewing or control request. Only one dialog
     * exists at a time, and nothing is shown when paused, outside the target role or with an empty
     * device id.
     */
    public final void showPermissionDialog(String name, String deviceId, boolean control) {
        if (!resumed)
            return;
        if (!session.isTarget || !session.hasSession() || permissionDialog != null)
            return;
        boolean controlReady = ConnectionUtils.accessibilityService != null
                && session.isRemoteControlEnabled();
        boolean sharing = ProjectionService.running;
        if (deviceId.isEmpty())
            return;
        AlertDialog.Builder builder = new DialogBuilder(this)
                .setTitle(control ? "是否开启远程控制权限？"
                        : controlReady ? "是否同意屏幕共享？" : "选择连接方式")
                .setMessage(control
                        ? "“" + name + "”申请远程控制当前手机。\n\n"
                        + (controlReady ? "同意后，对方可以操作当前手机。"
                        : "同意后，请按提示开启远程控制权限。")
                        : controlReady
                        ? getString(R.string.remote_permission_request, name, "查看并控制当前手机")
                        : "“" + name
                        + "”请求连接。\n\n当前未开启远程控制，你可以开启权限允许对方操作，也可以仅共享屏幕。");
        // There are three variants. A control request offers cancel or agree/open-permissions. A
        // view request without control offers share-only or open-permissions. A view request with
        // control ready offers cancel or agree.
        if (control) {
            builder.setNegativeButton("取消", new MainDialogClickListener(this, deviceId, 0))
                    .setPositiveButton(controlReady ? "同意" : "开启权限",
                            new MainChoiceClickListener(this, controlReady, deviceId));
        } else if (!controlReady) {
            builder.setNegativeButton("仅屏幕共享", new MainDialogClickListener(this, deviceId, 1))
                    .setPositiveButton("开启权限", new MainDialogClickListener(this, deviceId, 2));
        } else {
            builder.setNegativeButton("取消", new MainDialogClickListener(this, deviceId, 3))
                    .setPositiveButton("同意", new MainChoiceClickListener(this, deviceId, sharing));
        }
        // permissionTarget records the device so onDeviceRemoved can dismiss this dialog.
        // Cancelling the dialog goes to DenyCancelListener.
        permissionDialog = builder.create();
        permissionDialog.setOnCancelListener(new DenyCancelListener(this, deviceId));
        permissionTarget = deviceId;
        permissionDialog.setOnDismissListener(new DismissHandler(this, 1));
        // The flag is set before show. If show throws, every field is reset, the request is
        // answered with "deny" and a message is shown.
        CaptureSession.dialogShowing = true;
        try {
            permissionDialog.show();
        } catch (RuntimeException e) {
            permissionDialog = null;
            permissionTarget = "";
            CaptureSession.dialogShowing = false;
            notifyDevice(deviceId, "deny");
            Logger.showMessage("暂时无法显示权限申请，请稍后重试");
        }
    }

    /**
     * Abandons the device connection in progress. Bumping connectSeq makes startDeviceConnect
     * ignore any call still carrying the old seq.
     */
    public final void cancelPendingConnect() {
        if (dialogHelper != null)
            dialogHelper.dismiss();
        connectSeq++;
        if (pendingConnectTask != null)
            mainHandler.removeCallbacks(pendingConnectTask);
        pendingConnectTask = null;
        // A connect that already has a request id is reported with the device, request id and
        // current token. Without a request id nothing is sent.
        if (pendingDevice != null && !pendingConnectRequestId.isEmpty()) {
            JSONObject device = pendingDevice;
            String requestId = pendingConnectRequestId;
            String token = session.getToken();
            // After onDestroy shuts the executor down, no new task is submitted, because a
            // shut-down ExecutorService rejects new work.
            if (!executor.isShutdown())
                executor.execute(new DeviceAuthTask(this, token, device, requestId));
        }
        // Clearing connecting lets renderDevices write the status line again.
        connecting = false;
        pendingConnectRequestId = "";
        pendingDevice = null;
    }

    /**
     * Abandons the code connection in progress. The new pendingSeq marks any AccessCodeTask still
     * carrying the old seq as belonging to an abandoned attempt.
     */
    public final void cancelPendingAuth() {
        pendingSeq++;
        if (dialogHelper != null)
            dialogHelper.dismiss();
        if (pendingAuthTask != null) {
            mainHandler.removeCallbacks(pendingAuthTask);
            pendingAuthTask = null;
        }
        if (!pendingAuthRequestId.isEmpty()) {
            // The server, code and token were captured when the request started, not read now, so
            // the task reports the same request even if the session token has changed since.
            String server = pendingServer;
            String code = pendingCode;
            String requestId = pendingAuthRequestId;
            String token = pendingToken;
            if (!executor.isShutdown())
                executor.execute(new ResultTask(this, server, token, code, requestId, 2));
        }
        // The request id is cleared so a second cancel sends nothing, and the submit button
        // becomes usable again.
        pendingAuthRequestId = "";
        if (codeSubmitButton != null)
            codeSubmitButton.setEnabled(true);
    }

    /**
     * Drops the events socket. The field is nulled before close so startEventsSocket can open a
     * new socket at once, and the bumped sessionSeq marks the old socket's frames.
     */
    public final void cancelEventsSocket() {
        sessionSeq++;
        pendingStamp = -1L;
        WebSocketClient socket = eventsSocket;
        eventsSocket = null;
        if (socket != null)
            socket.close();
    }

    /**
     * Adds a bordered card with an icon, title and summary row above a 160dp QR image. The QR
     * image's content description is the title followed by the download label.
     */
    public final void addDownloadCard(LinearLayout parent, String title, String summary, int iconRes,
                                      int qrRes) {
        LinearLayout card = UiHelper.createColumn(this, 18);
        card.setGravity(Gravity.CENTER_HORIZONTAL);
        card.setBackground(UiHelper.createBorderDrawable(this));
        LinearLayout.LayoutParams cardParams = new LinearLayout.LayoutParams(-1, -2);
        cardParams.bottomMargin = UiHelper.dpToPx(this, 12);
        parent.addView(card, cardParams);
        LinearLayout headerRow = new LinearLayout(this);
        headerRow.setGravity(Gravity.CENTER_VERTICAL);
        ImageView icon = new ImageView(this);
        icon.setImageResource(iconRes);
        LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(UiHelper.dpToPx(this, 32),
                UiHelper.dpToPx(this, 32));
        iconParams.rightMargin = UiHelper.dpToPx(this, 10);
        headerRow.addView(icon, iconParams);
        LinearLayout textColumn = UiHelper.createColumn(this, 0);
        textColumn.addView(UiHelper.createTextView(this, title, 18, -14536633));
        textColumn.addView(UiHelper.createTextView(this, summary, 13, -9207658));
        headerRow.addView(textColumn);
        card.addView(headerRow);
        ImageView qrCode = new ImageView(this);
        qrCode.setImageResource(qrRes);
        qrCode.setScaleType(ImageView.ScaleType.FIT_CENTER);
        qrCode.setContentDescription(title.concat("下载二维码"));
        card.addView(qrCode, new LinearLayout.LayoutParams(-1, UiHelper.dpToPx(this, 160)));
    }

    /**
     * Saves a new device name and whether it is managed; an empty name is ignored. The page is
     * rebuilt only when getDeviceName really returns something different afterwards.
     */
    public final void setDeviceName(String name, boolean managed) {
        if (name.isEmpty())
            return;
        String previousName = session.getDeviceName();
        session.prefs.edit().putString("device_name", name).putBoolean("device_name_managed", managed).apply();
        if (previousName.equals(session.getDeviceName()))
            return;
        // Only a resumed top-level page with a session, outside the control guide, is rebuilt, and
        // it stays on the same tab.
        if (resumed && backAction == null && !loginInProgress && session.hasSession())
            showMainPage(profileMode ? 2 : accessCodeMode ? 1 : 0);
    }

    /**
     * Continues a device connection after a delay or a confirmation step. It proceeds only if no
     * cancel has happened since (seq equals connectSeq), the activity is resumed and connecting is
     * still true.
     */
    public final void startDeviceConnect(JSONObject device, int seq, String requestId) {
        if (seq != connectSeq || !resumed || !connecting)
            return;
        pendingConnectTask = null;
        String token = session.getToken();
        TextView status = statusText;
        // An empty request id means the first step of the connect; a non-empty one means the other
        // side must still confirm.
        setStatusText(status, requestId.isEmpty() ? "正在连接设备…" : "等待对方确认连接…", false);
        executor.execute(new ConnectTask(this, device, requestId, token, seq, status));
    }

    /**
     * Sends or continues an access-code connection to another device through AccessCodeTask.
     */
    public final void connectWithCode(String server, String code, Button button, TextView view,
                                      String requestId) {
        // The call is dropped when finishing, paused, off the access-code tab, or when the label
        // belongs to an earlier page.
        if (isFinishing() || !resumed || !accessCodeMode || view != statusText)
            return;
        // An empty requestId marks the first attempt. It starts a new pendingSeq and records the
        // server, code and token that cancelPendingAuth needs. Later calls carrying a request id
        // keep the same seq and do not reopen the progress dialog.
        if (requestId.isEmpty()) {
            pendingSeq++;
            pendingServer = server;
            pendingCode = code;
            pendingToken = session.getToken();
            getDialogHelper().show("等待对方同意中", new UiEventTask(this, view, 10));
        }
        int seq = pendingSeq;
        pendingAuthTask = null;
        button.setEnabled(false);
        setStatusText(view, requestId.isEmpty() ? "正在连接设备…" : "等待对方确认连接…", false);
        String token = session.getToken();
        executor.execute(new AccessCodeTask(this, server, token, code, requestId, seq, view, button));
    }

    /**
     * Returns true when online. Otherwise it writes the offline status and shows a short toast, so
     * callers can simply return on false.
     */
    public final boolean ensureNetwork() {
        if (NetworkMonitor.isNetworkAvailable(this))
            return true;
        updateNetworkStatus();
        Toast.makeText(this, "网络未连接，请连接 Wi-Fi 或开启移动网络。", Toast.LENGTH_SHORT).show();
        return false;
    }

    /**
     * Handles two results. Code 1101 is the return from the install-permission screen of the
     * update manager; code 1001 is the screen-capture result.
     */
    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        UpdateManager updater = this.updater;
        // The install starts only if the app may now request package installs. Otherwise a toast
        // explains the update waits until the next launch.
        if (updater != null && requestCode == 1101 && !updater.destroyed) {
            if (updater.activity.getPackageManager().canRequestPackageInstalls())
                updater.launchInstaller();
            else
                Toast.makeText(updater.activity, "未允许安装更新，下次启动可重试", Toast.LENGTH_LONG).show();
        }
        // A granted capture starts ProjectionService in the foreground with the START action,
        // passing the result code and the returned intent.
        if (requestCode == 1001 && resultCode == RESULT_OK && data != null && session.hasSession()) {
            startForegroundService(new Intent(this, ProjectionService.class).setAction("com.daldalia.airmirror.START")
                    .putExtra("code", resultCode).putExtra("data", data));
        }
    }

    /**
     * A page with a back handler handles back itself.
     */
    @Override
    public final void onBackPressed() {
        View.OnClickListener onBack = backAction;
        // The handler is called with a null view, so back handlers must not depend on the view
        // argument.
        if (onBack != null)
            onBack.onClick(null);
        else
            super.onBackPressed();
    }

    /**
     * Creates the session and history store, then shows the main page or activation page depending
     * on whether a session exists.
     */
    @Override
    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        NetworkUtils.applyFullscreen(this, false);
        session = new DeviceSession(this);
        historyStore = new DeviceAuthenticator(this);
        // wasLoggedIn is assigned inside the condition, so it starts out matching the page that is
        // chosen.
        if (wasLoggedIn = session.hasSession())
            showMainPage(0);
        else
            showActivationPage();
        // The monitor is only created here; onResume registers it and onPause unregisters it.
        networkMonitor = new NetworkMonitor(this, new NetworkChangeHandler(this, 1));
        updater = new UpdateManager(this);
        // The update check runs on the update manager's own executor, and only for an activated
        // session.
        if (session.hasSession()) {
            UpdateManager updater = this.updater;
            updater.executor.execute(new UpdateCheckTask(updater, 0));
        }
    }

    /**
     * Tears everything down: the dialog, network monitor, queued callbacks, socket, pairing
     * worker, both executors and the update manager's dialogs and handler.
     */
    @Override
    public final void onDestroy() {
        Dialog dialog = permissionDialog;
        if (dialog != null)
            dialog.dismiss();
        NetworkMonitor monitor = networkMonitor;
        if (monitor != null)
            monitor.unregister();
        // Passing null removes every queued runnable and message on mainHandler, including
        // devicesTask and statusTask.
        mainHandler.removeCallbacksAndMessages(null);
        cancelEventsSocket();
        PairingTask worker = pollWorker;
        // Unlike onPause, the worker is also discarded and its executor shut down, since the
        // activity will not resume.
        if (worker != null) {
            worker.discarded = true;
            worker.cancel();
            worker.executor.shutdownNow();
        }
        // shutdownNow stops new submissions; the cancel helpers check isShutdown before
        // submitting.
        executor.shutdownNow();
        UpdateManager updater = this.updater;
        if (updater != null) {
            updater.destroyed = true;
            updater.dismissProgressDialog();
            Dialog updateDialog = updater.installDialog;
            if (updateDialog != null)
                updateDialog.dismiss();
            updater.executor.shutdownNow();
            updater.mainHandler.removeCallbacksAndMessages(null);
        }
        super.onDestroy();
    }

    /**
     * Stops background activity while the user is away, except the pairing worker, which is only
     * paused.
     */
    @Override
    public final void onPause() {
        // resumed is cleared first, so callbacks that arrive during the rest of this method see
        // the activity as paused.
        resumed = false;
        // Pending requests are cancelled before the activity leaves the foreground, and each
        // cancel reports its open request.
        cancelPendingAuth();
        cancelPendingConnect();
        NetworkMonitor monitor = networkMonitor;
        if (monitor != null)
            monitor.unregister();
        mainHandler.removeCallbacks(devicesTask);
        mainHandler.removeCallbacks(statusTask);
        cancelEventsSocket();
        PairingTask worker = pollWorker;
        // The worker is only cancelled here, not shut down or marked discarded. onResume can
        // therefore restart its polling if it has not finished.
        if (worker != null)
            worker.cancel();
        // The global reference is cleared only if it still points to this activity, so another
        // activity that set it is not affected.
        if (Logger.activeActivity == this)
            Logger.activeActivity = null;
        // A running projection service is told to update its dialog with the value true.
        ProjectionService service = ProjectionService.instance;
        if (service != null) {
            CaptureSession prompter = service.signalingLink;
            if (prompter != null)
                prompter.updateDialog(true);
        }
        UpdateManager updater = this.updater;
        if (updater != null) {
            updater.resumed = false;
            updater.dismissProgressDialog();
        }
        super.onPause();
    }

    /**
     * Restarts what onPause stopped and rechecks session, status, devices, socket, update prompts
     * and pairing.
     */
    @Override
    public final void onResume() {
        super.onResume();
        resumed = true;
        Logger.activeActivity = this;
        // If the session ended while the activity was away, the activation page replaces the
        // current page.
        if (wasLoggedIn && !session.hasSession())
            showActivationPage();
        // wasLoggedIn is refreshed after the check above so the next resume compares against the
        // current state.
        wasLoggedIn = session.hasSession();
        NetworkMonitor monitor = networkMonitor;
        if (monitor != null)
            monitor.register();
        // Runs before devicesTask and startEventsSocket so that any pending control grant is
        // handled first.
        refreshStatus();
        mainHandler.removeCallbacks(devicesTask);
        mainHandler.post(devicesTask);
        // Presence is started if enabled, and a DeferredAction with the application context is
        // posted on that service's handler.
        DevicePresenceService.startIfEnabled(this);
        Context applicationContext = getApplicationContext();
        DevicePresenceService.mainHandler.post(new DeferredAction(applicationContext, 1));
        startEventsSocket();
        ProjectionService service = ProjectionService.instance;
        if (service != null) {
            CaptureSession prompter = service.signalingLink;
            if (prompter != null)
                service.mainHandler.post(new TargetRunnable(prompter, 0));
        }
        UpdateManager updater = this.updater;
        if (updater != null) {
            updater.resumed = true;
            if (updater.downloadFinished)
                updater.promptInstall();
            else if (updater.progressRequested)
                updater.showProgressDialog();
        }
        PairingTask worker = pollWorker;
        // Polling restarts only for a worker that was neither discarded (set by
        // setupHeader and onDestroy) nor finished. Remove before post avoids a double-queued poll.
        if (worker != null && !worker.discarded && !worker.approved) {
            worker.active = true;
            Handler workerHandler = worker.handler;
            PollRunnable pollTask = worker.pollTask;
            workerHandler.removeCallbacks(pollTask);
            workerHandler.post(pollTask);
        }
        // History is reloaded in case codes were saved while paused; it does nothing outside the
        // access-code tab.
        refreshHistory();
        if (session.hasSession()) {
            String token = session.getToken();
            executor.execute(new MainActionTask(this, token, 2));
        }
        // checkingText is set only on the activation page, so activation is rechecked only there.
        if (checkingText != null) {
            mainHandler.removeCallbacks(statusTask);
            mainHandler.post(statusTask);
        }
    }

    /**
     * Adds a 22dp tinted icon at the start of a text field.
     */
    public final void setIconDrawable(EditText field, int drawableRes) {
        // mutate gives this field its own drawable state, so the tint does not change other uses
        // of the same resource.
        Drawable icon = getDrawable(drawableRes).mutate();
        icon.setTint(-9207658);
        icon.setBounds(0, 0, UiHelper.dpToPx(this, 22), UiHelper.dpToPx(this, 22));
        field.setCompoundDrawables(icon, null, null, null);
        field.setCompoundDrawablePadding(UiHelper.dpToPx(this, 12));
    }

    /**
     * Signs out: it stops both services, closes the socket, clears the session and shows the
     * activation page.
     */
    public final void logout() {
        cancelPendingConnect();
        // Server and token are read before clearSession, so the task submitted at the end still
        // has them.
        String server = session.getServerUrl();
        String token = session.getToken();
        stopService(new Intent(this, DevicePresenceService.class));
        stopService(new Intent(this, ProjectionService.class));
        refreshStatus();
        cancelEventsSocket();
        // The socket is closed before the session is cleared, so it cannot reopen using the old
        // token.
        session.clearSession();
        devices = new JSONArray();
        wasLoggedIn = false;
        mainHandler.removeCallbacks(devicesTask);
        showActivationPage();
        // With an empty token, no final request is sent.
        if (!token.isEmpty())
            executor.execute(new UiEventTask(server, token, 9));
    }

    public final void showMessage(String title, String message) {
        new DialogBuilder(this).setTitle(title).setMessage(message).setPositiveButton("知道了", null).show();
    }

    /**
     * Creates the progress dialog helper on first use and reuses it afterwards. The cancel methods
     * dismiss it only if it was ever created.
     */
    public final RequestProgressDialog getDialogHelper() {
        if (dialogHelper == null)
            dialogHelper = new RequestProgressDialog(this);
        return dialogHelper;
    }

    /**
     * An empty identity on this device never matches, so a device entry with an empty
     * "deviceIdentity" is not taken for this phone.
     */
    public final boolean isSelfDevice(JSONObject device) {
        return !session.deviceIdentity.isEmpty()
                && session.deviceIdentity.equals(device.optString("deviceIdentity"));
    }
}
