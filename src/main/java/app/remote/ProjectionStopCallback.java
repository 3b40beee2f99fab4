/*
 * Reacts to the system ending the media projection by warning the user and stopping mirroring in
 * the owning service.
 */
package app.remote;

import android.media.projection.MediaProjection;

import com.daldalia.airmirror.ProjectionService;

public final class ProjectionStopCallback
extends MediaProjection.Callback {
    public final ProjectionService service;

    public ProjectionStopCallback(ProjectionService service) {
        this.service = service;
    }

    @Override
    public final void onStop() {
        ToastHelper.showWarning("系统停止了屏幕录制");
        service.stopMirror();
    }
}
