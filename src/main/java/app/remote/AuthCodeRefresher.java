/*
 * Applies a newly issued access code only if the activity is not finishing, its session token
 * still equals the one captured at construction, and the passed code view is still the activity's
 * access-code view. When all three hold, it stores the code, displays it, clears the refresh
 * status and optionally shows a toast.
 */
package app.remote;

import android.widget.TextView;
import android.widget.Toast;

import com.daldalia.airmirror.MainActivity;

/** Shows a refreshed access code if the session and the displayed code view are still current. */
public final class AuthCodeRefresher implements Runnable {
    public final MainActivity activity; public final String sessionToken, newCode; public final TextView codeView, refreshView; public final boolean showToast;

    public AuthCodeRefresher(MainActivity activity, String sessionToken, TextView codeView, String newCode, TextView refreshView, boolean showToast) {
        this.activity = activity; this.sessionToken = sessionToken;
        this.codeView = codeView; this.newCode = newCode; this.refreshView = refreshView; this.showToast = showToast;
    }

    @Override public void run() {
        // A token mismatch means the session changed after this task was built, so the stale code
        // is dropped without any UI change.
        if (activity.isFinishing() || !sessionToken.equals(activity.session.getToken())) return;
        if (codeView == activity.accessCodeValue) {
            activity.accessCode = newCode;
            codeView.setText(newCode);
            activity.setStatusText(refreshView, "", false);
            if (showToast) Toast.makeText(activity, "授权码已刷新", Toast.LENGTH_SHORT).show();
        }
    }
}
