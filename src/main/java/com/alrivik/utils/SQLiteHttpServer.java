/*
 * Registers five POST routes on the shared ServerManager server that let an HTTP client open,
 * close and query SQLite databases by name. Each handler calls the shared request callback, parses
 * the body as a JSON object, finds the connection in SQLiteConnectionRegistry, and replies with a
 * plain string; only /all replies with JSON, including its errors. Only /open creates a
 * connection, so the other routes answer "database not found" for a name until it has been opened.
 * No exception leaves a handler; each is turned into an error reply.
 */
package com.alrivik.utils;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.dianping.logan.LoganGiga;

import io.requery.android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Registers HTTP routes for SQLite operations on the shared server held by [ServerManager].
 *
 * Open connections are looked up through [SQLiteConnectionRegistry].
 *
 * Endpoints:
 * - POST /open    – opens (or acquires an existing) connection for the given database name
 * - POST /close   – closes and evicts a connection
 * - POST /run     – executes DDL/DML (INSERT, CREATE, PRAGMA, …)
 * - POST /all     – executes SELECT and returns all rows as JSON
 * - POST /setPragma – convenience wrapper for `PRAGMA key = value`
 */
public class SQLiteHttpServer {

    private Context context;

    /**
     * Routes are registered during construction, so ServerManager.server must already exist when
     * this runs.
     */
    public SQLiteHttpServer(Context context) {
        this.context = context;
        setupRoutes(context);
    }

    public void init() {
    }

    public void closeAllDatabases() {
    }

