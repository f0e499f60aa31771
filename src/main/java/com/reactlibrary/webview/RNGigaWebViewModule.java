/*
 * Tells React Native code, through the USE_SYSTEM_WEB_VIEW constant, whether the system WebView
 * should be used, and lets it flip that choice. The choice lives in the private SharedPreferences
 * file "rn-feature": the first read without a stored value derives it from a "dist" folder and the
 * system WebView's major version and persists it, and later reads reuse it. The toggle inverts the
 * stored value, which takes effect on the next read.
 */
package com.reactlibrary.webview;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.webkit.WebViewCompat;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class RNGigaWebViewModule extends ReactContextBaseJavaModule {
    public static final String REACT_CLASS = "RNGigaWebViewModule";
    private ReactApplicationContext reactContext;
    private static final String RN_FEATURE = "rn-feature";
    /**
     * The same string serves as the constant's key for JavaScript and as the preference key.
     */
    private static String USE_SYSTEM_WEB_VIEW = "USE_SYSTEM_WEB_VIEW";

    public RNGigaWebViewModule(ReactApplicationContext reactContext) {
        super(reactContext);
        this.reactContext = reactContext;
    }

    @NonNull
    @Override
    public String getName() {
        return REACT_CLASS;
    }

    @Nullable
    @Override
    public Map<String, Object> getConstants() {
        final Map<String, Object> constants = new HashMap<>();
        constants.put(USE_SYSTEM_WEB_VIEW, useSystemWebView(reactContext));
        return constants;
    }

    public static boolean useSystemWebView(Context context) {
        SharedPreferences sp = context.getSharedPreferences(RN_FEATURE, Context.MODE_PRIVATE);
        // A stored value always wins, including one written by toggleUseSystemWebView.
        if(sp.contains(USE_SYSTEM_WEB_VIEW)) {
            return sp.getBoolean(USE_SYSTEM_WEB_VIEW, false);
        } else {
            File distDir = new File(context.getFilesDir(), "dist");
            // A "dist" directory under the app's files folder forces false and persists it,
            // skipping the version check.
            if(distDir.exists() && distDir.isDirectory()) {
                SharedPreferences.Editor editor = sp.edit();
                editor.putBoolean(USE_SYSTEM_WEB_VIEW, false);
                editor.commit();
                return false;
            }
            // Stays 0 below API 27, if the WebView package is unknown or if versionName cannot be
            // parsed, which yields false.
            int currentMajor = 0;
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
                PackageInfo webviewPkg = WebViewCompat.getCurrentWebViewPackage(context);
                try {
                    Log.d(REACT_CLASS, "WebpackCode: " + webviewPkg.versionCode + " " + webviewPkg.versionName);
                    // The major version is the text before the first dot, so a versionName of
                    // "96.0.1" yields 96.
                    String[] versionParts = webviewPkg.versionName.split("\\.");
                    currentMajor = Integer.parseInt(versionParts[0]);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            SharedPreferences.Editor editor = sp.edit();
            // The threshold is inclusive: major 96 gives true, 95 gives false.
            editor.putBoolean(USE_SYSTEM_WEB_VIEW, currentMajor >= 96);
            editor.commit();
            return currentMajor >= 96;
        }
    }

    @ReactMethod
    public void toggleUseSystemWebView() {
        SharedPreferences sp = reactContext.getSharedPreferences(RN_FEATURE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        // A missing key counts as false, so the first toggle stores true even when
        // useSystemWebView would have derived true.
        boolean currentUseSystemWebView = sp.contains(USE_SYSTEM_WEB_VIEW) ? sp.getBoolean(USE_SYSTEM_WEB_VIEW, false) : false;
        editor.putBoolean(USE_SYSTEM_WEB_VIEW, !currentUseSystemWebView);
        // commit writes synchronously, so the next useSystemWebView call sees the flipped value.
        editor.commit();
    }
}
