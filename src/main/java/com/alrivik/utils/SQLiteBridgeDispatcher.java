/*
 * Decodes JSON request strings from a web-message bridge, runs each against
 * SQLiteJavascriptInterface on a single-thread executor per database name, and hands a Response to
 * a callback. dispatchAsync reads id, method, dbName and sql up front. Parse failures, shutdown
 * and rejected submissions are answered on the caller's thread with duration 0. Accepted requests
 * run dispatch on the executor and report their elapsed time. Requests for one database therefore
 * run in submission order, while different databases proceed in parallel. Each reply is a JSON
 * object with id and ok plus a result or an error field.
 */
package com.alrivik.utils;

import android.util.Log;

import com.dianping.logan.LoganGiga;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SQLiteBridgeDispatcher {

    private static final String DEFAULT_ADAPTER_NAME = "webmessage";
    private static final String DEFAULT_LOG_PREFIX = "[SQLite:webmessage]";
    private static final String DEFAULT_LOG_TAG = "SQLiteWebMessageBridge";
    private static final String SHUTDOWN_ERROR = "SQLite bridge dispatcher is shut down";
    /**
     * Sleeping this long runs on the database's executor, so it holds up every other request
     * queued for that database.
     */
    private static final long DEBUG_LONG_QUERY_MS = 10000;

    private final SQLiteJavascriptInterface sqliteInterface;
    private final String adapterName;
    private final String logPrefix;
    private final String logTag;

    /**
     * Guards shutdown and is held across submission, so submitting and shutting down never
     * interleave.
     */
    private final Object lifecycleLock = new Object();
    private final Map<String, ExecutorService> dbExecutors = new ConcurrentHashMap<>();
    private boolean shutdown;

    public interface Callback {
        /**
         * durationMs is 0 for requests that never reached an executor.
         */
        void onResponse(Response response, long durationMs, RequestLog requestLog);
    }

    public static class Response {
        /**
         * Serialized JSON reply; the other fields mirror parts of it for the caller.
         */
        public final String data;
        public final Object id;
        public final boolean ok;
        public final String error;

        Response(String data, Object id, boolean ok, String error) {
            this.data = data;
            this.id = id == null ? JSONObject.NULL : id;
            this.ok = ok;
            this.error = error;
        }

        /**
         * ok defaults to false and error to null when the keys are absent.
         */
        public static Response fromJson(JSONObject json) {
            return new Response(
                    json.toString(),
                    json.opt("id"),
                    json.optBoolean("ok", false),
                    json.optString("error", null));
        }
    }

    public static class RequestLog {
        public final String method;
        public final String dbName;
        public final String sql;

        public RequestLog(String method, String dbName, String sql) {
            this.method = method;
            this.dbName = dbName;
            this.sql = sql;
        }
    }

    public SQLiteBridgeDispatcher(SQLiteJavascriptInterface sqliteInterface) {
        this(sqliteInterface, DEFAULT_ADAPTER_NAME, DEFAULT_LOG_PREFIX, DEFAULT_LOG_TAG);
    }

    public SQLiteBridgeDispatcher(
            SQLiteJavascriptInterface sqliteInterface,
            String adapterName,
            String logPrefix,
            String logTag) {
        this.sqliteInterface = sqliteInterface;
        this.adapterName = adapterName;
        this.logPrefix = logPrefix;
        this.logTag = logTag;
    }

    public void dispatchAsync(String payload, Callback callback) {
        final JSONObject request;
        final Object id;
        final String method;
        final String dbName;
        final String sql;
        try {
            // A null payload becomes "", which JSONObject rejects, so it takes the invalid-JSON
            // path.
            request = new JSONObject(payload == null ? "" : payload);
            // The id keeps its JSON type; when absent, replies carry JSON null.
            id = request.has("id") ? request.opt("id") : JSONObject.NULL;
            method = request.optString("method", "");
            dbName = request.optString("dbName", "");
            sql = request.optString("sql", "");
        } catch (JSONException error) {
            final Response response;
            // Once shut down, even malformed input gets the shutdown error. The log is empty
            // because no field could be read.
            if (isShutdown()) {
                response = Response.fromJson(errorResponse(JSONObject.NULL, SHUTDOWN_ERROR));
            } else {
                response = Response.fromJson(errorResponse(JSONObject.NULL, "Invalid JSON request: " + error.getMessage()));
            }
            callback.onResponse(response, 0, new RequestLog("", "", ""));
            return;
        }

        // Built before taking the lock so the lock covers only the submission.
        Runnable task = () -> {
            long start = System.currentTimeMillis();
            Response taskResponse;
            try {
                taskResponse = dispatch(request, id, method);
            } catch (OutOfMemoryError error) {
                String msg = logPrefix + " Request failed: out of memory";
                Log.e(logTag, msg, error);
                String detail = msg + " method=" + method + " db=" + dbName;
                LoganGiga.w(detail, 2);
                taskResponse = Response.fromJson(
                        errorResponse(id, "OutOfMemoryError: Data too large to process"));
            } catch (Exception error) {
                Log.e(logTag, logPrefix + " Request failed", error);
                taskResponse = Response.fromJson(errorResponse(id, error.getMessage()));
            }
            long durationMs = System.currentTimeMillis() - start;
            callback.onResponse(taskResponse, durationMs, new RequestLog(method, dbName, sql));
        };

        Response shutdownResponse = null;
        RequestLog shutdownLog = null;
        // Checking the flag and calling execute under the same lock as shutdown() means a request
        // either reaches a live executor or gets the shutdown error.
        synchronized (lifecycleLock) {
            if (shutdown) {
                shutdownResponse = Response.fromJson(errorResponse(id, SHUTDOWN_ERROR));
                shutdownLog = new RequestLog(method, dbName, sql);
            } else {
                try {
                    executorFor(dbName).execute(task);
                } catch (RejectedExecutionException error) {
                    Log.e(logTag, logPrefix + " Request rejected", error);
                    shutdownResponse = Response.fromJson(errorResponse(id, SHUTDOWN_ERROR));
                    shutdownLog = new RequestLog(method, dbName, sql);
                }
            }
        }

        // Called after leaving the lock so callback code never runs while lifecycleLock is held.
        if (shutdownResponse != null) {
            callback.onResponse(shutdownResponse, 0, shutdownLog);
        }
    }

    /**
     * Repeated calls return early. ExecutorService.shutdown lets already queued tasks finish, so
     * their callbacks still fire. Clearing the map is safe because the flag stops executorFor from
     * being reached again.
     */
    public void shutdown() {
        synchronized (lifecycleLock) {
            if (shutdown) {
                return;
            }
            shutdown = true;
            for (ExecutorService exec : dbExecutors.values()) {
                exec.shutdown();
            }
            dbExecutors.clear();
        }
    }

    private boolean isShutdown() {
        synchronized (lifecycleLock) {
            return shutdown;
        }
    }

    private ExecutorService executorFor(String dbName) {
        // Requests without a dbName share one "__default__" queue.
        String key = dbName.isEmpty() ? "__default__" : dbName;
        return dbExecutors.computeIfAbsent(
                key, k -> Executors.newSingleThreadExecutor());
    }

    private Response dispatch(JSONObject request, Object id, String method) throws Exception {
        switch (method) {
            case "open": {
                // requiredString runs here first, so a missing dbName throws before the interface
                // is called, and dispatchAsync turns it into "Missing required field: dbName".
                logOpenDatabase(requiredString(request, "dbName"));
                String status = sqliteInterface.invokeFromWebMessage(
                        () -> sqliteInterface.openDatabase(requiredString(request, "dbName")));
                return Response.fromJson(responseFromStatus(id, status));
            }
            case "run": {
                String status =
                        sqliteInterface.invokeFromWebMessage(
                                () -> sqliteInterface.executeSQL(requiredString(request, "dbName"),
                                        requiredString(request, "sql"), paramsJson(request)));
                return Response.fromJson(responseFromStatus(id, status));
            }
            case "all": {
                String queryData =
                        sqliteInterface.invokeFromWebMessage(
                                () -> sqliteInterface.executeQuery(requiredString(request, "dbName"),
                                        requiredString(request, "sql"), paramsJson(request)));
                // Query output is a JSON string, handed on for validation rather than parsed into
                // objects.
                return responseFromQuery(id, queryData);
            }
            case "setPragma": {
                String status =
                        sqliteInterface.invokeFromWebMessage(
                                () -> sqliteInterface.setPragma(requiredString(request, "dbName"),
                                        requiredString(request, "key"), requiredString(request, "value")));
                return Response.fromJson(responseFromStatus(id, status));
            }
            case "close": {
                String status =
                        sqliteInterface.invokeFromWebMessage(
                                () -> sqliteInterface.closeDatabase(requiredString(request, "dbName")));
                return Response.fromJson(responseFromStatus(id, status));
            }
            case "debugLongQuery": {
                return debugLongQueryResponse(id);
            }
            default:
                // Also reached when the request had no method, since it defaults to "".
                return Response.fromJson(errorResponse(id, "Unsupported method: " + method));
        }
    }

    private Response debugLongQueryResponse(Object id) throws Exception {
        long start = System.currentTimeMillis();
        Thread.sleep(DEBUG_LONG_QUERY_MS);

        JSONObject row = new JSONObject();
        row.put("adapter", adapterName);
        // Measured around the sleep, so it reports roughly 10000.
        row.put("elapsedMs", System.currentTimeMillis() - start);

        JSONArray rows = new JSONArray();
        rows.put(row);

        JSONObject response = baseResponse(id, true);
        response.put("result", rows);
        return Response.fromJson(response);
    }

    private String requiredString(JSONObject request, String key) throws JSONException {
        // An explicit JSON null is treated the same as a missing key.
        if (!request.has(key) || request.isNull(key)) {
            throw new JSONException("Missing required field: " + key);
        }
        return request.getString(key);
    }

    /**
     * Absent or null params become "[]". An array is re-serialized and a string is passed through
     * unchanged, so "[1,2]" as a string also works. Any other type throws.
     */
    private String paramsJson(JSONObject request) throws JSONException {
        if (!request.has("params") || request.isNull("params")) {
            return "[]";
        }

        Object params = request.get("params");
        if (params instanceof JSONArray) {
            return params.toString();
        }
        if (params instanceof String) {
            return (String) params;
        }
        throw new JSONException("Field 'params' must be a JSON array");
    }

    private JSONObject responseFromStatus(Object id, String status) throws JSONException {
        if (status == null) {
            status = "";
        }

        // Status strings use an "error:" prefix: "error: no such table" becomes error "no such
        // table". Anything else, including an empty or null status, is a success whose result is
        // the string.
        if (status.startsWith("error:")) {
            return errorResponse(id, status.substring("error:".length()).trim());
        }

        JSONObject response = baseResponse(id, true);
        response.put("result", status);
        return response;
    }

    private Response responseFromQuery(Object id, String queryData) throws JSONException {
        String json = queryData == null ? "" : queryData.trim();
        // An object with an "error" key becomes an error reply. An object without one falls
        // through and fails the array check, giving "Invalid query result".
        if (json.startsWith("{")) {
            JSONObject res = new JSONObject(json);
            if (res.has("error")) {
                return Response.fromJson(errorResponse(id, res.optString("error", "Unknown query error")));
            }
        }
        if (!json.startsWith("[")) {
            return Response.fromJson(errorResponse(id, "Invalid query result"));
        }
        // Assembled by concatenation so the row array is embedded as-is, without being parsed and
        // re-serialized.
        String responseJson = "{\"id\":" + idJson(id) + ",\"ok\":true,\"result\":" + json + "}";
        return new Response(responseJson, id, true, null);
    }

    /**
     * The id keeps its JSON type, as in the other responses: 7 stays 7 and "7" stays "7".
     */
    private String idJson(Object id) {
        if (id == null || id == JSONObject.NULL) {
            return "null";
        }
        return id instanceof Number ? String.valueOf(id) : JSONObject.quote(String.valueOf(id));
    }

    private JSONObject errorResponse(Object id, String message) {
        try {
            JSONObject response = baseResponse(id, false);
            response.put(
                    "error", message == null || message.isEmpty() ? "Unknown error" : message);
            return response;
        } catch (JSONException error) {
            // If building with the given id throws, the reply falls back to a null id so the
            // caller still gets an ok=false object.
            JSONObject fallback = new JSONObject();
            try {
                fallback.put("id", JSONObject.NULL);
                fallback.put("ok", false);
                fallback.put("error", "Failed to build error response: " + error.getMessage());
            } catch (JSONException ignored) {
            }
            return fallback;
        }
    }

    private JSONObject baseResponse(Object id, boolean ok) throws JSONException {
        JSONObject response = new JSONObject();
        response.put("id", id == null ? JSONObject.NULL : id);
        response.put("ok", ok);
        if (!ok) {
            // Error replies carry an explicit null result so the key is always present.
            response.put("result", JSONObject.NULL);
        }
        return response;
    }

    private void logOpenDatabase(String dbName) {
        String message = "[SQLite:adapter] openDatabase adapter=" + adapterName + " db=" + dbName;
        Log.i(logTag, message);
        // Open events go to both logcat and the LoganGiga log.
        LoganGiga.w(message, 1);
    }
}
