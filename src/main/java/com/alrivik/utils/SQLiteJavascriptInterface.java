/*
 * Exposes on-device SQLite to JavaScript in a WebView and answers each request in one of three
 * ways: a synchronous return string, a pushed callback script, or a base64 result held in a map
 * for JavaScript to poll. The synchronous methods (openDatabase, closeDatabase, setPragma,
 * executeSQL, executeQuery) do the real work on connections held by SQLiteConnectionRegistry. The
 * Async variants run them on the single dbExecutor and push results through jsCallback, while the
 * AsyncPoll variants run them on readExecutor or writeExecutor and store results in asyncResults.
 * Pushed results stay in pendingCallbacks until JavaScript calls ackCallback, and a sweep started
 * by setJsCallback resends or drops unacknowledged ones. A separate AsyncTask zips the database
 * directory and posts it to a URL the caller supplies.
 */
package com.alrivik.utils;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.util.Base64;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.dianping.logan.LoganGiga;

import io.requery.android.database.sqlite.SQLiteDatabase;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SQLiteJavascriptInterface {

    private static final String TAG = "SQLiteJSInterface";
    /**
     * Runs every callback-transport operation one at a time, so Async calls finish in the order
     * they were submitted, reads included, independently of the poll executors.
     */
    private final ExecutorService dbExecutor = Executors.newSingleThreadExecutor();
    /**
     * Used by openDatabase to reach the registry and by the backup task for the data and cache
     * directories.
     */
    private Context context;
    /**
     * Volatile because the host sets it while bridge, executor and sweep threads read it; while it
     * is null, sendCallback drops results after logging and deliverCallback does nothing.
     */
    private volatile JsCallback jsCallback;

    // ==================== Transport Dispatch ====================

    private final ThreadLocal<Boolean> webMessageDispatch = new ThreadLocal<Boolean>() {
        // Defaults to false on every thread, so only calls wrapped in invokeFromWebMessage see
        // true; logOpenDatabase reads this flag to skip its log line.
        @Override
        protected Boolean initialValue() {
            return false;
        }
    };

    // ==================== Poll Result Storage ====================

    // Results of poll-based async operations
    // Map key = callbackId, value = base64-encoded result string
    private final ConcurrentHashMap<String, String> asyncResults = new ConcurrentHashMap<>();

    // ==================== Callback Retry Mechanism ====================

    // Track callbacks that haven't been ack'd by the frontend
    private final ConcurrentHashMap<String, PendingCallback> pendingCallbacks = new ConcurrentHashMap<>();
    /**
     * A single thread that runs only the retry sweep, so sweep passes never overlap each other.
     */
    private final ScheduledExecutorService retryExecutor = Executors.newSingleThreadScheduledExecutor();

    // Metrics for monitoring
    private final AtomicInteger totalCallbacksSent = new AtomicInteger(0);
    /**
     * Counts resends made by the sweep, not first attempts; reported by getCallbackMetrics.
     */
    private final AtomicInteger totalRetries = new AtomicInteger(0);
    /**
     * Counts callbacks dropped after MAX_RETRY_ATTEMPTS sends without an ack.
     */
    private final AtomicInteger totalFailures = new AtomicInteger(0);
    /**
     * Incremented by logSqlFailure for each failed executeSQL or executeQuery, "database not open"
     * included; its running value goes into each failure log line but not into getCallbackMetrics.
     */
    private final AtomicInteger totalSqlErrors = new AtomicInteger(0);
    /**
     * Handle of the current sweep, kept so setJsCallback and shutdown can cancel it; null until
     * setJsCallback is first called.
     */
    private ScheduledFuture<?> retrySweepFuture;

    /**
     * Example for a callback created right at a sweep tick: the 2s tick skips it, the 4s tick
     * sends retry 2 (age past 3000 ms), the first tick past 6000 ms (6s or 8s) sends retry 3, and
     * the first tick past 9000 ms finds three attempts and drops it, so roughly 10s pass before a
     * failure is counted.
     */
    private static final long RETRY_TIMEOUT_MS = 3000;      // 3s before first retry
    private static final int MAX_RETRY_ATTEMPTS = 3;         // max 3 attempts total
    private static final long SWEEP_INTERVAL_MS = 2000;      // check every 2s

    /**
     * One pushed result waiting for an ack; it keeps the already encoded payload so retries resend
     * identical bytes, and createdAt never changes, so the retry threshold grows with attemptCount
     * instead of restarting.
     */
    private static class PendingCallback {
        final String callbackId;
        final String base64Result;
        final long createdAt;
        volatile int attemptCount; // volatile: read/written from retryExecutor and dbExecutor threads

        PendingCallback(String callbackId, String base64Result) {
            this.callbackId = callbackId;
            this.base64Result = base64Result;
            this.createdAt = System.currentTimeMillis();
            this.attemptCount = 1; // first attempt already made when created
        }
    }

    // ==================== Write/Read Split Executors ====================

    // Read executor: up to 4 threads for concurrent SELECT queries
    private final ExecutorService readExecutor = Executors.newFixedThreadPool(4);

    // Write executor: single thread for mutations — preserves write ordering
    private final ExecutorService writeExecutor = Executors.newSingleThreadExecutor();

    /**
     * Host hook that runs a script in the page; both the bootstrap script and every callback
     * delivery go through it.
     */
    public interface JsCallback {
        void evaluateJs(String script);
    }

    /**
     * Host hook for the content-shell web message channel; this class only forwards isSupported
     * and requestBridge to it.
     */
    public interface ContentShellBridgeController {
        boolean isSupported();
        void requestBridge();
    }

    /**
     * Operation run by invokeFromWebMessage; unlike Supplier it may throw checked exceptions,
     * which invokeFromWebMessage passes on to its caller.
     */
    public interface SQLiteOperation<T> {
        T run() throws Exception;
    }

    /**
     * Only stores the context; the retry sweep does not start until setJsCallback is called.
     */
    public SQLiteJavascriptInterface(Context context) {
        this.context = context;
    }

    /**
     * Marks the current thread as a web-message dispatch for the length of operation, so
     * openDatabase skips its adapter log line. The finally remove clears the flag even when
     * operation throws, so pooled threads don't carry it into later calls. The flag is
     * thread-local, so work the operation hands to another executor does not see it.
     */
    public <T> T invokeFromWebMessage(SQLiteOperation<T> operation) throws Exception {
        webMessageDispatch.set(true);
        try {
            return operation.run();
        } finally {
            webMessageDispatch.remove();
        }
    }

    /**
     * Every call cancels and reschedules the sweep, so setting a new callback leaves one sweep
     * running; entries already pending are resent through whichever callback is current when the
     * sweep reaches them.
     */
    public void setJsCallback(JsCallback callback) {
        this.jsCallback = callback;
        startRetrySweep();
    }

    /**
     * Volatile because the host sets it while bridge threads read it; both bridge methods copy it
     * to a local first, so a concurrent change can't null it between the check and the call.
     */
    private volatile ContentShellBridgeController contentShellBridgeController;

    public void setContentShellBridgeController(ContentShellBridgeController controller) {
        this.contentShellBridgeController = controller;
    }

    /**
     * Reports false while no controller has been set.
     */
    @JavascriptInterface
    public boolean isContentShellWebMessageSupported() {
        ContentShellBridgeController controller = contentShellBridgeController;
        return controller != null && controller.isSupported();
    }

    /**
     * Does nothing while no controller has been set, and JavaScript gets no signal either way.
     */
    @JavascriptInterface
    public void requestContentShellWebMessageBridge() {
        ContentShellBridgeController controller = contentShellBridgeController;
        if (controller != null) {
            controller.requestBridge();
        }
    }

    /**
     * Inject callback map + metrics into the WebView's JavaScript context.
     */
    public static void injectBridgeScript(WebView webView) {
        // No result callback is passed, so the script runs fire-and-forget; it only creates the
        // globals when they are missing, so injecting it again keeps callbacks already registered.
        webView.evaluateJavascript(BRIDGE_SCRIPT, null);
    }

    /**
     * Same script through the host hook; skipped without notice while jsCallback is null.
     */
    public void injectBridgeScriptViaCallback() {
        if (jsCallback != null) {
            jsCallback.evaluateJs(BRIDGE_SCRIPT);
        }
    }

    /**
     * Returns the same script for hosts that inject it themselves.
     */
    public static String getBridgeScript() {
        return BRIDGE_SCRIPT;
    }

    /**
     * window.__sqliteCallbacks is the map deliverCallback reads by callbackId, so page code must
     * register its function under that id before the result arrives; __sqliteMetrics is only
     * initialized here and nothing in this class updates it.
     */
    private static final String BRIDGE_SCRIPT =
        "if(!window.__sqliteCallbacks){window.__sqliteCallbacks={};}" +
        "if(!window.__sqliteMetrics){window.__sqliteMetrics={pending:0,received:0,timedOut:0,duplicates:0};}";

    /**
     * Entry point for pushed results: the result is recorded as pending before the first delivery,
     * so the sweep can resend it if this first evaluateJs is lost; a null jsCallback drops the
     * result without recording it.
     */
    private void sendCallback(String callbackId, String data) {
        if (jsCallback == null) {
            Log.w(TAG, "[SQLite:callback] jsCallback is null, cannot deliver callbackId=" + callbackId);
            return;
        }
        // Base64 with NO_WRAP gives one line of base64-alphabet characters, which can sit inside a
        // single-quoted JavaScript literal whatever quotes or newlines the result holds.
        String base64Data = Base64.encodeToString(data.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
        // A second result under the same callbackId replaces the earlier pending entry, so only
        // the newer payload is resent.
        pendingCallbacks.put(callbackId, new PendingCallback(callbackId, base64Data));
        totalCallbacksSent.incrementAndGet();
        deliverCallback(callbackId, base64Data);
    }

    /**
     * Shared by the first delivery and by sweep retries; it changes neither attemptCount nor any
     * counter and leaves that bookkeeping to its callers.
     */
    private void deliverCallback(String callbackId, String base64Data) {
        if (jsCallback == null) {
            String msg = "[SQLite:callback] jsCallback is null during delivery, callbackId=" + callbackId;
            Log.w(TAG, msg);
            LoganGiga.w(msg, 2);
            return;
        }
        // The pattern check runs before callbackId is spliced into the script; a failing id is
        // also removed from pending so the sweep does not keep resending it.
        if (!isValidCallbackId(callbackId)) {
            String msg = "[SQLite:callback] Invalid callbackId: " + callbackId;
            Log.e(TAG, msg);
            LoganGiga.w(msg, 2);
            pendingCallbacks.remove(callbackId);
            return;
        }
        // The script looks up the registered function and deletes it before calling it, so a
        // resend can't run it twice. It decodes UTF-8: atob yields one character per byte, each
        // becomes a %xx escape, and decodeURIComponent rebuilds the text, e.g. bytes C3 A9 become
        // "%c3%a9" and then "é". With no function registered, as after an earlier delivery
        // consumed it, it still acks so the entry leaves pendingCallbacks; errors thrown by the
        // page function are swallowed so the ack still runs.
        try {
            // Deliver the result and ack it in one script
            jsCallback.evaluateJs(
                "(function(){" +
                "if(!window.__sqliteCallbacks)return;" +
                "var cb=window.__sqliteCallbacks['" + callbackId + "'];" +
                "if(!cb){" +
                    "if(window.SQLite&&window.SQLite.ackCallback)window.SQLite.ackCallback('" + callbackId + "');" +
                    "return;" +
                "}" +
                "delete window.__sqliteCallbacks['" + callbackId + "'];" +
                "try{cb(decodeURIComponent(Array.prototype.map.call(atob('" + base64Data + "'),"
                    + "function(c){return '%'+('00'+c.charCodeAt(0).toString(16)).slice(-2)}).join('')));}" +
                "catch(e){}" +
                "if(window.SQLite&&window.SQLite.ackCallback)window.SQLite.ackCallback('" + callbackId + "');" +
                "})()"
            );
        } catch (Exception e) {
            // Only failures raised on the Java side of evaluateJs land here; the entry stays
            // pending, so the sweep tries again.
            String msg = "[SQLite:callback] evaluateJs failed for callbackId=" + callbackId;
            Log.e(TAG, msg, e);
            LoganGiga.w(msg + " error=" + e.getMessage(), 2);
        }
    }

    /** Validate callbackId format */
    private static boolean isValidCallbackId(String callbackId) {
        // Accepts "cb_", lowercase letters or digits, "_", then digits: "cb_k3x9_17" passes, while
        // "cb_K3_17" (uppercase) and "cb_abc_" (no trailing digits) fail; null fails instead of
        // throwing.
        return callbackId != null && callbackId.matches("^cb_[a-z0-9]+_\\d+$");
    }

    /** Called by JS after it has consumed a callback — removes from pending retry list */
    @JavascriptInterface
    public void ackCallback(String callbackId) {
        // Ids that fail the pattern are ignored; acking an id that is not pending, a second ack
        // included, changes nothing.
        if (!isValidCallbackId(callbackId)) return;
        pendingCallbacks.remove(callbackId);
    }

    /** Background sweep: retry unack'd callbacks, give up after MAX_RETRY_ATTEMPTS */
    private void startRetrySweep() {
        // Cancelling with false lets a pass that is already running finish before the new schedule
        // takes over.
        if (retrySweepFuture != null) {
            retrySweepFuture.cancel(false);
        }
        // The first pass runs after one interval, not at once, and fixed-rate passes on the single
        // retryExecutor never overlap.
        retrySweepFuture = retryExecutor.scheduleAtFixedRate(() -> {
            try {
                long now = System.currentTimeMillis();
                // A ConcurrentHashMap may be iterated while acks and removals happen on other
                // threads; a pass may or may not see entries added or removed while it runs.
                for (Map.Entry<String, PendingCallback> entry : pendingCallbacks.entrySet()) {
                    PendingCallback pc = entry.getValue();
                    // Age is measured from the first send and the threshold is 3000 ms times
                    // attemptCount, so attempt 1 waits past 3000 ms, attempt 2 past 6000 ms and
                    // attempt 3 past 9000 ms after creation.
                    long age = now - pc.createdAt;
                    // Only retry if callback is older than RETRY_TIMEOUT_MS * attemptCount
                    if (age <= RETRY_TIMEOUT_MS * pc.attemptCount) continue;
                    // Reaching here with three attempts means the third send also went unacked
                    // past 9000 ms, so the entry is dropped and counted as a failure instead of
                    // being sent a fourth time.
                    if (pc.attemptCount >= MAX_RETRY_ATTEMPTS) {
                        pendingCallbacks.remove(pc.callbackId);
                        totalFailures.incrementAndGet();
                        String msg = "[SQLite:callback] FAILED after " + MAX_RETRY_ATTEMPTS
                            + " attempts, callbackId=" + pc.callbackId + " totalAge=" + age + "ms";
                        LoganGiga.w(msg, 2);
                        Log.e(TAG, msg);
                    } else {
                        // Incremented before the resend, so the resend counts as the next attempt
                        // and the next threshold grows, e.g. from 3000 to 6000 ms.
                        pc.attemptCount++;
                        totalRetries.incrementAndGet();
                        String msg = "[SQLite:callback] Retry #" + pc.attemptCount
                            + " for callbackId=" + pc.callbackId + " age=" + age + "ms";
                        Log.w(TAG, msg);
                        LoganGiga.w(msg, 2);
                        deliverCallback(pc.callbackId, pc.base64Result);
                    }
                }
            } catch (Exception e) {
                // Catching everything keeps the schedule alive, because an exception escaping a
                // scheduleAtFixedRate task cancels all later passes.
                Log.e(TAG, "[SQLite:callback] Error in retry sweep", e);
            }
        }, SWEEP_INTERVAL_MS, SWEEP_INTERVAL_MS, TimeUnit.MILLISECONDS);
    }

    /** Expose bridge metrics so JS can query delivery stats */
    @JavascriptInterface
    public String getCallbackMetrics() {
        // currentPending is a snapshot that changes as acks arrive; the JSONException branch
        // returns an empty object so callers always get parseable JSON.
        try {
            JSONObject metrics = new JSONObject();
            metrics.put("totalSent", totalCallbacksSent.get());
            metrics.put("totalRetries", totalRetries.get());
            metrics.put("totalFailures", totalFailures.get());
            metrics.put("currentPending", pendingCallbacks.size());
            return metrics.toString();
        } catch (JSONException e) {
            return "{}";
        }
    }

    /**
     * Stops the sweep and all four executors and drops stored results. Tasks already queued still
     * run and may put entries back into pendingCallbacks or asyncResults after the clear, while
     * any Async or AsyncPoll call made afterwards is rejected by its executor.
     */
    public void shutdown() {
        if (retrySweepFuture != null) {
            retrySweepFuture.cancel(false);
        }
        retryExecutor.shutdown();
        dbExecutor.shutdown();
        readExecutor.shutdown();
        writeExecutor.shutdown();
        pendingCallbacks.clear();
        asyncResults.clear();
    }

    /**
     * Clear all pending callbacks and stored poll results.
     */
    public void clearPendingCallbacks() {
        // Unlike shutdown, executors and the sweep keep running, so the bridge stays usable;
        // operations still in flight store their results again when they complete. Sizes are read
        // before clearing only to decide whether to log.
        int pendingCount = pendingCallbacks.size();
        int resultCount = asyncResults.size();
        pendingCallbacks.clear();
        asyncResults.clear();
        if (pendingCount > 0 || resultCount > 0) {
            Log.w(TAG, "[SQLite:callback] Cleared " + pendingCount + " pending callbacks, "
                + resultCount + " poll results (WebView lifecycle)");
        }
    }

    // ==================== Connection Management (delegates to shared registry) ====================

    /**
     * Open a database, or reuse an already open connection
     */
    @JavascriptInterface
    public String openDatabase(String dbName) {
        // Logging happens before the open attempt, so it runs even when opening fails.
        logOpenDatabase(dbName);
        try {
            // Failures come back as "error: " plus the exception message instead of being thrown,
            // so JavaScript must check the prefix; the returned connection is not kept here.
            SQLiteConnectionRegistry.getOrOpen(context, dbName);
            return "success";
        } catch (Exception e) {
            Log.e(TAG, "Error opening database", e);
            return "error: " + e.getMessage();
        }
    }

    /**
     * Close a database connection
     */
    @JavascriptInterface
    public String closeDatabase(String dbName) {
        Log.d(TAG, "Closing database: " + dbName);
        // Checks the registry first, so closing a database that isn't open returns "error:
        // database not open" without calling close.
        if (SQLiteConnectionRegistry.isOpen(dbName)) {
            try {
                SQLiteConnectionRegistry.close(dbName);
                return "success";
            } catch (Exception e) {
                Log.e(TAG, "Error closing database", e);
                return "error: " + e.getMessage();
            }
        }
        return "error: database not open";
    }

    /**
     * Execute PRAGMA statement (returns result for SELECT-like PRAGMAs)
     */
    @JavascriptInterface
    public String setPragma(String dbName, String pragmaName, String pragmaValue) {
        Log.d(TAG, "Setting PRAGMA for " + dbName + ": " + pragmaName + " = " + pragmaValue);

        // Every statement method looks the connection up by name and never opens it, so
        // openDatabase must have succeeded first.
        SQLiteDatabase db = SQLiteConnectionRegistry.get(dbName);
        if (db == null) {
            return "error: database not open";
        }

        Cursor cursor = null;
        try {
            // Execute PRAGMA and try to read result
            String pragmaSql = "PRAGMA " + pragmaName + " = " + pragmaValue;
            cursor = db.rawQuery(pragmaSql, new Object[]{});

            // If PRAGMA returned a value (like journal_mode=wal), return it
            if (cursor.moveToFirst() && cursor.getColumnCount() > 0) {
                return cursor.getString(0);
            }

            // For PRAGMAs that don't return values, just confirm execution
            return "success";

        } catch (Exception e) {
            Log.e(TAG, "Error setting PRAGMA", e);
            return "error: " + e.getMessage();
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
    }

    /**
     * Execute a SQL statement (INSERT, UPDATE, DELETE, etc.) that doesn't return data
     */
    @JavascriptInterface
    public String executeSQL(String dbName, String query, String jsonParams) {
        // Returns plain "success" or "error: ..." strings, unlike executeQuery, which reports
        // errors as a JSON object.
        SQLiteDatabase db = SQLiteConnectionRegistry.get(dbName);
        if (db == null) {
            logSqlFailure("executeSQL", dbName, query, "database not open");
            return "error: database not open";
        }

        long startTime = System.currentTimeMillis();
        try {
            // jsonParams must be JSON array text, "[]" when there are no parameters; anything else
            // throws and comes back as an "error: " string. Null entries bind SQL NULL, and other
            // values are passed on as the parsed org.json objects without conversion.
            JSONArray jsonArray = new JSONArray(jsonParams);
            List<Object> bindArgs = new ArrayList<>();

            for (int i = 0; i < jsonArray.length(); i++) {
                bindArgs.add(jsonArray.isNull(i) ? null : jsonArray.get(i));
            }

            // execSQL reports no row count or insert id, so JavaScript learns only success or
            // failure.
            db.execSQL(query, bindArgs.toArray());
            // Called only after execSQL succeeds, so failed statements are never reported to
            // CheckpointScheduler.
            CheckpointScheduler.onWriteStatement(dbName, query);
            long duration = System.currentTimeMillis() - startTime;

            // Log slow executions
            if (duration > 1000) {
                // Only statements taking longer than one second are logged, with the SQL cut to
                // its first 200 characters.
                LoganGiga.w("[SQLite:slow] executeSQL " + duration + "ms db=" + dbName + " sql="
                    + query.substring(0, Math.min(query.length(), 200)), 2);
            }

            return "success";
        } catch (Exception e) {
            Log.e(TAG, "Error executing SQL", e);
            logSqlFailure("executeSQL", dbName, query, e.getMessage());
            return "error: " + e.getMessage();
        }
    }

    // ==================== Transport: executeQuery ====================

    @JavascriptInterface
    public String executeQuery(String dbName, String query, String jsonParams) {
        // Returns a JSON array of row objects on success, or a JSON object with an "error" key, so
        // JavaScript can tell the two apart by their shape.
        SQLiteDatabase db = SQLiteConnectionRegistry.get(dbName);
        if (db == null) {
            logSqlFailure("executeQuery", dbName, query, "database not open");
            return "{\"error\": \"database not open\"}";
        }

        long startTime = System.currentTimeMillis();
        Cursor cursor = null;
        try {
            JSONArray jsonArray = new JSONArray(jsonParams);
            // Each parameter is converted by its JSON type before binding: integers to Long,
            // decimals to Double, true and false to 1 and 0, nested objects and arrays to their
            // JSON text, and anything else to a string; e.g. [5, true, null, {"a":1}] binds 5L, 1,
            // NULL and the text {"a":1}.
            Object[] bindArgs = new Object[jsonArray.length()];
            for (int i = 0; i < jsonArray.length(); i++) {
                Object value = jsonArray.get(i);
                // JSON null arrives as the JSONObject.NULL sentinel, not as Java null, hence the
                // identity check.
                if (value == JSONObject.NULL) {
                    bindArgs[i] = null;
                } else if (value instanceof Integer || value instanceof Long) {
                    bindArgs[i] = jsonArray.getLong(i);
                } else if (value instanceof Double || value instanceof Float) {
                    bindArgs[i] = jsonArray.getDouble(i);
                } else if (value instanceof Boolean) {
                    bindArgs[i] = jsonArray.getBoolean(i) ? 1 : 0;
                } else if (value instanceof JSONObject || value instanceof JSONArray) {
                    bindArgs[i] = value.toString();
                } else {
                    bindArgs[i] = jsonArray.getString(i);
                }
            }

            // The whole result set is built into a JSONArray before returning, so memory grows
            // with row count and value size; OutOfMemoryError has its own catch below.
            cursor = db.rawQuery(query, bindArgs);
            JSONArray resultArray = new JSONArray();

            if (cursor.moveToFirst()) {
                do {
                    JSONObject rowObject = new JSONObject();
                    // A failing column discards its whole row instead of sending a partial object;
                    // the row's other columns are still read and the query goes on with the next
                    // row.
                    boolean hasError = false;

                    // Keys are the result column names, so two columns with the same name collapse
                    // into one key holding the later value.
                    for (int i = 0; i < cursor.getColumnCount(); i++) {
                        String columnName = cursor.getColumnName(i);
                        int fieldType = cursor.getType(i);

                        // Values keep their storage type: integers become JSON numbers via
                        // getLong, reals via getDouble, and text stays a string.
                        switch (fieldType) {
                            case Cursor.FIELD_TYPE_INTEGER:
                                try { rowObject.put(columnName, cursor.getLong(i)); }
                                catch (Exception e) { Log.e(TAG, "Error processing column '" + columnName + "' at row 0", e); hasError = true; }
                                break;
                            case Cursor.FIELD_TYPE_FLOAT:
                                try { rowObject.put(columnName, cursor.getDouble(i)); }
                                catch (Exception e) { Log.e(TAG, "Error processing column '" + columnName + "' at row 0", e); hasError = true; }
                                break;
                            case Cursor.FIELD_TYPE_STRING:
                                try { rowObject.put(columnName, cursor.getString(i)); }
                                catch (Exception e) { Log.e(TAG, "Error processing column '" + columnName + "' at row 0", e); hasError = true; }
                                break;
                            case Cursor.FIELD_TYPE_BLOB:
                                // Blob content is not transferred, only a placeholder
                                try { rowObject.put(columnName, "BLOB"); }
                                catch (Exception e) { Log.e(TAG, "Error processing column '" + columnName + "' at row 0", e); hasError = true; }
                                break;
                            case Cursor.FIELD_TYPE_NULL:
                                // Don't add anything to the object - NULL values are omitted
                                break;
                            default:
                                // For any other types, try to get as string
                                Log.w(TAG, "Unknown field type " + fieldType + " for column '" + columnName + "'");
                                try { rowObject.put(columnName, cursor.getString(i)); }
                                catch (Exception e) { Log.e(TAG, "Error processing column '" + columnName + "' at row 0", e); hasError = true; }
                                break;
                        }
                    }

                    // Add the row data if no error occurred
                    if (!hasError) {
                        // A query whose rows all fail therefore returns "[]", the same as an empty
                        // result.
                        resultArray.put(rowObject);
                    }
                } while (cursor.moveToNext());
            }

            // Serialized before the timing is taken, so the slow check below includes JSON
            // building and can report the row count and result length.
            String result = resultArray.toString();
            long duration = System.currentTimeMillis() - startTime;

            // Warn about slow queries (>1s)
            if (duration > 1000) {
                LoganGiga.w("[SQLite:slow] executeQuery " + duration + "ms db=" + dbName + " rows=" + resultArray.length()
                    + " resultSize=" + result.length() + " sql=" + query.substring(0, Math.min(query.length(), 200)),
                    2);
            }
            return result;

        } catch (OutOfMemoryError e) {
            // OutOfMemoryError is an Error, not an Exception, so it needs its own catch to become
            // an error JSON instead of propagating.
            Log.e(TAG, "OutOfMemoryError executing query - data too large", e);
            logSqlFailure("executeQuery", dbName, query, "OutOfMemoryError: Data too large to process");
            return "{\"error\": \"OutOfMemoryError: Data too large to process\"}";
        } catch (Exception e) {
            Log.e(TAG, "Error executing query", e);
            e.printStackTrace();
            logSqlFailure("executeQuery", dbName, query, e.getMessage());
            // Double quotes in the message are backslash-escaped before the message goes inside
            // the hand-built JSON string.
            return "{\"error\": \"" + e.getMessage().replace("\"", "\\\"") + "\"}";
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
    }

    /**
     * Debug method that sleeps 10 seconds before returning a small JSON array
     * with the adapter name and the elapsed time
     */
    @JavascriptInterface
    public String debugLongQuery() {
        // Called directly, it holds the calling bridge thread for the whole sleep; an interrupt
        // ends the sleep early and lands in the catch.
        long startTime = System.currentTimeMillis();
        try {
            // Sleep for 10 seconds to simulate long-running query
            Thread.sleep(10000);
            JSONObject response = new JSONObject();
            response.put("adapter", "javascript-interface");
            response.put("elapsedMs", System.currentTimeMillis() - startTime);
            JSONArray resultArray = new JSONArray();
            resultArray.put(response);
            return resultArray.toString();
        } catch (Exception e) {
            Log.e(TAG, "Error running debug long query", e);
            return "{\"error\": \"" + e.getMessage().replace("\"", "\\\"") + "\"}";
        }
    }

    // ==================== Transport: Async + sendCallback ====================

    /**
     * Execute an async operation and send result back via callback
     */
    private void executeAsyncWithCallback(String callbackId, Supplier<String> operation) {
        // All callback-transport work shares this one thread, so a slow query delays every later
        // Async call, reads and writes alike.
        dbExecutor.execute(() -> {
            try {
                // The wrapped methods return error strings instead of throwing, so most failures
                // arrive as normal results; the catch covers runtime exceptions escaping them or
                // sendCallback and delivers "error: " plus the message under the same id.
                String result = operation.get();
                sendCallback(callbackId, result);
            } catch (Exception e) {
                Log.e(TAG, "[SQLite:callback] Async operation failed for callbackId=" + callbackId, e);
                sendCallback(callbackId, "error: " + e.getMessage());
            }
        });
    }

    @JavascriptInterface
    public void openDatabaseAsync(String dbName, String callbackId) {
        // The result is the same string openDatabase returns, pushed under callbackId instead of
        // returned; this call returns at once.
        executeAsyncWithCallback(callbackId, () -> openDatabase(dbName));
    }

    @JavascriptInterface
    public void closeDatabaseAsync(String dbName, String callbackId) {
        executeAsyncWithCallback(callbackId, () -> closeDatabase(dbName));
    }

    @JavascriptInterface
    public void setPragmaAsync(String dbName, String pragmaName, String pragmaValue, String callbackId) {
        executeAsyncWithCallback(callbackId, () -> setPragma(dbName, pragmaName, pragmaValue));
    }

    @JavascriptInterface
    public void executeSQLAsync(String dbName, String query, String jsonParams, String callbackId) {
        // Runs on dbExecutor, not writeExecutor, so callback-transport writes are not ordered
        // against poll-transport writes.
        executeAsyncWithCallback(callbackId, () -> executeSQL(dbName, query, jsonParams));
    }

    @JavascriptInterface
    public void executeQueryAsync(String dbName, String query, String jsonParams, String callbackId) {
        executeAsyncWithCallback(callbackId, () -> executeQuery(dbName, query, jsonParams));
    }

    // ==================== Poll-based async operations ====================

    /**
     * Base method for async operations using poll-based delivery
     * Executes operation on Read/Write executors and stores result for later retrieval
     *
     * @param isReadOperation true = use readExecutor (4 threads, parallelizable),
     *                        false = use writeExecutor (single thread, serialized)
     */
    private void executeAsyncWithPolling(String callbackId, boolean isReadOperation, Supplier<String> operation) {
        // The two executors are not ordered against each other: a read submitted after a write may
        // run before that write finishes, while up to four reads run at once.
        ExecutorService executor = isReadOperation ? readExecutor : writeExecutor;
        executor.execute(() -> {
            try {
                String result = operation.get();
                // Encoded once here, so getAsyncResult and getAsyncResults return the stored text
                // unchanged.
                String base64Result = Base64.encodeToString(result.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
                // A result stays until it is polled or cleared by clearPendingCallbacks or
                // shutdown; reusing a callbackId overwrites an earlier result that was not polled.
                asyncResults.put(callbackId, base64Result);
            } catch (Exception e) {
                Log.e(TAG, "[SQLite:poll] Async operation failed for callbackId=" + callbackId, e);
                String errorResult = "error: " + e.getMessage();
                String base64Error = Base64.encodeToString(errorResult.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
                // Failures are stored as "error: " text encoded the same way, so pollers decode
                // every result alike and then check the prefix.
                asyncResults.put(callbackId, base64Error);
            }
        });
    }

    /**
     * Retrieve async operation result and remove it from storage
     *
     * @param callbackId the callback ID from the async operation
     * @return the base64-encoded result, or empty string if not ready
     */
    @JavascriptInterface
    public String getAsyncResult(String callbackId) {
        // remove makes retrieval one-shot: the first poll that finds a result takes it, and later
        // polls for the same id get the not-ready answer.
        String result = asyncResults.remove(callbackId);
        if (result != null) {
            return result;  // Already base64-encoded
        }
        // Return empty string when the result is not ready yet
        return "";
    }

    /**
     * Retrieve multiple async operation results at once
     *
     * @param callbackIds JSON array of callback IDs as string
     * @return map of callbackId -> base64Result (only includes results that are ready)
     */
    @JavascriptInterface
    public String getAsyncResults(String callbackIds) {
        try {
            // Input must be a JSON array of id strings such as ["cb_a_1","cb_b_2"]; if only the
            // first is ready the answer is {"cb_a_1":"<base64>"}, and ids not yet ready are simply
            // left out so the caller keeps polling them.
            JSONArray ids = new JSONArray(callbackIds);
            JSONObject results = new JSONObject();
            for (int i = 0; i < ids.length(); i++) {
                String id = ids.getString(i);
                // Atomic removal means two concurrent pollers never both receive the same result.
                String result = asyncResults.remove(id);  // Atomic remove-and-get
                if (result != null) {
                    results.put(id, result);
                }
            }
            return results.toString();
        } catch (JSONException e) {
            Log.e(TAG, "[SQLite:poll] Error parsing callback IDs", e);
            // When the array text fails to parse, nothing has been removed and the reply looks the
            // same as "nothing ready".
            return "{}";
        }
    }

    @JavascriptInterface
    public void executeQueryAsyncPoll(String dbName, String query, String jsonParams, String callbackId) {
        // Sent to the read pool whatever SQL it carries, since executeQuery runs any statement, so
        // a mutating statement sent here is outside the writer thread's ordering.
        executeAsyncWithPolling(callbackId, true, () -> executeQuery(dbName, query, jsonParams));
    }

    @JavascriptInterface
    public void executeSQLAsyncPoll(String dbName, String query, String jsonParams, String callbackId) {
        executeAsyncWithPolling(callbackId, false, () -> executeSQL(dbName, query, jsonParams));
    }

    @JavascriptInterface
    public void openDatabaseAsyncPoll(String dbName, String callbackId) {
        // Opening on the writer thread means a write queued after it runs only once the open has
        // finished.
        executeAsyncWithPolling(callbackId, false, () -> openDatabase(dbName));
    }

    @JavascriptInterface
    public void closeDatabaseAsyncPoll(String dbName, String callbackId) {
        executeAsyncWithPolling(callbackId, false, () -> closeDatabase(dbName));
    }

    @JavascriptInterface
    public void setPragmaAsyncPoll(String dbName, String pragmaName, String pragmaValue, String callbackId) {
        executeAsyncWithPolling(callbackId, false, () -> setPragma(dbName, pragmaName, pragmaValue));
    }

    private void logOpenDatabase(String dbName) {
        // Skipped only on threads marked by invokeFromWebMessage; direct calls and the Async and
        // poll variants, which run on executor threads, all log.
        if (Boolean.TRUE.equals(webMessageDispatch.get())) {
            return;
        }
        String message = "[SQLite:adapter] openDatabase adapter=javascript-interface db=" + dbName;
        Log.i(TAG, message);
        LoganGiga.w(message, 1);
    }

    private void logSqlFailure(String operation, String dbName, String query, String error) {
        // The counter grows for the object's whole life and is never reset, not even by
        // clearPendingCallbacks; each failure line carries its running total.
        int errorCount = totalSqlErrors.incrementAndGet();
        // A null or empty error becomes "Unknown error", and the SQL is flattened and cut by
        // truncateSql, so each failure is logged as a single line.
        String message = "[SQLite:error] " + operation
            + " total=" + errorCount
            + " db=" + dbName
            + " error=" + ((error == null || error.isEmpty()) ? "Unknown error" : error)
            + " sql=" + truncateSql(query);
        LoganGiga.w(message, 2);
    }

    private String truncateSql(String query) {
        if (query == null) return "";
        // Newlines become spaces before the trim and the cut, so a multi-line statement logs as
        // one line; a 250-character query keeps its first 200 characters.
        String compact = query.replace('\n', ' ').replace('\r', ' ').trim();
        return compact.length() <= 200 ? compact : compact.substring(0, 200);
    }

    /**
     * Check if async polling is supported
     *
     * @return true to indicate async polling support
     */
    @JavascriptInterface
    public boolean isAsyncPollSupported() {
        // Returns true whatever the executor state, even after shutdown.
        return true;
    }

    /**
     * Check if async operations are supported
     *
     * @return true to indicate async support
     */
    @JavascriptInterface
    public boolean isAsyncSupported() {
        return true;
    }

    /**
     * Backup all SQLite databases by creating a zip file and uploading to specified URL
     * @param uploadUrl The URL to upload the backup file to
     * @param prefix Optional prefix for the backup filename
     * @param includeJournals Whether to include journal, wal, and shm files
     * @return JSON string with backup result
     */
    @JavascriptInterface
    public String backupDatabases(String uploadUrl, String prefix, boolean includeJournals) {
        // Only emptiness is checked here; the URL is parsed when the upload starts, so a malformed
        // URL fails in the background. The reply only says the backup started, and the outcome is
        // logged in onPostExecute and never sent to JavaScript.
        if (uploadUrl == null || uploadUrl.isEmpty()) {
            return "{\"error\": \"Upload URL cannot be empty\"}";
        }

        Log.d(TAG, "Starting database backup to: " + uploadUrl + " with prefix: " + prefix);

        // Execute backup on background thread to avoid blocking UI
        new DatabaseBackupTask(uploadUrl, prefix, includeJournals).execute();

        // Return immediate response that backup has started
        return "{\"status\": \"backup_started\", \"uploadUrl\": " + JSONObject.quote(uploadUrl) + ", \"prefix\": " + JSONObject.quote(prefix) + "}";
    }

    /**
     * AsyncTask to handle database backup operations
     */
    private class DatabaseBackupTask extends AsyncTask<Void, Void, JSONObject> {
        private final String uploadUrl;
        private final String prefix;
        private final boolean includeJournals;

        public DatabaseBackupTask(String uploadUrl, String prefix, boolean includeJournals) {
            this.uploadUrl = uploadUrl;
            // A null prefix becomes empty, so the isEmpty checks and name building below never see
            // null.
            this.prefix = prefix != null ? prefix : "";
            this.includeJournals = includeJournals;
        }

        @Override
        protected JSONObject doInBackground(Void... voids) {
            // The method returns either this object filled with success fields or a fresh error
            // object; if building the error object itself throws, this empty object is returned.
            JSONObject result = new JSONObject();

            try {
                // Get the SQLite database directory
                String dbPath = context.getApplicationInfo().dataDir + "/sql";
                // The directory is dataDir plus "/sql"; a missing directory, or a plain file at
                // that path, ends the task before any zip is created.
                File dbDir = new File(dbPath);

                if (!dbDir.exists() || !dbDir.isDirectory()) {
                    return createErrorJson("Database directory not found");
                }

                // Create timestamp for backup filename
                SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US);
                // Formatted with Locale.US so the timestamp digits are always ASCII.
                String timestamp = sdf.format(new Date());
                // With prefix "main" the name becomes db_backup_main_<yyyyMMdd_HHmmss>.zip, and
                // with no prefix db_backup_<yyyyMMdd_HHmmss>.zip.
                String backupFileName = prefix.isEmpty() ?
                    "db_backup_" + timestamp + ".zip" :
                    "db_backup_" + prefix + "_" + timestamp + ".zip";

                // Create temporary zip file
                File tempZipFile = new File(context.getCacheDir(), backupFileName);

                // Create zip file of database directory
                if (!createZipBackup(dbDir, tempZipFile, includeJournals)) {
                    return createErrorJson("Failed to create zip backup");
                }

                // Upload the backup
                boolean uploadSuccess = uploadBackup(tempZipFile, uploadUrl);

                // Clean up temporary file
                if (tempZipFile.exists()) {
                    // The zip is built in full before uploading, so the cache needs room for one
                    // compressed copy; it is deleted whether or not the upload succeeded, and the
                    // delete result is ignored.
                    tempZipFile.delete();
                }

                if (uploadSuccess) {
                    result.put("status", "success");
                    result.put("message", "Database backup completed successfully");
                    result.put("prefix", prefix);
                } else {
                    return createErrorJson("Failed to upload backup");
                }

            } catch (Exception e) {
                Log.e(TAG, "Error during database backup", e);
                try {
                    // Any exception, unchecked ones from listing or reading files included, ends
                    // up here as an error JSON.
                    return createErrorJson("Error during database backup: " + e.getMessage());
                } catch (JSONException jsonEx) {
                    Log.e(TAG, "JSON error", jsonEx);
                }
            }

            return result;
        }

        /**
         * Runs on the main thread with the object doInBackground returned; this log line is the
         * only record of the outcome.
         */
        @Override
        protected void onPostExecute(JSONObject result) {
            // This runs on the UI thread after backup completes
            Log.d(TAG, "Database backup completed: " + result.toString());
        }

        /**
         * Copies the files in listFiles order, one stream at a time; a single IOException ends the
         * whole zip and returns false.
         */
        private boolean createZipBackup(File sourceDir, File zipFile, boolean includeJournals) {
            try {
                ZipOutputStream zipOut = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(zipFile)));

                File[] files = sourceDir.listFiles();
                // Only the top level of the directory is listed, and entries are stored under flat
                // file names.
                for (File file : files) {
                    // Skip journal files unless explicitly included
                    if (!includeJournals &&
                        (file.getName().endsWith("-journal") ||
                         file.getName().endsWith("-wal") ||
                         file.getName().endsWith("-shm"))) {
                        continue;
                    }

                    // Files are copied as they are on disk while connections may still be open;
                    // with includeJournals false, changes still held in -wal files are left out.
                    FileInputStream fis = new FileInputStream(file);
                    BufferedInputStream bis = new BufferedInputStream(fis);

                    // Add prefix to filename if specified
                    String entryName = prefix.isEmpty() ? file.getName() : prefix + "_" + file.getName();
                    // With a prefix each entry is renamed too, e.g. prefix "main" turns app.db
                    // into main_app.db inside the zip.
                    ZipEntry entry = new ZipEntry(entryName);
                    zipOut.putNextEntry(entry);

                    // A 4 KB buffer; only bytesRead bytes of each read are written, so the last
                    // partial buffer is not padded.
                    byte[] buffer = new byte[4096];
                    int bytesRead;
                    while ((bytesRead = bis.read(buffer)) != -1) {
                        zipOut.write(buffer, 0, bytesRead);
                    }

                    zipOut.closeEntry();
                    bis.close();
                    fis.close();
                }

                zipOut.close();
                return true;

            } catch (IOException e) {
                Log.e(TAG, "Error creating zip backup", e);
                return false;
            }
        }

        /**
         * Sends the zip as one multipart/form-data part named "zipfile" in a POST; it returns true
         * only for a 2xx status, and any exception, timeouts included, gives false.
         */
        private boolean uploadBackup(File zipFile, String uploadUrl) {
            HttpURLConnection connection = null;
            try {
                Log.d(TAG, "Starting upload to URL: " + uploadUrl);
                URL url = new URL(uploadUrl);
                connection = (HttpURLConnection) url.openConnection();
                connection.setDoOutput(true);
                connection.setRequestMethod("POST");
                // The thirty-second limits apply to connecting and to each read wait, not to the
                // whole upload.
                connection.setConnectTimeout(30000);
                connection.setReadTimeout(30000);

                // The boundary includes the current time to make it unlikely to appear inside the
                // binary zip content.
                String boundary = "*****" + System.currentTimeMillis() + "*****";
                connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
                connection.setRequestProperty("Connection", "Keep-Alive");
                connection.setRequestProperty("Cache-Control", "no-cache");

                // Every header must be set before getOutputStream, which starts the request.
                OutputStream outputStream = connection.getOutputStream();

                // Write multipart header
                String boundaryStart = "--" + boundary + "\r\n";
                String contentDisposition = "Content-Disposition: form-data; name=\"zipfile\"; filename=\"" + zipFile.getName() + "\"\r\n";

                // Part layout: boundary line, Content-Disposition with the zip file name,
                // Content-Type, a blank line, then the raw bytes and a closing boundary that
                // begins with its own CRLF.
                outputStream.write(boundaryStart.getBytes(StandardCharsets.UTF_8));
                outputStream.write(contentDisposition.getBytes(StandardCharsets.UTF_8));
                outputStream.write("Content-Type: application/zip\r\n\r\n".getBytes(StandardCharsets.UTF_8));

                // Write file data
                FileInputStream fis = new FileInputStream(zipFile);
                byte[] buffer = new byte[4096];
                int bytesRead;
                while ((bytesRead = fis.read(buffer)) != -1) {
                    outputStream.write(buffer, 0, bytesRead);
                }
                fis.close();

                // Write multipart footer
                String boundaryEnd = "\r\n--" + boundary + "--\r\n";
                outputStream.write(boundaryEnd.getBytes(StandardCharsets.UTF_8));

                outputStream.flush();
                outputStream.close();

                // Check response
                int responseCode = connection.getResponseCode();
                Log.d(TAG, "Upload response code: " + responseCode);

                // Read response body for debugging
                StringBuilder response = new StringBuilder();
                // The body is read only to log it and does not change the return value.
                if (responseCode >= 200 && responseCode < 300) {
                    // Success - read input stream
                    try (BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()))) {
                        String line;
                        while ((line = reader.readLine()) != null) {
                            response.append(line);
                        }
                        Log.d(TAG, "Upload response: " + response.toString());
                    }
                } else {
                    // Error - read error stream
                    try (BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getErrorStream()))) {
                        String line;
                        while ((line = reader.readLine()) != null) {
                            response.append(line);
                        }
                        Log.e(TAG, "Upload error response: " + response.toString());
                    }
                }

                // E.g. 201 counts as success, while 302 or 500 count as failure.
                return responseCode >= 200 && responseCode < 300;

            } catch (Exception e) {
                Log.e(TAG, "Error uploading backup to " + uploadUrl, e);
                return false;
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }

        /**
         * Gives errors the same status and message keys as the success object, so the log shows
         * one shape.
         */
        private JSONObject createErrorJson(String message) throws JSONException {
            JSONObject error = new JSONObject();
            error.put("status", "error");
            error.put("message", message);
            return error;
        }
    }

    /**
     * Reads one text column of the cursor's current row by rerunning query with its select list
     * replaced, first to learn the value's length and then, when needed, to fetch it in 1 MB
     * substr pieces; returns null if the connection is gone, the length is 0, or a step throws.
     */
    private String getChunk(Cursor cursor, int columnIndex, String query, Object[] bindArgs, String dbName) {
        SQLiteDatabase db = SQLiteConnectionRegistry.get(dbName);
        if (db == null) {
            return null;
        }

        String columnName = cursor.getColumnName(columnIndex);
        // replaceFirst swaps everything from the first SELECT to the nearest FROM, ignoring case,
        // so "SELECT id, body FROM notes WHERE id = ?" becomes "SELECT length(body) FROM notes
        // WHERE id = ?", with bindArgs reused unchanged.
        String lengthQuery = query.replaceFirst("(?i)SELECT.*?FROM", "SELECT length(" + columnName + ") FROM");

        Cursor lengthCursor = null;
        try {
            lengthCursor = db.rawQuery(lengthQuery, bindArgs);
            // Only the first row of the rewritten query is used, so query has to select just the
            // row the cursor is on.
            if (lengthCursor.moveToFirst()) {
                int length = lengthCursor.getInt(0);
                // A length of 0 counts as no content and returns null, not an empty string.
                if (length == 0) {
                    return null;
                }

                int chunkSize = 1024 * 1024; // 1MB chunk size

                // Try to return small data directly without chunking
                if (length <= 2 * 1024 * 1024) { // If 2MB or smaller
                    // Values up to 2 MB are first read straight from the original cursor; a null
                    // or an exception falls through to chunked reading.
                    try {
                        // Try direct retrieval for small data
                        String directResult = cursor.getString(columnIndex);
                        if (directResult != null) {
                            return directResult;
                        }
                    } catch (Exception e) {
                        Log.w(TAG, "Failed to read small data directly, will use chunked reading", e);
                    }
                }

                // The capacity is the SQL length, which counts characters for text, so the builder
                // seldom needs to grow.
                StringBuilder stringBuilder = new StringBuilder(length);

                for (int offset = 0; offset < length; offset += chunkSize) {
                    // substr is 1-based, hence offset + 1; e.g. length 3,000,000 gives three
                    // queries: start 1 for 1,048,576, start 1,048,577 for 1,048,576, and start
                    // 2,097,153 for the last 902,848 characters.
                    int remainingLength = Math.min(chunkSize, length - offset);
                    String chunkQuery = query.replaceFirst("(?i)SELECT.*?FROM",
                            "SELECT substr(" + columnName + ", " + (offset + 1) + ", " + remainingLength + ") FROM");

                    Cursor chunkCursor = null;
                    try {
                        chunkCursor = db.rawQuery(chunkQuery, bindArgs);
                        if (chunkCursor.moveToFirst()) {
                            String chunk = chunkCursor.getString(0);
                            if (chunk != null) {
                                stringBuilder.append(chunk);
                            } else {
                                // A missing chunk is logged and skipped, so the returned text can
                                // be shorter than length while no error is reported.
                                Log.w(TAG, "Chunk at offset " + offset + " returned null");
                            }
                        } else {
                            Log.w(TAG, "Chunk query at offset " + offset + " returned no results");
                        }
                    } finally {
                        if (chunkCursor != null) {
                            chunkCursor.close();
                        }
                    }
                }

                return stringBuilder.toString();
            }
        } catch (Exception e) {
            Log.e(TAG, "Error in getChunk for column '" + columnName + "'", e);
        } finally {
            if (lengthCursor != null) {
                lengthCursor.close();
            }
        }

        // Reached when the length query returns no row, or after an exception has been logged.
        return null;
    }
}
