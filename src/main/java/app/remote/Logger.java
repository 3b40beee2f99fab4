/*
 * Writes each message to logcat under one tag, keeps the newest 300 in a shared list, then posts a
 * task to the main thread.
 */
package app.remote;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.daldalia.airmirror.MainActivity;

import java.util.ArrayList;

public abstract class Logger {
    public static final Handler mainHandler = new Handler(Looper.getMainLooper());
    public static final ArrayList<String> logLines = new ArrayList<>();

    public static volatile MainActivity activeActivity;

    public static void log(String message) {
        Log.i("FamilyRemote", message);
        // Other threads must lock logLines too; the loop drops the oldest entry, so a 301st
        // message removes index 0.
        synchronized (logLines) {
            logLines.add(message);
            while (logLines.size() > 300) {
                logLines.remove(0);
            }
        }
        mainHandler.post(new UiTask(0));
    }

    /**
     * A short message for the user, shown as a toast from any thread.
     */
    public static void showMessage(String message) {
        ToastHelper.show(message);
    }

    public static void postMessage(String message) {
        mainHandler.post(new DeferredAction(message, 7));
    }
}
