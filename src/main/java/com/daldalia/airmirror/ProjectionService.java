package com.daldalia.airmirror;

import app.remote.CaptureSession;
import app.remote.DeviceAuthenticator;
import app.remote.DeviceSession;
import app.remote.Logger;
import app.remote.ProjectionMessageConsumer;
import app.remote.ProjectionServiceTask;
import app.remote.ProjectionStopCallback;
import app.remote.RemoteCommandHandler;
import app.remote.SystemBarHelper;
import app.remote.TimestampedBytes;
import app.remote.TokenBucket;
import app.remote.UiTask;
import app.remote.ViewerNotifier;
import app.remote.WebSocketClient;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.Configuration;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Surface;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Screen sharing: the capture consent's MediaProjection feeds a virtual display whose surface is
 * the input of an H.264 encoder; each encoded access unit goes to the relay's share socket as an
 * FRV1 message (the layout FrameParser reads), and the socket's commands come back through
 * RemoteCommandHandler.
 */
public final class ProjectionService extends Service {
    /** Long side, bit rate and frame rate for 流畅, 均衡, 清晰 and 自动 (the pref "quality"). */
    public static final int[] QUALITY_SIDES = {960, 1280, 1920, 1280};
    public static final int[] QUALITY_BITRATES = {1_500_000, 3_000_000, 6_000_000, 3_000_000};
    public static final int[] QUALITY_FRAME_RATES = {30, 30, 24, 30};
    /** 自动 moves the bit rate between these bounds. */
    public static final int AUTO_MIN_BITRATE = 800_000;
    public static final int AUTO_MAX_BITRATE = 6_000_000;

    /** Read off the main thread by the socket and dialog code. */
    public static volatile boolean running;
    public static volatile ProjectionService instance;

    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public final Object encoderLock = new Object();
    public final MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
    public volatile WebSocketClient wsClient;
    public PowerManager.WakeLock wakeLock;
    public CaptureSession signalingLink;
    public int viewerCount;
    public ViewerNotifier notifier;
    public MediaProjection projection;
    public ProjectionStopCallback stopCallback;
    public VirtualDisplay virtualDisplay;
    public MediaCodec encoder;
    public HandlerThread encoderThread;
    public Handler encoderHandler;
    public ProjectionServiceTask qualityTask;
    public int quality;
    public int maxSide;
    public int bitrate;
    public int frameRate;
    public int width;
    public int height;
    /** SPS/PPS from the encoder; sent before the next key frame while configPending is set. */
    public volatile byte[] codecConfig;
    public volatile boolean configPending = true;

    /** After the remote-control setting changes, the share socket and the user hear of it. */
    public static void refreshStream() {
        ProjectionService service = instance;
        if (service != null && running) {
            service.mainHandler.post(new ProjectionServiceTask(service, 1));
        }
    }

