/*
 * Asks the server for an access code off the main thread, then hands the outcome back through the
 * activity's main handler. It posts the device id, device secret and rotate flag with the given
 * token. A valid code goes to AuthCodeRefresher and any failure goes to ResultTask. Because it
 * sits in the finally block, a MainActivityTask with kind 0 is posted last in both cases.
 */
package app.remote;

import android.os.Handler;
import android.widget.TextView;

import com.daldalia.airmirror.MainActivity;

import java.io.IOException;

import org.json.JSONObject;

public final class AccessCodeRequestTask implements Runnable {
    public final MainActivity activity;
    public final String token;
    public final boolean rotate;
    public final TextView codeView;
    public final TextView hint;

    public AccessCodeRequestTask(MainActivity activity, String token, boolean rotate, TextView codeView, TextView hint) {
        this.activity = activity;
        this.token = token;
        this.rotate = rotate;
        this.codeView = codeView;
        this.hint = hint;
    }

    @Override
    public final void run() {
        String token = this.token;
        boolean rotate = this.rotate;
        TextView codeView = this.codeView;
        TextView hint = this.hint;
        MainActivity owner = this.activity;
        Handler handler = owner.mainHandler;
        try {
            JSONObject body = new JSONObject().put("device", owner.session.getDeviceId()).put("rotate", rotate).put("deviceSecret", owner.session.getDeviceSecret());
            String code = NetworkUtils.postJson(owner.session.getServerUrl(), "/api/access-codes", token, body, "").getString("code");
            // Only a reply of exactly nine ASCII digits is accepted. For example "123456789"
            // passes, while "12345678" or "12345678a" becomes an IOException and takes the error
            // path.
            if (!code.matches("[0-9]{9}")) {
                throw new IOException("授权码格式错误");
            }
            AuthCodeRefresher authCodeRefresher = new AuthCodeRefresher(owner, token, codeView, code, hint, rotate);
            handler.post(authCodeRefresher);
        } catch (Exception loadError) {
            handler.post(new ResultTask(owner, codeView, token, hint, loadError));
        } finally {
            handler.post(new MainActivityTask(owner, 0));
        }
    }
}
