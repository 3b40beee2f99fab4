/*
 * Relay stand-in: a small working replacement for the real remote-assistance server, which is not
 * available. Everything is kept in memory (accounts come from the command line). It serves HTTPS
 * and WSS on one port, 127.0.0.1 only (Jetty 12). Formats decided in stubs/relay/PROTOCOL.md:
 * - API root https://127.0.0.1:<port>/service; sockets wss://.../service/events, /presence,
 *   /authorization-events (Bearer = login challenge), /share (target), /view?device=<id> (controller).
 * - Ticket: POST /service/api/ws/ticket {url,installation,deviceIdentity} -> {ticket}, single use, 60 s;
 *   X-Remote-Proof = base64 DER SHA256withECDSA of "ws-upgrade-v1\n"+ticket+"\n"+Sec-WebSocket-Key,
 *   checked with the device's activation publicKey; required on /presence and /share, and on /events
 *   when X-Remote-Ticket is sent.
 * - Pin document GET /app/security/tls-pins.json {version:1,origin,issuedAt,expiresAt,pins,signature}:
 *   pin = base64 SHA-256 of the leaf SPKI; signature = base64 DER SHA256withECDSA (pin-signing.pk8) of
 *   "tls-pins-v1\n"+version+"\n"+origin+"\n"+issuedAt+"\n"+expiresAt+"\n"+join(",",pins).
 * - Controller -> target binary, relayed unchanged: byte 0 kind; touch 0 tap, 1 swipe, 5 long press,
 *   6 two-finger: bytes 1..3 = 0, 4..7 duration ms int32 LE, 8.. float32 LE coordinates 0..1;
 *   [2,k] key (0 back, 1 home, 2 recents); [3]+UTF-8 text; [4] key-frame request.
 *   Target -> controller: FRV1/FRV2 frames (big-endian header), forwarded unchanged.
 * Operator path /stub/... (approvals, updates, state, e-mails, reset) and the simulated peers: see PROTOCOL.md,
 * "Relay operator path" and "Relay clarifications".
 * Test keys in stubs/relay, made once:
 *   keytool -genkeypair -alias relay -keyalg EC -groupname secp256r1 -dname CN=127.0.0.1 -ext SAN=ip:127.0.0.1
 *     -validity 7300 -keystore relay.p12 -storetype PKCS12 -storepass changeit   (exported and imported into truststore.p12)
 *   openssl ecparam -name prime256v1 -genkey -noout | openssl pkcs8 -topk8 -nocrypt -outform DER -out pin-signing.pk8
 *   openssl pkey -inform DER -in pin-signing.pk8 -pubout -outform DER | base64 -w0 > pin-signing.pub
 * Run: java -cp <classes>:<jetty jars> relay.RelayServer [--port 8443] [--account user:password:email]... [--dir stubs/relay]
 *   [--watch-stdin] (exit when stdin closes: used by src/test/java/app/remote/TestRelay)
 */
package relay;

import java.io.File;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.eclipse.jetty.http.HttpHeader;
import org.eclipse.jetty.io.Content;
import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.HttpConfiguration;
import org.eclipse.jetty.server.HttpConnectionFactory;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Response;
import org.eclipse.jetty.server.SecureRequestCustomizer;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.SslConnectionFactory;
import org.eclipse.jetty.util.Callback;
import org.eclipse.jetty.util.Fields;
import org.eclipse.jetty.util.ssl.SslContextFactory;
import org.eclipse.jetty.websocket.api.Session;
import org.eclipse.jetty.websocket.server.ServerWebSocketContainer;

import static relay.Json.bool;
import static relay.Json.lng;
import static relay.Json.map;
import static relay.Json.str;

