/*
 * Wraps a platform X509 trust manager and passes client checks and the issuer list straight
 * through. Server checks first run the normal chain validation. They then require the leaf
 * certificate to match the pin list, tried from the cache and then refreshed once.
 */
package app.remote;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

public final class PinnedTrustManager implements X509TrustManager {

    public final X509TrustManager delegate;

    public PinnedTrustManager(X509TrustManager delegate, TlsPinFetcher tlsPinFetcher) {
        this.delegate = delegate;
    }

    @Override
    public final void checkClientTrusted(X509Certificate[] certificates, String authType) throws CertificateException {
        this.delegate.checkClientTrusted(certificates, authType);
    }

    @Override
    public final X509Certificate[] getAcceptedIssuers() {
        return this.delegate.getAcceptedIssuers();
    }

    @Override
    public final void checkServerTrusted(X509Certificate[] certificates, String authType) throws CertificateException {
        // Chain validation runs before any pin lookup, so an untrusted chain fails without
        // fetching pins.
        this.delegate.checkServerTrusted(certificates, authType);
        if (certificates == null || certificates.length == 0) {
            throw new CertificateException("服务器未提供证书");
        }

        try {
            // 先用缓存的公钥清单校验，不匹配时强制刷新后再校验一次
            ServerPinVerifier cachedVerifier = TlsPinFetcher.fetchPins(false);
            if (cachedVerifier.isValidAt(System.currentTimeMillis()) && cachedVerifier.matchesPin(certificates[0])) {
                return;
            }
            // A stale or non-matching cached list forces one fresh fetch before rejecting.
            ServerPinVerifier refreshedVerifier = TlsPinFetcher.fetchPins(true);
            if (!refreshedVerifier.isValidAt(System.currentTimeMillis()) || !refreshedVerifier.matchesPin(certificates[0])) {
                throw new CertificateException("服务器身份不匹配，已拒绝连接");
            }
        } catch (CertificateException e) {
            throw e;
        } catch (Exception e2) {
            // Network or parsing failures while fetching pins also reject the connection.
            throw new CertificateException("无法确认服务器身份，已拒绝连接", e2);
        }
    }
}
