// Stand-in for Expo's host glue (part of the React Native host, which does not run on the JVM).
// There is no splash screen to keep on screen while no JS bundle loads.
package expo.modules.splashscreen;

import android.app.Activity;

public final class SplashScreenManager {
    private SplashScreenManager() {
    }

    public static void registerOnActivity(Activity activity) {
    }
}
