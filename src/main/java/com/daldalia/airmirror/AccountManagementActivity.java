package com.daldalia.airmirror;

import app.remote.ActionClickListener;
import app.remote.AdminWebChromeClient;
import app.remote.AdminWebViewClient;
import app.remote.AuthPollTask;
import app.remote.AuthStepTask;
import app.remote.DeviceSession;
import app.remote.PollRunnable;
import app.remote.UiHelper;
import app.remote.WebRequestBridge;
import app.remote.WebSocketClient;

import com.daldalia.remotelink.R;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * 其他设备: the account's devices, managed in a bundled web page once the owner has confirmed this
 * device by e-mail. loginToken is the login token, token the management grant that expires at
 * grantExpiresAt, and code the open e-mail challenge.
 */
public class AccountManagementActivity extends Activity {
    public DeviceSession identity;
    public String loginToken = "";
    public String token = "";
    public long grantExpiresAt;
    public String code = "";
    public int generation;
    public WebSocketClient socket;
    public boolean resumed;
    public boolean destroyed;
    public boolean sending;
    public boolean requested;
    public final Handler handler = new Handler(Looper.getMainLooper());
    public final ExecutorService executor = Executors.newFixedThreadPool(2);
    public final PollRunnable pollTask = new PollRunnable(this, 0);
    public WebView webView;
    public View formLayout;
    public Button resendButton;
    public TextView statusText;

    @Override
    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        identity = new DeviceSession(this);
        loginToken = identity.getToken();
        LinearLayout root = UiHelper.createColumn(this, 0);
        root.setBackgroundColor(UiHelper.resolveThemeColor(this, R.attr.familyBackground));
        LinearLayout header = UiHelper.createTitleBar(this, "其他设备", new ActionClickListener(this, 0));
        root.addView(header);
        LinearLayout form = UiHelper.createColumn(this, 0);
        LinearLayout card = UiHelper.addCard(this, form, 20);
        TextView title = UiHelper.createTextView(this, "邮箱验证", 17, 0xFF223047);
        title.setTypeface(null, Typeface.BOLD);
        card.addView(title);
        statusText = UiHelper.createTextView(this, "", 14, -9207658);
        statusText.setPadding(0, UiHelper.dpToPx(this, 8), 0, 0);
        card.addView(statusText);
        resendButton = UiHelper.createButton(this, "重新发送验证邮件", false);
        resendButton.setOnClickListener(new ActionClickListener(this, 1));
        card.addView(resendButton);
        formLayout = form;
        root.addView(form);
        webView = new WebView(this);
        webView.setVisibility(View.GONE);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new AdminWebViewClient(this));
        webView.setWebChromeClient(new AdminWebChromeClient(this));
        // portal.js calls AdminBridge.request(id, path, body).
        webView.addJavascriptInterface(new WebRequestBridge(this), "AdminBridge");
        root.addView(webView, new LinearLayout.LayoutParams(-1, 0, 1));
        setContentView(root);
        sendVerificationEmail();
    }

    /**
     * Asks the server to e-mail the owner a confirmation for this device. A grant still held
     * (expired or refused) and the open challenge are dropped first, so the form shows again
     * until the new e-mail is confirmed.
     */
    public final void sendVerificationEmail() {
        if (sending || destroyed) return;
        if (!token.isEmpty()) {
            token = "";
            grantExpiresAt = 0;
            webView.setVisibility(View.GONE);
            formLayout.setVisibility(View.VISIBLE);
        }
        if (!code.isEmpty()) {
            executor.execute(new AuthPollTask(this, code, 0));
            code = "";
        }
        sending = true;
        resendButton.setEnabled(false);
        showStatus("正在发送验证邮件…", false);
        executor.execute(new AuthStepTask(this, 0));
    }

    public static void tryVerify(AccountManagementActivity activity) {
        if (activity.destroyed || !activity.token.isEmpty() || activity.code.isEmpty() || activity.requested) return;
        activity.requested = true;
        activity.executor.execute(new AuthPollTask(activity, activity.code, 1));
    }

    /** The login was replaced or has expired: management ends with the page. */
    public final void onSessionExpired() {
        if (destroyed) return;
        token = "";
        Toast.makeText(this, "登录已失效，请重新登录。", Toast.LENGTH_LONG).show();
        finish();
    }

    public final void showStatus(String text, boolean error) {
        statusText.setText(text);
        statusText.setTextColor(error ? UiHelper.accentColor : -9207658);
    }

    /** This device's description, which the owner checks in the e-mail. */
    public final JSONObject buildDeviceJson() throws Exception {
        return identity.buildActivationPayload(false);
    }

    @Override
    public final void onResume() {
        super.onResume();
        resumed = true;
        handler.removeCallbacks(pollTask);
        handler.post(pollTask);
    }

    @Override
    public final void onPause() {
        resumed = false;
        handler.removeCallbacks(pollTask);
        closeSocket();
        super.onPause();
    }

    @Override
    public final void onDestroy() {
        destroyed = true;
        handler.removeCallbacksAndMessages(null);
        closeSocket();
        if (!code.isEmpty()) executor.execute(new AuthPollTask(this, code, 0));
        executor.shutdown();
        webView.destroy();
        super.onDestroy();
    }

    public final void closeSocket() {
        WebSocketClient client = socket;
        socket = null;
        if (client != null) client.close();
    }
}
