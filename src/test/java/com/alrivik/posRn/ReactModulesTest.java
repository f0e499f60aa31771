/*
 * Starts MainActivity anew before each test and checks the native modules its React host
 * registered. It checks that each module is present, that the log module writes leveled lines to
 * files and uploads them, that the WebView choice is stored once and can be toggled, and that the
 * entry and orientation last for later readers. The tests share the launched activity and its
 * React context through two fields set in start. Log-based checks read ShadowLog and the logan_v1
 * folder under the app's external files directory.
 */
package com.alrivik.posRn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;

import com.alrivik.entry.EntryModule;
import com.alrivik.logan.LoganModule;
import com.alrivik.orientation.OrientationModule;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.reactlibrary.webview.RNGigaWebViewModule;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWebView;

/** The native modules, taken from the React host after MainActivity starts. */
@RunWith(RobolectricTestRunner.class)
public class ReactModulesTest {

    private MainActivity activity;
    private ReactContext reactContext;

    @Before
    public void start() {
        // Each test gets a newly set-up activity; launch also fixes the pid and reports a WebView
        // package of version 120, which the WebView choice test relies on.
        activity = StartApp.launch().get();
        // Every module lookup below goes through this context, so it is read only after setup has
        // finished the activity's lifecycle.
        reactContext = activity.getReactActivityDelegate().getCurrentReactContext();
    }

