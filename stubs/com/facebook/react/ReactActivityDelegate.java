// Stand-in for React Native (a host program whose JS runtime and native libraries do not run on the JVM).
// On create it builds the ReactApplicationContext and has every package of the application's
// ReactNativeHost create its native modules and view managers.
package com.facebook.react;

import android.os.Bundle;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.uimanager.ViewManager;

public class ReactActivityDelegate {
    private final ReactActivity activity;
    private final String mainComponentName;
    private ReactApplicationContext reactContext;

    public ReactActivityDelegate(ReactActivity activity, String mainComponentName) {
        this.activity = activity;
        this.mainComponentName = mainComponentName;
    }

    public String getMainComponentName() {
        return mainComponentName;
    }

    public void onCreate(Bundle savedInstanceState) {
        ReactNativeHost host = ((ReactApplication) activity.getApplication()).getReactNativeHost();
        ReactApplicationContext context = new ReactApplicationContext(activity.getApplicationContext());
        context.setCurrentActivity(activity);
        for (ReactPackage reactPackage : host.getPackages()) {
            for (NativeModule module : reactPackage.createNativeModules(context)) {
                context.addNativeModule(module);
            }
            for (ViewManager manager : reactPackage.createViewManagers(context)) {
                context.addViewManager(manager);
            }
        }
        // Set before onCreate returns, whereas React Native creates the context asynchronously, so
        // there getCurrentReactContext can still be null just after onCreate.
        reactContext = context;
    }

    public ReactContext getCurrentReactContext() {
        return reactContext;
    }
}
