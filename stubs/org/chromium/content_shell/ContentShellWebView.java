// Stand-in for the Chromium content shell (a renderer, not rebuilt here): a plain android.webkit.WebView whose
// page side is played by the caller.
// Loading a URL commits it in the WebContents, which tells its observers.
package org.chromium.content_shell;

import android.content.Context;
import android.webkit.WebView;

public class ContentShellWebView extends WebView {
    private final ShellManager shellManager = new ShellManager();

    public ContentShellWebView(Context context) {
        super(context);
    }

    public ShellManager getShellManager() {
        return shellManager;
    }

    @Override
    public void loadUrl(String url) {
        super.loadUrl(url);
        shellManager.getActiveShell().getWebContents().commitLoad(url);
    }
}
