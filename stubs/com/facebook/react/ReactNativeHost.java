// Stand-in for React Native (a host program whose JS runtime and native libraries do not run on the JVM).
package com.facebook.react;

import android.app.Application;

import java.util.List;

public abstract class ReactNativeHost {
    /**
     * Ignores the application, which React Native's host stores.
     */
    protected ReactNativeHost(Application application) {
    }

    public abstract List<ReactPackage> getPackages();

    public abstract boolean getUseDeveloperSupport();

    public String getJSMainModuleName() {
        return "index.android";
    }

    public String getJSBundleFile() {
        return null;
    }
}
