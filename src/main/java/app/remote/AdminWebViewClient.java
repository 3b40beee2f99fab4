/*
 * Acts as the admin WebView's request filter. Every resource load goes through
 * shouldInterceptRequest, which maps a fixed allow list of file names under the asset host's admin
 * path to files in the app's admin asset folder. Every other request, and any allowed file that
 * fails to open, gets an empty 403. shouldOverrideUrlLoading likewise cancels every navigation
 * except the one to the admin index page.
 */
package app.remote;

import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.daldalia.airmirror.AccountManagementActivity;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Collections;

/**
 * Serves the bundled admin page from the app's assets and blocks everything else.
 */
public final class AdminWebViewClient extends WebViewClient {

    public final AccountManagementActivity activity;

    public AdminWebViewClient(AccountManagementActivity accountManagementActivity) {
        this.activity = accountManagementActivity;
    }

    @Override // android.webkit.WebViewClient
    public final WebResourceResponse shouldInterceptRequest(WebView webView, WebResourceRequest webResourceRequest) {
        String uri = webResourceRequest.getUrl().toString();
        String substring = uri.startsWith("https://appassets.androidplatform.net/admin/") ? uri.substring(44) : "";
        if ("GET".equals(webResourceRequest.getMethod()) && (substring.equals("index.html") || substring.equals("portal.js") || substring.equals("app-versions.js") || substring.equals("style.css") || substring.equals("yaolian-logo.svg") || substring.equals("preview-yaozhi.png") || substring.equals("preview-yaoying.png"))) {
            try {
                // The content type is chosen from the extension, with html as the fallback. Each
                // allowed response carries a Content-Security-Policy that limits scripts, styles
                // and images to the same origin.
                return new WebResourceResponse(substring.endsWith(".svg") ? "image/svg+xml" : substring.endsWith(".png") ? "image/png" : substring.endsWith(".js") ? "text/javascript" : substring.endsWith(".css") ? "text/css" : "text/html", "UTF-8", 200, "OK", Collections.singletonMap("Content-Security-Policy", "default-src 'none'; script-src 'self'; style-src 'self'; img-src 'self'; base-uri 'none'; form-action 'none'"), this.activity.getAssets().open("admin/" + substring));
            } catch (IOException unused) {
            }
        }
        // This is reached on a failed asset open as well as on a disallowed request.
        return new WebResourceResponse("text/plain", "UTF-8", 403, "Forbidden", Collections.emptyMap(), new ByteArrayInputStream(new byte[0]));
    }

    @Override // android.webkit.WebViewClient
    public final boolean shouldOverrideUrlLoading(WebView webView, WebResourceRequest webResourceRequest) {
        // Returning true cancels the navigation, so only the exact index URL, without query or
        // fragment, may load in the frame.
        return !webResourceRequest.getUrl().toString().equals("https://appassets.androidplatform.net/admin/index.html");
    }
}
