// Stand-in for the Chromium content shell (a renderer, not rebuilt here): a plain android.webkit.WebView whose
// page side is played by the caller.
package org.chromium.content_shell;

import org.chromium.content_public.browser.WebContents;

public class Shell {
    private final WebContents webContents = new WebContents();

    public WebContents getWebContents() {
        return webContents;
    }
}
