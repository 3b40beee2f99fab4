/*
 * Replaces the WebView's JavaScript confirm prompt with a native dialog built from DialogBuilder
 * on the admin activity.
 */
package app.remote;

import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.daldalia.airmirror.AccountManagementActivity;

public final class AdminWebChromeClient extends WebChromeClient {

    public final AccountManagementActivity activity;

    public AdminWebChromeClient(AccountManagementActivity accountManagementActivity) {
        this.activity = accountManagementActivity;
    }

    @Override // android.webkit.WebChromeClient
    public final boolean onJsConfirm(WebView webView, String url, String message, JsResult result) {
        // Each exit path (negative, positive or cancel) settles the JsResult exactly once, so the
        // page's confirm call gets an answer.
        new DialogBuilder(this.activity).setMessage(message).setNegativeButton("\u53d6\u6d88", new JsDialogClickListener(result, 0)).setPositiveButton("\u786e\u8ba4", new JsDialogClickListener(result, 1)).setOnCancelListener(new JsDialogCancelListener(result, 0)).show();
        // Returning true tells the WebView the app owns the result and will call confirm or cancel
        // itself.
        return true;
    }
}