public final class RelayServer {
    static final Object L = new Object();
    static final SecureRandom RND = new SecureRandom();
    static final Set<String> WS = Set.of("/service/events", "/service/presence", "/service/authorization-events", "/service/share", "/service/view");
    static final String[] PKGS = {"com.example.remotelink", "com.example.remoteecho"};
    static final Map<String, Account> accounts = new LinkedHashMap<>();
    static final Map<String, Device> devices = new LinkedHashMap<>();
    static final Map<String, Token> tokens = new HashMap<>();
    static final Map<String, Req> requests = new LinkedHashMap<>();
    static final Map<String, Req> grants = new HashMap<>();
    static final Map<String, Challenge> challenges = new LinkedHashMap<>();
    static final Map<String, Challenge> adminGrants = new HashMap<>();
    static final Map<String, Ticket> tickets = new HashMap<>();
    static final Map<String, Map<String, Object>> updates = new HashMap<>();
    static final List<Map<String, Object>> emails = new ArrayList<>();
    static final List<Conn> conns = new ArrayList<>();
    static final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "relay-timer");
        t.setDaemon(true);
        return t;
    });
    static String origin;
    static PrivateKey pinKey;
    static String pin;
    static ServerWebSocketContainer wsc;

    static final class ApiError extends Exception {
        final int status;

        ApiError(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    static final class Account {
        String user, password, email;
        final Set<String> authorized = new HashSet<>();
        long revision;
    }

    static final class Device {
        String id, identity = "", publicKey = "", secret = "", role = "target", name = "", model = "", manufacturer = "";
        String osVersion = "", appVersion = "", activation = "none", activationToken = "", code = "", decision = "";
        Account account;
        boolean nameManaged, controlEnabled, peer;
        final List<String> gotBinary = new ArrayList<>(), gotText = new ArrayList<>();
    }

    static final class Token {
        final String value = newId(), kind;
        final Device dev;
        final Account acct;
        Req req;
        long expires = Long.MAX_VALUE;

        Token(String kind, Device dev, Account acct) {
            this.kind = kind;
            this.dev = dev;
            this.acct = acct;
            tokens.put(value, this);
        }
    }

    /** A connect (own device), code (access code) or control (view-only viewer asks for control) request. */
    static final class Req {
        final String id = newId(), kind, code, trustKey;
        final Device target, controller;
        final long created = now();
        String state = "pending", mode = "";
        boolean viaShare, viewed;
        Token access;
        Conn viewer;
        PeerView peer;

        Req(String kind, Device target, Device controller, String code) {
            this.kind = kind;
            this.target = target;
            this.controller = controller;
            this.code = code;
            this.trustKey = hex(sha256(("trust-v1\n" + (controller.identity.isEmpty() ? controller.id : controller.identity)).getBytes(StandardCharsets.UTF_8)));
            requests.put(id, this);
        }
    }

    static final class Challenge {
        final String id = newId(), kind;
        final Account acct;
        final Device dev;
        final long expires = now() + 600_000;
        boolean approved;
        String grant = "", token = "";
        long grantExpires;

        Challenge(String kind, Account acct, Device dev) {
            this.kind = kind;
            this.acct = acct;
            this.dev = dev;
            challenges.put(id, this);
        }
    }

    static final class Ticket {
        String path;
        Device dev;
        long expires;
    }

    /** One WebSocket: events, presence, authorization-events, share or view. */
    public static class Conn implements Session.Listener.AutoDemanding {
        final String kind;
        final Device dev;
        final Token tok;
        final Challenge ch;
        Device target;
        Req req;
        Session ws;
        boolean open = true;

        Conn(String kind, Device dev, Token tok, Challenge ch) {
            this.kind = kind;
            this.dev = dev;
            this.tok = tok;
            this.ch = ch;
        }

        @Override public void onWebSocketOpen(Session s) {
            ws = s;
            synchronized (L) { opened(this); }
        }

        @Override public void onWebSocketText(String text) {
            synchronized (L) { if (open) text(this, text); }
        }

        @Override public void onWebSocketBinary(ByteBuffer buf, org.eclipse.jetty.websocket.api.Callback cb) {
            byte[] data = new byte[buf.remaining()];
            buf.get(data);
            cb.succeed();
            synchronized (L) { if (open) binary(this, data); }
        }

        @Override public void onWebSocketClose(int code, String reason, org.eclipse.jetty.websocket.api.Callback cb) {
            synchronized (L) { closed(this); }
            cb.succeed();
        }

        @Override public void onWebSocketError(Throwable cause) {
            synchronized (L) { closed(this); }
        }

        void send(Map<String, Object> m) {
            if (ws != null && ws.isOpen()) ws.sendText(Json.write(m), org.eclipse.jetty.websocket.api.Callback.NOOP);
        }

        void sendBin(byte[] b) {
            if (ws != null && ws.isOpen()) ws.sendBinary(ByteBuffer.wrap(b), org.eclipse.jetty.websocket.api.Callback.NOOP);
        }

        void close(int code, String reason) {
            if (ws != null) ws.close(code, reason, org.eclipse.jetty.websocket.api.Callback.NOOP);
            else closed(this);
        }
    }

    /** The relay's simulated target: always sharing, answers requests with its decision, sends fake video. */
    public static final class PeerTarget extends Conn {
        PeerTarget(Device d, Token t) { super("share", d, t, null); }

        @Override void send(Map<String, Object> m) {
            dev.gotText.add(Json.write(m));
            String type = str(m, "type"), id = str(m, "requestId"), d = dev.decision;
            String how;
            if ("none".equals(d)) return;
            if ("connection_request".equals(type)) how = "deny".equals(d) ? "deny" : "allow";
            else if ("permission_required".equals(type)) how = bool(m, "controlOnly") ? ("control".equals(d) ? "control" : "deny") : d;
            else return;
            // A moment to think (longer for control requests, which the viewer may still withdraw).
            later(bool(m, "controlOnly") ? 1000 : 300, () -> decide(dev, id, how));
        }

        @Override void sendBin(byte[] b) {
            dev.gotBinary.add(Base64.getEncoder().encodeToString(b));
            if (b.length > 0 && b[0] == 4) for (Conn v : viewers(dev)) v.sendBin(fakeVideo());
        }
    }

    /** The relay's simulated controller's view socket: records texts, counts frames and bytes. */
    public static final class PeerView extends Conn {
        final List<String> texts = new ArrayList<>();
        long frames, bytes;
        byte[] buf = new byte[0];
        boolean started;

        PeerView(Device d, Token t) { super("view", d, t, null); }

        @Override void send(Map<String, Object> m) { texts.add(Json.write(m)); }

        @Override void sendBin(byte[] b) {
            bytes += b.length;
            byte[] all = new byte[buf.length + b.length];
            System.arraycopy(buf, 0, all, 0, buf.length);
            System.arraycopy(b, 0, all, buf.length, b.length);
            int off = 0;
            while (all.length - off >= 8) {
                ByteBuffer h = ByteBuffer.wrap(all, off, all.length - off);
                int magic = h.getInt(), size = h.getInt(), hdr = magic == 0x46525632 ? 40 : 32;
                if (all.length - off < hdr + size) break;
                frames++;
                off += hdr + size;
            }
            buf = java.util.Arrays.copyOfRange(all, off, all.length);
        }

        @Override void close(int code, String reason) { closed(this); }
    }

    public static void main(String[] args) throws Exception {
        int port = 8443;
        Path dir = Path.of("stubs/relay");
        for (int i = 0; i < args.length; i++) {
            if (args[i].equals("--watch-stdin")) {
                // Started by a test JVM: end with it (its pipe to our stdin closes).
                Thread w = new Thread(() -> {
                    try {
                        while (System.in.read() >= 0) { }
                    } catch (Exception ignored) { }
                    System.exit(0);
                });
                w.setDaemon(true);
                w.start();
            } else if (args[i].equals("--port")) port = Integer.parseInt(args[++i]);
            else if (args[i].equals("--dir")) dir = Path.of(args[++i]);
            else if (args[i].equals("--account")) {
                String[] p = args[++i].split(":", 3);
                Account a = new Account();
                a.user = p[0];
                a.password = p[1];
                a.email = p.length > 2 ? p[2] : p[0] + "@example.com";
                accounts.put(a.user, a);
            }
        }
        if (!Files.exists(dir.resolve("relay.p12"))) dir = Path.of(new File(RelayServer.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath(), "../../stubs/relay").normalize();
        origin = "https://127.0.0.1:" + port;
        pinKey = KeyFactory.getInstance("EC").generatePrivate(new PKCS8EncodedKeySpec(Files.readAllBytes(dir.resolve("pin-signing.pk8"))));
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (var in = Files.newInputStream(dir.resolve("relay.p12"))) { ks.load(in, "changeit".toCharArray()); }
        Certificate cert = ks.getCertificate(ks.aliases().nextElement());
        pin = Base64.getEncoder().encodeToString(sha256(cert.getPublicKey().getEncoded()));

        Server server = new Server();
        SslContextFactory.Server ssl = new SslContextFactory.Server();
        ssl.setKeyStorePath(dir.resolve("relay.p12").toAbsolutePath().toString());
        ssl.setKeyStorePassword("changeit");
        ssl.setKeyStoreType("PKCS12");
        HttpConfiguration hc = new HttpConfiguration();
        SecureRequestCustomizer src = new SecureRequestCustomizer();
        src.setSniHostCheck(false);
        hc.addCustomizer(src);
        ServerConnector connector = new ServerConnector(server, new SslConnectionFactory(ssl, "http/1.1"), new HttpConnectionFactory(hc));
        connector.setHost("127.0.0.1");
        connector.setPort(port);
        connector.setIdleTimeout(600_000);
        server.addConnector(connector);
        wsc = ServerWebSocketContainer.ensure(server);
        wsc.setIdleTimeout(Duration.ofMinutes(10));
        wsc.setMaxBinaryMessageSize(32 << 20);
        wsc.setMaxFrameSize(64 << 20);
        wsc.setMaxTextMessageSize(1 << 20);
        server.setHandler(new Handler.Abstract() {
            @Override public boolean handle(Request rq, Response rs, Callback cb) { return serve(rq, rs, cb); }
        });
        server.start();
        timer.scheduleAtFixedRate(() -> { synchronized (L) { sweep(); } }, 1, 1, TimeUnit.SECONDS);
        System.out.println("[relay] listening on " + origin + " (accounts " + accounts.keySet() + ")");
        server.join();
    }

    static boolean serve(Request rq, Response rs, Callback cb) {
        String path = rq.getHttpURI().getPath();
        Fields q = Request.extractQueryParameters(rq);
        int status = 200;
        Object out;
        try {
            if (WS.contains(path)) {
                Conn c;
                synchronized (L) { c = wsAuth(path, rq, q); }
                if (wsc.upgrade((up, ur, ucb) -> c, rq, rs, cb)) return true;
                throw new ApiError(400, "连接方式无效");
            }
            Map<String, Object> b = Json.obj("GET".equals(rq.getMethod()) ? "" : Content.Source.asString(rq, StandardCharsets.UTF_8));
            for (Fields.Field f : q) b.putIfAbsent(f.getName(), f.getValue());
            synchronized (L) { out = route(path, b, rq.getMethod(), header(rq, "Authorization"), header(rq, "X-Admin-Authorization")); }
        } catch (ApiError e) {
            status = e.status;
            out = map("error", e.getMessage());
        } catch (Exception e) {
            status = 400;
            out = map("error", "请求无效");
            if (System.getenv("RELAY_DEBUG") != null) e.printStackTrace(); // RELAY_DEBUG=1 shows failures
        }
        boolean bin = out instanceof byte[];
        rs.setStatus(status);
        rs.getHeaders().put(HttpHeader.CONTENT_TYPE, bin ? "application/vnd.android.package-archive" : "application/json; charset=utf-8");
        rs.getHeaders().put(HttpHeader.CACHE_CONTROL, "no-store");
        rs.write(true, ByteBuffer.wrap(bin ? (byte[]) out : Json.write(out).getBytes(StandardCharsets.UTF_8)), cb);
        return true;
    }

    static Object route(String path, Map<String, Object> b, String method, String auth, String admin) throws Exception {
        switch (path) {
            case "/app/security/tls-pins.json": {
                // The pin document is signed afresh on every request, valid for 24 hours from now
                // and listing only this relay's own leaf pin.
                long now = now(), exp = now + 86_400_000L;
                List<String> pins = List.of(pin);
                Signature s = Signature.getInstance("SHA256withECDSA");
                s.initSign(pinKey);
                s.update(("tls-pins-v1\n1\n" + origin + "\n" + now + "\n" + exp + "\n" + String.join(",", pins)).getBytes(StandardCharsets.UTF_8));
                return map("version", 1, "origin", origin, "issuedAt", now, "expiresAt", exp, "pins", pins, "signature", Base64.getEncoder().encodeToString(s.sign()));
            }
            case "/service/downloads/versions.json": {
                Map<String, Object> apps = new LinkedHashMap<>();
                for (String p : PKGS) {
                    Map<String, Object> e = new LinkedHashMap<>(update(p));
                    e.remove("bytes");
                    apps.put(p, e);
                }
                return map("apps", apps);
            }
            case "/service/downloads/yaozhi.apk": return update(PKGS[0]).get("bytes");
            case "/service/downloads/yaoying.apk": return update(PKGS[1]).get("bytes");
            case "/service/api/activation/status": return activation(b, false);
            case "/service/api/activation/request": return activation(b, true);
            case "/service/api/login": return login(b);
            case "/service/api/login/status": {
                Challenge c = challenge(b, "login", null);
                if (!str(b, "installation").isEmpty() && !c.dev.id.equals(str(b, "installation"))) throw new ApiError(403, "设备不匹配");
                if (!c.approved) return map("authorizationRequired", true, "error", "请先在邮件中确认此设备");
                if (!c.token.isEmpty() && tokens.containsKey(c.token)) return map("token", c.token, "username", c.acct.user);
                c.acct.authorized.add(c.dev.id);
                Map<String, Object> m = loginOk(c.acct, c.dev);
                c.token = (String) m.get("token");
                return m;
            }
            case "/service/api/login/check": return map("approved", challenge(b, "login", null).approved);
            case "/service/api/login/resend": {
                Challenge c = challenge(b, "login", null);
                if (!c.approved) loginMail(c);
                return map("approved", c.approved, "email", c.acct.email);
            }
            case "/service/api/logout": {
                Token t = auth(auth);
                if ("login".equals(t.kind)) invalidate(t, false, 1000, "已退出登录");
                return map("ok", true);
            }
            case "/service/api/devices": {
                Token t = auth(auth);
                return t.acct == null ? map("devices", List.of(), "revision", 0) : map("devices", list(t.acct, t.dev), "revision", t.acct.revision);
            }
            case "/service/api/devices/upsert":
            case "/service/api/account/device-info": {
                Token t = auth(auth);
                Device d = t.dev;
                if (!str(b, "id").isEmpty() && !str(b, "id").equals(d.id)) throw new ApiError(403, "设备不匹配");
                if (!d.secret.isEmpty() && b.containsKey("deviceSecret") && !d.secret.equals(str(b, "deviceSecret"))) throw new ApiError(403, "设备校验失败");
                String before = Json.write(deviceJson(d));
                info(d, b);
                if (b.get("controlEnabled") instanceof Boolean) d.controlEnabled = bool(b, "controlEnabled");
                if (!before.equals(Json.write(deviceJson(d)))) devicesChanged(d.account);
                return map("name", d.name, "nameManaged", d.nameManaged);
            }
            case "/service/api/devices/status": {
                Token t = auth(auth);
                Device d = devices.get(str(b, "device"));
                if (d == null || t.acct == null || d.account != t.acct) throw new ApiError(404, "未找到该手机");
                viewable(d, grants.get(d.id + "|" + t.dev.id));
                return deviceJson(d);
            }
            case "/service/api/devices/connect":
            case "/service/api/access-codes/redeem": {
                Token t = auth(auth);
                boolean byCode = path.endsWith("redeem");
                String id = str(b, "request");
                Req r = requests.get(id);
                if (bool(b, "cancel")) {
                    if (r != null && r.controller == t.dev) cancel(r);
                    return map("cancelled", true);
                }
                if (!id.isEmpty() && (r == null || r.controller != t.dev || (byCode && !r.code.equals(str(b, "code")))))
                    throw new ApiError(410, "连接申请已失效，请重新连接");
                if (id.isEmpty()) r = byCode ? startRedeem(t, str(b, "code")) : startConnect(t, str(b, "device"));
                return result(r);
            }
            case "/service/api/access-codes": {
                Token t = auth(auth);
                Device d = t.dev;
                if (!str(b, "device").isEmpty() && !str(b, "device").equals(d.id)) throw new ApiError(403, "设备不匹配");
                if (!d.secret.isEmpty() && b.containsKey("deviceSecret") && !d.secret.equals(str(b, "deviceSecret"))) throw new ApiError(403, "设备校验失败");
                if (d.code.isEmpty() || bool(b, "rotate")) d.code = newCode();
                return map("code", d.code);
            }
            case "/service/api/account/management/authorize/request": {
                Token t = account(auth);
                Challenge c = new Challenge("management", t.acct, t.dev);
                mail(c, "设备管理授权确认", "账号 " + c.acct.user + " 在「" + c.dev.name + "」上申请管理账号下的设备。");
                return map("challenge", c.id, "email", c.acct.email);
            }
            case "/service/api/account/management/authorize/status": {
                Challenge c = challenge(b, "management", account(auth).acct);
                return c.approved ? map("approved", true, "grant", c.grant, "expiresAt", c.grantExpires) : map("approved", false);
            }
            case "/service/api/account/management/authorize/close": {
                Token t = account(auth);
                Challenge c = challenges.get(str(b, "challenge"));
                if (c != null && c.acct == t.acct) challenges.remove(c.id);
                return map("ok", true);
            }
            case "/service/api/account/management/devices":
            case "/service/api/account/management/devices/rename":
            case "/service/api/account/management/devices/revoke": return manage(path, b, auth, admin);
            case "/service/api/ws/ticket": {
                Token t = auth(auth);
                if (!t.dev.id.equals(str(b, "installation"))) throw new ApiError(403, "设备不匹配");
                Ticket k = new Ticket();
                k.path = URI.create(str(b, "url")).getPath();
                if (!WS.contains(k.path)) throw new ApiError(400, "连接地址无效");
                k.dev = t.dev;
                k.expires = now() + 60_000;
                String v = newId();
                tickets.put(v, k);
                return map("ticket", v, "expiresAt", k.expires);
            }
            default:
                if (path.startsWith("/stub/")) return stub(path.substring(6), b, method);
                throw new ApiError(404, "未找到");
        }
    }

    // ---- accounts, activation, login ----

    static Map<String, Object> activation(Map<String, Object> b, boolean request) throws ApiError {
        String inst = str(b, "installation"), role = str(b, "role"), ident = str(b, "deviceIdentity"), pk = str(b, "publicKey");
        if (inst.isEmpty() || !verify(pk, "device-activation-v1\n" + inst + "\n" + role + "\n" + ident + "\n" + pk, str(b, "signature")))
            throw new ApiError(403, "激活签名无效");
        Device d = devices.get(inst);
        boolean same = d != null && d.publicKey.equals(pk);
        if (request && (!same || !"activated".equals(d.activation))) {
            if (d == null) {
                d = new Device();
                d.id = inst;
                devices.put(inst, d);
            }
            d.publicKey = pk;
            d.identity = ident;
            d.role = "controller".equals(role) ? "controller" : "target";
            d.secret = str(b, "deviceSecret");
            if (!"pending".equals(d.activation)) System.out.println("[relay] activation requested: installation=" + inst + " deviceIdentity=" + ident + " role=" + d.role + " (POST /stub/activation/approve)");
            d.activation = "pending";
            same = true;
        }
        if (!same) return map("activated", false, "pending", false, "revoked", false);
        info(d, b);
        boolean act = "activated".equals(d.activation);
        return map("activated", act, "pending", "pending".equals(d.activation), "revoked", "revoked".equals(d.activation), "token", act ? d.activationToken : "");
    }

    static Map<String, Object> login(Map<String, Object> b) throws ApiError {
        Account a = accounts.get(str(b, "username"));
        if (a == null || !a.password.equals(str(b, "password"))) throw new ApiError(403, "账号或密码错误");
        Device d = devices.get(str(b, "installation"));
        if (d == null || !"activated".equals(d.activation)) throw new ApiError(403, "此设备尚未激活，请先申请激活");
        if (b.containsKey("signature") && (!d.publicKey.equals(str(b, "publicKey")) || !verify(d.publicKey, "device-activation-v1\n" + d.id + "\n"
                + str(b, "role") + "\n" + str(b, "deviceIdentity") + "\n" + d.publicKey, str(b, "signature")))) throw new ApiError(403, "设备校验失败");
        info(d, b);
        if (!a.authorized.contains(d.id)) {
            Challenge c = new Challenge("login", a, d);
            loginMail(c);
            return map("authorizationRequired", true, "email", a.email, "challenge", c.id);
        }
        return loginOk(a, d);
    }

    static Map<String, Object> loginOk(Account a, Device d) {
        // A new login replaces the device's earlier login session (same installation, or the same
        // phone under an earlier installation): those sockets get session_replaced.
        for (Token t : new ArrayList<>(tokens.values()))
            if ("login".equals(t.kind) && (t.dev == d || (!d.identity.isEmpty() && d.identity.equals(t.dev.identity)))) invalidate(t, true, 4001, "登录已失效");
        Account old = d.account;
        d.account = a;
        Token t = new Token("login", d, a);
        if (old != null && old != a) devicesChanged(old);
        devicesChanged(a);
        return map("token", t.value, "username", a.user);
    }

    static void loginMail(Challenge c) {
        mail(c, "新设备登录确认", "「" + c.dev.name + "」（" + c.dev.model + "）正在登录账号 " + c.acct.user + "，确认后此设备可保持登录。");
    }

    static void mail(Challenge c, String subject, String text) {
        String link = origin + "/stub/" + c.kind + "/approve?challenge=" + c.id;
        String body = text + "\n确认链接（10 分钟内有效）：" + link;
        // Messages are only kept in memory for /stub/emails and printed; nothing is delivered, and
        // the link points at the operator path that approves the challenge.
        emails.add(map("to", c.acct.email, "subject", subject, "body", body, "kind", c.kind, "challenge", c.id, "link", link, "time", now()));
        System.out.println("[relay] e-mail to " + c.acct.email + " | " + subject + "\n" + body);
    }

    static Challenge challenge(Map<String, Object> b, String kind, Account acct) throws ApiError {
        Challenge c = challenges.get(str(b, "challenge"));
        if (c == null || !kind.equals(c.kind) || c.expires < now() || (acct != null && c.acct != acct))
            throw new ApiError(410, "login".equals(kind) ? "验证已过期，请重新登录" : "管理授权已过期，请重新验证");
        return c;
    }

    static Token auth(String header) throws ApiError {
        Token t = tokens.get(header.startsWith("Bearer ") ? header.substring(7).trim() : "");
        if (t == null || "access".equals(t.kind) || t.expires < now()) throw new ApiError(401, "登录已失效，请重新登录");
        return t;
    }

    static Token account(String header) throws ApiError {
        Token t = auth(header);
        if (t.acct == null) throw new ApiError(401, "登录已失效，请重新登录");
        return t;
    }

    static void invalidate(Token t, boolean replaced, int code, String reason) {
        tokens.remove(t.value);
        for (Conn c : new ArrayList<>(conns))
            if (c.tok == t) {
                if (replaced) c.send(map("type", "session_replaced"));
                c.close(code, reason);
            }
    }

    static Object manage(String path, Map<String, Object> b, String auth, String admin) throws ApiError {
        Token t = account(auth);
        Challenge g = adminGrants.get(admin);
        if (g == null || g.acct != t.acct || g.grantExpires < now()) throw new ApiError(403, "管理授权已失效，请重新验证");
        Account a = t.acct;
        if (path.endsWith("/devices")) {
            List<Object> l = new ArrayList<>();
            for (Device d : devices.values())
                if (d.account == a) {
                    Map<String, Object> m = deviceJson(d);
                    m.put("current", d == t.dev);
                    l.add(m);
                }
            return map("devices", l, "revision", a.revision);
        }
        Device d = devices.get(str(b, "device"));
        if (d == null || d.account != a) throw new ApiError(404, "未找到该设备");
        if (path.endsWith("/rename")) {
            String name = str(b, "name").trim();
            if (name.isEmpty() || name.length() > 32) throw new ApiError(400, "名称应为1到32个字");
            d.name = name;
            d.nameManaged = true;
            toDev(d, map("type", "device_updated", "device", deviceJson(d), "id", d.id, "name", name, "nameManaged", true), "events", "presence", "share");
        } else {
            // Revoked from the account: signed out everywhere, and it must apply for activation again.
            d.account = null;
            d.activation = "revoked";
            a.authorized.remove(d.id);
            for (Token k : new ArrayList<>(tokens.values())) if (k.dev == d) invalidate(k, false, 4001, "登录已失效");
        }
        devicesChanged(a);
        for (Conn c : accountConns(a)) c.send(map("type", "accounts_changed"));
        return map("ok", true, "device", deviceJson(d));
    }

    // ---- devices ----

    static void info(Device d, Map<String, Object> b) {
        String n = str(b, "name").isEmpty() ? str(b, "deviceName") : str(b, "name");
        if (!d.nameManaged && !n.isEmpty()) d.name = n;
        if (!str(b, "model").isEmpty()) d.model = str(b, "model");
        if (!str(b, "manufacturer").isEmpty()) d.manufacturer = str(b, "manufacturer");
        if (!str(b, "osVersion").isEmpty()) d.osVersion = str(b, "osVersion");
        if (!str(b, "appVersion").isEmpty()) d.appVersion = str(b, "appVersion");
    }

    static Map<String, Object> deviceJson(Device d) {
        return map("id", d.id, "device", d.id, "name", d.name, "role", d.role, "model", d.model, "manufacturer", d.manufacturer,
                "osVersion", d.osVersion, "appVersion", d.appVersion, "online", online(d), "sharing", !conns(d, "share").isEmpty(),
                "controlEnabled", d.controlEnabled, "deviceIdentity", d.identity, "nameManaged", d.nameManaged);
    }

    static List<Object> list(Account a, Device self) {
        List<Object> l = new ArrayList<>();
        for (Device d : devices.values())
            if (d.account == a && "activated".equals(d.activation) && ("target".equals(d.role) || d == self)) l.add(deviceJson(d));
        return l;
    }

    static boolean online(Device d) { return !conns(d, "presence", "share").isEmpty(); }

    static List<Conn> conns(Device d, String... kinds) {
        List<Conn> l = new ArrayList<>();
        for (Conn c : conns) if (c.dev == d && List.of(kinds).contains(c.kind) && !"view".equals(c.kind)) l.add(c);
        return l;
    }

    static List<Conn> viewers(Device t) {
        List<Conn> l = new ArrayList<>();
        for (Conn c : conns) if ("view".equals(c.kind) && c.target == t) l.add(c);
        return l;
    }

    static List<Conn> accountConns(Account a) {
        List<Conn> l = new ArrayList<>();
        for (Conn c : conns) if ("events".equals(c.kind) && a != null && c.tok.acct == a) l.add(c);
        return l;
    }

    static void toDev(Device d, Map<String, Object> m, String... kinds) { for (Conn c : conns(d, kinds)) c.send(m); }

    static void devicesChanged(Account a) {
        if (a == null) return;
        a.revision++;
        for (Conn c : accountConns(a)) c.send(map("type", "devices_changed", "devices", list(a, c.dev), "revision", a.revision));
    }

    static String newCode() {
        while (true) {
            String c = String.format("%09d", RND.nextInt(1_000_000_000));
            boolean used = false;
            for (Device d : devices.values()) used |= c.equals(d.code);
            if (!used) return c;
        }
    }

    // ---- connection requests ----

    static Req startConnect(Token t, String id) throws ApiError {
        if (t.acct == null) throw new ApiError(403, "请先登录账号");
        Device d = devices.get(id);
        if (d == null || d.account != t.acct || !"activated".equals(d.activation)) throw new ApiError(404, "未找到该手机");
        if (d == t.dev || !"target".equals(d.role)) throw new ApiError(409, "不能连接此设备");
        if (!online(d)) throw new ApiError(409, "对方手机不在线，请稍后重试");
        Req r = new Req("connect", d, t.dev, "");
        ask(r);
        return r;
    }

    static Req startRedeem(Token t, String code) throws ApiError {
        if (!code.matches("[0-9]{9}")) throw new ApiError(400, "授权码应为9位数字");
        Device d = null;
        for (Device x : devices.values()) if (code.equals(x.code) && "activated".equals(x.activation)) d = x;
        if (d == null) throw new ApiError(404, "授权码无效，请核对后重试");
        if (d == t.dev) throw new ApiError(409, "不能连接此设备");
        if (!online(d)) throw new ApiError(409, "对方手机不在线，请稍后重试");
        Req r = new Req("code", d, t.dev, code);
        ask(r);
        return r;
    }

    static Map<String, Object> result(Req r) throws ApiError {
        switch (r.state) {
            case "pending": return map("pending", true, "request", r.id);
            case "denied": throw new ApiError(403, "对方拒绝了连接");
            case "expired": throw new ApiError(410, "对方未及时确认，请重新连接");
            case "cancelled": throw new ApiError(410, "连接申请已取消");
            default:
        }
        Map<String, Object> m = deviceJson(r.target);
        m.put("mode", r.mode);
        m.put("request", r.id);
        if (r.access != null) {
            m.put("token", r.access.value);
            m.put("expiresAt", r.access.expires);
        }
        return m;
    }

    static void ask(Req r) {
        String name = r.controller.name.isEmpty() ? "主控手机" : r.controller.name;
        r.viaShare = "code".equals(r.kind) && !conns(r.target, "share").isEmpty();
        if (r.viaShare) toDev(r.target, map("type", "connection_request", "requestId", r.id, "trustKey", r.trustKey, "name", name), "share");
        else toDev(r.target, map("type", "permission_required", "requestId", r.id, "name", name, "controlOnly", "control".equals(r.kind)), "presence", "events", "share");
    }

    static void ended(Req r) {
        if (r.viaShare) toDev(r.target, map("type", "connection_cancelled", "requestId", r.id), "share");
        else toDev(r.target, map("type", "permission_request_ended", "requestId", r.id), "presence", "events", "share");
    }

    static void cancel(Req r) {
        if (!"pending".equals(r.state)) return;
        r.state = "cancelled";
        ended(r);
    }

    /** The target's answer: how = deny, mirror, control (permission_decision) or allow (connection_decision). */
    static void decide(Device t, String id, String how) {
        Req r = requests.get(id);
        if (r == null || r.target != t || !"pending".equals(r.state)) return;
        boolean allow = !"deny".equals(how) && !how.isEmpty();
        if (!r.viaShare) ended(r);
        if ("control".equals(r.kind)) {
            allow &= !"mirror".equals(how);
            r.state = allow ? "allowed" : "denied";
            if (allow) {
                r.mode = r.viewer.req.mode = "control";
                toDev(t, map("type", "control_enabled"), "share");
                r.viewer.send(map("type", "control_enabled"));
            } else r.viewer.send(map("type", "control_denied"));
            return;
        }
        r.state = allow ? "allowed" : "denied";
        if (!allow) return;
        r.mode = "allow".equals(how) ? (t.controlEnabled ? "control" : "mirror") : how;
        grants.put(t.id + "|" + r.controller.id, r);
        if ("code".equals(r.kind)) {
            r.access = new Token("access", r.controller, null);
            r.access.req = r;
            r.access.expires = now() + 600_000;
        }
        if (r.peer != null) opened(r.peer);
    }

    // ---- sockets ----

    static Conn wsAuth(String path, Request rq, Fields q) throws ApiError {
        String kind = path.substring(9), auth = header(rq, "Authorization");
        String bearer = auth.startsWith("Bearer ") ? auth.substring(7).trim() : "";
        if (kind.equals("authorization-events")) {
            Challenge c = challenges.get(bearer);
            if (c == null || !"login".equals(c.kind) || c.expires < now()) throw new ApiError(401, "验证已过期，请重新登录");
            return new Conn(kind, c.dev, null, c);
        }
        Token t = tokens.get(bearer);
        if (t == null || t.expires < now() || ("access".equals(t.kind) && !kind.equals("view"))) throw new ApiError(401, "登录已失效，请重新登录");
        String ticket = header(rq, "X-Remote-Ticket");
        if (kind.equals("presence") || kind.equals("share") || !ticket.isEmpty()) {
            Ticket k = tickets.remove(ticket);
            if (k == null || k.expires < now() || k.dev != t.dev || !k.path.equals(path)
                    || !verify(t.dev.publicKey, "ws-upgrade-v1\n" + ticket + "\n" + header(rq, "Sec-WebSocket-Key"), header(rq, "X-Remote-Proof")))
                throw new ApiError(403, "连接校验失败");
        }
        Conn c = new Conn(kind, t.dev, t, null);
        if (kind.equals("view")) {
            Device target = devices.get(q.getValue("device"));
            if (target == null) throw new ApiError(404, "未找到该手机");
            Req r = "access".equals(t.kind) ? t.req : grants.get(target.id + "|" + t.dev.id);
            if (r == null || r.target != target || !"allowed".equals(r.state) || (!"access".equals(t.kind) && target.account != t.acct))
                throw new ApiError(403, "没有连接权限，请重新连接");
            viewable(target, r);
            c.target = target;
            c.req = r;
        }
        return c;
    }

    /**
     * Refuses a phone that can't be viewed: offline, or no longer sharing once this grant was viewed
     * (a fresh grant is let through, since the phone starts sharing right after it allows).
     */
    static void viewable(Device d, Req r) throws ApiError {
        if (!online(d)) throw new ApiError(409, "对方手机不在线，请稍后重试");
        if (conns(d, "share").isEmpty() && (r == null || r.viewed)) throw new ApiError(409, "对方已停止共享屏幕");
    }

    static void opened(Conn c) {
        if (conns.contains(c)) return;
        conns.add(c);
        switch (c.kind) {
            case "events":
                if (c.tok.acct != null) c.send(map("type", "devices_changed", "devices", list(c.tok.acct, c.dev), "revision", c.tok.acct.revision));
                break;
            case "authorization-events":
                if (c.ch.approved) c.send(map("type", "authorization_approved", "approved", true, "challenge", c.ch.id));
                break;
            case "presence":
                devicesChanged(c.dev.account);
                break;
            case "share":
                devicesChanged(c.dev.account);
                for (Conn v : viewers(c.dev)) c.send(started(v));
                count(c.dev);
                break;
            case "view":
                c.req.viewed = true;
                toDev(c.target, started(c), "share");
                count(c.target);
                if (conns(c.target, "share").stream().anyMatch(s -> s instanceof PeerTarget)) c.sendBin(fakeVideo());
                break;
            default:
        }
    }

    static void closed(Conn c) {
        if (!c.open) return;
        c.open = false;
        conns.remove(c);
        switch (c.kind) {
            case "presence":
                devicesChanged(c.dev.account);
                break;
            case "share":
                devicesChanged(c.dev.account);
                if (conns(c.dev, "share").isEmpty())
                    for (Conn v : viewers(c.dev)) {
                        v.send(map("type", "connection_ended", "reason", "对方已停止共享屏幕"));
                        v.close(1000, "对方已停止共享屏幕");
                    }
                break;
            case "view":
                toDev(c.target, map("type", "connection_ended", "requestId", c.req.id), "share");
                count(c.target);
                for (Req r : requests.values()) if (r.viewer == c) cancel(r);
                break;
            default:
        }
    }

    static Map<String, Object> started(Conn v) {
        return map("type", "connection_started", "requestId", v.req.id, "trustKey", v.req.trustKey, "mode", v.req.mode);
    }

    static void count(Device t) { toDev(t, map("type", "viewers", "count", viewers(t).size()), "share"); }

    static void text(Conn c, String raw) {
        Map<String, Object> m;
        try {
            m = Json.obj(raw);
        } catch (RuntimeException e) {
            return;
        }
        String type = str(m, "type");
        if ("view".equals(c.kind)) {
            if ("request_control".equals(type)) {
                if ("control".equals(c.req.mode)) c.send(map("type", "control_enabled"));
                else if (requests.values().stream().noneMatch(r -> r.viewer == c && "pending".equals(r.state))) {
                    Req r = new Req("control", c.target, c.dev, "");
                    r.viewer = c;
                    ask(r);
                }
            } else if ("cancel_control_request".equals(type)) {
                for (Req r : requests.values()) if (r.viewer == c) cancel(r);
            } else for (Conn s : conns(c.target, "share")) s.send(m);
        } else if ("control_state".equals(type) && "share".equals(c.kind)) {
            c.dev.controlEnabled = bool(m, "enabled");
            devicesChanged(c.dev.account);
        } else if ("connection_decision".equals(type)) decide(c.dev, str(m, "requestId"), bool(m, "allow") ? "allow" : "deny");
        else if ("permission_decision".equals(type)) decide(c.dev, str(m, "requestId"), str(m, "mode"));
    }

    static void binary(Conn c, byte[] data) {
        if ("share".equals(c.kind)) for (Conn v : viewers(c.dev)) v.sendBin(data);
        else if ("view".equals(c.kind) && data.length > 0 && ("control".equals(c.req.mode) || data[0] == 4))
            for (Conn s : conns(c.target, "share")) s.sendBin(data);
    }

    static void sweep() {
        long now = now();
        for (Req r : new ArrayList<>(requests.values())) {
            if ("pending".equals(r.state) && now - r.created > 90_000) {
                r.state = "expired";
                ended(r);
            }
            if (!"pending".equals(r.state) && now - r.created > 3_600_000 && !grants.containsValue(r)) requests.remove(r.id);
        }
        tickets.values().removeIf(k -> k.expires < now);
    }

    // ---- operator path and the relay's peers ----

    static Object stub(String op, Map<String, Object> b, String method) throws ApiError {
        switch (op) {
            case "activation/approve":
            case "activation/revoke": {
                List<Object> done = new ArrayList<>();
                for (Device d : new ArrayList<>(devices.values())) {
                    // With none of deviceIdentity, device or installation in the body, approve
                    // takes every pending device; UpdateTest.activate posts {} and relies on this.
                    boolean match = b.containsKey("deviceIdentity") ? d.identity.equals(str(b, "deviceIdentity"))
                            : b.containsKey("device") || b.containsKey("installation") ? d.id.equals(str(b, "device")) || d.id.equals(str(b, "installation"))
                            : "pending".equals(d.activation) && op.endsWith("approve");
                    if (!match || d.peer || (op.endsWith("approve") && "activated".equals(d.activation))) continue;
                    for (Token t : new ArrayList<>(tokens.values())) if (t.dev == d) invalidate(t, false, 4001, "登录已失效");
                    if (op.endsWith("approve")) {
                        for (Device o : devices.values())
                            if (o != d && !d.identity.isEmpty() && d.identity.equals(o.identity) && "activated".equals(o.activation)) {
                                o.activation = "revoked";
                                for (Token t : new ArrayList<>(tokens.values())) if (t.dev == o) invalidate(t, true, 4001, "登录已失效");
                            }
                        d.activation = "activated";
                        d.activationToken = new Token("activation", d, null).value;
                    } else d.activation = "revoked";
                    devicesChanged(d.account);
                    done.add(d.id);
                }
                return map("ok", true, "devices", done);
            }
            case "login/approve":
            case "management/approve": {
                String kind = op.substring(0, op.indexOf('/'));
                List<Object> done = new ArrayList<>();
                for (Challenge c : challenges.values()) {
                    if (!kind.equals(c.kind) || c.approved || c.expires < now() || (b.containsKey("challenge") && !c.id.equals(str(b, "challenge")))) continue;
                    c.approved = true;
                    done.add(c.id);
                    if (kind.equals("login")) {
                        for (Conn x : conns) if (x.ch == c) x.send(map("type", "authorization_approved", "approved", true, "challenge", c.id));
                    } else {
                        c.grant = newId();
                        c.grantExpires = now() + 1_800_000;
                        adminGrants.put(c.grant, c);
                        for (Conn x : accountConns(c.acct)) x.send(map("type", "management_authorized", "challenge", c.id));
                    }
                }
                return map("ok", true, "challenges", done);
            }
            case "session/replace": {
                List<Object> done = new ArrayList<>();
                for (Token t : new ArrayList<>(tokens.values()))
                    if (!"access".equals(t.kind) && (t.dev.id.equals(str(b, "device")) || (!t.dev.identity.isEmpty() && t.dev.identity.equals(str(b, "deviceIdentity"))))) {
                        invalidate(t, true, 4001, "登录已失效");
                        if ("activation".equals(t.kind)) t.dev.activationToken = new Token("activation", t.dev, null).value;
                        done.add(t.dev.id);
                    }
                return map("ok", true, "devices", done);
            }
            case "update": {
                String p = str(b, "packageName");
                if (!List.of(PKGS).contains(p)) throw new ApiError(400, "未知应用");
                byte[] apk = Base64.getMimeDecoder().decode(str(b, "apkBase64"));
                // A given size or sha256 is stored as it is, without any check against the bytes;
                // only when absent are they computed from the upload, which lets tests publish a
                // package whose metadata does not match.
                updates.put(p, map("packageName", p, "versionCode", lng(b, "versionCode", 1), "versionName", b.containsKey("versionName") ? str(b, "versionName") : String.valueOf(lng(b, "versionCode", 1)), "size", lng(b, "size", apk.length),
                        "sha256", b.containsKey("sha256") ? str(b, "sha256") : hex(sha256(apk)), "url", url(p), "minSdk", lng(b, "minSdk", 21), "bytes", apk));
                return map("ok", true, "url", url(p));
            }
            case "state": return state();
            case "emails": return map("emails", emails);
            case "reset": {
                for (Conn c : new ArrayList<>(conns)) {
                    c.open = false;
                    c.close(1001, "服务已重置");
                }
                conns.clear();
                // Accounts survive a reset, since they come from the command line; only their
                // authorized devices are cleared.
                for (Map<?, ?> m : List.of(devices, tokens, requests, grants, challenges, adminGrants, tickets, updates)) m.clear();
                emails.clear();
                for (Account a : accounts.values()) a.authorized.clear();
                return map("ok", true);
            }
            case "peer/target": {
                Account a = peerAccount(b);
                Device d = peerDevice("target", b.containsKey("name") ? str(b, "name") : "测试手机", a);
                // A simulated target answers with "control" unless the body names another
                // decision.
                d.decision = b.containsKey("decision") ? str(b, "decision") : "control";
                d.controlEnabled = "control".equals(d.decision);
                d.code = newCode();
                Token t = new Token(a == null ? "activation" : "login", d, a);
                opened(new PeerTarget(d, t));
                return map("device", d.id, "code", d.code, "token", t.value);
            }
            case "peer/commands": {
                Device d = devices.get(str(b, "device"));
                if (d == null) throw new ApiError(404, "未找到该手机");
                return map("binary", d.gotBinary, "text", d.gotText);
            }
            case "peer/controller": {
                if ("GET".equals(method)) {
                    Req r = peerReq(b);
                    PeerView v = r.peer;
                    String state = "pending".equals(r.state) ? "pending" : !"allowed".equals(r.state) ? "denied" : v.open && conns.contains(v) ? "connected" : "ended";
                    return map("state", state, "mode", r.mode, "frames", v.frames, "bytes", v.bytes, "text", v.texts);
                }
                Account a = peerAccount(b);
                Device d = peerDevice("controller", "测试主控", a);
                Token t = new Token(a == null ? "activation" : "login", d, a);
                Req r = b.containsKey("code") ? startRedeem(t, str(b, "code")) : startConnect(t, str(b, "device"));
                r.peer = new PeerView(d, t);
                r.peer.target = r.target;
                r.peer.req = r;
                if ("allowed".equals(r.state)) opened(r.peer);
                return map("request", r.id);
            }
            case "peer/controller/send": {
                PeerView v = peerReq(b).peer;
                if (!conns.contains(v)) throw new ApiError(409, "尚未连接");
                if (b.containsKey("base64")) binary(v, Base64.getDecoder().decode(str(b, "base64")));
                else text(v, str(b, "text"));
                return map("ok", true);
            }
            case "peer/controller/cancel": {
                Req r = peerReq(b);
                cancel(r);
                if (conns.contains(r.peer)) closed(r.peer);
                return map("ok", true);
            }
            default:
                throw new ApiError(404, "未找到");
        }
    }

    static Account peerAccount(Map<String, Object> b) throws ApiError {
        if (str(b, "username").isEmpty()) return null;
        Account a = accounts.get(str(b, "username"));
        if (a == null) throw new ApiError(404, "账号不存在");
        return a;
    }

    static Device peerDevice(String role, String name, Account a) {
        Device d = new Device();
        d.id = UUID.randomUUID().toString();
        d.identity = hex(sha256(d.id.getBytes(StandardCharsets.UTF_8)));
        d.role = role;
        d.name = name;
        d.model = "Relay Peer";
        d.manufacturer = "Relay";
        d.osVersion = "Android 15";
        d.appVersion = "1.0";
        d.activation = "activated";
        d.peer = true;
        d.account = a;
        if (a != null) a.authorized.add(d.id);
        devices.put(d.id, d);
        return d;
    }

    static Req peerReq(Map<String, Object> b) throws ApiError {
        Req r = requests.get(str(b, "request"));
        if (r == null || r.peer == null) throw new ApiError(404, "未找到该申请");
        return r;
    }

    static Map<String, Object> state() {
        List<Object> ds = new ArrayList<>(), rs = new ArrayList<>(), cs = new ArrayList<>(), as = new ArrayList<>();
        for (Device d : devices.values()) {
            Map<String, Object> m = deviceJson(d);
            List<Object> k = new ArrayList<>();
            for (Conn c : conns) if (c.dev == d) k.add(c.kind);
            m.putAll(map("activation", d.activation, "account", d.account == null ? "" : d.account.user, "code", d.code, "peer", d.peer, "decision", d.decision, "sockets", k));
            ds.add(m);
        }
        for (Req r : requests.values())
            rs.add(map("id", r.id, "kind", r.kind, "state", r.state, "mode", r.mode, "target", r.target.id, "controller", r.controller.id, "code", r.code, "viewed", r.viewed));
        for (Challenge c : challenges.values()) cs.add(map("id", c.id, "kind", c.kind, "approved", c.approved, "account", c.acct.user, "device", c.dev.id));
        for (Account a : accounts.values()) as.add(map("username", a.user, "email", a.email, "authorized", new ArrayList<>(a.authorized), "revision", a.revision));
        Map<String, Object> up = new LinkedHashMap<>();
        for (String p : updates.keySet()) up.put(p, updates.get(p).get("versionCode"));
        return map("origin", origin, "accounts", as, "devices", ds, "requests", rs, "challenges", cs, "updates", up);
    }

    static Map<String, Object> update(String p) {
        Map<String, Object> u = updates.get(p);
        if (u != null) return u;
        // Nothing published: the manifest names version 1 (the build's own), so the app is up to date.
        byte[] none = "no update published".getBytes(StandardCharsets.UTF_8);
        return map("packageName", p, "versionCode", 1, "versionName", "1.0", "size", none.length, "sha256", hex(sha256(none)), "url", url(p), "minSdk", 21, "bytes", none);
    }

    static String url(String p) { return origin + "/service/downloads/" + (p.equals(PKGS[1]) ? "yaoying.apk" : "yaozhi.apk"); }

    /** Codec config (SPS/PPS) and one key frame as FRV1 messages: small fake H.264 bytes, 720x1280. */
    static byte[] fakeVideo() {
        byte[] config = {0, 0, 0, 1, 0x67, 0x42, (byte) 0xc0, 0x1f, (byte) 0xda, 0x02, (byte) 0xd0, 0x28, 0x68, 0x40, 0, 0, 0, 1, 0x68, (byte) 0xce, 0x3c, (byte) 0x80};
        byte[] key = {0, 0, 0, 1, 0x65, (byte) 0x88, (byte) 0x84, 0x00, 0x33, (byte) 0xff, 0x10, 0x20};
        ByteBuffer b = ByteBuffer.allocate(64 + config.length + key.length).order(ByteOrder.BIG_ENDIAN);
        long ts = System.nanoTime() / 1000;
        for (byte[] p : new byte[][]{config, key}) b.putInt(0x46525631).putInt(p.length).putLong(ts).putInt(720).putInt(1280).putInt(1).putInt(0).put(p);
        return b.array();
    }

    // ---- helpers ----

    static String header(Request rq, String name) {
        String v = rq.getHeaders().get(name);
        return v == null ? "" : v.trim();
    }

    static boolean verify(String spki, String msg, String sig) {
        try {
            Signature s = Signature.getInstance("SHA256withECDSA");
            s.initVerify(KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(Base64.getMimeDecoder().decode(spki))));
            s.update(msg.getBytes(StandardCharsets.UTF_8));
            return s.verify(Base64.getMimeDecoder().decode(sig));
        } catch (Exception e) {
            return false;
        }
    }

    static byte[] sha256(byte[] b) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(b);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static String hex(byte[] b) {
        StringBuilder s = new StringBuilder();
        for (byte x : b) s.append(String.format("%02x", x & 0xff));
        return s.toString();
    }

    static String newId() {
        byte[] b = new byte[24];
        RND.nextBytes(b);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(b);
    }

    static long now() { return System.currentTimeMillis(); }

    static void later(long ms, Runnable r) { timer.schedule(() -> { synchronized (L) { r.run(); } }, ms, TimeUnit.MILLISECONDS); }
}
