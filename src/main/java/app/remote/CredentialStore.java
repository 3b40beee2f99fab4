package app.remote;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Secrets kept in the given prefs under their own names, each value AES-GCM encrypted with a key
 * that is made once and kept in the app's private files dir. The name is bound in as associated
 * data, so a value copied to another name does not decrypt.
 */
public final class CredentialStore {
    public final Context context;
    public final SharedPreferences prefs;
    private volatile SecretKey key;

    public CredentialStore(Context context, SharedPreferences prefs) {
        this.context = context.getApplicationContext();
        this.prefs = prefs;
    }

    /** The stored value, or "" when it is absent or cannot be decrypted. */
    public String decrypt(String name) {
        String stored = this.prefs.getString(name, "");
        if (stored.isEmpty()) return "";
        try {
            ByteBuffer data = ByteBuffer.wrap(Base64.decode(stored, Base64.NO_WRAP));
            byte[] iv = new byte[12];
            data.get(iv);
            byte[] sealed = new byte[data.remaining()];
            data.get(sealed);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, secretKey(), new GCMParameterSpec(128, iv));
            cipher.updateAAD(name.getBytes(StandardCharsets.UTF_8));
            return new String(cipher.doFinal(sealed), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return "";
        }
    }

    public String get(String name) {
        return decrypt(name);
    }

    public void store(String name, String value) {
        try {
            byte[] iv = new byte[12];
            new SecureRandom().nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, secretKey(), new GCMParameterSpec(128, iv));
            cipher.updateAAD(name.getBytes(StandardCharsets.UTF_8));
            byte[] sealed = cipher.doFinal(value.getBytes(StandardCharsets.UTF_8));
            byte[] data = ByteBuffer.allocate(iv.length + sealed.length).put(iv).put(sealed).array();
            this.prefs.edit().putString(name, Base64.encodeToString(data, Base64.NO_WRAP)).apply();
        } catch (GeneralSecurityException | IOException e) {
            throw new IllegalStateException("凭据保存失败", e);
        }
    }

    public void forget(String name) {
        this.prefs.edit().remove(name).apply();
    }

    /** The 256-bit key is read from the files dir, or made and written there on first use. */
    private SecretKey secretKey() throws GeneralSecurityException, IOException {
        if (this.key != null) return this.key;
        synchronized (CredentialStore.class) {
            File file = new File(this.context.getFilesDir(), "credential_key");
            if (file.exists()) {
                this.key = new SecretKeySpec(Files.readAllBytes(file.toPath()), "AES");
            } else {
                KeyGenerator generator = KeyGenerator.getInstance("AES");
                generator.init(256);
                SecretKey made = generator.generateKey();
                // Written to a temporary file first, so a half-written key is never read back.
                File temp = new File(file.getPath() + ".tmp");
                Files.write(temp.toPath(), made.getEncoded());
                if (!temp.renameTo(file)) throw new IOException("rename failed");
                this.key = made;
            }
            return this.key;
        }
    }
}
