/*
 * Applies two kinds of results, chosen by mode, and acts only while the attempt number and the
 * session token still match. Mode 0 reports a failed device connect: it cancels the pending
 * connect and shows the described error in the status view and in the dialog helper. Any other
 * mode installs a new device list on the activity reached through a FrameParser and renders it
 * again.
 */
package app.remote;

import android.widget.TextView;

import com.daldalia.airmirror.MainActivity;

import org.json.JSONArray;
import org.json.JSONObject;

public final class DevicesChangedTask implements Runnable {
    public final int mode;
    /**
     * A MainActivity in mode 0; a FrameParser whose target is the activity in any other mode.
     */
    public final Object target;
    public final int generation;
    public final String clientId;
    /**
     * The connect exception in mode 0; the device JSONArray in any other mode.
     */
    public final Object payload;
    public final Object view;

    public DevicesChangedTask(Object target, int generation, String clientId, Object payload, Object view, int mode) {
        this.mode = mode;
        this.target = target;
        this.generation = generation;
        this.clientId = clientId;
        this.payload = payload;
        this.view = view;
    }

    @Override public final void run() {
        switch (mode) {
            case 0: {
                MainActivity activity = (MainActivity)target;
                int connectSeq = activity.connectSeq;
                int generation = this.generation;
                if (generation == connectSeq && this.clientId.equals(activity.session.getToken())) {
                    activity.cancelPendingConnect();
                    TextView statusView = (TextView) this.view;
                    String err = NetworkUtils.describeError(activity, (Exception)this.payload);
                    activity.setStatusText(statusView, err, true);
                    activity.getDialogHelper().showResult(err);
                }
                break;
            }
            default: {
                MainActivity activity = (MainActivity)((FrameParser)target).target;
                int sessionSeq = activity.sessionSeq;
                int generation = this.generation;
                if (generation == sessionSeq && this.clientId.equals(activity.session.getToken())) {
                    JSONArray devices = (JSONArray)this.payload;
                    // A null device list leaves the revision, the stored list and the view
                    // unchanged.
                    if (devices != null) {
                        JSONObject json = (JSONObject)this.view;
                        // A reply without a revision is stored as -1.
                        activity.pendingStamp = json.optLong("revision", -1L);
                        activity.devices = devices;
                        activity.renderDevices(devices);
                    }
                }
                break;
            }
        }
    }
}
