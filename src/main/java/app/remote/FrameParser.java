/*
 * Acts as a socket listener in two roles chosen by mode. Modes built from a host component parse
 * text status messages as JSON and route them by their type field. Each routed message becomes a
 * task posted on the host's handler, carrying the connection id and token. In mode 3 the target
 * field is a growing byte buffer instead: appendFrameData appends chunks, splits out complete
 * frames by their header, hands each payload to the FrameSubmitter and compacts the rest.
 */
package app.remote;

import android.content.ContextWrapper;

import com.daldalia.airmirror.DevicePresenceService;
import com.daldalia.airmirror.MainActivity;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// 帧数据/遥测解析工具类
public final class FrameParser implements ChannelListener {

    // 工作模式，决定各回调的处理方式
    public final int mode;
    // 连接模式下为宿主组件，解析模式下为数据缓冲区
    public Object target;
    // 连接序号，或缓冲区中已用的字节数
    public int count;
    /**
     * Holds the token string in connection mode, the FrameSubmitter in mode 3 and the
     * NetworkChangeHandler in mode 0. Each callback casts it to the type its mode expects.
     */
    public final Object param;

    /**
     * In connection mode, target is the host component, count is the connection id and param is
     * the token. Mode 1 expects a DevicePresenceService, and any other mode a MainActivity.
     */
    public FrameParser(ContextWrapper contextWrapper, int id, String token, int mode) {
        this.mode = mode;
        this.target = contextWrapper;
        this.count = id;
        this.param = token;
    }

    /**
     * The 64 KiB buffer starts empty, since count defaults to zero, and appendFrameData grows it
     * on demand.
     */
    public FrameParser(FrameSubmitter submitter) {
        this.mode = 3;
        this.target = new byte[65536];
        this.param = submitter;
    }

    public FrameParser(NetworkChangeHandler source) {
        this.mode = 0;
        this.target = new byte[1024];
        this.count = 0;
        this.param = source;
    }

    @Override
    public void onDisconnected(String message) {
        switch (this.mode) {
            // The disconnect message is passed on with the id and token here; the default branch
            // passes only the id and message.
            case 1:
                ((DevicePresenceService) this.target).handler.post(new EventTask(this, this.count, (String) this.param, message, 1));
                return;
            default:
                ((MainActivity) this.target).mainHandler.post(new SocketEventTask(this, this.count, message, 7));
                return;
        }
    }

    @Override
    public void onStatus(String message) {
        switch (this.mode) {
            case 1:
                // Text that is not valid JSON, and any type not listed below, is silently ignored.
                try {
                    JSONObject payload = new JSONObject(message);
                    boolean isToast = "toast".equals(payload.optString("type"));
                    String token = (String) this.param;
                    int id = this.count;
                    DevicePresenceService service = (DevicePresenceService) this.target;
                    if (isToast) {
                        // Toasts use task kind 0, both permission events kind 1, and a replaced
                        // session a SocketEventTask of kind 5.
                        service.handler.post(new PresenceMessageTask(this, id, token, payload, 0));
                    } else if ("permission_required".equals(payload.optString("type")) || "permission_request_ended".equals(payload.optString("type"))) {
                        service.handler.post(new PresenceMessageTask(this, id, token, payload, 1));
                    } else if ("session_replaced".equals(payload.optString("type"))) {
                        service.handler.post(new SocketEventTask(this, id, token, 5));
                    }
                } catch (JSONException ignored) {}
                return;
            default:
                try {
                    JSONObject payload = new JSONObject(message);
                    boolean isToast = "toast".equals(payload.optString("type"));
                    String token = (String) this.param;
                    int id = this.count;
                    MainActivity activity = (MainActivity) this.target;
                    if (isToast) {
                        activity.mainHandler.post(new MainMessageTask(this, id, token, payload, 0));
                    } else if ("devices_changed".equals(payload.optString("type"))) {
                        // optJSONArray yields null when the field is missing or not an array, so
                        // the task may receive null devices.
                        JSONArray devices = payload.optJSONArray("devices");
                        activity.mainHandler.post(new DevicesChangedTask(this, id, token, devices, payload, 1));
                    } else if ("device_updated".equals(payload.optString("type"))) {
                        activity.mainHandler.post(new MainMessageTask(this, id, token, payload, 1));
                    } else if ("permission_required".equals(payload.optString("type"))) {
                        activity.mainHandler.post(new MainMessageTask(this, id, token, payload, 2));
                    } else if ("permission_request_ended".equals(payload.optString("type"))) {
                        activity.mainHandler.post(new MainMessageTask(this, id, token, payload, 3));
                    } else if ("session_replaced".equals(payload.optString("type"))) {
                        activity.mainHandler.post(new MainMessageTask(this, id, token, payload, 4));
                    }
                } catch (JSONException ignored) {}
                return;
        }
    }

    @Override
    public void onWarning(String message) {
    }

    @Override
    public void onConnected() {
        switch (this.mode) {
            case 1:
                Logger.log("存活心跳已连接");
                return;
            default:
                return;
        }
    }