    /**
     * The folder the log module writes into; tests read and count its files directly.
     */
    private static File loganFolder() {
        return new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "logan_v1");
    }

    private static String loganText() throws Exception {
        StringBuilder text = new StringBuilder();
        // listFiles returns null when the folder does not exist yet; that case is treated as no
        // files and gives an empty string.
        File[] files = loganFolder().listFiles();
        for (File file : files == null ? new File[0] : files) {
            // Files are joined in listFiles order, which is unspecified, so the assertions only
            // use contains.
            text.append(Files.readString(file.toPath()));
        }
        return text.toString();
    }

    @Test
    public void everyPackageIsRegisteredAndAbsentOnesOnlyLogged() {
        assertNotNull(reactContext.getNativeModule(LoganModule.class));
        assertNotNull(reactContext.getNativeModule(RNGigaWebViewModule.class));
        assertNotNull(reactContext.getNativeModule(OrientationModule.class));
        assertNotNull(reactContext.getNativeModule(EntryModule.class));
        // The WebView manager must be the first view manager registered.
        assertEquals("RNGigaWebView", reactContext.getViewManagers().get(0).getName());
        // Two optional packages that are absent from the test classpath must not stop start-up;
        // they are only reported under the MainApplication tag, one as a load failure and one as
        // not found.
        assertTrue(ShadowLog.getLogsForTag("MainApplication").stream()
                .anyMatch(log -> log.msg.startsWith("Failed to load AdyenTapToPayPackage")));
        assertTrue(ShadowLog.getLogsForTag("MainApplication").stream()
                .anyMatch(log -> log.msg.startsWith("CloverPrinterPackage not found")));
    }

    @Test
    public void loganModuleWritesLevelsAndRejectsBadTypes() throws Exception {
        LoganModule logan = reactContext.getNativeModule(LoganModule.class);
        // The second argument is the level as a string, and the written line carries it between
        // tabs, so "5" gives a tab, 5, a tab, then the text.
        logan.log("typed line", "5");
        logan.debug("debug line");
        logan.info("info line");
        logan.warn("warn line");
        logan.error("error line");
        // A level that is not a number is not written at all; instead it is logged as invalid
        // under the LoganModule tag.
        logan.log("dropped line", "loud");
        // flush makes the buffered lines reach the files before they are read.
        logan.flush();
        String text = loganText();
        // debug, info, warn and error map to levels 0 to 3.
        for (String line : new String[]{"\t5\ttyped line", "\t0\tdebug line", "\t1\tinfo line", "\t2\twarn line", "\t3\terror line"}) {
            assertTrue(line, text.contains(line));
        }
        assertFalse(text.contains("dropped line"));
        assertTrue(ShadowLog.getLogsForTag("LoganModule").stream().anyMatch(log -> log.msg.equals("Invalid log type: loud")));
    }

    /**
     * Records only the rejection code and whether resolve ran. The fields are volatile because the
     * test thread polls them while the module may complete the promise from another thread.
     */
    private static final class RecordingPromise implements Promise {
        volatile String rejected;
        volatile boolean resolved;

        @Override
        public void resolve(Object value) {
            resolved = true;
        }

        @Override
        public void reject(String code, String message, Throwable throwable) {
            rejected = code;
        }
    }

    @Test
    public void uploadLogsSendsEachFileAndDeletesItOnceAccepted() throws Exception {
        LoganModule logan = reactContext.getNativeModule(LoganModule.class);
        logan.info("to upload");
        logan.flush();
        // A thread-safe list is used because the handler runs on the server's own thread.
        List<String> uploads = new CopyOnWriteArrayList<>();
        // A one-element array lets the handler lambda read a status that the test changes later.
        int[] status = {500};
        // Port 0 asks the system for a free port, and the real port is read back from getAddress.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/logs", exchange -> {
            // Each upload is recorded as the deviceId header, the appVersion header, then the
            // body, separated by spaces.
            uploads.add(exchange.getRequestHeaders().getFirst("deviceId") + " "
                    + exchange.getRequestHeaders().getFirst("appVersion") + " "
                    + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            // A length of -1 sends no response body.
            exchange.sendResponseHeaders(status[0], -1);
            exchange.close();
        });
        server.start();
        try {
            String endpoint = "http://127.0.0.1:" + server.getAddress().getPort() + "/logs";
            // A refused upload keeps the file for the next try.
            logan.uploadLogs(endpoint, "manager-7", new RecordingPromise());
            // The upload runs in the background, so the test idles the main looper until the 500
            // result is logged.
            assertTrue(StartApp.idleUntil(() -> ShadowLog.getLogsForTag("LoganModule").stream()
                    .anyMatch(log -> log.msg.startsWith("upload result, httpCode: 500")), 5000));
            assertEquals(1, loganFolder().listFiles().length);

            status[0] = 200;
            RecordingPromise promise = new RecordingPromise();
            logan.uploadLogs(endpoint, "manager-7", promise);
            // After the accepted upload the file is deleted, which is what this wait observes; the
            // promise is checked only afterwards.
            assertTrue(StartApp.idleUntil(() -> loganFolder().listFiles().length == 0, 5000));
            assertNull(promise.rejected);
            assertTrue(promise.resolved);
        } finally {
            // Stopping in finally frees the port even when an assertion failed.
            server.stop(0);
        }
        // There is one upload per call, and the first one, though refused, still carried the
        // headers and the log line.
        assertEquals(2, uploads.size());
        assertTrue(uploads.get(0).startsWith("manager-7 " + BuildConfig.VERSION_NAME + " "));
        assertTrue(uploads.get(0).contains("\t1\tto upload"));
    }

    @Test
    public void uploadLogsWithoutExternalStorageRejects() {
        // A context with no external storage. getApplicationContext returns the wrapper itself, so
        // code that reaches the application context still sees the null folder.
        Context noStorage = new ContextWrapper(RuntimeEnvironment.getApplication()) {
            @Override
            public File getExternalFilesDir(String type) {
                return null;
            }

            @Override
            public Context getApplicationContext() {
                return this;
            }
        };
        RecordingPromise promise = new RecordingPromise();
        // A fresh module over that context is used instead of the registered one.
        new LoganModule(new ReactApplicationContext(noStorage)).uploadLogs("http://127.0.0.1:1/logs", "m", promise);
        assertEquals("UPLOAD_EXCEPTION", promise.rejected);
    }

    /**
     * Replaces the WebView package that Robolectric reports; only versionName is set.
     */
    private static void setWebViewVersion(String versionName) {
        PackageInfo webView = new PackageInfo();
        webView.versionName = versionName;
        ShadowWebView.setCurrentWebViewPackage(webView);
    }

    @Test
    public void systemWebViewChoiceIsStoredOnceAndToggled() throws Exception {
        RNGigaWebViewModule module = reactContext.getNativeModule(RNGigaWebViewModule.class);
        // The start stored the choice for WebView 120.
        assertEquals(true, module.getConstants().get("USE_SYSTEM_WEB_VIEW"));
        // Changing the WebView version after start leaves the stored answer unchanged.
        setWebViewVersion("95.0.4638.74");
        assertEquals(true, module.getConstants().get("USE_SYSTEM_WEB_VIEW"));
        // Each toggle flips the stored value.
        module.toggleUseSystemWebView();
        assertEquals(false, module.getConstants().get("USE_SYSTEM_WEB_VIEW"));
        module.toggleUseSystemWebView();
        assertEquals(true, module.getConstants().get("USE_SYSTEM_WEB_VIEW"));

        // When it is true, initGigaWebView leaves the web view alone.
        PosDeviceInitializer.initGigaWebView(activity);
        assertTrue(ShadowLog.getLogsForTag("WEBVIEW").isEmpty());

        Context context = RuntimeEnvironment.getApplication();
        // Clearing the preferences makes useSystemWebView decide again from the current state. It
        // gives false for version 95, false for no WebView package, and false for version 121 when
        // files/dist exists.
        context.getSharedPreferences("rn-feature", Context.MODE_PRIVATE).edit().clear().commit();
        assertFalse(RNGigaWebViewModule.useSystemWebView(context));
        context.getSharedPreferences("rn-feature", Context.MODE_PRIVATE).edit().clear().commit();
        ShadowWebView.setCurrentWebViewPackage(null);
        assertFalse(RNGigaWebViewModule.useSystemWebView(context));
        context.getSharedPreferences("rn-feature", Context.MODE_PRIVATE).edit().clear().commit();
        setWebViewVersion("121.0.1");
        new File(context.getFilesDir(), "dist").mkdirs();
        assertFalse(RNGigaWebViewModule.useSystemWebView(context));
    }

    @Test
    public void entryAndOrientationAreSavedForTheirReaders() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Without a saved entry there is no URL.
        assertNull(UrlBuilder.buildUrl(context));
        reactContext.getNativeModule(EntryModule.class).setEntry("pos/index.html");
        String url = UrlBuilder.buildUrl(context);
        // The URL points at the local server on 8888 with the entry path, followed by query
        // parameters whose order is not asserted.
        assertTrue(url.startsWith("http://localhost:8888/pos/index.html?"));
        for (String param : new String[]{"cn=ca", "flavor=vega", "skipImportUsers=", "os=android"}) {
            assertTrue(url.substring(url.indexOf('?') + 1).contains(param));
        }

        reactContext.getNativeModule(OrientationModule.class).setOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // Idles briefly so the request reaches the activity before the orientation is read.
        StartApp.idleFor(50);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
        // A newly launched activity gets the same orientation, so the choice is saved and not only
        // applied.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, StartApp.launch().get().getRequestedOrientation());
    }

    @Test
    public void backPressFinishesTheActivity() {
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
