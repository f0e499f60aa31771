// Stand-in for the Chromium content shell (a renderer, not rebuilt here): a plain android.webkit.WebView whose
// page side is played by the caller.
// Messages posted to the main frame are kept in messagesToPage for the page side.
package org.chromium.content_public.browser;

import org.chromium.url.GURL;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class WebContents {
    public static final class PageMessage {
        public final String message;
        public final String targetOrigin;
        public final MessagePort[] ports;

        PageMessage(String message, String targetOrigin, MessagePort[] ports) {
            this.message = message;
            this.targetOrigin = targetOrigin;
            this.ports = ports;
        }
    }

    public final List<PageMessage> messagesToPage = new CopyOnWriteArrayList<>();
    private final List<WebContentsObserver> observers = new CopyOnWriteArrayList<>();
    private GURL committedUrl = new GURL("");

    public MessagePort[] createMessageChannel() {
        return MessagePort.createPair();
    }

    /**
     * sourceOrigin is ignored here.
     */
    public void postMessageToMainFrame(String message, String sourceOrigin, String targetOrigin, MessagePort[] ports) {
        messagesToPage.add(new PageMessage(message, targetOrigin, ports));
    }

    /**
     * Always false in this stub; Chromium's WebContents reports true once it is destroyed.
     */
    public boolean isDestroyed() {
        return false;
    }

    public GURL getLastCommittedUrl() {
        return committedUrl;
    }

    /**
     * Same as the last committed URL, whereas Chromium's can differ while a navigation is pending.
     */
    public GURL getVisibleUrl() {
        return committedUrl;
    }

    void addObserver(WebContentsObserver observer) {
        observers.add(observer);
    }

    void removeObserver(WebContentsObserver observer) {
        observers.remove(observer);
    }

    /** A main-frame load of url: navigation, load and stop, as the renderer reports them. */
    public void commitLoad(String url) {
        committedUrl = new GURL(url);
        for (WebContentsObserver observer : observers) {
            observer.didFinishNavigation(new NavigationHandle(true, false));
            // Every load is reported as a successful main-frame load with HTTP status 200 and no
            // error page.
            observer.didFinishLoad(new GlobalRenderFrameHostId(), committedUrl, false, true, 200);
            observer.didStopLoading(committedUrl, true);
        }
    }
}