    /** Moves every finished access unit to the socket, then checks again shortly. */
    public static void drainEncoder(ProjectionService service) {
        if (!running) {
            return;
        }
        synchronized (service.encoderLock) {
            MediaCodec codec = service.encoder;
            MediaCodec.BufferInfo info = service.bufferInfo;
            try {
                int index;
                while (codec != null && (index = codec.dequeueOutputBuffer(info, 0)) != MediaCodec.INFO_TRY_AGAIN_LATER) {
                    if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                        service.readCodecConfig(codec.getOutputFormat());
                        continue;
                    }
                    if (index < 0) {
                        continue;
                    }
                    ByteBuffer buffer = codec.getOutputBuffer(index);
                    byte[] data = new byte[info.size];
                    if (buffer != null) {
                        buffer.position(info.offset);
                        buffer.get(data, 0, info.size);
                    }
                    codec.releaseOutputBuffer(index, false);
                    if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                        service.codecConfig = data;
                        service.configPending = true;
                    } else if (data.length > 0) {
                        service.sendVideo(data, info.presentationTimeUs, (info.flags & MediaCodec.BUFFER_FLAG_KEY_FRAME) != 0);
                    }
                }
            } catch (IllegalStateException e) {
                // The codec is being replaced or released; the next round reads the new one.
            }
        }
        Handler handler = service.encoderHandler;
        if (running && handler != null) {
            handler.postDelayed(new ProjectionServiceTask(service, 2), 5L);
        }
    }

    /**
     * 自动 only, every 2 s: a backlog on the share socket (more queued than the bucket's low water,
     * or a dropped backlog) lowers the bit rate by a quarter; an empty queue with tokens to spare
     * raises it by a tenth.
     */
    public static void adjustQuality(ProjectionService service) {
        if (!running || service.quality != 3) {
            return;
        }
        WebSocketClient client = service.wsClient;
        if (client != null && client.connected) {
            boolean congested;
            boolean idle;
            synchronized (client.pendingFrames) {
                TokenBucket bucket = client.rateLimit;
                congested = client.backlogDropped || (bucket != null && client.pendingBytes > bucket.lowWater);
                idle = client.pendingBytes == 0 && bucket != null && bucket.tokens >= bucket.lowWater;
            }
            int next = congested ? Math.max(AUTO_MIN_BITRATE, service.bitrate * 3 / 4)
                    : idle ? Math.min(AUTO_MAX_BITRATE, service.bitrate * 11 / 10) : service.bitrate;
            if (next != service.bitrate) {
                service.setBitrate(next);
            }
        }
        service.mainHandler.postDelayed(service.qualityTask, 2000L);
    }

    @Override
    public final IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public final void onCreate() {
        super.onCreate();
        notifier = new ViewerNotifier(this);
        qualityTask = new ProjectionServiceTask(this, 3);
        wakeLock = getSystemService(PowerManager.class).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "remote:projection");
        // Renewals call acquire again, which must not stack up holds.
        wakeLock.setReferenceCounted(false);
    }

    @Override
    public final int onStartCommand(Intent intent, int flags, int startId) {
        if (intent == null || !"com.daldalia.airmirror.START".equals(intent.getAction())) {
            return START_NOT_STICKY;
        }
        // Every start through startForegroundService has to enter the foreground, even a repeated one.
        Notification notification = buildNotification();
        if (Build.VERSION.SDK_INT >= 29) {
            SystemBarHelper.startForegroundCompat(this, notification);
        } else {
            startForeground(10, notification);
        }
        if (running) {
            return START_NOT_STICKY;
        }
        Intent data = intent.getParcelableExtra("data");
        MediaProjection mediaProjection = data == null ? null
                : getSystemService(MediaProjectionManager.class).getMediaProjection(intent.getIntExtra("code", 0), data);
        if (mediaProjection == null) {
            Logger.log("屏幕录制授权无效，共享未开启");
            stopMirror();
            return START_NOT_STICKY;
        }
        projection = mediaProjection;
        stopCallback = new ProjectionStopCallback(this);
        mediaProjection.registerCallback(stopCallback, mainHandler);
        instance = this;
        running = true;
        wakeLock.acquire(900_000L);
        mainHandler.postDelayed(new ProjectionServiceTask(this, 4), 840_000L);
        encoderThread = new HandlerThread("remote-encoder");
        encoderThread.start();
        encoderHandler = new Handler(encoderThread.getLooper());
        applyConfig(new DeviceSession(this));
        adjustResolution();
        if (!running) {
            return START_NOT_STICKY;
        }
        encoderHandler.post(new ProjectionServiceTask(this, 2));
        mainHandler.post(new ProjectionServiceTask(this, 6));
        Logger.mainHandler.post(new UiTask(1));
        Logger.log("屏幕共享已开启");
        return START_NOT_STICKY;
    }

    @Override
    public final void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // A rotated screen is captured at its new orientation.
        if (running) {
            mainHandler.post(new ProjectionServiceTask(this, 5));
        }
    }

    @Override
    public final void onDestroy() {
        release();
        super.onDestroy();
    }

    /** Ends sharing, whoever asks: the user, the system, or a session that is gone. */
    public final void stopMirror() {
        release();
        stopSelf();
    }

    /** Picks size, bit rate and frame rate from the quality setting. */
    public final void applyConfig(DeviceSession session) {
        quality = session.getQuality();
        maxSide = QUALITY_SIDES[quality];
        frameRate = QUALITY_FRAME_RATES[quality];
        mainHandler.removeCallbacks(qualityTask);
        setBitrate(QUALITY_BITRATES[quality]);
        if (quality == 3) {
            mainHandler.postDelayed(qualityTask, 2000L);
        }
    }

    /**
     * Sizes the capture to the screen as it is now, scaled so its long side fits maxSide, and
     * restarts the encoder when the size changed; the virtual display follows onto the new
     * surface.
     */
    public final void adjustResolution() {
        if (!running || projection == null) {
            return;
        }
        DisplayMetrics metrics = new DisplayMetrics();
        getSystemService(DisplayManager.class).getDisplay(Display.DEFAULT_DISPLAY).getRealMetrics(metrics);
        float scale = Math.min(1f, (float) maxSide / Math.max(metrics.widthPixels, metrics.heightPixels));
        int newWidth = Math.max(2, Math.round(metrics.widthPixels * scale) & ~1);
        int newHeight = Math.max(2, Math.round(metrics.heightPixels * scale) & ~1);
        boolean failed = false;
        synchronized (encoderLock) {
            if (encoder != null && newWidth == width && newHeight == height) {
                return;
            }
            width = newWidth;
            height = newHeight;
            releaseEncoder();
            try {
                MediaFormat format = MediaFormat.createVideoFormat("video/avc", width, height);
                format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
                format.setInteger(MediaFormat.KEY_BIT_RATE, bitrate);
                format.setInteger(MediaFormat.KEY_FRAME_RATE, frameRate);
                format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 2);
                // A still screen keeps producing frames, so a viewer that joins sees it.
                format.setLong(MediaFormat.KEY_REPEAT_PREVIOUS_FRAME_AFTER, 200_000L);
                MediaCodec codec = MediaCodec.createEncoderByType("video/avc");
                codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
                Surface surface = codec.createInputSurface();
                codec.start();
                encoder = codec;
                codecConfig = null;
                configPending = true;
                if (virtualDisplay == null) {
                    virtualDisplay = projection.createVirtualDisplay("遥应屏幕共享", width, height, metrics.densityDpi,
                            DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, surface, null, null);
                } else {
                    virtualDisplay.setSurface(surface);
                    virtualDisplay.resize(width, height, metrics.densityDpi);
                }
            } catch (IOException | RuntimeException e) {
                Logger.log("屏幕编码启动失败：" + e.getMessage());
                failed = true;
            }
        }
        if (failed) {
            stopMirror();
            return;
        }
        Logger.log("共享画面 " + width + "×" + height + "，" + bitrate / 1000 + " kbps");
    }

    /** Opens the share socket on the relay, with a fresh prompter for its requests. */
    public final void connectRemote() {
        if (!running) {
            return;
        }
        DeviceSession session = new DeviceSession(this);
        if (!session.hasSession()) {
            stopMirror();
            return;
        }
        WebSocketClient old = wsClient;
        wsClient = null;
        if (old != null) {
            old.close();
        }
        if (signalingLink != null) {
            signalingLink.close();
        }
        signalingLink = new CaptureSession(this, new ProjectionMessageConsumer(this));
        WebSocketClient client = new WebSocketClient(session.getServerUrl().replaceFirst("^http", "ws") + "/share",
                session.getToken(), new DeviceAuthenticator(this), new RemoteCommandHandler(this));
        client.setRate(bitrate);
        wsClient = client;
        client.connect();
    }

    /** A viewer asked for a picture to start from: SPS/PPS and then a key frame. */
    public final void requestKeyFrame() {
        configPending = true;
        synchronized (encoderLock) {
            if (encoder != null) {
                Bundle params = new Bundle();
                params.putInt(MediaCodec.PARAMETER_KEY_REQUEST_SYNC_FRAME, 0);
                try {
                    encoder.setParameters(params);
                } catch (IllegalStateException ignored) {
                }
            }
        }
    }

    public final void setBitrate(int value) {
        bitrate = value;
        synchronized (encoderLock) {
            if (encoder != null) {
                Bundle params = new Bundle();
                params.putInt(MediaCodec.PARAMETER_KEY_VIDEO_BITRATE, value);
                try {
                    encoder.setParameters(params);
                } catch (IllegalStateException ignored) {
                }
            }
        }
        WebSocketClient client = wsClient;
        if (client != null) {
            client.setRate(value);
        }
    }

    /**
     * Queues one access unit on the share socket. While the sender has dropped a backlog only a
     * key frame can restart the picture, so other frames wait for it.
     */
    public final void sendVideo(byte[] data, long timestampUs, boolean keyFrame) {
        WebSocketClient client = wsClient;
        if (client == null || !client.connected || data.length > 2_097_152) {
            return;
        }
        synchronized (client.pendingFrames) {
            if (keyFrame) {
                client.backlogDropped = false;
            } else if (client.backlogDropped) {
                return;
            }
            byte[] config = codecConfig;
            if (keyFrame && configPending && config != null && config.length > 0) {
                configPending = false;
                queueMessage(client, frameMessage(config, width, height, timestampUs, true));
            }
            queueMessage(client, frameMessage(data, width, height, timestampUs, keyFrame));
        }
    }

    /** The FRV1 message: a 32-byte big-endian header, then the payload. */
    public static byte[] frameMessage(byte[] payload, int width, int height, long timestampUs, boolean keyFrame) {
        return ByteBuffer.allocate(32 + payload.length).putInt(0x46525631).putInt(payload.length).putLong(timestampUs)
                .putInt(width).putInt(height).putInt(keyFrame ? 1 : 0).putInt(0).put(payload).array();
    }

    /** Caller holds client.pendingFrames. Spends the message from the rate bucket as it goes. */
    private static void queueMessage(WebSocketClient client, byte[] message) {
        TokenBucket bucket = client.rateLimit;
        if (bucket != null) {
            long now = System.nanoTime();
            // The bucket refills at the bit rate (capacity is 1.5 s of it) up to its capacity.
            bucket.tokens = Math.min(bucket.capacity, bucket.tokens + (now - bucket.lastRefill) / 1e9 * bucket.capacity / 1.5) - message.length;
            bucket.lastRefill = now;
        }
        client.pendingFrames.addLast(new TimestampedBytes(message));
        client.pendingBytes += message.length;
    }

    public final void readCodecConfig(MediaFormat format) {
        ByteBuffer sps = format.getByteBuffer("csd-0");
        ByteBuffer pps = format.getByteBuffer("csd-1");
        if (sps == null) {
            return;
        }
        byte[] config = new byte[sps.remaining() + (pps == null ? 0 : pps.remaining())];
        sps.duplicate().get(config, 0, sps.remaining());
        if (pps != null) {
            pps.duplicate().get(config, sps.remaining(), pps.remaining());
        }
        codecConfig = config;
        configPending = true;
    }

    public final Notification buildNotification() {
        NotificationManager manager = getSystemService(NotificationManager.class);
        manager.createNotificationChannel(new NotificationChannel("screen_share", "屏幕共享", NotificationManager.IMPORTANCE_LOW));
        PendingIntent content = PendingIntent.getActivity(this, 10, new Intent(this, MainActivity.class),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        return new Notification.Builder(this, "screen_share")
                .setSmallIcon(getApplicationInfo().icon)
                .setContentTitle("遥应正在共享屏幕")
                .setContentText(viewerCount > 0 ? viewerCount + " 台设备正在查看这台手机" : "等待对方连接")
                .setContentIntent(content)
                .setOngoing(true)
                .build();
    }

    private void releaseEncoder() {
        synchronized (encoderLock) {
            MediaCodec codec = encoder;
            encoder = null;
            if (codec != null) {
                try {
                    codec.stop();
                } catch (IllegalStateException ignored) {
                }
                codec.release();
            }
        }
    }

    /** Tears everything down once; later calls find nothing left to do. */
    private void release() {
        if (instance == this) {
            instance = null;
            running = false;
        }
        mainHandler.removeCallbacksAndMessages(null);
        WebSocketClient client = wsClient;
        wsClient = null;
        if (client != null) {
            client.close();
        }
        if (signalingLink != null) {
            signalingLink.close();
            signalingLink = null;
        }
        releaseEncoder();
        if (virtualDisplay != null) {
            virtualDisplay.release();
            virtualDisplay = null;
        }
        MediaProjection mediaProjection = projection;
        projection = null;
        if (mediaProjection != null) {
            // Unregistered first, so stopping does not call back into stopMirror.
            mediaProjection.unregisterCallback(stopCallback);
            mediaProjection.stop();
        }
        if (encoderThread != null) {
            encoderThread.quitSafely();
            encoderThread = null;
            encoderHandler = null;
        }
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }
        viewerCount = 0;
        if (notifier != null) {
            notifier.releaseAll();
        }
        stopForeground(STOP_FOREGROUND_REMOVE);
        Logger.mainHandler.post(new UiTask(1));
    }
}
