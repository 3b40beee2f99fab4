/*
 * Implements the client side of the WebSocket protocol over a plain Socket. connect hands the work
 * to a daemon thread. Incoming frames are decoded by readFrames, which unmasks and reassembles
 * them: binary messages go to listener.onBinaryMessage and short text messages to listener.onStatus. A
 * close frame ends reading with an exception, and pings are answered with pongs. Outgoing frames
 * are always masked and written under writeLock. close is idempotent and passes the socket
 * teardown to a separate daemon thread and the shared scheduler.
 */
package app.remote;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayDeque;
import java.util.Base64;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Minimal WebSocket client working on a raw socket.
 */
public final class WebSocketClient {

    /**
     * Shared by every client; being single-threaded, it runs scheduled tasks one at a time.
     */
    public static final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor(new NamedThreadFactory(1));

    public final String url;

    public final String token;

    public final TicketSource ticketSource;

    public final ChannelListener listener;

    public volatile Socket socket;

    public volatile OutputStream output;

    public final SecureRandom random = new SecureRandom();

    /**
     * Starts false and is cleared by close; callers such as the poll loop read it to decide
     * whether to fall back to polling.
     */
    public volatile boolean connected = false;

    public volatile boolean closed = false;

    /**
     * Serialises writes so that frames sent from different threads are never interleaved on the
     * stream.
     */
    public final Object writeLock = new Object();

    public final ByteArrayOutputStream sendBuffer = new ByteArrayOutputStream(131072);

    public final ArrayDeque pendingFrames = new ArrayDeque();

    public int sendSequence;

    /** Bytes queued in pendingFrames; guarded by that lock. */
    public int pendingBytes;

    /**
     * Set when the send loop drops a stale backlog, so onBacklogDropped fires once until the
     * producer clears it; guarded by the pendingFrames lock.
     */
    public boolean backlogDropped;

    public TokenBucket rateLimit;

    public boolean fastMode;

    public WebSocketClient(String url, String token, TicketSource ticketSource, ChannelListener listener) {
        this.url = url;
        this.token = token;
        this.ticketSource = ticketSource;
        this.listener = listener;
    }

