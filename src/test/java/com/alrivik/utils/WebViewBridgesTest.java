/*
 * Exercises the SQLite bridges the start attaches to the web view once files/dist holds a web app.
 * These are a JavaScript interface that answers synchronously, by callback scripts that must be
 * acked, or by results the page polls; a web message listener limited to allowed origins; and a
 * MessagePort offered to the page after a handshake. WAL checkpoints that follow writes and the
 * activity's stop are checked too. Before each test a page and an entry are written, the app is
 * launched, and the web view and its SQLite interface object are taken from it. Async results are
 * base64 encoded and read back from the last evaluated script or through the polling methods.
 */
package com.alrivik.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.util.Base64;

import androidx.webkit.JavaScriptReplyProxy;
import androidx.webkit.WebViewCompat;

import com.alrivik.posRn.StartApp;
import com.reactlibrary.webview.RNGigaWebViewManager;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.chromium.content_public.browser.MessagePort;
import org.chromium.content_public.browser.WebContents;
import org.chromium.content_shell.ContentShellWebView;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The web view's SQLite bridges, as the app's start builds them when a web app is in files/dist. */
@RunWith(RobolectricTestRunner.class)
public class WebViewBridgesTest {

    /**
     * The view the manager built during launch, read from its static field.
     */
    private ContentShellWebView webView;
    /**
     * The object registered under the name SQLite, so calls made here are the ones page scripts
     * make.
     */
    private SQLiteJavascriptInterface sqlite;

