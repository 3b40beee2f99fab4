/*
 * Runs the app's secure-channel code against a relay process that TestRelay starts once and clears
 * before each test. Four checks are made: the events socket opens only with a ticket proof from
 * the registered device key; the signed pin list is refused on signature, expiry or origin
 * mismatch; requests go only to the configured server origin; and stored credentials are encrypted
 * and tied to their preference name. The tests share only the application context and the relay's
 * state, so each test must do its setup again after setUp clears that state.
 */
package app.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;
import android.content.SharedPreferences;
import android.provider.Settings;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Base64;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.X509TrustManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Server setting, signed pin list, WebSocket ticket proof and the encrypted credential store. */
@RunWith(RobolectricTestRunner.class)
public class SecureChannelTest {
    /** A self-signed certificate of some other server (EC P-256, CN=other.example). */
    private static final String OTHER_CERT = "MIIBSTCB76ADAgECAgggYGe5FutI7TAKBggqhkjOPQQDAjAYMRYwFAYDVQQDEw1vdGhlci5leGFtcGxlMCAXDTI2MTIxODIzMzYyOVoYDzIxMjYxMTI0MjMzNjI5WjAYMRYwFAYDVQQDEw1vdGhlci5leGFtcGxlMFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAEG4BTKiiST/pMviglV5i4UyGci28Hru4sufeiZ71yHrSM5lsThJQFUjlZHHSpOxvqOE7mMYwDam+Bn30DykW6JqMhMB8wHQYDVR0OBBYEFE82zyNjju46ZSRE0EQYt5AtdyiGMAoGCCqGSM49BAMCA0kAMEYCIQCfMBkXFyhXqvFR2jV4RPrrHjWt50QDcKIWmY9aRXQzOAIhALlDUcWR9WU/zGmEHzbQh1ZJ4g4XIHUEX52BtZiuyY02";

    private Application app;

    @Before
    public void setUp() throws Exception {
        // ensureStarted must run before reset, because reset posts to the relay. A relay left
        // running by an earlier test class is reused, so reset clears what earlier tests left
        // behind, apart from the accounts.
        TestRelay.ensureStarted();
        TestRelay.reset();
        app = RuntimeEnvironment.getApplication();
    }

    @Test
    public void eventsSocketOpensOnlyWithTheRegisteredKeysTicketProof() throws Exception {
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "ticket-proof-test");
        DeviceSession session = new DeviceSession(app);
        String root = session.getServerUrl();
        // The activation steps run in order: request, operator approval keyed by the session's
        // deviceIdentity, then a status call whose reply holds the token.
        NetworkUtils.postJson(root, "/api/activation/request", "", session.buildActivationPayload(false), "");
        TestRelay.op("/stub/activation/approve", new JSONObject().put("deviceIdentity", session.deviceIdentity).toString());
        String token = NetworkUtils.postJson(root, "/api/activation/status", "", session.buildActivationPayload(true), "").getString("token");

        // The disconnect reason is passed as the assertion message, so a refused first connect
        // shows why it failed.
        Recorder accepted = openEvents(root, token);
        assertTrue(accepted.reason, accepted.connected);

