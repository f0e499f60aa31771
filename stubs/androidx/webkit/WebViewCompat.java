// Stand-in for androidx.webkit (served only as an AAR whose every call goes to the device's Chromium WebView
// provider, which is not here); the page side is played by the caller.
package androidx.webkit;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.webkit.WebView;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

public final class WebViewCompat {
    public interface WebMessageListener {
        void onPostMessage(WebView view, WebMessageCompat message, Uri sourceOrigin, boolean isMainFrame,
                           JavaScriptReplyProxy replyProxy);
    }

    private static final class Registration {
        final Set<String> allowedOrigins;
        final WebMessageListener listener;

        Registration(Set<String> allowedOrigins, WebMessageListener listener) {
            this.allowedOrigins = allowedOrigins;
            this.listener = listener;
        }
    }

    private static final Map<WebView, Map<String, Registration>> registrations = new WeakHashMap<>();

    private WebViewCompat() {
    }

    public static synchronized void addWebMessageListener(WebView webView, String jsObjectName,
                                                          Set<String> allowedOriginRules, WebMessageListener listener) {
        registrations.computeIfAbsent(webView, k -> new HashMap<>())
                .put(jsObjectName, new Registration(allowedOriginRules, listener));
    }

    public static PackageInfo getCurrentWebViewPackage(Context context) {
        return WebView.getCurrentWebViewPackage();
    }

    /**
     * The page side: a frame of the given origin posts data to the injected object. Returns false
     * when the page has no such object, as a frame of a disallowed origin does not.
     */
    public static boolean postMessageFromPage(WebView webView, String jsObjectName, String origin, boolean isMainFrame,
                                              String data, JavaScriptReplyProxy replyProxy) {
        Registration registration;
        synchronized (WebViewCompat.class) {
            Map<String, Registration> objects = registrations.get(webView);
            registration = objects == null ? null : objects.get(jsObjectName);
        }
        // Origins match only by exact string here, so a rule of "*" or a wildcard subdomain
        // matches nothing, whereas androidx.webkit lets "*" allow every origin and supports
        // subdomain wildcards.
        if (registration == null || !registration.allowedOrigins.contains(origin)) {
            return false;
        }
        registration.listener.onPostMessage(webView, new WebMessageCompat(data), Uri.parse(origin), isMainFrame, replyProxy);
        return true;
    }
}
