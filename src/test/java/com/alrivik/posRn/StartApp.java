/*
 * Launches MainActivity under Robolectric with the pid and WebView package a device would have. It
 * also gives tests two ways to let the main looper run while background work finishes: for a fixed
 * time, or until a condition holds. The start test reuses these to keep the app serving from the
 * command line, after saving an entry and copying a web app folder when the matching system
 * properties are set.
 */
package com.alrivik.posRn;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.alrivik.utils.ServerManager;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowWebView;

/**
 * Starts the app under Robolectric as Android does and keeps it serving, idling the main looper,
 * until stopped or for -Dseconds=N. -Dentry=... saves the web app's entry first; -Ddist=folder is
 * copied to the app's files/dist, so the web view and the static server on 8888 start.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    /** What the device gives that Robolectric does not: the app's pid and a system WebView package. */
    public static ActivityController<MainActivity> launch() {
        // The real pid lets code that builds /proc paths from the process id reach this JVM's own
        // process.
        ShadowProcess.setPid((int) ProcessHandle.current().pid());
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "120.0.6099.230";
        ShadowWebView.setCurrentWebViewPackage(webView);
        // setup drives the activity through create, start, resume and into the visible state.
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    public static void idleFor(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        // The do-while idles at least once, even for 0 ms, and the sleep gives background threads
        // time to post work between idles.
        do {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        } while (System.currentTimeMillis() < end);
    }

    /** Idles the main looper until the condition holds; false when time runs out first. */
    public static boolean idleUntil(BooleanSupplier condition, long timeoutMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        // The condition is checked before the deadline, so a condition that is already true
        // returns true without idling; a false one is checked again every 10 ms.
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return true;
    }

    @Test
    public void start() throws Exception {
        ShadowLog.stream = System.out;
        Context context = RuntimeEnvironment.getApplication();
        String entry = System.getProperty("entry", "");
        if (!entry.isEmpty()) {
            context.getSharedPreferences("EntryPrefs", Context.MODE_PRIVATE).edit().putString("entry", entry).commit();
        }
        String dist = System.getProperty("dist", "");
        if (!dist.isEmpty()) {
            copy(Path.of(dist), new File(context.getFilesDir(), "dist").toPath());
        }
        launch();
        System.out.println("Local server listening on port " + ServerManager.PORT
                + ", data folder " + context.getApplicationInfo().dataDir);
        // seconds defaults to 0, which means running until stopped.
        long seconds = Long.getLong("seconds", 0);
        // Long.MAX_VALUE / 2 keeps currentTimeMillis plus the wait from overflowing to a negative
        // end time, which would end the loop after a single idle.
        idleFor(seconds > 0 ? seconds * 1000 : Long.MAX_VALUE / 2);
    }

    private static void copy(Path from, Path to) throws IOException {
        try (Stream<Path> paths = Files.walk(from)) {
            // walk lists each folder before its contents, so directories exist before their files
            // are copied into them.
            for (Path path : (Iterable<Path>) paths::iterator) {
                // The relative path is turned into a string so it resolves under the target even
                // when the two paths come from different file systems.
                Path target = to.resolve(from.relativize(path).toString());
                if (Files.isDirectory(path)) {
                    Files.createDirectories(target);
                } else {
                    // Without options, copy throws if the target file already exists, so copying
                    // into a filled dist stops there.
                    Files.copy(path, target);
                }
            }
        }
    }
}
