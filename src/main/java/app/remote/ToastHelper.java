package app.remote;

import android.content.Context;
import android.widget.Toast;

import com.daldalia.airmirror.DevicePresenceService;

import org.json.JSONObject;

/**
 * Short messages from any thread. Each one is posted to the main looper and shown there with the
 * given context, or without one on the open MainActivity or the running presence service.
 */
public final class ToastHelper implements Runnable {
    public final Context context;
    public final String message;
    public final int duration;

    public ToastHelper(Context context, String message, int duration) {
        this.context = context;
        this.message = message;
        this.duration = duration;
    }

    public static void show(String message) {
        Logger.mainHandler.post(new ToastHelper(null, message, Toast.LENGTH_SHORT));
    }

    public static void showWarning(String message) {
        Logger.mainHandler.post(new ToastHelper(null, message, Toast.LENGTH_LONG));
    }

    /**
     * A server "toast" message carries its text in "message"; one without text shows nothing.
     */
    public static void showFromJson(Context context, JSONObject json) {
        String text = json.optString("message");
        if (!text.isEmpty())
            Logger.mainHandler.post(new ToastHelper(context, text, Toast.LENGTH_SHORT));
    }

    @Override
    public final void run() {
        Context target = context != null ? context
                : Logger.activeActivity != null ? Logger.activeActivity : DevicePresenceService.instance;
        if (target == null) {
            Logger.log(message);
            return;
        }
        Toast.makeText(target.getApplicationContext(), message, duration).show();
    }
}
