// Stand-in for androidx.webkit (served only as an AAR whose every call goes to the device's Chromium WebView
// provider, which is not here); the page side is played by the caller.
package androidx.webkit;

public final class WebViewFeature {
    public static final String WEB_MESSAGE_LISTENER = "WEB_MESSAGE_LISTENER";

    private WebViewFeature() {
    }

    public static boolean isFeatureSupported(String feature) {
        // Supports only this feature, unlike a real WebView.
        return WEB_MESSAGE_LISTENER.equals(feature);
    }
}
