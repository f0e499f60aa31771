/*
 * A React Native module whose one method stores the entry page string under "entry" in the
 * "EntryPrefs" preferences.
 */
package com.alrivik.entry;

import android.content.Context;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

/**
 * Saves the web app's entry page, which UrlBuilder reads.
 */
public class EntryModule extends ReactContextBaseJavaModule {
    public static final String NAME = "EntryModule";

    public EntryModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return NAME;
    }

    @ReactMethod
    public void setEntry(String entry) {
        // commit() writes synchronously, so the value is on disk before setEntry returns.
        getReactApplicationContext().getSharedPreferences("EntryPrefs", Context.MODE_PRIVATE)
                .edit().putString("entry", entry).commit();
    }
}
