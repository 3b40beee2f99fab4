package app.remote;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

/**
 * A signed list of the server's TLS key pins. Only a list that names the configured origin, is
 * within its validity window and carries a signature from one of the pin-signing keys is built.
 */
public final class ServerPinVerifier {
    public final long issuedAt;
    public final long expiresAt;
    public final List<String> pins;

    private ServerPinVerifier(long issuedAt, long expiresAt, String[] pins) {
        this.issuedAt = issuedAt;
        this.expiresAt = expiresAt;
        this.pins = Arrays.asList(pins.clone());
    }

    /**
     * The signed bytes are "tls-pins-v1", version, origin, issuedAt, expiresAt and the
     * comma-joined pins, one per line; the signature is a DER SHA256withECDSA value in base64.
     */
    public static ServerPinVerifier verifyIdentity(int version, String origin, long issuedAt, long expiresAt, String[] pins, String signature, String[] trustedKeys, long nowMillis) throws IOException {
        if (version != 1) throw new IOException("服务器身份信息版本不受支持");
        if (!NetworkUtils.SERVER_ORIGIN.equals(origin)) throw new IOException("服务器身份信息与连接地址不符");
        if (issuedAt > nowMillis || nowMillis >= expiresAt) throw new IOException("服务器身份信息已过期");
        byte[] signed = ("tls-pins-v1\n" + version + "\n" + origin + "\n" + issuedAt + "\n" + expiresAt + "\n" + String.join(",", pins)).getBytes(StandardCharsets.UTF_8);
        byte[] signatureBytes;
        try {
            signatureBytes = Base64.getDecoder().decode(signature);
        } catch (IllegalArgumentException e) {
            throw new IOException("服务器身份信息签名无效");
        }
        // Any one trusted key is enough; a key that cannot be read is skipped.
        for (String key : trustedKeys) {
            try {
                PublicKey publicKey = KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(key)));
                Signature verifier = Signature.getInstance("SHA256withECDSA");
                verifier.initVerify(publicKey);
                verifier.update(signed);
                if (verifier.verify(signatureBytes)) {
                    return new ServerPinVerifier(issuedAt, expiresAt, pins);
                }
            } catch (Exception ignored) {
            }
        }
        throw new IOException("服务器身份信息签名无效");
    }

    public boolean isValidAt(long nowMillis) {
        return this.issuedAt <= nowMillis && nowMillis < this.expiresAt;
    }

    /** A pin is the base64 SHA-256 of the certificate's public key (SubjectPublicKeyInfo DER). */
    public boolean matchesPin(X509Certificate leaf) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(leaf.getPublicKey().getEncoded());
            return this.pins.contains(Base64.getEncoder().encodeToString(digest));
        } catch (Exception e) {
            return false;
        }
    }
}
