package app.remote;

import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

/**
 * The default-network callback of one NetworkMonitor. Every change is reduced to "has internet or
 * not" and handed to notifyState, which drops repeats.
 */
public final class NetworkWatcher extends ConnectivityManager.NetworkCallback {
    public final NetworkMonitor monitor;

    public NetworkWatcher(NetworkMonitor monitor) {
        this.monitor = monitor;
    }

    @Override
    public final void onAvailable(Network network) {
        monitor.activeNetwork = network;
        NetworkCapabilities capabilities = monitor.connectivityManager.getNetworkCapabilities(network);
        monitor.notifyState(capabilities != null
                && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET));
    }

    @Override
    public final void onCapabilitiesChanged(Network network, NetworkCapabilities capabilities) {
        monitor.activeNetwork = network;
        monitor.notifyState(capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET));
    }

    @Override
    public final void onLost(Network network) {
        // Only the loss of the network in use counts; another one going away changes nothing.
        if (network.equals(monitor.activeNetwork)) {
            monitor.activeNetwork = null;
            monitor.notifyState(false);
        }
    }
}
