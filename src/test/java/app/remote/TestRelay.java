package app.remote;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

/**
 * Starts the relay stand-in (stubs/relay, relay.RelayServer) once per test JVM as a separate java
 * process on the port of remote.server, so Robolectric's sandbox never instruments Jetty; stops it on JVM exit.
 * op() calls the relay's operator path; the JVM trusts its certificate through javax.net.ssl.trustStore.
 */
public final class TestRelay {
    private static final int PORT = java.net.URI.create(System.getProperty("remote.server", "https://127.0.0.1:8443")).getPort();

    private TestRelay() {
    }

    public static synchronized void ensureStarted() {
        // Sandboxes may load this class more than once: a relay that already answers is used as it is.
        if (answers()) return;
        try {
            start();
        } catch (Exception e) {
            throw new IllegalStateException("relay did not start: " + e, e);
        }
    }

    private static void start() throws Exception {
        File dir = new File(System.getProperty("user.dir"));
        new File(dir, "target").mkdirs();
        Process process = new ProcessBuilder(
                new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-cp", System.getProperty("java.class.path"), "relay.RelayServer",
                "--port", String.valueOf(PORT), "--dir", new File(dir, "stubs/relay").getPath(), "--watch-stdin",
                "--account", "alice:secret1:alice@example.com", "--account", "bob:secret2:bob@example.com")
                .directory(dir).redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.appendTo(new File(dir, "target/relay-" + PORT + ".log")))
                .start();
        Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
        for (int i = 0; i < 150 && process.isAlive(); i++) {
            if (answers()) return;
            Thread.sleep(200);
        }
        throw new IllegalStateException("relay did not start, see target/relay-" + PORT + ".log");
    }

    /** POST (GET when json is null) https://127.0.0.1:PORT + path; a non-2xx reply throws. */
    public static JSONObject op(String path, String json) {
        try {
            HttpsURLConnection connection = (HttpsURLConnection) new URL("https://127.0.0.1:" + PORT + path).openConnection();
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(15000);
            if (json != null) {
                connection.setDoOutput(true);
                connection.setRequestMethod("POST");
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(json.getBytes(StandardCharsets.UTF_8));
                }
            }
            int code = connection.getResponseCode();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream()) {
                if (in != null) in.transferTo(body);
            }
            String text = body.toString(StandardCharsets.UTF_8.name());
            if (code / 100 != 2) throw new IllegalStateException(path + " -> " + code + " " + text);
            return new JSONObject(text);
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException(path + ": " + e, e);
        }
    }

    /** Clears all relay state but the accounts; call in @Before. */
    public static void reset() {
        op("/stub/reset", "{}");
    }

    private static boolean answers() {
        try {
            op("/stub/state", null);
            return true;
        } catch (RuntimeException e) {
            return false;
        }
    }
}
