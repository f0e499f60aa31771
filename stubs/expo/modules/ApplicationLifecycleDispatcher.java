// Stand-in for Expo's host glue (part of the React Native host, which does not run on the JVM).
// No Expo module listens to the application's lifecycle here, so there is no one to tell.
package expo.modules;

import android.app.Application;
import android.content.res.Configuration;

public final class ApplicationLifecycleDispatcher {
    private ApplicationLifecycleDispatcher() {
    }

    public static void onApplicationCreate(Application application) {
    }

    public static void onConfigurationChanged(Application application, Configuration newConfig) {
    }
}
