// Stand-in for React Native (a host program whose JS runtime and native libraries do not run on the JVM).
package com.facebook.react;

public interface ReactHost {
}
