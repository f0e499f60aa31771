// Stand-in for Expo's host glue (part of the React Native host, which does not run on the JVM).
package expo.modules;

import android.app.Application;
import android.content.Context;

import com.facebook.react.ReactHost;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;

import java.util.List;

public class ReactNativeHostWrapper extends ReactNativeHost {
    private final ReactNativeHost host;

    public ReactNativeHostWrapper(Application application, ReactNativeHost host) {
        super(application);
        this.host = host;
    }

    @Override
    public List<ReactPackage> getPackages() {
        return host.getPackages();
    }

    @Override
    public boolean getUseDeveloperSupport() {
        return host.getUseDeveloperSupport();
    }

    @Override
    public String getJSMainModuleName() {
        return host.getJSMainModuleName();
    }

    @Override
    public String getJSBundleFile() {
        return host.getJSBundleFile();
    }

    public static ReactHost createReactHost(Context context, ReactNativeHost reactNativeHost) {
        // Both arguments are ignored: this stub returns an empty ReactHost, where Expo builds one
        // from the given ReactNativeHost.
        return new ReactHost() {
        };
    }
}
