// Stand-in for androidx.webkit (served only as an AAR whose every call goes to the device's Chromium WebView
// provider, which is not here); the page side is played by the caller.
package androidx.webkit;

public class WebMessageCompat {
    private final String data;

    public WebMessageCompat(String data) {
        this.data = data;
    }

    public String getData() {
        return data;
    }
}
