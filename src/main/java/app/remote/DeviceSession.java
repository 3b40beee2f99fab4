/*
 * Per-install device identity and credentials, built from a Context and read by the activity and
 * the request code. The constructor derives a stable identity hash from ANDROID_ID and runs two
 * one-time migrations of the stored server URL. It then reads the target or controller role from
 * manifest metadata and creates a random install id and device secret if they are absent. The
 * payload builders put these values into JSON for activation and registration requests. Token
 * reads go through CredentialStore, with the account login token taking precedence over the
 * activation token.
 */
package app.remote;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/** 设备会话：设备身份、凭据与服务器设置 */
public final class DeviceSession {
    public final Context appContext;
    /**
     * 64 lowercase hex chars of SHA-256, or empty when ANDROID_ID is missing or SHA-256 is
     * unavailable.
     */
    public final String deviceIdentity;
    /**
     * True only when the manifest metadata remote_role is exactly "target"; payloads then send
     * role target, otherwise controller.
     */
    public final boolean isTarget;
    public final CredentialStore secureStore;
    public final SharedPreferences prefs;

    public DeviceSession(Context context) {
        this.appContext = context.getApplicationContext();
        // Sets a static context on ConnectionUtils, so creating a session has that global side
        // effect.
        ConnectionUtils.appContext = this.appContext;
        this.prefs = context.getSharedPreferences("family_session", Context.MODE_PRIVATE);
        String androidId = Settings.Secure.getString(context.getContentResolver(), "android_id");
        String deviceIdentity = "";
        if (androidId != null && !androidId.isEmpty()) {
            try {
                byte[] digest = MessageDigest.getInstance("SHA-256")
                        .digest("family-remote-device:".concat(androidId).getBytes(StandardCharsets.UTF_8));
                StringBuilder sb = new StringBuilder(64);
                for (byte value : digest) {
                    // Each byte becomes two hex digits, e.g. 0x0a gives "0a", so 32 bytes give 64
                    // chars.
                    sb.append(String.format(Locale.ROOT, "%02x", value & 0xff));
                }
                deviceIdentity = sb.toString();
            } catch (NoSuchAlgorithmException e) {
                deviceIdentity = "";
            }
        }
        this.deviceIdentity = deviceIdentity;
        SharedPreferences defaultPrefs = this.prefs;
        // Flag-guarded so it runs once per install; the flag is set even when the server did not
        // match, so a later matching value is never rewritten.
        if (!defaultPrefs.getBoolean("family_delivery_initialized", false)) {
            SharedPreferences.Editor editor = defaultPrefs.edit().putBoolean("family_delivery_initialized", true);
            // Only a loopback server is replaced, and its stored token and username are removed
            // too, forcing a new login.
            if ("http://127.0.0.1:19028".equals(defaultPrefs.getString("server", ""))) {
                editor.putString("server", NetworkUtils.SERVER_ORIGIN + "/service")
                        .remove("token")
                        .remove("username");
            }
            editor.apply();
        }
        SharedPreferences defaultPrefs2 = this.prefs;
        // Second one-time migration with its own flag: one specific old remote URL is swapped for
        // the default service URL, keeping token and username.
        if (!defaultPrefs2.getBoolean("family_ip_endpoint_initialized", false)) {
            SharedPreferences.Editor editor = defaultPrefs2.edit().putBoolean("family_ip_endpoint_initialized", true);
            if ("https://remote-host.example/family-remote".equals(defaultPrefs2.getString("server", ""))) {
                editor.putString("server", NetworkUtils.SERVER_ORIGIN + "/service");
            }
            editor.apply();
        }
        this.secureStore = new CredentialStore(context, this.prefs);
        boolean target = false;
        try {
            android.content.pm.ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            target = "target".equals(appInfo.metaData.getString("remote_role"));
        } catch (PackageManager.NameNotFoundException ignored) {}
        this.isTarget = target;
        // The random UUID is created once and kept; clearSession() does not touch it.
        if (!this.prefs.contains("device_id")) {
            this.prefs.edit().putString("device_id", UUID.randomUUID().toString()).apply();
        }
        // Created only when no secret is stored, so the same value is sent on every later request.
        if (this.secureStore.decrypt("device_secret").isEmpty()) {
            byte[] buffer = new byte[32];
            new SecureRandom().nextBytes(buffer);
            // 32 random bytes with Base64 flags 11 (NO_PADDING 1 + NO_WRAP 2 + URL_SAFE 8) give a
            // 43-char URL-safe string.
            this.secureStore.store("device_secret", Base64.encodeToString(buffer, 11));
        }
    }

