/*
 * Exposes a JavaScript object to pages in a WebView whose origin matches the allowed list, and
 * answers each message they post by handing its text to a SQLiteBridgeDispatcher that runs it
 * asynchronously. When the dispatcher calls back, the response is logged if it failed, was slow or
 * was large, then sent back on the main thread through the reply proxy that arrived with the
 * message. One atomic counter totals failed responses and failed replies. Registration happens
 * once, in the constructor; shutdown stops only the dispatcher.
 */
package com.alrivik.utils;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.webkit.WebView;

import androidx.annotation.NonNull;
import androidx.webkit.JavaScriptReplyProxy;
import androidx.webkit.WebMessageCompat;
import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import com.dianping.logan.LoganGiga;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

public class SQLiteWebMessageBridge {
    private static final String TAG = "SQLiteWebMessageBridge";
    public static final String WEB_MESSAGE_OBJECT_NAME = "SQLiteWebMessage";
    private static final long SLOW_RESPONSE_MS = 1000L;
    private static final int LARGE_RESPONSE_CHARS = 512 * 1024;
    /**
     * The WebView injects the object only into frames whose origin matches one of these entries,
     * so a page from another host, scheme or port cannot post to the bridge.
     */
    static final Set<String> ALLOWED_ORIGINS = new HashSet<String>(Arrays.asList(
            "http://localhost:8888",
            "http://127.0.0.1:8888"
    ));

    private final SQLiteBridgeDispatcher dispatcher;
    private final Handler mainHandler;
    /**
     * Shared by failed dispatcher responses and failed postMessage calls, and may be incremented
     * both from the callback thread and from the main thread.
     */
    private final AtomicInteger totalWebMessageErrors;
    /**
     * False when the installed WebView lacks the listener feature; no message ever arrives then,
     * and callers can check isRegistered to fall back.
     */
    private final boolean registered;

    public SQLiteWebMessageBridge(WebView webView, SQLiteJavascriptInterface javascriptInterface) {
        this.dispatcher = new SQLiteBridgeDispatcher(javascriptInterface);
        this.mainHandler = new Handler(Looper.getMainLooper());
        this.totalWebMessageErrors = new AtomicInteger(0);
        this.registered = register(webView);
    }

    public boolean isRegistered() {
        return registered;
    }

    public void shutdown() {
        dispatcher.shutdown();
    }

    private boolean register(WebView webView) {
        // Checked first because the listener API is usable only when the installed WebView
        // supports it; returning false leaves the bridge inert.
        if (!WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) {
            Log.w(TAG, "[SQLite:webmessage] WEB_MESSAGE_LISTENER is not supported");
            LoganGiga.w("[SQLite:webmessage] WEB_MESSAGE_LISTENER is not supported", 2);
            return false;
        }

        WebViewCompat.addWebMessageListener(
                webView,
                WEB_MESSAGE_OBJECT_NAME,
                ALLOWED_ORIGINS,
                new WebViewCompat.WebMessageListener() {
                    @Override
                    public void onPostMessage(
                            @NonNull WebView view,
                            @NonNull WebMessageCompat message,
                            @NonNull Uri sourceOrigin,
                            boolean isMainFrame,
                            @NonNull JavaScriptReplyProxy replyProxy
                    ) {
                        // Neither sourceOrigin nor isMainFrame is checked here, so origin
                        // filtering rests entirely on ALLOWED_ORIGINS.
                        handleMessage(message.getData(), replyProxy);
                    }
                }
        );
        return true;
    }

    private void handleMessage(String message, JavaScriptReplyProxy replyProxy) {
        // The captured replyProxy ties each reply to the frame that sent the request.
        dispatcher.dispatchAsync(message, (response, elapsedMs, requestLog) -> postResponse(replyProxy, response, elapsedMs, requestLog));
    }

    /**
     * Supplies empty method, db and sql values, so any log line from this path prints blanks for
     * them.
     */
    private void postResponse(JavaScriptReplyProxy replyProxy, SQLiteBridgeDispatcher.Response response, long elapsedMs) {
        postResponse(replyProxy, response, elapsedMs, new SQLiteBridgeDispatcher.RequestLog("", "", ""));
    }

    private void postResponse(JavaScriptReplyProxy replyProxy, SQLiteBridgeDispatcher.Response response, long elapsedMs, SQLiteBridgeDispatcher.RequestLog requestLog) {
        String responseMessage = response.data;
        // Logging runs on the callback's thread before the reply is queued.
        logResponse(response, responseMessage, elapsedMs, requestLog);
        // Queued on the main looper, so the reply is sent from the main thread whichever thread
        // delivered the callback.
        mainHandler.post(() -> {
            try {
                replyProxy.postMessage(responseMessage);
            } catch (Exception e) {
                // Caught so a failed reply does not throw out of the main-thread task; it is
                // counted and logged with the request's context instead.
                int total = totalWebMessageErrors.incrementAndGet();
                String error = "[SQLite:webmessage] postMessage failed id=" + response.id +
                        " total=" + total +
                        " method=" + requestLog.method +
                        " db=" + requestLog.dbName +
                        " elapsed=" + elapsedMs + "ms" +
                        " size=" + responseMessage.length() +
                        " sql=" + truncateSql(requestLog.sql) +
                        " error=" + e.getMessage();
                Log.e(TAG, error, e);
                LoganGiga.w(error, Log.VERBOSE);
            }
        });
    }

    private void logResponse(SQLiteBridgeDispatcher.Response response, String responseMessage, long elapsedMs, SQLiteBridgeDispatcher.RequestLog requestLog) {
        // LARGE_RESPONSE_CHARS is 524288, so an ok reply taking 1200 ms or holding 600000 chars is
        // logged as a warning, and one taking 500 ms with 100 chars is not.
        boolean slowOrLarge = elapsedMs > SLOW_RESPONSE_MS || responseMessage.length() > LARGE_RESPONSE_CHARS;
        if (!slowOrLarge && response.ok) return;

        String info = "[SQLite:webmessage] response id=" + response.id +
                " method=" + requestLog.method +
                " db=" + requestLog.dbName +
                " ok=" + response.ok +
                " elapsed=" + elapsedMs + "ms" +
                " size=" + responseMessage.length();

        if (!response.ok) {
            // Failed responses advance the same counter as failed replies, so the total covers
            // both kinds.
            String error = info +
                    " total=" + totalWebMessageErrors.incrementAndGet() +
                    " error=" + response.error +
                    " sql=" + truncateSql(requestLog.sql);
            Log.e(TAG, error);
            LoganGiga.w(error, Log.VERBOSE);
        } else {
            Log.w(TAG, info);
            LoganGiga.w(info, Log.VERBOSE);
        }
    }

    private String truncateSql(String sql) {
        if (sql == null) return "";
        // Line breaks are flattened so the log entry stays on one line; a 350-char statement keeps
        // only its first 200 chars.
        String clean = sql.replace('\n', ' ').replace('\r', ' ').trim();
        return clean.length() <= 200 ? clean : clean.substring(0, 200);
    }
}
