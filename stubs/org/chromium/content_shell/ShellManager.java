// Stand-in for the Chromium content shell (a renderer, not rebuilt here): a plain android.webkit.WebView whose
// page side is played by the caller.
package org.chromium.content_shell;

public class ShellManager {
    private final Shell activeShell = new Shell();

    public Shell getActiveShell() {
        return activeShell;
    }
}
