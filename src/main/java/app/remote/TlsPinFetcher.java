/*
 * Returns the server pin list, reusing the copy cached in NetworkUtils for up to 60 seconds while
 * it stays valid. Otherwise it downloads the list over HTTPS and passes its fields, signature and
 * NetworkUtils.pinnedPublicKeys to ServerPinVerifier.verifyIdentity. The resulting verifier is
 * then cached.
 */
package app.remote;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// 抓取并校验远程 TLS 公钥的工具类
public final class TlsPinFetcher {

    public static ServerPinVerifier fetchPins(boolean forceRefresh) throws IOException, JSONException {
        // Locks NetworkUtils.class because cachedPins and cachedPinsTime are static fields
        // there.
        synchronized (NetworkUtils.class) {
            long now = System.currentTimeMillis();
            // Age is measured with nanoTime, so wall-clock changes cannot stretch the cache;
            // 60000000000 ns is 60 seconds, and a negative age counts as expired.
            long elapsed = System.nanoTime() - NetworkUtils.cachedPinsTime;
            if (!forceRefresh && NetworkUtils.cachedPins != null && NetworkUtils.cachedPins.isValidAt(now) && elapsed >= 0 && elapsed < 60000000000L) {
                return NetworkUtils.cachedPins;
            }
            // The lock is held through the download, so concurrent callers wait and fetch one at a
            // time, and forceRefresh always reaches this point.
            HttpsURLConnection httpsURLConnection = (HttpsURLConnection) URI.create(NetworkUtils.SERVER_ORIGIN + "/app/security/tls-pins.json").toURL().openConnection();
            httpsURLConnection.setConnectTimeout(10000);
            httpsURLConnection.setReadTimeout(10000);
            // Redirects are not followed, so a 3xx response fails the 200 check below.
            httpsURLConnection.setInstanceFollowRedirects(false);
            httpsURLConnection.setRequestProperty("Cache-Control", "no-store");
            try {
                if (httpsURLConnection.getResponseCode() != 200) {
                    throw new IOException("服务器身份信息暂时不可用");
                }
                ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                InputStream inputStream = httpsURLConnection.getInputStream();
                try {
                    byte[] chunk = new byte[4096];
                    while (true) {
                        int count = inputStream.read(chunk);
                        if (count == -1) {
                            break;
                        }
                        // The 16 KiB cap is checked before writing, e.g. 14,000 bytes held plus a
                        // 4,096-byte chunk throws.
                        if (byteArrayOutputStream.size() + count > 16384) {
                            throw new IOException("服务器身份信息过大");
                        }
                        byteArrayOutputStream.write(chunk, 0, count);
                    }
                } catch (Throwable error) {
                    try {
                        inputStream.close();
                    } catch (Throwable closeError) {
                        error.addSuppressed(closeError);
                    }
                    throw error;
                }
                inputStream.close();
                JSONObject json = new JSONObject(byteArrayOutputStream.toString("UTF-8"));
                JSONArray pinList = json.getJSONArray("pins");
                // More than eight pins is rejected; an empty list passes this check.
                if (pinList.length() > 8) {
                    throw new IOException("服务器公钥数量不正确");
                }
                String[] pinValues = new String[pinList.length()];
                for (int index = 0; index < pinValues.length; index++) {
                    pinValues[index] = pinList.getString(index);
                }
                ServerPinVerifier verifier = ServerPinVerifier.verifyIdentity(json.getInt("version"), json.getString("origin"), json.getLong("issuedAt"), json.getLong("expiresAt"), pinValues, json.getString("signature"), NetworkUtils.pinnedPublicKeys, System.currentTimeMillis());
                // The cache changes only after verification returns, so a failed fetch keeps the
                // previous entry.
                NetworkUtils.cachedPins = verifier;
                NetworkUtils.cachedPinsTime = System.nanoTime();
                return verifier;
            } finally {
                // Runs on success and on every exception.
                httpsURLConnection.disconnect();
            }
        }
    }
}
