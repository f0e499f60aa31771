// Replacement for react-native-static-server's forceStart (not in the served package): NanoHTTPD's
// SimpleWebServer over files/dist on localhost:8888, started once.
package com.futurepress.staticserver;

import android.content.Context;

import java.io.File;
import java.io.IOException;

import fi.iki.elonen.SimpleWebServer;

/**
 * Returns true at once while a server is alive, and false when files/dist is missing or start
 * throws.
 */
public final class FPStaticServerModule {
    public static final int PORT = 8888;
    private static SimpleWebServer server;

    private FPStaticServerModule() {
    }

    public static synchronized boolean forceStart(Context context) {
        if (server != null && server.isAlive()) {
            return true;
        }
        File root = new File(context.getFilesDir(), "dist");
        if (!root.isDirectory()) {
            return false;
        }
        try {
            server = new SimpleWebServer("localhost", PORT, root, true);
            server.start();
            return true;
        } catch (IOException e) {
            server = null;
            return false;
        }
    }
}
