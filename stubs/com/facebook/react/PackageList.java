// Stand-in for React Native (a host program whose JS runtime and native libraries do not run on the JVM).
// The build-generated list of autolinked packages: none are autolinked here.
package com.facebook.react;

import java.util.ArrayList;

public class PackageList {
    public PackageList(ReactNativeHost reactNativeHost) {
    }

    public ArrayList<ReactPackage> getPackages() {
        return new ArrayList<>();
    }
}
