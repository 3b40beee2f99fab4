/*
 * Runs one CaptureSession action chosen by mode: 0 shows the request dialog, and any other
 * value removes the overlay.
 */
package app.remote;

public final class TargetRunnable implements Runnable {
    public final int mode;
    public final CaptureSession target;

    public TargetRunnable(CaptureSession target, int mode) {
        this.mode = mode;
        this.target = target;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0:
                target.showRequestDialog();
                return;
            default:
                target.removeOverlay();
        }
    }
}
