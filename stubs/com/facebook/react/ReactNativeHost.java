// Stand-in for React Native (a host program whose JS runtime and native libraries do not run on the JVM).
package com.facebook.react;

import android.app.Application;

import java.util.List;

public abstract class ReactNativeHost {
    private final Application application;

    protected ReactNativeHost(Application application) {
        this.application = application;
    }

    public Application getApplication() {
        return application;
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
