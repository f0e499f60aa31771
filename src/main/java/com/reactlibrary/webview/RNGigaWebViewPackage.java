/*
 * Registers a new RNGigaWebViewManager with React Native. Because the web view lives in a static
 * field, every manager shows the same view.
 */
package com.reactlibrary.webview;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.Collections;
import java.util.List;

public class RNGigaWebViewPackage implements ReactPackage {
    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        return Collections.singletonList(new RNGigaWebViewManager());
    }
}