    public final boolean isSignedIn() {
        // Needs both the account login token and a username; an activation token alone does not
        // count.
        return !this.secureStore.decrypt("token").isEmpty() && !this.prefs.getString("username", "").isEmpty();
    }

    /**
     * claim is passed through unchanged; the signature covers a v1 prefix, install id, role,
     * identity and public key joined by newlines, but not the name or secret.
     */
    public final JSONObject buildActivationPayload(boolean claim) throws PackageManager.NameNotFoundException, GeneralSecurityException, JSONException {
        String role = this.isTarget ? "target" : "controller";
        String publicKey = ConnectionUtils.publicKeyBase64();
        return NetworkUtils.buildDeviceInfo(this.appContext)
                .put("installation", this.getDeviceId())
                .put("deviceSecret", this.getDeviceSecret())
                .put("deviceName", this.getDeviceName())
                .put("role", role)
                .put("deviceIdentity", this.deviceIdentity)
                .put("publicKey", publicKey)
                .put("signature", ConnectionUtils.sign("device-activation-v1\n" + this.getDeviceId() + "\n" + role + "\n" + this.deviceIdentity + "\n" + publicKey))
                .put("claim", claim);
    }

    public final JSONObject buildRegistrationPayload() throws GeneralSecurityException, JSONException {
        return new JSONObject()
                .put("deviceIdentity", this.deviceIdentity)
                .put("installation", this.getDeviceId())
                .put("deviceSecret", this.getDeviceSecret())
                .put("publicKey", ConnectionUtils.publicKeyBase64())
                .put("deviceName", this.getDeviceName())
                .put("model", Build.MODEL);
    }

    public final String getDeviceId() {
        return this.prefs.getString("device_id", "");
    }

    public final String getDeviceName() {
        // The stored name is used only when device_name_managed is set, falling back to the
        // system-derived name when none is stored.
        SharedPreferences preferences = this.prefs;
        return preferences.getBoolean("device_name_managed", false)
                ? preferences.getString("device_name", ConnectionUtils.deviceName(this.appContext))
                : ConnectionUtils.deviceName(this.appContext);
    }

    public final String getDeviceSecret() {
        return this.secureStore.decrypt("device_secret");
    }

    public final boolean hasSession() {
        // True with either a login token or an activation token, unlike isSignedIn().
        return !this.getToken().isEmpty();
    }

    public final void clearSession() {
        // Forgets both tokens but keeps device id, secret, server and username.
        this.secureStore.forget("token");
        this.secureStore.forget("activation_token");
    }

    public final int getQuality() {
        // Clamped to 0..3; e.g. a stored 7 reads as 3 and -1 reads as 0.
        return Math.max(0, Math.min(3, this.prefs.getInt("quality", 0)));
    }

    public final boolean isRemoteControlEnabled() {
        return this.prefs.getBoolean("remote_control_enabled", true);
    }

    public final String getServerUrl() {
        return this.prefs.getString("server", NetworkUtils.SERVER_ORIGIN + "/service");
    }

    public final String getToken() {
        String token = this.secureStore.decrypt("token");
        // The login token wins; the activation token is used only when no login token is stored.
        return token.isEmpty() ? this.secureStore.decrypt("activation_token") : token;
    }
}
