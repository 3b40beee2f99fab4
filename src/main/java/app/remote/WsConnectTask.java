/*
 * Runs a WebSocket client over a TLS socket in two roles selected by mode. Mode 0 resolves the wss
 * URL, optionally fetches a ticket, connects, upgrades with a random key checked against
 * Sec-WebSocket-Accept, then starts a mode 1 daemon thread and reads frames on the current thread
 * until the link ends. Mode 1 polls every 20 ms while client.connected is true and client.closed
 * is false, sending the shared sendBuffer and a bounded burst of pendingFrames as binary frames,
 * plus a ping every 30 s. The reader's finally block clears connected and both queues, which ends
 * the sender loop.
 */
package app.remote;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;

/** Mode 0 opens the relay WebSocket and reads from it until it ends; mode 1 is the send loop that flushes queued data and sends pings. */
public final class WsConnectTask implements Runnable {
    public final int mode;
    public final WebSocketClient client;

    public WsConnectTask(WebSocketClient client, int mode) { this.mode = mode; this.client = client; }

    @Override public void run() {
        switch (mode) {
            case 0: runConnection(); break;
            default: { // mode 1
        // Starting the clock at launch means the first ping goes out about 30 s after the sender
        // starts.
        long lastPing = System.currentTimeMillis();
        while (client.connected && !client.closed) {
            try {
            Thread.sleep(20);
            } catch (InterruptedException e) { break; }

            // Send everything buffered so far as one binary frame.
            byte[] buffered = null;
            // The lock is held only to copy and reset, so writers are not blocked during the
            // network send.
            synchronized (client.sendBuffer) {
                if (client.sendBuffer.size() > 0) {
                    buffered = client.sendBuffer.toByteArray();
                    client.sendBuffer.reset();
                }
            }
            // Opcode 0x2 is a binary frame; a send failure is reported as status only, and the
            // loop keeps running until connected or closed changes.
            if (buffered != null) try { client.sendFrame(0x2, buffered); } catch (IOException e) { client.listener.onStatus("中继视频发送失败: " + e.getMessage()); }

            // Send at most 128 KiB of queued frames per tick.
            byte[] data = null; boolean expired = false;
            synchronized (client.pendingFrames) {
                if (client.pendingFrames.isEmpty()) { }
                else if (System.nanoTime() - ((TimestampedBytes) client.pendingFrames.peekFirst()).createdNanos > 400_000_000L) {
                    // Frames older than 400 ms are dropped instead of being sent late.
                    client.pendingFrames.clear(); client.pendingBytes = 0; expired = !client.backlogDropped; client.backlogDropped = true;
                } else {
                    ByteArrayOutputStream burst = new ByteArrayOutputStream();
                    // The size limit is checked before each frame, so a burst can exceed 128 KiB
                    // by up to one frame: 120 KiB already written plus a 20 KiB frame gives 140
                    // KiB.
                    while (!client.pendingFrames.isEmpty() && burst.size() < 128 * 1024) {
                        TimestampedBytes packet = (TimestampedBytes) client.pendingFrames.removeFirst();
                        // Track the bytes still queued.
                        client.pendingBytes -= packet.data.length;
                        burst.write(packet.data, 0, packet.data.length);
                    }
                    data = burst.toByteArray();
                }
            }
            // The callback runs outside the lock.
            if (expired) client.listener.onBacklogDropped();
            if (data != null) try { client.sendFrame(0x2, data); } catch (IOException e) { client.listener.onStatus("实时画面发送中断：" + e.getMessage()); }
            long now = System.currentTimeMillis();
            // Opcode 0x9 is a WebSocket ping; ping failures are ignored.
            if (now - lastPing >= 30000) {
                try { client.sendFrame(0x9, new byte[0]); } catch (IOException ignored) { }
                lastPing = now;
            }
            }
                break;
            }
        }
    }

