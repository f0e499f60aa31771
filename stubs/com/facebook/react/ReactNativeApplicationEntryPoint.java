// Stand-in for React Native (a host program whose JS runtime and native libraries do not run on the JVM).
// The real entry point loads React Native's native libraries; here it only turns on the new
// architecture flag that it would set.
package com.facebook.react;

import android.content.Context;

import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint;

public final class ReactNativeApplicationEntryPoint {
    private ReactNativeApplicationEntryPoint() {
    }

    public static void loadReactNative(Context context) {
        DefaultNewArchitectureEntryPoint.fabricEnabled = true;
    }
}