    /**
     * Sets up all HTTP routes on the shared server
     * @param context The Android context used to open databases
     */
    public static void setupRoutes(Context context) {

        // /open — opens a database connection and caches it in the registry.
        // If a connection already exists for the given name it is reused (no-op).
        ServerManager.server.post("/open", (request, response) -> {
            ServerManager.HTTP_SERVER_REQUEST_CALLBACK.onRequest(request, response);
            try {
                // A body that is not a JSON object throws, and the catch below turns that into an
                // error reply.
                JSONObject jsonObject = new JSONObject(request.getBody().get().toString());
                // With a null fallback, a missing key yields null, which the next check rejects.
                String name = jsonObject.optString("name", null);

                if (name == null) {
                    response.send("error: missing 'name' parameter");
                    return;
                }

                SQLiteConnectionRegistry.getOrOpen(context, name);
                Log.d("sqlite", "Opened database: " + name);
                response.send("success");
            } catch (Exception e) {
                response.send("error: " + e.getMessage());
            }
        });

        // /close — closes the cached connection for the given database name (no-op if absent).
        ServerManager.server.post("/close", (request, response) -> {
            ServerManager.HTTP_SERVER_REQUEST_CALLBACK.onRequest(request, response);
            try {
                JSONObject jsonObject = new JSONObject(request.getBody().get().toString());
                String name = jsonObject.optString("name", null);
                // A missing or unknown name still replies success, so repeated closes do no harm.
                if (name != null && SQLiteConnectionRegistry.isOpen(name)) {
                    SQLiteConnectionRegistry.close(name);
                    Log.d("sqlite", "Closed database: " + name);
                }
                response.send("success");
            } catch (Exception e) {
                response.send("error: " + e.getMessage());
            }
        });

        // /setPragma — convenience wrapper: builds `PRAGMA key = value` and runs it via rawQuery.
        ServerManager.server.post("/setPragma", (request, response) -> {
            ServerManager.HTTP_SERVER_REQUEST_CALLBACK.onRequest(request, response);
            try {
                JSONObject jsonObject = new JSONObject(request.getBody().get().toString());
                String name = jsonObject.optString("name", null);
                String key = jsonObject.optString("key", null);
                String value = jsonObject.optString("value", null);

                if (name == null) {
                    response.send("error: missing 'name' parameter");
                    return;
                }

                SQLiteDatabase db = SQLiteConnectionRegistry.get(name);
                if (db == null) {
                    response.send("error: database not found");
                    return;
                }

                if (key != null && value != null) {
                    String pragma = "PRAGMA " + key + " = " + value;
                    Cursor c = db.rawQuery(pragma, new Object[0]);
                    // Moving the cursor makes the statement step; any returned row is discarded
                    // and the cursor is always closed.
                    try { c.moveToFirst(); } finally { c.close(); }
                    response.send("success");
                } else {
                    response.send("error: missing 'key' or 'value' parameter");
                }
            } catch (Exception e) {
                response.send("error: " + e.getMessage());
            }
        });

        // /run — executes DDL/DML statements (CREATE TABLE, INSERT, UPDATE, DELETE, …).
        // Parameters are supplied as a JSON array and bound positionally via execSQL(sql, Object[]).
        ServerManager.server.post("/run", (request, response) -> {
            ServerManager.HTTP_SERVER_REQUEST_CALLBACK.onRequest(request, response);
            try {
                JSONObject jsonObject = new JSONObject(request.getBody().get().toString());
                String name = jsonObject.optString("name", null);
                String sql = jsonObject.optString("sql", null);
                JSONArray paramsArray = jsonObject.optJSONArray("params");

                // Checks run name, then database, then sql, so an unknown database is reported
                // before a missing statement.
                if (name == null) {
                    response.send("error: missing 'name' parameter");
                    return;
                }

                SQLiteDatabase db = SQLiteConnectionRegistry.get(name);
                if (db == null) {
                    response.send("error: database not found");
                    return;
                }

                if (sql == null) {
                    response.send("error: missing 'sql' parameter");
                    return;
                }

                if (paramsArray == null) {
                    paramsArray = new JSONArray();
                }

                // Convert JSON array to list of objects for bindings.
                List<Object> paramsList = new ArrayList<>();
                for (int i = 0; i < paramsArray.length(); i++) {
                    // JSON null becomes Java null; other values are bound as parsed, without the
                    // type normalisation that /all applies.
                    paramsList.add(paramsArray.isNull(i) ? null : paramsArray.get(i));
                }

                // The timed span covers execSQL and the scheduler notification.
                long _runStart = System.currentTimeMillis();
                db.execSQL(sql, paramsList.toArray());
                // Notify the checkpoint scheduler after a successful write.
                CheckpointScheduler.onWriteStatement(name, sql);
                long _runElapsed = System.currentTimeMillis() - _runStart;
                // Statements over one second are logged as slow, with the SQL cut to its first 200
                // characters.
                if (_runElapsed > 1000) {
                    LoganGiga.w("[SQLite:slow] /run " + _runElapsed + "ms db=" + name + " sql=" + sql.substring(0, Math.min(sql.length(), 200)), 2);
                }
                response.send("success");
            } catch (Exception e) {
                response.send("error: " + e.getMessage());
            }
        });

        // /all — executes a SELECT and returns all result rows as a JSON array.
        // Each row is a JSON object keyed by column name.
        // BLOB columns are represented as the string "BLOB".
        ServerManager.server.post("/all", (request, response) -> {
            ServerManager.HTTP_SERVER_REQUEST_CALLBACK.onRequest(request, response);
            try {
                JSONObject jsonObject = new JSONObject(request.getBody().get().toString());
                String name = jsonObject.optString("name", null);
                String sql = jsonObject.optString("sql", null);
                JSONArray paramsArray = jsonObject.optJSONArray("params");

                if (name == null) {
                    response.send("{\"error\": \"missing 'name' parameter\"}");
                    return;
                }

                SQLiteDatabase db = SQLiteConnectionRegistry.get(name);
                if (db == null) {
                    response.send("{\"error\": \"database not found\"}");
                    return;
                }

                if (sql == null) {
                    response.send("{\"error\": \"missing 'sql' parameter\"}");
                    return;
                }

                // Build the args array positionally for rawQuery.
                if (paramsArray == null) {
                    paramsArray = new JSONArray();
                }
                // Example: params [5, 2.5, true, null, {"a":1}, "x"] become 5L, 2.5, 1, null, the
                // string {"a":1} and "x"; booleans are bound as 1 or 0 and nested JSON as its
                // text.
                Object[] args = new Object[paramsArray.length()];
                for (int i = 0; i < paramsArray.length(); i++) {
                    Object param = paramsArray.get(i);
                    if (param == JSONObject.NULL) {
                        args[i] = null;
                    } else if (param instanceof Integer || param instanceof Long) {
                        args[i] = paramsArray.getLong(i);
                    } else if (param instanceof Double || param instanceof Float) {
                        args[i] = paramsArray.getDouble(i);
                    } else if (param instanceof Boolean) {
                        args[i] = paramsArray.getBoolean(i) ? 1 : 0;
                    } else if (param instanceof JSONObject || param instanceof JSONArray) {
                        args[i] = param.toString();
                    } else {
                        args[i] = paramsArray.getString(i);
                    }
                }

                // The timed span covers the query, building every row and serialising the array,
                // since elapsed is read after toString.
                long _allStart = System.currentTimeMillis();
                JSONArray results = new JSONArray();
                Cursor cursor = null;
                try {
                    cursor = db.rawQuery(sql, args);

                    // An empty result set leaves moveToFirst false and the reply is "[]".
                    if (cursor.moveToFirst()) {
                        do {
                            JSONObject row = new JSONObject();
                            // Columns sharing a name overwrite one another, so the last one wins
                            // in the row object.
                            for (int i = 0; i < cursor.getColumnCount(); i++) {
                                String columnName = cursor.getColumnName(i);
                                int type = cursor.getType(i);
                                switch (type) {
                                    case Cursor.FIELD_TYPE_NULL:
                                        row.put(columnName, JSONObject.NULL);
                                        break;
                                    case Cursor.FIELD_TYPE_INTEGER:
                                        row.put(columnName, cursor.getLong(i));
                                        break;
                                    case Cursor.FIELD_TYPE_FLOAT:
                                        row.put(columnName, cursor.getDouble(i));
                                        break;
                                    case Cursor.FIELD_TYPE_STRING:
                                        row.put(columnName, cursor.getString(i));
                                        break;
                                    case Cursor.FIELD_TYPE_BLOB:
                                        // BLOBs cannot be represented as JSON; emit a placeholder.
                                        row.put(columnName, "BLOB");
                                        break;
                                }
                            }
                            results.put(row);
                        } while (cursor.moveToNext());
                    }
                } finally {
                    // The cursor is closed even when building a row throws; the exception still
                    // reaches the outer catch.
                    if (cursor != null && !cursor.isClosed()) {
                        cursor.close();
                    }
                }

                String responseStr = results.toString();
                long _allElapsed = System.currentTimeMillis() - _allStart;
                if (_allElapsed > 1000) {
                    LoganGiga.w("[SQLite:slow] /all " + _allElapsed + "ms db=" + name + " rows=" + results.length() + " resultSize=" + responseStr.length() + " sql=" + sql.substring(0, Math.min(sql.length(), 200)), 2);
                }
                response.send(responseStr);
            } catch (Exception e) {
                // The message is quoted so the error reply stays valid JSON; a null message
                // becomes the text "null".
                response.send("{\"error\": " + JSONObject.quote(String.valueOf(e.getMessage())) + "}");
            }
        });
    }
}
