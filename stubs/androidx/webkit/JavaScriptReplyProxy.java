// Stand-in for androidx.webkit (served only as an AAR whose every call goes to the device's Chromium WebView
// provider, which is not here); the page side is played by the caller.
// The page side that receives the replies implements it.
package androidx.webkit;

public abstract class JavaScriptReplyProxy {
    public abstract void postMessage(String message);
}
