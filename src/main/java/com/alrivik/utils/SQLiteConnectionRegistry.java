package com.alrivik.utils;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.dianping.logan.LoganGiga;

import io.requery.android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Registry that holds open SQLiteDatabase connections by name (db name).
 */
public final class SQLiteConnectionRegistry {

    private static final String TAG = "SQLiteConnRegistry";

    private static final ConcurrentHashMap<String, SQLiteDatabase> connections = new ConcurrentHashMap<>();
    private static final ConcurrentHashMap<String, String> dbPaths = new ConcurrentHashMap<>();
    /**
     * One thread, so async checkpointAll calls run one after another.
     */
    private static final ExecutorService maintenanceExecutor = Executors.newSingleThreadExecutor();

    private SQLiteConnectionRegistry() {}

    /**
     * Get or open a shared connection for the given db name.
     * Uses ConcurrentHashMap.compute() for atomic get-or-open.
     */
    public static SQLiteDatabase getOrOpen(Context context, String dbName) {
        // compute holds the entry during the open, so concurrent callers for one name open a
        // single connection. A closed entry is replaced.
        return connections.compute(dbName, (key, existing) -> {
            if (existing != null && existing.isOpen()) {
                return existing;
            }
            String dbPath = resolveDbPath(context.getApplicationInfo().dataDir, key);
            new File(dbPath).getParentFile().mkdirs();
            SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(dbPath, null);
            db.enableWriteAheadLogging();
            // SQLite then checkpoints by itself only once the WAL reaches 8192 pages.
            applyWritePragma(db, "wal_autocheckpoint = 8192");
            // Recorded only after a successful open, so walSizeBytes gives 0 for a name that never
            // opened.
            dbPaths.put(key, dbPath);
            String message = "[SQLite:registry] opened shared connection db=" + key;
            Log.i(TAG, message);
            LoganGiga.w(message, 1);
            return db;
        });
    }

    /**
     * Build the database file path for dbName, which must stay inside the sql folder.
     */
    private static String resolveDbPath(String dataDir, String dbName) {
        File base = new File(dataDir, "sql");
        File file = new File(base, dbName);
        try {
            // The trailing separator keeps a sibling such as "sql2" from matching. "../x" and ""
            // are both rejected because they do not resolve to a path under sql/.
            String basePath = base.getCanonicalPath() + File.separator;
            if (!file.getCanonicalPath().startsWith(basePath)) {
                throw new IllegalArgumentException("Invalid database name: " + dbName);
            }
        } catch (IOException e) {
            throw new IllegalArgumentException("Invalid database name: " + dbName, e);
        }
        // The path returned is the unresolved form that passed the check.
        return dataDir + "/sql/" + dbName;
    }

    /**
     * Apply a SQLite PRAGMA statement guaranteed to run on the writer connection.
     */
    private static void applyWritePragma(SQLiteDatabase db, String pragma) {
        db.beginTransaction();
        try {
            Cursor c = db.rawQuery("PRAGMA " + pragma, new Object[0]);
            try {
                c.moveToFirst();
            } finally {
                c.close();
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Get a shared connection if open, or null.
     */
    public static SQLiteDatabase get(String dbName) {
        SQLiteDatabase db = connections.get(dbName);
        return (db != null && db.isOpen()) ? db : null;
    }

    /**
     * Returns true if a shared connection is open for the given dbName.
     */
    public static boolean isOpen(String dbName) {
        return get(dbName) != null;
    }

    /**
     * Close the connection for the given dbName and remove from registry.
     * Safe to call multiple times.
     */
    public static void close(String dbName) {
        // Removed before closing, so a concurrent getOrOpen opens a fresh connection instead of
        // returning this one.
        SQLiteDatabase db = connections.remove(dbName);
        dbPaths.remove(dbName);
        if (db != null && db.isOpen()) {
            db.close();
        }
    }

    /**
     * Return the current WAL file size in bytes for the given dbName.
     * Returns 0 if the db is not registered or no WAL file exists.
     */
    public static long walSizeBytes(String dbName) {
        String path = dbPaths.get(dbName);
        if (path == null) {
            return 0L;
        }
        // File.length() is 0 when no WAL file exists.
        return new File(path + "-wal").length();
    }

    /**
     * Run PRAGMA wal_checkpoint(<mode>) on the given db (VALID modes: PASSIVE, FULL, RESTART, TRUNCATE).
     * Returns null if the db is not open or on error.
     */
    public static int[] checkpoint(String dbName, String mode) {
        SQLiteDatabase db = get(dbName);
        if (db == null) return null;
        Cursor c = null;
        try {
            c = db.rawQuery("PRAGMA wal_checkpoint(" + mode + ")", new Object[0]);
            int[] result = {-1, -1, -1};
            if (c.moveToFirst() && c.getColumnCount() >= 3) {
                result[0] = c.getInt(0);
                result[1] = c.getInt(1);
                result[2] = c.getInt(2);
            }
            String message = "[SQLite:checkpoint] db=" + dbName + " mode=" + mode
                    + " busy=" + result[0] + " walFrames=" + result[1]
                    + " checkpointed=" + result[2] + " walBytes=" + walSizeBytes(dbName);
            Log.i(TAG, message);
            LoganGiga.w(message, 1);
            return result;
        } catch (Exception e) {
            String message = "[SQLite:checkpoint] failed db=" + dbName + " mode=" + mode
                    + " error=" + e.getMessage();
            Log.e(TAG, message, e);
            LoganGiga.w(message, 2);
            return null;
        } finally {
            if (c != null && !c.isClosed()) {
                c.close();
            }
        }
    }

    /**
     * Run PRAGMA wal_checkpoint on every registered db.
     */
    public static void checkpointAll(String mode) {
        // Iteration over the live map may miss concurrent additions. Entries closed meanwhile make
        // checkpoint return null.
        for (Map.Entry<String, SQLiteDatabase> entry : connections.entrySet()) {
            checkpoint(entry.getKey(), mode);
        }
    }

    /**
     * Fire-and-forget wrapper around checkpointAll on a single background thread.
     */
    public static void checkpointAllAsync(String mode) {
        maintenanceExecutor.execute(() -> checkpointAll(mode));
    }
}
