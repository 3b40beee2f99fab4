package app.remote;

/**
 * Delivers one online/offline change on the main looper. A monitor stopped in the meantime
 * reports nothing.
 */
public final class NetworkStateTask implements Runnable {
    public final NetworkMonitor monitor;
    public final boolean online;

    public NetworkStateTask(NetworkMonitor monitor, boolean online) {
        this.monitor = monitor;
        this.online = online;
    }

    @Override
    public final void run() {
        if (monitor.registered) {
            monitor.listener.onNetworkChanged(online);
        }
    }
}
