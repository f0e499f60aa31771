// Stand-in for the Chromium content shell (a renderer, not rebuilt here): a plain android.webkit.WebView whose
// page side is played by the caller.
package org.chromium.url;

import java.net.URI;

public class GURL {
    private final String spec;
    private URI uri;

    public GURL(String spec) {
        this.spec = spec == null ? "" : spec;
        try {
            uri = new URI(this.spec);
        } catch (Exception e) {
            uri = null;
        }
    }

    public boolean isValid() {
        return uri != null && uri.getScheme() != null;
    }

    public boolean isEmpty() {
        return spec.isEmpty();
    }

    /**
     * A spec without a scheme or host gives null here, where Chromium's GURL gives an empty
     * string.
     */
    public String getScheme() {
        return uri == null ? "" : uri.getScheme();
    }

    public String getHost() {
        return uri == null ? "" : uri.getHost();
    }

    public String getPort() {
        return uri == null || uri.getPort() < 0 ? "" : String.valueOf(uri.getPort());
    }
}