        // A fresh ticket with a proof from any other key than the registered one is refused.
        assertTrue(new File(app.getFilesDir(), "device_key").delete());
        // The token is the same one as before, so a refusal here comes from the ticket proof and
        // not from the token.
        Recorder refused = openEvents(root, token);
        assertFalse(refused.connected);
    }

    @Test
    public void pinListRefusals() throws Exception {
        // A null body makes op send a GET. The document's fields are read into locals so that each
        // refusal below can change exactly one input.
        JSONObject doc = TestRelay.op("/app/security/tls-pins.json", null);
        JSONArray list = doc.getJSONArray("pins");
        String[] pins = new String[list.length()];
        for (int i = 0; i < pins.length; i++) pins[i] = list.getString(i);
        int version = doc.getInt("version");
        String origin = doc.getString("origin");
        long issuedAt = doc.getLong("issuedAt");
        long expiresAt = doc.getLong("expiresAt");
        String signature = doc.getString("signature");
        String[] keys = NetworkUtils.pinnedPublicKeys;
        long now = System.currentTimeMillis();

        // The certificate comes from the same JVM trust store that lets op reach the relay, so it
        // is the leaf the relay serves.
        X509Certificate relay = relayCertificate();
        assertTrue(ServerPinVerifier.verifyIdentity(version, origin, issuedAt, expiresAt, pins, signature, keys, now).matchesPin(relay));
        // Adding any pin changes the signed content while the old signature is kept, so only the
        // signature check can fail.
        String[] morePins = Arrays.copyOf(pins, pins.length + 1);
        morePins[pins.length] = "AAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAA=";
        assertRefused("服务器身份信息签名无效", () -> ServerPinVerifier.verifyIdentity(version, origin, issuedAt, expiresAt, morePins, signature, keys, now));
        // Passing now equal to expiresAt is refused, so the document is valid only strictly before
        // that instant.
        assertRefused("服务器身份信息已过期", () -> ServerPinVerifier.verifyIdentity(version, origin, issuedAt, expiresAt, pins, signature, keys, expiresAt));
        // Everything else is left unchanged and still validly signed, so this refusal comes only
        // from the origin differing from the connection address.
        assertRefused("服务器身份信息与连接地址不符", () -> ServerPinVerifier.verifyIdentity(version, "https://127.0.0.1:1", issuedAt, expiresAt, pins, signature, keys, now));

        // The app's trust manager, after the chain check (here passed), holds the leaf to the list.
        PinnedTrustManager manager = new PinnedTrustManager(new AcceptingTrustManager(), new TlsPinFetcher());
        // No exception is expected here: the accepting delegate passes the chain, and the relay's
        // leaf matches a pin.
        manager.checkServerTrusted(new X509Certificate[]{relay}, "ECDHE_ECDSA");
        X509Certificate other = (X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(Base64.getDecoder().decode(OTHER_CERT)));
        assertRefused("服务器身份不匹配，已拒绝连接", () -> manager.checkServerTrusted(new X509Certificate[]{other}, "ECDHE_ECDSA"));
    }

    @Test
    public void requestsGoOnlyToTheConfiguredOrigin() throws Exception {
        // The old local default is moved to the configured server on first start.
        app.getSharedPreferences("family_session", 0).edit().putString("server", "http://127.0.0.1:19028").commit();
        // A stored local default is replaced when DeviceSession is built, so getServerUrl returns
        // the configured origin plus /service.
        String root = new DeviceSession(app).getServerUrl();
        assertEquals(NetworkUtils.SERVER_ORIGIN + "/service", root);
        NetworkUtils.checkServerUri(URI.create(root.replaceFirst("^http", "ws") + "/events"), "wss");

        URI origin = URI.create(NetworkUtils.SERVER_ORIGIN);
        // Each address differs from the configured one in exactly one part: host, port, a port
        // left out, or path.
        String[] others = {
            "https://localhost:" + origin.getPort() + "/service",
            "https://" + origin.getHost() + ":" + (origin.getPort() + 1) + "/service",
            "https://" + origin.getHost() + "/service",
            NetworkUtils.SERVER_ORIGIN + "/relay",
        };
        for (String other : others) {
            // Each refusal must happen before any body is needed, since the body passed is null.
            assertRefused("连接地址不属于已验证的服务器", () -> NetworkUtils.postJson(other, "/api/devices", "", null, ""));
        }
    }

    @Test
    public void credentialsAreEncryptedAtRest() {
        // The value goes into the family_session preferences under its plain name, token.
        new DeviceSession(app).secureStore.store("token", "tok-4711");
        SharedPreferences prefs = app.getSharedPreferences("family_session", 0);
        String raw = prefs.getString("token", "");
        // ISO-8859-1 maps each byte to exactly one character, so a value stored in plaintext would
        // show up as a substring of the decoded bytes.
        assertFalse(new String(android.util.Base64.decode(raw, 0), StandardCharsets.ISO_8859_1).contains("tok-4711"));

        // A second session reads and decrypts the value, so the key is not held only inside the
        // first instance.
        DeviceSession reopened = new DeviceSession(app);
        assertEquals("tok-4711", reopened.getToken());
        // A sealed value copied under another name does not open there.
        prefs.edit().putString("activation_token", raw).commit();
        // decrypt returns an empty string when the sealed value does not open under the requested
        // name.
        assertEquals("", reopened.secureStore.decrypt("activation_token"));
        reopened.clearSession();
        assertEquals("", reopened.getToken());
    }

    private Recorder openEvents(String root, String token) throws Exception {
        Recorder recorder = new Recorder();
        // Replacing the leading http turns https into wss. The DeviceAuthenticator over the app
        // context supplies the ticket proof.
        WebSocketClient client = new WebSocketClient(root.replaceFirst("^http", "ws") + "/events", token, new DeviceAuthenticator(app), recorder);
        client.connect();
        // The latch opens on whichever comes first, a connect or a disconnect; if neither comes
        // within 30 seconds, the test fails.
        assertTrue(recorder.done.await(30, TimeUnit.SECONDS));
        client.close();
        return recorder;
    }

    private static X509Certificate relayCertificate() throws Exception {
        KeyStore store = KeyStore.getInstance("PKCS12");
        // The javax.net.ssl.trustStore property must be set; the password defaults to changeit
        // when none is given.
        try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            store.load(in, System.getProperty("javax.net.ssl.trustStorePassword", "changeit").toCharArray());
        }
        // Only the first alias is read, so the trust store is expected to hold the relay's
        // certificate first.
        return (X509Certificate) store.getCertificate(store.aliases().nextElement());
    }

    /** Expects the call to fail with the app's message somewhere in the exception chain. */
    private static void assertRefused(String message, Call call) {
        try {
            call.run();
        } catch (Exception e) {
            // The cause chain is walked because the app's message may sit in a wrapped cause; a
            // null message is skipped.
            for (Throwable t = e; t != null; t = t.getCause()) {
                if (t.getMessage() != null && t.getMessage().contains(message)) return;
            }
            // An exception without the expected text fails the test and keeps the exception as its
            // cause.
            throw new AssertionError("expected \"" + message + "\"", e);
        }
        fail("not refused, expected \"" + message + "\"");
    }

    private interface Call {
        void run() throws Exception;
    }

    /**
     * Only the first connect or disconnect counts the latch down, and later calls leave it at
     * zero. The fields are written from listener callbacks and read by the test thread after the
     * latch opens.
     */
    private static final class Recorder implements ChannelListener {
        final CountDownLatch done = new CountDownLatch(1);
        volatile boolean connected;
        volatile String reason = "";

        @Override public void onConnected() { connected = true; done.countDown(); }
        @Override public void onDisconnected(String why) { reason = why; done.countDown(); }
        @Override public void onBinaryMessage(int length, byte[] data) { }
        @Override public void onStatus(String message) { }
        @Override public void onWarning(String message) { }
    }

    /** Stands in for the platform's chain check, so only the pin check decides. */
    private static final class AcceptingTrustManager implements X509TrustManager {
        @Override public void checkClientTrusted(X509Certificate[] chain, String authType) { }
        @Override public void checkServerTrusted(X509Certificate[] chain, String authType) { }
        @Override public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
    }
}
