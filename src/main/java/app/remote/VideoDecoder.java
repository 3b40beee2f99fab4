/*
 * The controller's video decoder. FrameParser hands it each H.264 access unit from the view
 * socket's reader thread; it feeds them to a MediaCodec that renders into the video view's surface.
 * DeferredAction kind 5 drains the codec's output on the shared scheduler. A new output size goes
 * to ResolutionUpdateTask, a codec failure to UiEventTask mode 4. Every method runs under the
 * decoder's lock, so closing never overlaps a frame or a drain.
 */
package app.remote;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.SystemClock;
import android.view.Surface;

import com.daldalia.airmirror.ControllerActivity;

import java.nio.ByteBuffer;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public final class VideoDecoder implements FrameSubmitter {
    public final ControllerActivity activity;
    public final Surface surface;
    public final MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
    public final ScheduledFuture<?> drainTask;
    public MediaCodec codec;
    public int width;
    public int height;
    public boolean closed;
    public int decodedFrames;
    public long statsTime = SystemClock.elapsedRealtime();

    public VideoDecoder(ControllerActivity activity, Surface surface) {
        this.activity = activity;
        this.surface = surface;
        this.drainTask = WebSocketClient.scheduler.scheduleWithFixedDelay(new DeferredAction(this, 5), 20L, 20L, TimeUnit.MILLISECONDS);
    }

    @Override
    public final synchronized void submitFrame(byte[] payload, int width, int height, long timestamp, boolean keyFrame) {
        if (this.closed) {
            return;
        }
        try {
            // A codec starts at a key frame (the codec config comes as one); a new size starts a
            // new codec. Frames before that cannot be decoded and are dropped.
            if (this.codec == null || width != this.width || height != this.height) {
                if (!keyFrame) {
                    return;
                }
                releaseCodec();
                MediaCodec newCodec = MediaCodec.createDecoderByType("video/avc");
                this.codec = newCodec;
                newCodec.configure(MediaFormat.createVideoFormat("video/avc", width, height), this.surface, null, 0);
                newCodec.start();
                this.width = width;
                this.height = height;
            }
            int index = this.codec.dequeueInputBuffer(10000L);
            if (index < 0) {
                Logger.log("解码器繁忙，丢弃一帧");
                return;
            }
            ByteBuffer input = this.codec.getInputBuffer(index);
            input.clear();
            input.put(payload);
            // NAL type 7 (SPS) after the start code marks the codec config.
            int start = payload.length > 4 && payload[2] == 1 ? 3 : 4;
            boolean config = payload.length > start && (payload[start] & 31) == 7;
            this.codec.queueInputBuffer(index, 0, payload.length, timestamp, config ? MediaCodec.BUFFER_FLAG_CODEC_CONFIG : keyFrame ? MediaCodec.BUFFER_FLAG_KEY_FRAME : 0);
            drainOutput();
        } catch (Exception e) {
            fail(e);
        }
    }

    /** Renders every decoded frame that is ready; callers hold the lock. */
    public final void drainOutput() {
        MediaCodec current = this.codec;
        if (current == null) {
            return;
        }
        try {
            while (true) {
                int index = current.dequeueOutputBuffer(this.info, 0L);
                if (index == MediaCodec.INFO_TRY_AGAIN_LATER) {
                    return;
                }
                if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    MediaFormat format = current.getOutputFormat();
                    // The crop rectangle, where the codec gives one, is the visible picture.
                    int w = format.containsKey("crop-right") ? format.getInteger("crop-right") - format.getInteger("crop-left") + 1 : format.getInteger(MediaFormat.KEY_WIDTH);
                    int h = format.containsKey("crop-bottom") ? format.getInteger("crop-bottom") - format.getInteger("crop-top") + 1 : format.getInteger(MediaFormat.KEY_HEIGHT);
                    this.activity.handler.post(new ResolutionUpdateTask(this.activity, w, h));
                } else if (index >= 0) {
                    current.releaseOutputBuffer(index, this.info.size > 0);
                    this.decodedFrames++;
                }
            }
        } catch (Exception e) {
            fail(e);
        }
    }

    public final void logStats() {
        long now = SystemClock.elapsedRealtime();
        if (now - this.statsTime >= 5000L) {
            if (this.decodedFrames > 0) {
                Logger.log("画面解码 " + this.decodedFrames + " 帧，" + this.width + "×" + this.height);
            }
            this.decodedFrames = 0;
            this.statsTime = now;
        }
    }

    public final synchronized void close() {
        this.closed = true;
        this.drainTask.cancel(false);
        releaseCodec();
    }

    private void releaseCodec() {
        MediaCodec old = this.codec;
        this.codec = null;
        if (old == null) {
            return;
        }
        try {
            old.stop();
        } catch (RuntimeException ignored) {
        }
        old.release();
    }

    private void fail(Exception e) {
        if (this.closed) {
            return;
        }
        close();
        this.activity.handler.post(new UiEventTask(this.activity, e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName(), 4));
    }
}
