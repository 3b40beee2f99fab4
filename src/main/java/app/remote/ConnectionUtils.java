package app.remote;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.Base64;

import com.daldalia.airmirror.ControlAccessibilityService;
import com.daldalia.airmirror.MainActivity;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

/**
 * Device-wide helpers: the running accessibility service, the device name, the device key that
 * signs activation and WebSocket upgrade proofs, and the unknown-sources settings screen.
 */
public abstract class ConnectionUtils {
    /** The connected accessibility service, or null; the service sets and clears it. */
    public static volatile ControlAccessibilityService accessibilityService;

    /** Set by DeviceSession; the device key is kept in this context's private files dir. */
    public static volatile Context appContext;

    private static KeyPair keyPair;
    private static File keyFile;

    /** The name the user gave the phone in system settings, else its model. */
    public static String deviceName(Context context) {
        String name = Settings.Global.getString(context.getContentResolver(), Settings.Global.DEVICE_NAME);
        return name == null || name.trim().isEmpty() ? Build.MODEL : name.trim();
    }

    /** The device public key as base64 of its SubjectPublicKeyInfo DER. */
    public static String publicKeyBase64() throws GeneralSecurityException {
        return Base64.encodeToString(deviceKey().getPublic().getEncoded(), Base64.NO_WRAP);
    }

    /** A DER SHA256withECDSA signature over the UTF-8 bytes of message, in base64. */
    public static String sign(String message) throws GeneralSecurityException {
        Signature signature = Signature.getInstance("SHA256withECDSA");
        signature.initSign(deviceKey().getPrivate());
        signature.update(message.getBytes(StandardCharsets.UTF_8));
        return Base64.encodeToString(signature.sign(), Base64.NO_WRAP);
    }

    /**
     * The EC P-256 pair is made once and kept in the files dir as two base64 lines, public then
     * private, so the server keeps recognising this installation.
     */
    private static synchronized KeyPair deviceKey() throws GeneralSecurityException {
        Context context = appContext;
        if (context == null) throw new GeneralSecurityException("设备密钥不可用");
        File file = new File(context.getFilesDir(), "device_key");
        if (keyPair != null && file.equals(keyFile) && file.exists()) return keyPair;
        try {
            KeyPair pair;
            if (file.exists()) {
                String[] lines = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).trim().split("\n");
                KeyFactory factory = KeyFactory.getInstance("EC");
                pair = new KeyPair(factory.generatePublic(new X509EncodedKeySpec(Base64.decode(lines[0], Base64.NO_WRAP))),
                        factory.generatePrivate(new PKCS8EncodedKeySpec(Base64.decode(lines[1], Base64.NO_WRAP))));
            } else {
                KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
                generator.initialize(new ECGenParameterSpec("secp256r1"));
                pair = generator.generateKeyPair();
                // Written to a temporary file first, so a half-written key is never read back.
                File temp = new File(file.getPath() + ".tmp");
                Files.write(temp.toPath(), (Base64.encodeToString(pair.getPublic().getEncoded(), Base64.NO_WRAP) + "\n"
                        + Base64.encodeToString(pair.getPrivate().getEncoded(), Base64.NO_WRAP)).getBytes(StandardCharsets.UTF_8));
                if (!temp.renameTo(file)) throw new IOException("rename failed");
            }
            keyPair = pair;
            keyFile = file;
            return pair;
        } catch (IOException | RuntimeException e) {
            throw new GeneralSecurityException("设备密钥不可用", e);
        }
    }

    /** Returns to MainActivity with request code 1101, where the install continues. */
    public static void openUnknownSourcesSettings(MainActivity activity) {
        activity.startActivityForResult(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                Uri.parse("package:" + activity.getPackageName())), 1101);
    }
}
