// Replacement for the react-native-ota-hot-update package (its Android part builds only against React Native's SDK):
// the bundle path that a download recorded, while that file exists.
package com.otahotupdate;

import android.content.Context;

import java.io.File;

public final class OtaHotUpdate {
    static final String PREFS = "OTA_HOT_UPDATE";
    static final String BUNDLE_PATH = "PATH";

    private OtaHotUpdate() {
    }

    public static String bundleJS(Context context) {
        String path = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(BUNDLE_PATH, null);
        return path != null && new File(path).exists() ? path : null;
    }
}
