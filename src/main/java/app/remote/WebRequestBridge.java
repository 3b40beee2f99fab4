/*
 * JavaScript interface for the account page's WebView that passes page requests to the activity
 * executor. Each accepted call becomes a ResultTask carrying the bridge, the activity token at
 * call time, the path, the body and the message id.
 */
package app.remote;

import android.webkit.JavascriptInterface;

import com.daldalia.airmirror.AccountManagementActivity;

public final class WebRequestBridge {
    public final AccountManagementActivity activity;

    public WebRequestBridge(AccountManagementActivity activity) {
        this.activity = activity;
    }

    @JavascriptInterface
    public void request(String messageId, String path, String body) {
        // Calls are dropped silently unless the activity is alive with a token, the id is 1 to 8
        // digits, and the body is present and at most 12000 chars.
        if (!this.activity.destroyed && !this.activity.token.isEmpty() && messageId != null && messageId.matches("[0-9]{1,8}") && body != null && body.length() <= 12000) {
            // The token read at call time travels with the task, so later token changes do not
            // alter it.
            String bridgeToken = this.activity.token;
            this.activity.executor.execute(new ResultTask(this, bridgeToken, path, body, messageId, 0));
        }
    }
}
