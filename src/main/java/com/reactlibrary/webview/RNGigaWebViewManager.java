/*
 * A React Native view manager that hands out one static ContentShellWebView for every
 * "RNGigaWebView" element and lets native code load a URL into it.
 */
package com.reactlibrary.webview;

import com.facebook.react.uimanager.SimpleViewManager;
import com.facebook.react.uimanager.ThemedReactContext;

import org.chromium.content_shell.ContentShellWebView;

/**
 * Shows the one ContentShellWebView that the app builds at start.
 */
public class RNGigaWebViewManager extends SimpleViewManager<ContentShellWebView> {
    public static final String REACT_CLASS = "RNGigaWebView";

    public static ContentShellWebView webviewInstance;

    @Override
    public String getName() {
        return REACT_CLASS;
    }

    @Override
    protected ContentShellWebView createViewInstance(ThemedReactContext reactContext) {
        // Only the first call builds the view, with that call's context. Later calls return the
        // same view, even for another context.
        if (webviewInstance == null) {
            webviewInstance = new ContentShellWebView(reactContext);
        }
        return webviewInstance;
    }

    public static void forceLoadUrl(String url) {
        if (webviewInstance != null) {
            webviewInstance.loadUrl(url);
        }
    }
}
