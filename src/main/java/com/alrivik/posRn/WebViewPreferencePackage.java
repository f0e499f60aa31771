/*
 * Registers RNGigaWebViewModule with React Native, one new module for each application context.
 * The web view's view manager is registered separately, by RNGigaWebViewPackage.
 */
package com.alrivik.posRn;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.reactlibrary.webview.RNGigaWebViewModule;

import java.util.Collections;
import java.util.List;

public class WebViewPreferencePackage implements ReactPackage {
    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        return Collections.singletonList(new RNGigaWebViewModule(reactContext));
    }
}
