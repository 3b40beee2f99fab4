/*
 * Holds the client's HTTPS plumbing and some window helpers. postJson builds a URL from a
 * normalized root and rejects it unless checkServerUri matches the configured origin. It then
 * connects through a cached socket factory whose PinnedTrustManager wraps the platform's default
 * X509 trust manager. sanitizeErrorMessage filters any error text before users see it. The
 * remaining methods set up edge-to-edge windows, bar appearance and inset padding across SDK
 * levels.
 */
package app.remote;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Insets;
import android.os.Build;
import android.view.DisplayCutout;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.widget.LinearLayout;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class NetworkUtils {
    public static ServerPinVerifier cachedPins;
    public static long cachedPinsTime;
    /**
     * Built on the first call to getTrustedSocketFactory and reused after that; it is reached
     * through that synchronized method.
     */
    public static SSLSocketFactory socketFactory;
    /**
     * The server origin and pin-signing keys, read once. A device never sets these properties; a
     * local run points them at its relay.
     */
    public static final String SERVER_ORIGIN = System.getProperty("remote.server", "https://203.0.113.10");
    static final URI SERVER_URI = URI.create(SERVER_ORIGIN);
    /**
     * The split absorbs whitespace around each comma, so "a , b" gives two entries, "a" and "b".
     */
    public static final String[] pinnedPublicKeys = System.getProperty("remote.pinKeys", "MFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAEfP59RXzIfFNUeHotSrtVex9lPMnocLQw4DXiIoEraSNqLnFNiQG54JaPtyKYCcI4lN0/fwLrn4RepmylVztjpw==,MFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAEfD7kR4vOeZADWplz3liHC/gAPzJJ3EB+HQZkc5qHQCpGCHkKbWGYgF0rg9/E93HBCScdxDUjOaXmuT085V2O2w==").trim().split("\\s*,\\s*");

    /**
     * Synchronized so that concurrent first callers build only one factory. Passing a null
     * KeyStore loads the platform's default trust anchors. If several X509 managers come back, the
     * last one is used.
     */
    public static synchronized SSLSocketFactory getTrustedSocketFactory() throws IOException, KeyManagementException, KeyStoreException, NoSuchAlgorithmException {
        if (socketFactory != null) {
            return socketFactory;
        }
        TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        factory.init((KeyStore) null);
        X509TrustManager defaultTrustManager = null;
        for (TrustManager manager : factory.getTrustManagers()) {
            if (manager instanceof X509TrustManager) {
                defaultTrustManager = (X509TrustManager) manager;
            }
        }
        if (defaultTrustManager == null) {
            throw new IOException("系统证书校验不可用");
        }
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(null, new TrustManager[]{new PinnedTrustManager(defaultTrustManager, new TlsPinFetcher())}, null);
        socketFactory = context.getSocketFactory();
        return socketFactory;
    }

    public static String normalizeServerUrl(String value) {
        String url = value.trim().replaceAll("/+$", "");
        URI uri = URI.create(url);
        if (!"https".equals(uri.getScheme())
            || uri.getHost() == null
            || uri.getUserInfo() != null
            || uri.getQuery() != null
            || uri.getFragment() != null) {
            throw new IllegalArgumentException("请输入完整服务器地址，如 https://203.0.113.10/service");
        }
        return url;
    }

    public static JSONObject postJson(
            String root,
            String path,
            String token,
            JSONObject body,
            String adminAuthorization
    ) throws IOException, KeyManagementException, KeyStoreException, NoSuchAlgorithmException {
        // Because the root is normalized, a path that starts with "/" joins it with a single
        // slash. The joined URI must still pass checkServerUri before any connection opens.
        URI uri = URI.create(normalizeServerUrl(root) + path);
        checkServerUri(uri, "https");
        HttpsURLConnection connection = (HttpsURLConnection) uri.toURL().openConnection();
        connection.setSSLSocketFactory(getTrustedSocketFactory());
        // With redirects off, a 3xx reply is read as it is, and the Authorization header is never
        // resent to another location.
        connection.setInstanceFollowRedirects(false);
        try {
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(12000);
            connection.setInstanceFollowRedirects(false);
            connection.setRequestProperty("Accept", "application/json");
            if (!adminAuthorization.isEmpty()) connection.setRequestProperty("X-Admin-Authorization", adminAuthorization);
            if (!token.isEmpty()) connection.setRequestProperty("Authorization", "Bearer " + token);
            if (body != null) {
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
                connection.setFixedLengthStreamingMode(bytes.length);
                try (OutputStream output = connection.getOutputStream()) {
                    output.write(bytes);
                }
            }
            int code = connection.getResponseCode();
            // Codes of 400 and above carry their body on the error stream, which is null when the
            // server sent no body.
            InputStream stream = code < 400 ? connection.getInputStream() : connection.getErrorStream();
            if (stream == null) throw new IOException("服务器没有返回内容（" + code + "）");
            byte[] data;
            try (InputStream input = stream; ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[4096];
                int count;
                while ((count = input.read(buffer)) != -1) output.write(buffer, 0, count);
                data = output.toByteArray();
            }
            JSONObject json;
            try {
                // Any body that is not a JSON object, such as an HTML error page, is reported with
                // the status code as a missing or wrong endpoint.
                json = new JSONObject(new String(data, StandardCharsets.UTF_8));
            } catch (Exception ignored) {
                throw new IOException("服务器接口未部署或地址不正确（" + code + "）");
            }
            // A 401 becomes RequestException so that callers can tell an expired login apart from
            // other errors. Other non-2xx codes become IOException. Both prefer the server's
            // "error" field.
            if (code < 200 || code >= 300) {
                if (code == 401) throw new RequestException(json.optString("error", "请重新登录"));
                throw new IOException(json.optString("error", "服务器错误（" + code + "）"));
            }
            return json;
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Accepts only the given scheme on the configured origin's host and port (the default port or
     * 443 when the origin names none), a path under "/service/", and no user info or fragment. A
     * query is allowed. The normalize()
     * comparison rejects "." and ".." segments, e.g. "/service/../x".
     */
    public static void checkServerUri(URI uri, String scheme) throws IOException {
        if (!scheme.equals(uri.getScheme())
            || !SERVER_URI.getHost().equals(uri.getHost())
            || (uri.getPort() == -1 ? SERVER_URI.getPort() != -1 : uri.getPort() != (SERVER_URI.getPort() == -1 ? 443 : SERVER_URI.getPort()))
            || uri.getUserInfo() != null
            || uri.getFragment() != null
            || uri.getPath() == null
            || !uri.getPath().startsWith("/service/")
            || !uri.normalize().equals(uri)
        ) throw new IOException("连接地址不属于已验证的服务器");
    }

    public static String sanitizeErrorMessage(Context context, String value) {
        // Offline always wins: the fixed no-network text is returned whatever the input.
        if (!NetworkMonitor.isNetworkAvailable(context)) {
            return "网络未连接，请连接 Wi-Fi 或开启移动网络。";
        }
        // only short messages that reveal no server details are shown as they are
        if (value != null && !value.isEmpty() && value.length() <= 160) {
            if (value.contains("401") || value.contains("登录已失效")) {
                return "登录已失效，请重新登录。";
            }
            if (value.matches("[\\p{IsHan}\\p{N}\\p{P}\\p{Z}\\s]+")
                && !value.matches("(?s).*\\d{1,3}(?:\\.\\d{1,3}){3}.*")
                && !value.contains("/") && !value.contains("\\")
                && !value.contains("服务器") && !value.contains("接口")
                && !value.contains("请求格式") && !value.contains("证书")
                && !value.contains("密钥") && !value.contains("标识")) {
                return value;
            }
        }
        // Null, empty, over-160-character or rejected text all end up here.
        return "连接暂时不可用，请稍后重试。";
    }

    public static String describeError(Context context, Throwable error) {
        String message = error == null ? "" : error.getMessage();
        return sanitizeErrorMessage(context, message);
    }

    public static JSONObject buildDeviceInfo(Context context) throws PackageManager.NameNotFoundException, JSONException {
        PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        JSONObject json = new JSONObject()
            .put("systemName", ConnectionUtils.deviceName(context))
            .put("model", Build.MODEL)
            .put("manufacturer", Build.MANUFACTURER)
            .put("osVersion", "Android " + Build.VERSION.RELEASE)
            .put("sdk", Build.VERSION.SDK_INT)
            .put("appVersion", info.versionName)
            .put("appVersionCode", Build.VERSION.SDK_INT >= 28 ? info.getLongVersionCode() : info.versionCode);
        return json;
    }

    /**
     * Draws the window edge to edge with transparent bars and resizes it for the keyboard. On the
     * SDK levels that support it, it also opts out of the cutout and contrast defaults. Each
     * versioned call is guarded so that older devices never reach a missing method.
     */
    public static void applyFullscreen(Activity activity, boolean enabled) {
        Window window = activity.getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(Color.TRANSPARENT);
        window.setNavigationBarColor(Color.TRANSPARENT);
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        if (Build.VERSION.SDK_INT >= 28) {
            WindowManager.LayoutParams attributes = window.getAttributes();
            CutoutUtil.setShortEdgeCutout(attributes);
            window.setAttributes(attributes);
        }
        if (Build.VERSION.SDK_INT >= 29) {
            SystemBarHelper.disableStatusBarContrast(window);
            SystemBarHelper.disableNavigationBarContrast(window);
        }
        if (Build.VERSION.SDK_INT >= 30) {
            InsetsCompat.disableFitsSystemWindows(window);
        }
        applySystemUiVisibility(activity, enabled);
    }

    /**
     * On API 30+ the insets controller keeps the status bars shown and hides the navigation bars
     * only in fullscreen. Light status icons are used only outside fullscreen. Older devices get
     * the matching decor-view flags, with immersive sticky and hidden navigation added in
     * fullscreen.
     */
    public static void applySystemUiVisibility(Activity activity, boolean fullscreen) {
        Window window = activity.getWindow();
        View view = window.getDecorView();
        if (Build.VERSION.SDK_INT >= 30) {
            WindowInsetsController controller = window.getInsetsController();
            if (controller == null) return;
            int appearance = WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS | (fullscreen ? 0 : WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS);
            InsetsCompat.setBarsAppearance(controller, appearance);
            controller.show(WindowInsets.Type.statusBars());
            if (fullscreen) {
                InsetsCompat.setSwipeBarsBehavior(controller);
                controller.hide(WindowInsets.Type.navigationBars());
            } else {
                controller.show(WindowInsets.Type.navigationBars());
            }
            return;
        }
        int value = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
        if (!fullscreen) value |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        view.setSystemUiVisibility(fullscreen ? value | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION : value);
    }

    /**
     * Returns left, top, right, bottom. On API 28+ each side is raised to the cutout's safe inset
     * when that is larger, so a top of 24 with a cutout top of 80 gives 80.
     */
    public static int[] getSafeInsets(WindowInsets insets) {
        int[] values;
        if (Build.VERSION.SDK_INT >= 30) {
            Insets safe = insets.getInsets(WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout());
            values = new int[]{safe.left, safe.top, safe.right, safe.bottom};
        } else {
            values = new int[]{
                insets.getSystemWindowInsetLeft(),
                insets.getSystemWindowInsetTop(),
                insets.getSystemWindowInsetRight(),
                insets.getSystemWindowInsetBottom()
            };
        }
        if (Build.VERSION.SDK_INT >= 28) {
            DisplayCutout cutout = insets.getDisplayCutout();
            if (cutout != null) {
                values[0] = Math.max(values[0], cutout.getSafeInsetLeft());
                values[1] = Math.max(values[1], cutout.getSafeInsetTop());
                values[2] = Math.max(values[2], cutout.getSafeInsetRight());
                values[3] = Math.max(values[3], cutout.getSafeInsetBottom());
            }
        }
        return values;
    }

    /**
     * Captures the controls' height and padding before the listener is attached, so the listener
     * gets those base values. The two arrays are holders shared with it. requestApplyInsets
     * triggers a first pass, and the posted action runs after layout.
     */
    public static void applyInsetPadding(Activity activity, final LinearLayout root, final View controls) {
        final int originalHeight = controls.getLayoutParams().height;
        final int left = controls.getPaddingLeft();
        final int top = controls.getPaddingTop();
        final int right = controls.getPaddingRight();
        final int baseBottom = controls.getPaddingBottom();
        final View[] previousContent = new View[1];
        final int[] currentInsets = new int[4];
        root.setOnApplyWindowInsetsListener(new ImeInsetsListener(activity, controls, left, top, right,
                baseBottom, originalHeight, root, previousContent, currentInsets));
        root.requestApplyInsets();
        root.post(new DeferredAction(root, 6));
    }
}
