// Stand-in for Expo's host glue (part of the React Native host, which does not run on the JVM).
package expo.modules;

import android.app.Activity;
import android.os.Bundle;

import com.facebook.react.ReactActivity;
import com.facebook.react.ReactActivityDelegate;
import com.facebook.react.bridge.ReactContext;

public class ReactActivityDelegateWrapper extends ReactActivityDelegate {
    private final ReactActivityDelegate delegate;

    /**
     * isNewArchitectureEnabled is ignored in this stub, while Expo's wrapper uses it.
     */
    public ReactActivityDelegateWrapper(Activity activity, boolean isNewArchitectureEnabled, ReactActivityDelegate delegate) {
        super((ReactActivity) activity, delegate.getMainComponentName());
        this.delegate = delegate;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Only the wrapped delegate runs here; Expo's wrapper also calls its modules' activity
        // lifecycle listeners.
        delegate.onCreate(savedInstanceState);
    }

    @Override
    public ReactContext getCurrentReactContext() {
        return delegate.getCurrentReactContext();
    }
}