    @Override
    public void onBinaryMessage(int length, byte[] data) {
    }

    /**
     * Reads length little-endian floats starting at byte offset, so offset=8 and length=3 read
     * bytes 8 to 19. Returns null if any value is NaN or infinite.
     */
    public float[] readFloats(int offset, int length) {
        float[] values = new float[length];
        // Wrapping throws IndexOutOfBoundsException when offset plus length times four exceeds the
        // buffer, e.g. offset 1020 and length 2 on a 1 KiB buffer.
        ByteBuffer buffer = ByteBuffer.wrap((byte[]) this.target, offset, length * 4).order(ByteOrder.LITTLE_ENDIAN);
        for (int j = 0; j < length; j++) {
            float f = buffer.getFloat();
            // One bad value discards the whole read, not only that slot.
            if (Float.isNaN(f) || Float.isInfinite(f)) return null;
            values[j] = f;
        }
        return values;
    }

    private void sendBuffer(int i, byte[] dataArray) {
    }

    private void handleBinary(int i, byte[] dataArray) {
    }

    private void logMessage(String message) {
    }

    private void handleText(String message) {
    }

    private void reset() {
    }

    // 追加帧数据包并按照协议拆分领取
    public synchronized void appendFrameData(int length, byte[] data) {
        // Appends and parse passes are serialized per instance; an empty chunk changes nothing.
        if (length <= 0) {
            return;
        }
        int required = this.count + length;
        // The cap allows 4 MiB of buffered data plus one 40-byte header: with 4,190,000 bytes
        // held, a 10,000-byte chunk needs 4,200,000 and throws before anything is copied.
        if (required > 4194304 + 40) {
            throw new IllegalArgumentException("画面缓存过大");
        }
        if (((byte[]) this.target).length < required) {
            // Growth at least doubles the array, e.g. 65,536 bytes holding 60,000 plus a
            // 10,000-byte chunk becomes 131,072.
            this.target = java.util.Arrays.copyOf((byte[]) this.target, Math.max(required, ((byte[]) this.target).length * 2));
        }
        System.arraycopy(data, 0, (byte[]) this.target, this.count, length);
        this.count += length;
        int offset = 0;
        while (true) {
            // Fewer than 32 unread bytes cannot hold even the short header, so parsing waits for
            // the next chunk.
            if (this.count - offset < 32) {
                break;
            }
            int cropStart;
            ByteBuffer header = ByteBuffer.wrap((byte[]) this.target, offset, this.count - offset).order(ByteOrder.BIG_ENDIAN);
            int magic = header.getInt();
            // 新版帧头带有两个额外字段，长度为 40 字节
            int headerSize = magic == 1179801138 ? 40 : 32;
            if (magic != 1179801138 && magic != 1179801137) {
                throw new IllegalArgumentException("画面协议不匹配，请升级两端应用");
            }
            // The 40-byte header is read only once all of it has arrived.
            if (this.count - offset < headerSize) {
                break;
            }
            // Big-endian fields follow: payload size, 8-byte timestamp, width, height, a key-frame
            // flag equal to 1, a crop value, and in the 40-byte form two more crops, which the
            // short form sets to 0.
            int payloadSize = header.getInt();
            long timestamp = header.getLong();
            int width = header.getInt();
            int height = header.getInt();
            boolean keyFrame = 1 == header.getInt();
            int cropBottom = header.getInt();
            if (magic == 1179801138) {
                cropStart = header.getInt();
            } else {
                cropStart = 0;
            }
            int cropTop = magic == 1179801138 ? header.getInt() : 0;
            boolean invalid;
            // Payload 1 byte to 2 MiB, first crop within the payload, sides 1 to 1920, later crops
            // non-negative with sum below height; e.g. height 1080 with 100 and 980 fails.
            if (payloadSize <= 0 || payloadSize > 2097152 || cropBottom < 0 || cropBottom > payloadSize || width <= 0 || height <= 0 || width > 1920 || height > 1920 || cropStart < 0 || cropTop < 0 || cropStart + cropTop >= height) {
                invalid = true;
            } else {
                invalid = false;
            }
            if (invalid) {
                throw new IllegalArgumentException("画面参数无效");
            }
            int frameSize = headerSize + payloadSize;
            // An incomplete frame leaves offset at its header, so the next call parses that header
            // again once more bytes arrive.
            if (this.count - offset < frameSize) {
                break;
            }
            ((FrameSubmitter) this.param).submitFrame(Arrays.copyOfRange((byte[]) this.target, offset + headerSize, payloadSize + headerSize + offset), width, height, timestamp, keyFrame);
            // Advancing by header plus payload lets one chunk yield several frames; each payload
            // was copied out above because the buffer is shifted and reused afterwards.
            offset += frameSize;
        }
        // Compaction moves unread bytes to the front, e.g. 5,000 held and 4,040 consumed leaves
        // 960 bytes at index 0 and count 960.
        if (offset > 0) {
            byte[] buffer = (byte[]) this.target;
            System.arraycopy(buffer, offset, buffer, 0, this.count - offset);
            this.count -= offset;
        }
    }

}
