/*
 * Connects to a listed device and applies the server's answer, using one class with two branches.
 * Branch 0 posts the blocking connect request for the device id and request id. It hands the reply
 * to a branch 1 instance on activity.mainHandler, or hands a DevicesChangedTask mode 0 on failure.
 * Branch 1 first checks that the attempt is still current. A current pending reply schedules a
 * ResponseTask, and a current final reply clears the pending state, merges the device details and
 * opens ControllerActivity. A pending reply that is no longer current goes to DeviceAuthTask on
 * the executor.
 */
package app.remote;

import android.content.Intent;
import android.os.Handler;
import android.widget.TextView;

import com.daldalia.airmirror.ControllerActivity;
import com.daldalia.airmirror.MainActivity;

import java.util.concurrent.ExecutorService;

import org.json.JSONException;
import org.json.JSONObject;

public final class ConnectTask implements Runnable {
    public final int branch;
    public final MainActivity activity;
    public final int generation;
    /**
     * The request id in branch 0; the session token in branch 1.
     */
    public final String accessToken;
    public final JSONObject device;
    /**
     * The token string in branch 0; the listed device JSON in branch 1.
     */
    public final Object connectInfo;
    public final TextView statusView;

    /**
     * run reads the accessToken argument as the request id and the connectInfo argument as the
     * token.
     */
    public ConnectTask(MainActivity activity, JSONObject device, String accessToken, String connectInfo, int generation, TextView statusView) {
        this.branch = 0;
        this.activity = activity;
        this.device = device;
        this.accessToken = accessToken;
        this.connectInfo = connectInfo;
        this.generation = generation;
        this.statusView = statusView;
    }

    public ConnectTask(MainActivity activity, int generation, String accessToken, JSONObject device, JSONObject connectInfo, TextView statusView) {
        this.branch = 1;
        this.activity = activity;
        this.generation = generation;
        this.accessToken = accessToken;
        this.device = device;
        this.connectInfo = connectInfo;
        this.statusView = statusView;
    }

    @Override public final void run() {
        switch (branch) {
            case 0: {
                JSONObject device0 = device;
                String requestId = this.accessToken;
                String token = (String)this.connectInfo;
                int generation0 = generation;
                TextView statusView0 = statusView;
                MainActivity activity0 = activity;
                Handler handler = activity0.mainHandler;
                try {
                    JSONObject req = activity0.session.buildRegistrationPayload().put("device", device0.optString("id")).put("request", requestId);
                    JSONObject response = NetworkUtils.postJson(activity0.session.getServerUrl(), "/api/devices/connect", token, req, "");
                    // The token used for the request travels with the reply, so branch 1 can
                    // compare it with the current session token.
                    handler.post(new ConnectTask(activity0, generation0, token, response, device0, statusView0));
                }
                catch (Exception exc) {
                    handler.post(new DevicesChangedTask(activity0, generation0, token, exc, statusView0, 0));
                }
            } break;

            case 1: {
                int connectSeq = activity.connectSeq;
                // In this branch the device field holds the server's response and connectInfo the listed device.
                JSONObject response = device;
                JSONObject listedDevice = (JSONObject)this.connectInfo;
                String token = accessToken;
                // A different attempt number, a changed token, or an activity that is paused or
                // finishing makes the reply stale.
                if (generation != connectSeq || !token.equals(activity.session.getToken()) || !activity.resumed || activity.isFinishing()) {
                    if (!response.optBoolean("pending")) {
                        break;
                    }
                    String requestId = response.optString("request");
                    ExecutorService executor = activity.executor;
                    if (!executor.isShutdown()) {
                        executor.execute(new DeviceAuthTask(activity, token, listedDevice, requestId));
                    }
                    break;
                } else if (response.optBoolean("pending")) {
                    activity.pendingConnectRequestId = response.optString("request");
                    activity.setStatusText(statusView, "等待对方确认连接…", false);
                    // The retry carries the same generation, so it stays tied to this connect
                    // attempt.
                    ResponseTask statusEventTask = new ResponseTask(activity, listedDevice, generation);
                    activity.pendingConnectTask = statusEventTask;
                    activity.mainHandler.postDelayed(statusEventTask, 1000L);
                    break;
                } else {
                    activity.connecting = false;
                    activity.pendingConnectRequestId = "";
                    activity.pendingDevice = null;
                    RequestProgressDialog dialogHelper = activity.dialogHelper;
                    if (dialogHelper != null) {
                        dialogHelper.dismiss();
                    }
                    try {
                        // Copy the reported device details onto the listed device entry.
                        String[] keys = new String[]{"name", "model", "manufacturer", "osVersion", "appVersion", "controlEnabled", "deviceIdentity", "online", "sharing"};
                        // Only keys present in the reply are copied, overwriting the listed
                        // values. A JSONException stops the copy part way, but the controller
                        // still opens.
                        for (int index = 0; index < 9; ++index) {
                            final String key = keys[index];
                            if (response.has(key)) {
                                listedDevice.put(key, response.get(key));
                            }
                        }
                    }
                    catch (JSONException ignored) {}
                    // The device extra comes from the listed entry's id, while the name, mode and
                    // identity come from the reply; mirror_only is true only for mode "mirror".
                    activity.startActivity(new Intent(activity, ControllerActivity.class).putExtra("device", listedDevice.optString("id")).putExtra("device_name", response.optString("name")).putExtra("mirror_only", "mirror".equals(response.optString("mode"))).putExtra("device_identity", response.optString("deviceIdentity")));
                    break;
                }
            }
        }
    }
}
