package app.remote;

import java.util.concurrent.ThreadFactory;

/** Makes daemon threads named after their kind; kind 1 is the shared WebSocket timer. */
public final class NamedThreadFactory implements ThreadFactory {
    public final int kind;

    public NamedThreadFactory(int kind) {
        this.kind = kind;
    }

    @Override
    public Thread newThread(Runnable runnable) {
        // Daemon threads never keep the process alive on their own.
        Thread thread = new Thread(runnable, this.kind == 1 ? "lm-ws-timer" : "lm-worker-" + this.kind);
        thread.setDaemon(true);
        return thread;
    }
}
