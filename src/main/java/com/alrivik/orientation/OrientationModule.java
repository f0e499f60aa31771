/*
 * A React Native module that stores an orientation code in "OrientationPrefs" and, when an
 * activity is current, asks that activity for the same orientation on the UI thread.
 */
package com.alrivik.orientation;

import android.app.Activity;
import android.content.Context;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

/**
 * Saves the screen orientation that MainActivity applies at start, and applies it to the current
 * activity at once.
 */
public class OrientationModule extends ReactContextBaseJavaModule {
    public static final String NAME = "OrientationModule";

    public OrientationModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return NAME;
    }

    @ReactMethod
    public void setOrientation(int orientation) {
        // commit() writes synchronously, so the saved value is on disk before the activity is
        // changed.
        getReactApplicationContext().getSharedPreferences("OrientationPrefs", Context.MODE_PRIVATE)
                .edit().putInt("orientation", orientation).commit();
        Activity activity = getCurrentActivity();
        if (activity != null) {
            // React methods don't run on the UI thread, so the change is posted there. With no
            // current activity the value is only saved.
            activity.runOnUiThread(() -> activity.setRequestedOrientation(orientation));
        }
    }
}
