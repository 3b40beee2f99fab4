/*
 * Tracks whether the default network offers internet access and reports each change to the
 * listener through a NetworkStateTask posted on the main looper. register computes and reports the
 * current state. It then subscribes networkCallback, a NetworkWatcher holding this monitor, with
 * callbacks delivered on the same handler; unregister undoes this. The registered flag makes a
 * repeated register or unregister call do nothing.
 */
package app.remote;

import android.content.Context;
import android.content.ContextWrapper;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Handler;
import android.os.Looper;

public final class NetworkMonitor {

    public final ConnectivityManager connectivityManager;
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public final ConnectivityListener listener;
    public final NetworkWatcher networkCallback = new NetworkWatcher(this);
    /**
     * stateKnown is false until the first report after each register, so that report is posted
     * even if it repeats the old value.
     */
    public boolean stateKnown;
    public boolean online;
    public boolean registered;
    public Network activeNetwork;

    public NetworkMonitor(ContextWrapper contextWrapper, ConnectivityListener listener) {
        connectivityManager = contextWrapper.getApplicationContext().getSystemService(ConnectivityManager.class);
        this.listener = listener;
    }

    // 检测当前网络是否可用
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager manager = context.getApplicationContext().getSystemService(ConnectivityManager.class);
        if (manager == null) {
            return false;
        }
        Network activeNetwork = manager.getActiveNetwork();
        if (activeNetwork != null) {
            NetworkCapabilities capabilities = manager.getNetworkCapabilities(activeNetwork);
            return capabilities != null && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        }
        return false;
    }

    // 反注册网络回调并清理资源
    public final void unregister() {
        if (!registered) {
            return;
        }
        registered = false;
        activeNetwork = null;
        ConnectivityManager localConnectivityManager = connectivityManager;
        if (localConnectivityManager != null) {
            localConnectivityManager.unregisterNetworkCallback(networkCallback);
        }
        // Drops any state report not yet run, so the listener hears nothing after unregistering;
        // the handler belongs to this monitor, so no other posts are affected.
        mainHandler.removeCallbacksAndMessages(null);
    }

    // 状态变更时更新并通知监听器
    public final void notifyState(boolean isOnline) {
        // Duplicate reports are suppressed, e.g. two offline reports in a row post once.
        if (stateKnown && online == isOnline) {
            return;
        }
        online = isOnline;
        stateKnown = true;
        mainHandler.post(new NetworkStateTask(this, isOnline));
    }

    // 注册网络回调并计算当前网络状态
    public final void register() {
        if (registered) {
            return;
        }
        registered = true;
        stateKnown = false;
        ConnectivityManager localConnectivityManager = connectivityManager;
        if (localConnectivityManager == null) {
            // Without the system service, offline is reported and no callback is subscribed,
            // though registered stays true.
            notifyState(false);
            return;
        }
        activeNetwork = localConnectivityManager.getActiveNetwork();
        boolean isOnline = activeNetwork != null;
        if (isOnline) {
            NetworkCapabilities capabilities = localConnectivityManager.getNetworkCapabilities(activeNetwork);
            // Online requires both an active network and the internet capability, the same test as
            // isNetworkAvailable.
            isOnline = capabilities != null && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        }
        notifyState(isOnline);
        localConnectivityManager.registerDefaultNetworkCallback(networkCallback, mainHandler);
    }
}
