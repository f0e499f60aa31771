// Stand-in for the Chromium content shell (a renderer, not rebuilt here): a plain android.webkit.WebView whose
// page side is played by the caller.
// The content shell's native library is not loaded here, so there is no command line to set up.
package org.chromium.content_shell;

import android.app.Application;
import android.content.Context;

public final class ApplicationHelper {
    private ApplicationHelper() {
    }

    public static void attachBaseContext(Context base, Application application) {
    }

    public static void initCommandLine() {
    }
}