    /** Computes the expected Sec-WebSocket-Accept value for a handshake key. */
    public static String acceptKey(String key) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-1");
            // Appends the protocol's fixed GUID to the key, hashes it with SHA-1 and
            // Base64-encodes the digest.
            digest.update((key + "258EAFA5-E914-47DA-95CA-C5AB0DC85B11").getBytes(StandardCharsets.UTF_8));
            return Base64.getEncoder().encodeToString(digest.digest());
        } catch (Exception unused) {
            // An empty result can never equal a real accept header, so a failed digest makes the
            // handshake check fail.
            return "";
        }
    }

    /** Reads the HTTP response head up to and including the blank line. */
    public static String readHttpHeaders(InputStream inputStream) throws IOException {
        ByteArrayOutputStream head = new ByteArrayOutputStream();
        // Counts progress through CR LF CR LF: CR moves 0 to 1 and 2 to 3, LF moves 1 to 2, and LF
        // at 3 ends the head. Any other byte resets the count, and a CR in any other state
        // restarts at 1.
        int matched = 0;
        do {
            int read = inputStream.read();
            if (read < 0) {
                throw new EOFException("\u63e1\u624b\u8bfb\u53d6\u4e2d\u65ad");
            }
            head.write(read);
            if (read == 13) {
                matched = (matched == 0 || matched == 2) ? matched + 1 : 1;
            } else if (read == 10 && matched == 1) {
                matched = 2;
            } else if (read == 10 && matched == 3) {
                return head.toString("UTF-8");
            } else {
                matched = 0;
            }
        } while (head.size() <= 16384);
        throw new IOException("\u54cd\u5e94\u5934\u8fc7\u5927");
    }

    public final void close() {
        // Synchronised and guarded by closed, so only the first call does anything; later calls
        // return at once.
        synchronized (this) {
            if (this.closed) {
                return;
            }
            // The connected state from before closing is captured for the closing thread.
            boolean wasConnected = this.connected;
            this.closed = true;
            this.connected = false;
            Socket socket = this.socket;
            if (socket == null) {
                return;
            }
            // The future is handed to the closing thread along with the socket and the captured
            // flag.
            ScheduledFuture future = scheduler.schedule(new DeferredAction(socket, 8), 200L, TimeUnit.MILLISECONDS);
            Thread thread = new Thread(new BackgroundTask(this, wasConnected, socket, future, 9), "lm-ws-close");
            thread.setDaemon(true);
            thread.start();
        }
    }

    public final void connect() {
        // Returns as soon as the thread starts; connected is still false at that point.
        Thread thread = new Thread(new WsConnectTask(this, 0), "lm-ws");
        thread.setDaemon(true);
        thread.start();
    }

    public final void readFrames(InputStream inputStream) {
        try {
            DataInputStream dataInputStream = new DataInputStream(inputStream);
            ByteArrayOutputStream message = null;
            int messageOpcode = 0;
            // The loop checks closed only between frames, so a blocked read ends only when the
            // stream fails or ends.
            while (!this.closed) {
                int read = dataInputStream.read();
                if (read < 0) {
                    throw new EOFException("\u8fde\u63a5\u88ab\u5173\u95ed");
                }
                int read2 = dataInputStream.read();
                if (read2 < 0) {
                    throw new EOFException();
                }
                boolean fin = (read & 128) != 0;
                // The low four bits are the opcode, bit 7 of the first byte is FIN, and bit 7 of
                // the second is the mask flag.
                int opcode = read & 15;
                boolean masked = (read2 & 128) != 0;
                long length = (long) (read2 & 127);
                // 126 means a 16-bit unsigned length follows and 127 a 64-bit one; a 64-bit length
                // with the top bit set reads as negative and is rejected below.
                if (length == 126) {
                    length = (long) dataInputStream.readUnsignedShort();
                } else if (length == 127) {
                    length = dataInputStream.readLong();
                }
                // Frames above 64 MiB are refused before the payload buffer is allocated.
                if (length < 0 || length > 67108864) {
                    throw new IOException("\u975e\u6cd5\u5e27\u957f\u5ea6 " + length);
                }
                byte[] mask = null;
                if (masked) {
                    mask = new byte[4];
                    dataInputStream.readFully(mask);
                }
                byte[] payload = new byte[((int) length)];
                dataInputStream.readFully(payload);
                if (mask != null) {
                    for (int i4 = 0; i4 < payload.length; i4++) {
                        payload[i4] = (byte) (payload[i4] ^ mask[i4 & 3]);
                    }
                }
                if (opcode == 0 || opcode == 1 || opcode == 2) {
                    // A continuation frame without a started message is ignored.
                    if (message == null && opcode == 0) {
                        continue;
                    }
                    // A new text or binary frame starts a fresh buffer, discarding any unfinished
                    // message.
                    if (opcode != 0) {
                        message = new ByteArrayOutputStream();
                        messageOpcode = opcode;
                    }
                    message.write(payload, 0, payload.length);
                    // The reassembled message is capped at 16 MiB, whatever the size of each
                    // frame.
                    if (message.size() > 16777216) {
                        throw new IOException("\u5206\u7247\u6d88\u606f\u8fc7\u5927");
                    }
                    if (fin) {
                        byte[] byteArray = message.toByteArray();
                        if (messageOpcode == 2) {
                            this.listener.onBinaryMessage(byteArray.length, byteArray);
                        } else if (byteArray.length <= 32768) {
                            this.listener.onStatus(new String(byteArray, StandardCharsets.UTF_8));
                        }
                        message = null;
                    }
                } else if (opcode == 8) {
                    // The first two bytes of a close payload are a status code, so only the bytes
                    // after them form the reason. An empty or 2-byte payload gives a fixed
                    // message.
                    throw new EOFException(payload.length > 2 ? new String(payload, 2, payload.length - 2, StandardCharsets.UTF_8) : "\u670d\u52a1\u5668\u5173\u95ed\u4e86\u8fde\u63a5");
                } else if (opcode == 9) {
                    // Pings are answered with a pong (opcode 10) carrying the same payload. Pongs
                    // and other opcodes are skipped.
                    sendFrame(10, payload);
                }
            }
        } catch (Throwable th) {
            // Rethrows checked I/O exceptions unchanged through this undeclared method.
            throw sneakyThrow(th);
        }
    }

    public final void sendFrame(int opcode, byte[] payload) throws IOException {
        int length = payload.length;
        // 14 spare bytes cover the worst case: 1 opcode byte, 1 length byte, 8 extended length
        // bytes and a 4-byte mask.
        ByteBuffer frame = ByteBuffer.allocate(length + 14);
        // OR-ing 128 sets FIN, so every frame sent is a complete message.
        frame.put((byte) (opcode | 128));
        if (length < 126) {
            // The mask bit is set in every length byte: -2 is 0xFE (mask plus 126, 16-bit length)
            // and -1 is 0xFF (mask plus 127, 64-bit length). For example, 200 bytes gives 0xFE
            // then 0x00C8.
            frame.put((byte) (length | 128));
        } else if (length <= 65535) {
            frame.put((byte) -2);
            frame.putShort((short) length);
        } else {
            frame.put((byte) -1);
            frame.putLong((long) length);
        }
        byte[] mask = new byte[4];
        // A fresh random mask is drawn for each frame, and payload byte n is XORed with mask byte
        // n and 3.
        this.random.nextBytes(mask);
        frame.put(mask);
        for (int i2 = 0; i2 < length; i2++) {
            frame.put((byte) (payload[i2] ^ mask[i2 & 3]));
        }
        OutputStream outputStream = this.output;
        if (outputStream != null) {
            // Only the write and flush are locked, so frames are built outside the lock.
            synchronized (this.writeLock) {
                outputStream.write(frame.array(), 0, frame.position());
                outputStream.flush();
            }
            return;
        }
        throw new IOException("\u672a\u8fde\u63a5");
    }

    public final void sendText(String text) {
        // Text is dropped silently when not connected or closed, and a write failure is reported
        // through onWarning instead of being thrown.
        if (this.connected && !this.closed) {
            try {
                sendFrame(1, text.getBytes(StandardCharsets.UTF_8));
            } catch (IOException e) {
                this.listener.onWarning("\u8fde\u63a5\u786e\u8ba4\u53d1\u9001\u5931\u8d25\uff1a" + e.getMessage());
            }
        }
    }

    public final void setRate(int bitrate) {
        // Locks on pendingFrames while replacing the bucket, so holders of that lock see a whole
        // new bucket.
        synchronized (this.pendingFrames) {
            this.rateLimit = new TokenBucket(bitrate, System.nanoTime());
        }
    }

    /** Rethrows a checked exception without declaring it. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable throwable) throws T {
        throw (T) throwable;
    }
}