    /** Connects, performs the WebSocket upgrade and reads until the connection ends; then cleans up and reports the end unless closed. */
    private void runConnection() {
        // This is reported if readFrames returns normally.
        String finalReason = "连接结束";
        try {
            URI uri = URI.create(client.url);
            String host = uri.getHost();
            if (host == null) throw new IOException("非法 wss 地址: " + client.url);
            String path = uri.getRawPath() == null || uri.getRawPath().isEmpty() ? "/" : uri.getRawPath();
            if (uri.getRawQuery() != null) path += "?" + uri.getRawQuery();
            boolean tls = "wss".equals(uri.getScheme());
            if (!tls) throw new IOException("远程连接必须使用安全加密协议");
            // closed is rechecked after the ticket fetch so a close during it stops before any
            // socket is opened.
            String ticket = client.ticketSource == null ? "" : client.ticketSource.fetchTicket(client.url, client.token);
            if (client.closed) return;
            // Falls back to 443 when the URL has no explicit port.
            int port = uri.getPort() > 0 ? uri.getPort() : tls ? 443 : 80;
            Socket connecting = new Socket();
            // The unconnected socket is stored in client.socket before connecting, so the field
            // already refers to it during the connect of up to 10 s.
            client.socket = connecting;
            Socket socket;
            if (client.closed) { connecting.close(); return; }
            connecting.connect(new InetSocketAddress(host, port), 10000); socket = connecting;
            socket.setTcpNoDelay(true);
            socket.setSendBufferSize(32 * 1024);
            socket.setReceiveBufferSize(64 * 1024);
            // The 15 s read timeout bounds the TLS handshake and the upgrade response; it is set
            // to 0, meaning no timeout, once the upgrade is accepted.
            socket.setSoTimeout(15000);
            if (tls) {
                NetworkUtils.checkServerUri(uri, "wss");
                // autoClose is true, so closing the TLS socket also closes the underlying
                // connected socket.
                SSLSocket ssl = (SSLSocket) NetworkUtils.getTrustedSocketFactory().createSocket(socket, host, port, true);
                client.socket = ssl;
                if (client.closed) { ssl.close(); return; }
                SSLParameters params = ssl.getSSLParameters();
                // HTTPS endpoint identification makes the handshake check the certificate against
                // the host name.
                params.setEndpointIdentificationAlgorithm("HTTPS");
                ssl.setSSLParameters(params);
                ssl.startHandshake();
                socket = ssl;
            }

            Base64.Encoder base64Encoder = Base64.getEncoder();
            byte[] nonceBytes = new byte[16]; client.random.nextBytes(nonceBytes); String nonce = base64Encoder.encodeToString(nonceBytes);
            // Authorization is sent only for a non-empty key. Ticket and proof are sent only when
            // ticketSource is set, and the proof is derived from the ticket and this nonce.
            String handshake = "GET " + path + " HTTP/1.1\r\nHost: " + host + ":" + port + "\r\nUpgrade: websocket\r\nConnection: Upgrade\r\nSec-WebSocket-Key: " + nonce + "\r\nSec-WebSocket-Version: 13\r\n" + (client.token.isEmpty() ? "" : "Authorization: Bearer " + client.token + "\r\n") + (client.ticketSource == null ? "" : "X-Remote-Ticket: " + ticket + "\r\nX-Remote-Proof: " + TicketSigner.signUpgrade(ticket, nonce) + "\r\n") + "\r\n";
            OutputStream output = socket.getOutputStream();
            output.write(handshake.getBytes(StandardCharsets.UTF_8));
            output.flush();
            InputStream input = socket.getInputStream();
            String response = WebSocketClient.readHttpHeaders(input);
            // Only the status line is tested: HTTP/1.0 or 1.1 with code 101 and an optional reason
            // phrase.
            if (!response.split("\r\n", 2)[0].matches("HTTP/1\\.[01] 101(?: .*)?")) throw new IOException("连接失败: " + response.split("\r\n", 2)[0]);
            String expectedAccept = WebSocketClient.acceptKey(nonce); boolean accepted = false;
            // The last Sec-WebSocket-Accept header found decides the result; a missing header
            // leaves accepted false.
            for (String line : response.split("\r\n")) { int separator = line.indexOf(':'); if (separator > 0 && line.substring(0, separator).trim().equalsIgnoreCase("Sec-WebSocket-Accept")) accepted = line.substring(separator + 1).trim().equals(expectedAccept); }
            if (!accepted) throw new IOException("WebSocket 升级校验失败");
            socket.setSoTimeout(0);
            // connected is set only after output is assigned, so the sender thread, which loops
            // only while connected, finds a usable stream.
            client.socket = socket; client.output = output; client.connected = true;
            client.listener.onConnected();
            client.listener.onStatus("中继 WebSocket 已连接");
            Thread sender = new Thread(new WsConnectTask(client, 1), "lm-ws-flush");
            sender.setDaemon(true); sender.start();
            // readFrames blocks this thread until the connection ends or throws.
            client.readFrames(input);
        } catch (Exception e) {
            // Exceptions without a message fall back to toString for the reported reason.
            finalReason = e.getMessage() == null ? e.toString() : e.getMessage();
        } finally {
            // Clearing connected stops the sender loop on its next tick, and any queued data is
            // discarded.
            client.connected = false;
            synchronized (client.sendBuffer) { client.sendBuffer.reset(); }
            synchronized (client.pendingFrames) { client.pendingFrames.clear(); client.pendingBytes = 0; }
            Socket socket = client.socket;
            if (socket != null) try { socket.close(); } catch (IOException ignored) { }
            // No disconnect is reported after an explicit close.
            if (!client.closed) client.listener.onDisconnected(finalReason);
        }
    }
}
