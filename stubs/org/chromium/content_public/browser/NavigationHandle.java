// Stand-in for the Chromium content shell (a renderer, not rebuilt here): a plain android.webkit.WebView whose
// page side is played by the caller.
package org.chromium.content_public.browser;

public class NavigationHandle {
    private final boolean primaryMainFrame;
    private final boolean sameDocument;

    public NavigationHandle(boolean primaryMainFrame, boolean sameDocument) {
        this.primaryMainFrame = primaryMainFrame;
        this.sameDocument = sameDocument;
    }

    public boolean isInPrimaryMainFrame() {
        return primaryMainFrame;
    }

    public boolean isSameDocument() {
        return sameDocument;
    }
}