    @Before
    public void startWithWebApp() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File dist = new File(context.getFilesDir(), "dist");
        dist.mkdirs();
        // The page and the saved entry must exist before launch, because the start decides then
        // whether to serve files/dist and load the web view.
        Files.writeString(new File(dist, "index.html").toPath(), "<html>POS</html>");
        context.getSharedPreferences("EntryPrefs", Context.MODE_PRIVATE).edit().putString("entry", "index.html").commit();
        StartApp.launch();
        webView = RNGigaWebViewManager.webviewInstance;
        sqlite = (SQLiteJavascriptInterface) shadowOf(webView).getJavascriptInterface("SQLite");
    }

    private String lastScript() {
        // The shadow keeps only the most recent script, so a later delivery hides an earlier one.
        return shadowOf(webView).getLastEvaluatedJavascript();
    }

    private static String decoded(String base64) {
        return new String(Base64.decode(base64, Base64.NO_WRAP), StandardCharsets.UTF_8);
    }

    /** The result carried by the delivery script of callbackId, once the main looper has run it. */
    private String delivered(String callbackId) throws Exception {
        // Waits until the newest script names the callback id in single quotes, then takes the
        // base64 argument of its atob call. A delivery that is followed by another before this
        // check is missed.
        assertTrue(StartApp.idleUntil(() -> lastScript() != null && lastScript().contains("'" + callbackId + "'"), 5000));
        Matcher m = Pattern.compile("atob\\('([^']*)'\\)").matcher(lastScript());
        assertTrue(m.find());
        return decoded(m.group(1));
    }

    @Test
    public void synchronousCallsOpenRunQueryPragmaClose() throws Exception {
        // The start served files/dist on 8888 and loaded the built URL.
        assertTrue(shadowOf(webView).getLastLoadedUrl().startsWith("http://localhost:8888/index.html?"));
        // A real HTTP request proves the static server is serving the page that was written.
        try (java.io.InputStream page = new java.net.URL("http://localhost:8888/index.html").openStream()) {
            assertEquals("<html>POS</html>", new String(page.readAllBytes(), StandardCharsets.UTF_8));
        }
        assertEquals("success", sqlite.openDatabase("sync.db"));
        assertEquals("success", sqlite.executeSQL("sync.db", "CREATE TABLE item (id INTEGER, name TEXT, note TEXT, price REAL)", "[]"));
        assertEquals("success", sqlite.executeSQL("sync.db", "INSERT INTO item VALUES (?, ?, ?, ?)", "[1, \"tea\", null, 2.5]"));
        // The NULL note column is left out of the row instead of being written as null.
        assertEquals("[{\"id\":1,\"name\":\"tea\",\"price\":2.5}]",
                sqlite.executeQuery("sync.db", "SELECT * FROM item WHERE id = ?", "[1]"));
        assertEquals("success", sqlite.setPragma("sync.db", "user_version", "3"));
        assertEquals("[{\"user_version\":3}]", sqlite.executeQuery("sync.db", "PRAGMA user_version", "[]"));
        // Statement errors come back as plain text, while query errors come back as a JSON object.
        assertTrue(sqlite.executeSQL("sync.db", "INSERT INTO nowhere VALUES (1)", "[]").startsWith("error: no such table"));
        assertTrue(sqlite.executeQuery("sync.db", "SELEC 1", "[]").startsWith("{\"error\": "));
        assertEquals("success", sqlite.closeDatabase("sync.db"));
        // Closing twice, or any call after close, answers that the database is not open.
        assertEquals("error: database not open", sqlite.closeDatabase("sync.db"));
        assertEquals("error: database not open", sqlite.executeSQL("sync.db", "SELECT 1", "[]"));
        assertEquals("{\"error\": \"database not open\"}", sqlite.executeQuery("sync.db", "SELECT 1", "[]"));
        assertEquals("error: database not open", sqlite.setPragma("sync.db", "user_version", "1"));
    }

    @Test
    public void callbackTransportDeliversAndAckStopsRetries() throws Exception {
        // Waits until the web view has evaluated at least one script before the first async call.
        assertTrue(StartApp.idleUntil(() -> lastScript() != null, 5000));
        sqlite.openDatabaseAsync("callback.db", "cb_open_1");
        // Each async call is delivered as a script that carries its callback id and the base64
        // result.
        assertEquals("success", delivered("cb_open_1"));
        sqlite.executeQueryAsync("callback.db", "SELECT 7 AS n", "[]", "cb_query_2");
        assertEquals("[{\"n\":7}]", delivered("cb_query_2"));
        // Acking both ids removes them from the pending set, which the metrics then report as
        // zero.
        sqlite.ackCallback("cb_open_1");
        sqlite.ackCallback("cb_query_2");
        assertEquals(0, new JSONObject(sqlite.getCallbackMetrics()).getInt("currentPending"));

        // An id that is not a valid callback id still counts as sent, the third send here, yet it
        // never appears in a script and is not left pending.
        sqlite.executeQueryAsync("callback.db", "SELECT 1", "[]", "not a callback id");
        assertTrue(StartApp.idleUntil(() -> {
            try {
                return new JSONObject(sqlite.getCallbackMetrics()).getInt("totalSent") >= 3;
            } catch (Exception e) {
                return false;
            }
        }, 5000));
        // The extra idle gives a late delivery time to appear before the negative check.
        StartApp.idleFor(100);
        assertFalse(lastScript().contains("not a callback id"));
        assertEquals(0, new JSONObject(sqlite.getCallbackMetrics()).getInt("currentPending"));
    }

    @Test
    public void unackedCallbackIsRetriedThenGivenUp() throws Exception {
        // Metrics add up over the whole run, so this test compares differences from a snapshot.
        JSONObject before = new JSONObject(sqlite.getCallbackMetrics());
        sqlite.openDatabaseAsync("retry.db", "cb_retry_1");
        // No ack follows, so the callback is delivered again.
        assertEquals("success", delivered("cb_retry_1"));
        assertTrue(StartApp.idleUntil(() -> {
            try {
                return new JSONObject(sqlite.getCallbackMetrics()).getInt("totalFailures") > before.getInt("totalFailures");
            } catch (Exception e) {
                return false;
            }
        }, 15000));
        JSONObject after = new JSONObject(sqlite.getCallbackMetrics());
        // There are two retries after the first delivery, then one failure, and the callback
        // leaves the pending set.
        assertEquals(2, after.getInt("totalRetries") - before.getInt("totalRetries"));
        assertEquals(0, after.getInt("currentPending"));
    }

    @Test
    public void pollTransportReturnsResultsOnceReady() throws Exception {
        // An unknown id gives an empty string when asked alone and an empty object when asked in a
        // batch.
        assertEquals("", sqlite.getAsyncResult("cb_unknown_1"));
        assertEquals("{}", sqlite.getAsyncResults("[\"cb_unknown_1\"]"));
        sqlite.openDatabaseAsyncPoll("poll.db", "cb_poll_1");
        String[] result = new String[1];
        // The assignment inside the condition keeps the last polled value, and polling stops at
        // the first non-empty one.
        assertTrue(StartApp.idleUntil(() -> !(result[0] = sqlite.getAsyncResult("cb_poll_1")).isEmpty(), 5000));
        assertEquals("success", decoded(result[0]));
        // A result is handed out only once; the next read of the same id is empty.
        assertEquals("", sqlite.getAsyncResult("cb_poll_1"));

        sqlite.executeSQLAsyncPoll("poll.db", "CREATE TABLE t (v INTEGER)", "[]", "cb_poll_2");
        sqlite.executeQueryAsyncPoll("poll.db", "SELECT 5 AS v", "[]", "cb_poll_3");
        JSONObject both = new JSONObject();
        // The batch call returns only the ids whose results are ready, so results are gathered
        // across polls until both are in.
        assertTrue(StartApp.idleUntil(() -> {
            try {
                JSONObject some = new JSONObject(sqlite.getAsyncResults("[\"cb_poll_2\",\"cb_poll_3\"]"));
                for (String key : new String[]{"cb_poll_2", "cb_poll_3"}) {
                    if (some.has(key)) both.put(key, some.getString(key));
                }
                return both.length() == 2;
            } catch (Exception e) {
                return false;
            }
        }, 5000));
        assertEquals("success", decoded(both.getString("cb_poll_2")));
        assertEquals("[{\"v\":5}]", decoded(both.getString("cb_poll_3")));
    }

    @Test
    public void backupZipsTheSqlFolderAndUploadsIt() throws Exception {
        // An empty upload URL is refused at once with a JSON error and no upload.
        assertEquals("{\"error\": \"Upload URL cannot be empty\"}", sqlite.backupDatabases("", "x", false));

        List<String> bodies = new CopyOnWriteArrayList<>();
        // Counts down once per received upload; two backups are expected.
        CountDownLatch uploads = new CountDownLatch(2);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/backup", exchange -> {
            bodies.add(exchange.getRequestHeaders().getFirst("Content-Type") + "\n"
                    + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1));
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
            uploads.countDown();
        });
        server.start();
        try {
            sqlite.openDatabase("backup.db");
            sqlite.executeSQL("backup.db", "CREATE TABLE IF NOT EXISTS t (v INTEGER)", "[]");
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/backup";
            // The call answers at once with its status, URL and prefix, and the upload happens in
            // the background.
            JSONObject started = new JSONObject(sqlite.backupDatabases(url, "shop", false));
            assertEquals("backup_started " + url + " shop", started.getString("status") + " "
                    + started.getString("uploadUrl") + " " + started.getString("prefix"));
            // The first upload must arrive before the second backup starts, so bodies keep the
            // order of the calls.
            assertTrue(StartApp.idleUntil(() -> bodies.size() == 1, 10000));
            // With the third argument true, the journal files are packed as well.
            sqlite.backupDatabases(url, "shop", true);
            assertTrue(uploads.await(10, TimeUnit.SECONDS));
        } finally {
            server.stop(0);
        }
        String withoutJournals = bodies.get(0);
        assertTrue(withoutJournals.startsWith("multipart/form-data; boundary="));
        // The zip is sent as the zipfile part, and its file name starts with the prefix.
        assertTrue(withoutJournals.contains("name=\"zipfile\"; filename=\"db_backup_shop_"));
        // Each database is stored under the prefix joined to its name by an underscore.
        assertTrue(withoutJournals.contains("shop_backup.db"));
        assertFalse(withoutJournals.contains("shop_backup.db-wal"));
        assertTrue(bodies.get(1).contains("shop_backup.db-wal"));
    }

    @Test
    public void webMessageBridgeAnswersAllowedOrigins() throws Exception {
        List<String> replies = new CopyOnWriteArrayList<>();
        JavaScriptReplyProxy page = new JavaScriptReplyProxy() {
            @Override
            public void postMessage(String message) {
                // Replies must be posted on the main looper.
                assertEquals(Looper.getMainLooper(), Looper.myLooper());
                replies.add(message);
            }
        };
        String[] requests = {
                "{\"id\":1,\"method\":\"open\",\"dbName\":\"wm.db\"}",
                "{\"id\":2,\"method\":\"run\",\"dbName\":\"wm.db\",\"sql\":\"CREATE TABLE IF NOT EXISTS t (v INTEGER)\"}",
                "{\"id\":3,\"method\":\"run\",\"dbName\":\"wm.db\",\"sql\":\"INSERT INTO t VALUES (?)\",\"params\":[9]}",
                "{\"id\":4,\"method\":\"all\",\"dbName\":\"wm.db\",\"sql\":\"SELECT v FROM t\"}",
                "{\"id\":5,\"method\":\"setPragma\",\"dbName\":\"wm.db\",\"key\":\"user_version\",\"value\":\"2\"}",
                "{\"id\":6,\"method\":\"close\",\"dbName\":\"wm.db\"}",
                "{\"id\":7,\"method\":\"drop\",\"dbName\":\"wm.db\"}",
                "{\"id\":8,\"method\":\"open\"}",
        };
        for (String request : requests) {
            // Each request waits for its reply before the next one is posted, so replies line up
            // with requests by index.
            assertTrue(WebViewCompat.postMessageFromPage(webView, "SQLiteWebMessage", "http://localhost:8888", true, request, page));
            int expected = replies.size() + 1;
            assertTrue(StartApp.idleUntil(() -> replies.size() == expected, 5000));
        }
        assertEquals("{\"id\":1,\"ok\":true,\"result\":\"success\"}", replies.get(0));
        assertEquals("{\"id\":3,\"ok\":true,\"result\":\"success\"}", replies.get(2));
        assertEquals("{\"id\":4,\"ok\":true,\"result\":[{\"v\":9}]}", replies.get(3));
        assertEquals("{\"id\":5,\"ok\":true,\"result\":\"success\"}", replies.get(4));
        assertEquals("{\"id\":6,\"ok\":true,\"result\":\"success\"}", replies.get(5));
        // An unknown method and a missing dbName still get an answer carrying the request's id and
        // ok false.
        assertEquals("{\"id\":7,\"ok\":false,\"result\":null,\"error\":\"Unsupported method: drop\"}", replies.get(6));
        assertEquals("{\"id\":8,\"ok\":false,\"result\":null,\"error\":\"Missing required field: dbName\"}", replies.get(7));

        assertTrue(WebViewCompat.postMessageFromPage(webView, "SQLiteWebMessage", "http://127.0.0.1:8888", true, "{oops", page));
        assertTrue(StartApp.idleUntil(() -> replies.size() == 9, 5000));
        assertTrue(replies.get(8).startsWith("{\"id\":null,\"ok\":false,\"result\":null,\"error\":\"Invalid JSON request: "));

        // A message from an outside origin is not accepted and gets no reply, which is checked
        // after a 200 ms idle.
        assertFalse(WebViewCompat.postMessageFromPage(webView, "SQLiteWebMessage", "http://evil.example", true, requests[0], page));
        StartApp.idleFor(200);
        assertEquals(9, replies.size());
    }

    /** The page side of the MessagePort bridge: the port of the newest offer, and what reached it. */
    private static final class PageSide {
        /**
         * The port callback appends here and the test reads it.
         */
        final List<JSONObject> received = new CopyOnWriteArrayList<>();
        final MessagePort port;
        final String sessionId;

        PageSide(WebContents webContents) throws Exception {
            // The newest message to the page is the offer, and its first port is the page's end of
            // the channel.
            WebContents.PageMessage offer = webContents.messagesToPage.get(webContents.messagesToPage.size() - 1);
            JSONObject json = new JSONObject(offer.message);
            assertEquals("sqlite-bridge-offer", json.getString("type"));
            sessionId = json.getString("sessionId");
            port = offer.ports[0];
            // Every message that arrives on the port must be JSON; anything else fails the test.
            port.setMessageCallback((message, ports) -> {
                try {
                    received.add(new JSONObject(message));
                } catch (Exception e) {
                    throw new AssertionError(e);
                }
            }, null);
        }

        /**
         * Posts one message, waits for at least one new reply and returns the newest. Messages
         * that get no reply must be posted on port directly instead.
         */
        JSONObject send(String message) throws Exception {
            int before = received.size();
            port.postMessage(message, null);
            assertTrue(StartApp.idleUntil(() -> received.size() > before, 5000));
            return received.get(received.size() - 1);
        }
    }

    @Test
    public void messagePortBridgeHandshakesAnswersAndResets() throws Exception {
        WebContents webContents = webView.getShellManager().getActiveShell().getWebContents();
        assertTrue(sqlite.isContentShellWebMessageSupported());
        int offers = webContents.messagesToPage.size();
        // Asking for the bridge adds a new offer message to the page.
        sqlite.requestContentShellWebMessageBridge();
        assertTrue(StartApp.idleUntil(() -> webContents.messagesToPage.size() > offers, 5000));
        PageSide page = new PageSide(webContents);

        // hello is answered with ready, and ping with pong.
        assertEquals("ready", page.send("{\"type\":\"hello\"}").getString("type"));
        assertEquals("pong", page.send("{\"type\":\"ping\"}").getString("type"));
        String open = "{\"id\":\"r1\",\"method\":\"open\",\"dbName\":\"port.db\"}";
        assertEquals("{\"id\":\"r1\",\"ok\":true,\"result\":\"success\"}", page.send(open).toString());
        // A repeated id gets the cached response until it is acked.
        assertEquals("r1", page.send(open).getString("id"));
        // An ack gets no reply, so it is posted directly instead of through send.
        page.port.postMessage("{\"type\":\"ack\",\"id\":\"r1\"}", null);
        // An SQL error is still answered, with ok false.
        JSONObject error = page.send("{\"id\":\"r2\",\"method\":\"all\",\"dbName\":\"port.db\",\"sql\":\"SELEC\"}");
        assertEquals(false, error.getBoolean("ok"));
        page.port.postMessage("{\"type\":\"ack\",\"id\":\"r2\"}", null);
        StartApp.idleFor(50);

        int before = page.received.size();
        // A message naming a session other than the current one is ignored, so no reply arrives
        // within 200 ms.
        page.port.postMessage("{\"type\":\"ping\",\"nativeSessionId\":\"stale\"}", null);
        StartApp.idleFor(200);
        assertEquals(before, page.received.size());

        int offersBeforeNavigation = webContents.messagesToPage.size();
        // Navigating within the allowed origin makes the bridge offer a new port with a new
        // session id.
        webView.loadUrl("http://localhost:8888/index.html?reload=1");
        assertTrue(StartApp.idleUntil(() -> webContents.messagesToPage.size() > offersBeforeNavigation, 5000));
        PageSide next = new PageSide(webContents);
        assertNotEquals(page.sessionId, next.sessionId);
        assertEquals("ready", next.send("{\"type\":\"hello\"}").getString("type"));

        // A page of another origin in the main frame is offered no port.
        int offersBeforeOutsidePage = webContents.messagesToPage.size();
        webView.loadUrl("http://evil.example/");
        // The 1.5 s idle gives a late offer time to appear before the count is compared.
        StartApp.idleFor(1500);
        assertEquals(offersBeforeOutsidePage, webContents.messagesToPage.size());
    }

    @Test
    public void checkpointsFollowWritesAndActivityStop() throws Exception {
        sqlite.openDatabase("fiscal.db");
        sqlite.executeSQL("fiscal.db", "CREATE TABLE IF NOT EXISTS paid_order (v INTEGER)", "[]");
        // After this write, one passive checkpoint is logged within 3 s, unlike the plain write in
        // the quiet-period test.
        assertTrue(StartApp.idleUntil(() -> checkpoints("fiscal.db", "PASSIVE") == 1, 3000));

        sqlite.executeSQL("fiscal.db", "BEGIN", "[]");
        sqlite.executeSQL("fiscal.db", "INSERT INTO paid_order VALUES (1)", "[]");
        // No checkpoint is taken while the transaction is open.
        StartApp.idleFor(300);
        assertEquals(1, checkpoints("fiscal.db", "PASSIVE"));
        sqlite.executeSQL("fiscal.db", "COMMIT", "[]");
        // COMMIT ends the transaction and brings the second passive checkpoint.
        assertTrue(StartApp.idleUntil(() -> checkpoints("fiscal.db", "PASSIVE") == 2, 3000));

        sqlite.executeSQL("fiscal.db", "BEGIN", "[]");
        sqlite.executeSQL("fiscal.db", "INSERT INTO paid_order VALUES (2)", "[]");
        sqlite.executeSQL("fiscal.db", "ROLLBACK", "[]");
        // A rolled-back transaction writes nothing, and no checkpoint follows it.
        StartApp.idleFor(500);
        assertEquals(2, checkpoints("fiscal.db", "PASSIVE"));

        // Pausing and stopping a newly launched activity brings a TRUNCATE checkpoint.
        StartApp.launch().pause().stop();
        assertTrue(StartApp.idleUntil(() -> checkpoints("fiscal.db", "TRUNCATE") == 1, 3000));
    }

    @Test
    public void plainWriteIsCheckpointedAfterTheQuietPeriod() throws Exception {
        sqlite.openDatabase("quiet.db");
        sqlite.executeSQL("quiet.db", "CREATE TABLE IF NOT EXISTS item (v INTEGER)", "[]");
        // No checkpoint is taken during the first second after the write.
        StartApp.idleFor(1000);
        assertEquals(0, checkpoints("quiet.db", "PASSIVE"));
        // The checkpoint comes later, within 12 s.
        assertTrue(StartApp.idleUntil(() -> checkpoints("quiet.db", "PASSIVE") == 1, 12000));
    }

    private static long checkpoints(String dbName, String mode) {
        // Counts log lines under SQLiteConnRegistry that name this database and mode. The text
        // around the name and mode keeps them from matching a longer name or mode.
        return org.robolectric.shadows.ShadowLog.getLogsForTag("SQLiteConnRegistry").stream()
                .filter(log -> log.msg.startsWith("[SQLite:checkpoint] db=" + dbName + " mode=" + mode + " "))
                .count();
    }
}
