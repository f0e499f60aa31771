// Stand-in for the Chromium content shell (a renderer, not rebuilt here): a plain android.webkit.WebView whose
// page side is played by the caller.
package org.chromium.content_public.browser;

import org.chromium.url.GURL;

public abstract class WebContentsObserver {
    private final WebContents webContents;

    protected WebContentsObserver(WebContents webContents) {
        this.webContents = webContents;
        webContents.addObserver(this);
    }

    public void renderViewReady() {
    }

    public void didFinishLoad(GlobalRenderFrameHostId rfhId, GURL validatedUrl, boolean isErrorPage,
                              boolean isMainFrame, int httpStatusCode) {
    }

    public void didFinishNavigation(NavigationHandle navigation) {
    }

    public void didStopLoading(GURL url, boolean isKnownValid) {
    }

    public void renderProcessGone(boolean wasOomProtected) {
    }

    public void destroy() {
        webContents.removeObserver(this);
    }
}
