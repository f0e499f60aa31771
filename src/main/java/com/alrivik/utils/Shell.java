/*
 * Runs one su command that writes -1000 to this process's oom_score_adj. A nonzero exit code,
 * together with su's error output, or any exception is logged to logcat and Logan; nothing is
 * returned or thrown.
 */
package com.alrivik.utils;

import android.os.Process;
import android.util.Log;

import com.dianping.logan.LoganGiga;

import java.io.ByteArrayOutputStream;

public final class Shell {

    private static final String TAG = "Shell";

    private Shell() {
    }

    /**
     * Sets this process's OOM score adjustment to the lowest value through su, so the low-memory
     * killer spares it. Needs a rooted device; a failure is only logged.
     */
    public static void preventAppGetKilledWhenLowMemory() {
        String command = "echo -1000 > /proc/" + Process.myPid() + "/oom_score_adj";
        try {
            java.lang.Process process = Runtime.getRuntime().exec(new String[]{"su", "-c", command});
            ByteArrayOutputStream error = new ByteArrayOutputStream();
            // Reads su's error output to its end before waitFor, which keeps the message for the
            // log and stops a full pipe from stalling su.
            process.getErrorStream().transferTo(error);
            int exitCode = process.waitFor();
            if (exitCode != 0) {
                logFailure("command=" + command + " exit=" + exitCode + " " + error.toString().trim(), null);
            }
        } catch (Exception e) {
            logFailure(e.getMessage(), e);
        }
    }

    private static void logFailure(String detail, Throwable e) {
        String message = "[Shell] preventAppGetKilledWhenLowMemory failed: " + detail;
        Log.e(TAG, message, e);
        LoganGiga.w(message, 3);
    }
}
