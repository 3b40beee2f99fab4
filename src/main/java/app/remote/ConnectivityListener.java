package app.remote;

/**
 * Told by NetworkMonitor, on the main thread, whenever the device goes online or offline.
 */
public interface ConnectivityListener {
    void onNetworkChanged(boolean online);
}
