/*
 * Turns SQL write activity into delayed PASSIVE WAL checkpoints, tracked per database name and run
 * on one shared scheduler thread. onWriteStatement sorts each statement. BEGIN, ROLLBACK, COMMIT
 * and END track an explicit transaction. Other statements inside a transaction only note whether
 * they touched a fiscal table. Statements outside a transaction, and transaction ends, count as
 * commits. commitLocked records each commit and reschedules maybeRun. maybeRun keeps runs spaced
 * apart, checkpoints outside the lock and reschedules if commits arrived meanwhile. Each
 * database's state is a DbState whose fields are read and written only under its own monitor.
 */
package com.alrivik.utils;

import android.util.Log;

import java.util.ArrayDeque;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public final class CheckpointScheduler {

    private static final String TAG = "CheckpointScheduler";

    static final long QUIET_MS = 10_000;
    static final long MAX_DEFER_MS = 60_000;
    static final long MIN_SPACING_MS = 10_000;
    static final int BULK_COMMITS_THRESHOLD = 10;
    static final long BULK_WINDOW_MS = 10_000;
    static final long WAL_FORCE_BYTES = 64L * 1024 * 1024;

    /**
     * Matched by substring on lowercased SQL, so any statement whose text contains either name,
     * even inside a longer identifier, counts as fiscal.
     */
    private static final String[] FISCAL_TABLES = { "paid_order", "tx_log" };

    private static final ScheduledExecutorService exec =
            Executors.newSingleThreadScheduledExecutor();

    private static final ConcurrentHashMap<String, DbState> states =
            new ConcurrentHashMap<>();

    private static final class DbState {
        ScheduledFuture<?> pending;
        /**
         * Zero means no commit is waiting for a checkpoint; otherwise it is when the oldest
         * waiting commit happened.
         */
        long firstDirtyMs;
        final ArrayDeque<Long> recentCommits = new ArrayDeque<>();
        boolean running;
        boolean dirty;
        long lastEndMs;
        boolean urgent;
        boolean inExplicitTxn;
        boolean fiscalPending;
    }

    private CheckpointScheduler() {
    }

    public static void onWriteStatement(String dbName, String sql) {
        String head = statementHead(sql);
        // computeIfAbsent gives every caller the same DbState for a name, so the monitor below
        // serializes all updates for that database.
        DbState s = states.computeIfAbsent(dbName, k -> new DbState());
        synchronized (s) {
            if ("BEGIN".equals(head)) {
                s.inExplicitTxn = true;
                return;
            }
            if ("ROLLBACK".equals(head)) {
                s.inExplicitTxn = false;
                s.fiscalPending = false;
                return;
            }
            if ("COMMIT".equals(head) || "END".equals(head)) {
                s.inExplicitTxn = false;
                // Fiscal writes inside a transaction only make the checkpoint urgent once
                // committed; a ROLLBACK discards the flag.
                boolean urgent = s.fiscalPending;
                s.fiscalPending = false;
                commitLocked(dbName, s, urgent);
                return;
            }
            boolean fiscal = isFiscalSql(sql);
            if (s.inExplicitTxn) {
                if (fiscal) {
                    s.fiscalPending = true;
                }
                return;
            }
            commitLocked(dbName, s, fiscal);
        }
    }

    private static void commitLocked(String dbName, DbState s, boolean fiscal) {
        long now = System.currentTimeMillis();
        s.recentCommits.addLast(now);
        // Sliding window: a commit at t=25s drops entries from before t=15s.
        while (!s.recentCommits.isEmpty() && now - s.recentCommits.peekFirst() > BULK_WINDOW_MS) {
            s.recentCommits.removeFirst();
        }
        if (s.firstDirtyMs == 0) {
            s.firstDirtyMs = now;
        }
        if (fiscal) {
            s.urgent = true;
        }
        // While a checkpoint runs, nothing new is scheduled; dirty makes maybeRun schedule one
        // more run when it finishes.
        if (s.running) {
            s.dirty = true;
            return;
        }
        // Bulk starts at the 11th commit within the window.
        boolean bulk = s.recentCommits.size() > BULK_COMMITS_THRESHOLD;
        // Past the max deferral, force a run unless a bulk burst is ongoing with a small WAL.
        boolean deferExpired = now - s.firstDirtyMs > MAX_DEFER_MS
                && (!bulk || SQLiteConnectionRegistry.walSizeBytes(dbName) > WAL_FORCE_BYTES);
        // Each commit pushes a non-urgent run 10s further out. If commits keep arriving every 5s
        // from t=0, the run keeps sliding until a commit after t=60s, which schedules it with
        // delay 0, unless more than 10 commits fall in the last 10s and the WAL is at most 64 MiB.
        long delay = s.urgent || deferExpired ? 0 : QUIET_MS;
        // cancel(false) leaves a task that has already started alone.
        if (s.pending != null) s.pending.cancel(false);
        s.pending = exec.schedule(() -> maybeRun(dbName), delay, TimeUnit.MILLISECONDS);
    }

    private static String statementHead(String sql) {
        // Returns the leading run of letters, uppercased: "  begin;" gives "BEGIN", and text
        // starting with a symbol gives "".
        String s = sql.trim();
        int e = 0;
        while (e < s.length() && Character.isLetter(s.charAt(e))) e++;
        return s.substring(0, e).toUpperCase(Locale.ROOT);
    }

    private static boolean isFiscalSql(String sql) {
        String lower = sql.toLowerCase(Locale.ROOT);
        for (String t : FISCAL_TABLES) if (lower.contains(t)) return true;
        return false;
    }

    private static void maybeRun(String dbName) {
        DbState s = states.get(dbName);
        if (s == null) return;
        synchronized (s) {
            // lastEndMs starts at 0, so the first run is never held back by spacing.
            long idle = System.currentTimeMillis() - s.lastEndMs;
            // Example: last run ended 4s ago and nothing is urgent, so it retries in 6s.
            if (!s.urgent && idle < MIN_SPACING_MS) {
                s.pending = exec.schedule(() -> maybeRun(dbName),
                        MIN_SPACING_MS - idle, TimeUnit.MILLISECONDS);
                return;
            }
            // Set under the lock so concurrent commits mark dirty instead of scheduling a parallel
            // run.
            s.running = true;
            s.pending = null;
            s.urgent = false;
        }
        try {
            // Called outside the lock so writers reporting statements are not blocked for the
            // checkpoint's duration.
            SQLiteConnectionRegistry.checkpoint(dbName, "PASSIVE");
        } catch (Exception e) {
            Log.e(TAG, "Checkpoint failed for " + dbName, e);
        } finally {
            synchronized (s) {
                s.lastEndMs = System.currentTimeMillis();
                s.running = false;
                s.firstDirtyMs = 0;
                if (s.dirty) {
                    s.dirty = false;
                    // Commits that arrived during the run start a fresh deferral clock from the
                    // run's end.
                    s.firstDirtyMs = s.lastEndMs;
                    s.pending = exec.schedule(() -> maybeRun(dbName),
                            s.urgent ? 0 : QUIET_MS, TimeUnit.MILLISECONDS);
                }
            }
        }
    }
}
