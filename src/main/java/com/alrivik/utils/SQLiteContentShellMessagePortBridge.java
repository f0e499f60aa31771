/*
 * Connects native SQLite handling to the page in a content-shell WebView over a MessageChannel.
 * The native side keeps one end and posts the other end to the main frame in an offer that carries
 * a session id. Port messages are parsed as JSON: hello, ack and ping are control messages, and
 * anything else goes to the dispatcher, whose responses are cached by request id until the page
 * acknowledges them. A WebContentsObserver re-offers the port on load events and starts a new
 * session on cross-document navigation or renderer loss. A one-second background loop re-offers
 * until connected and re-sends unacknowledged responses, while port and observer state is changed
 * on the main thread.
 */
package com.alrivik.utils;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import com.dianping.logan.LoganGiga;

import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.chromium.content_public.browser.GlobalRenderFrameHostId;
import org.chromium.content_public.browser.MessagePort;
import org.chromium.content_public.browser.NavigationHandle;
import org.chromium.content_public.browser.WebContents;
import org.chromium.content_public.browser.WebContentsObserver;
import org.chromium.content_shell.ContentShellWebView;
import org.chromium.url.GURL;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SQLiteContentShellMessagePortBridge {

    private static final String TAG = "SQLiteContentShellBridge";
    private static final String ADAPTER_NAME = "contentshell-messageport";
    private static final String LOG_PREFIX = "[SQLite:contentshell]";
    private static final String SOURCE_ORIGIN = "https://alrivik.local";
    /**
     * Fallback target origin when neither the committed nor the visible URL yields one; it still
     * has to pass the allowed-origins check before a port is offered.
     */
    private static final String LOCAL_DEV_ORIGIN = "http://localhost:8888";
    private static final int PROTOCOL_VERSION = 1;
    /**
     * At one retry tick per RETRY_INTERVAL_MS, an unacknowledged response is re-sent about 30
     * times, roughly 30 seconds, before it is dropped.
     */
    private static final int MAX_RETRY_ATTEMPTS = 30;
    private static final long RETRY_INTERVAL_MS = 1000;
    private static final long OFFER_THROTTLE_MS = 500;
    /**
     * Example: an offer at t=0 gets no hello, so the tick at 1000 ms is skipped because the port
     * is usable and under 2000 ms old, and the tick at 2000 ms replaces it with a fresh channel.
     */
    private static final long HANDSHAKE_TIMEOUT_MS = 2000;
    /**
     * Shared zero-length array for posts that transfer no ports.
     */
    private static final MessagePort[] EMPTY_PORTS = new MessagePort[0];

    private final ContentShellWebView webView;
    private final SQLiteJavascriptInterface sqliteInterface;
    private final SQLiteBridgeDispatcher dispatcher;
    private final Handler mainHandler;
    private final ScheduledExecutorService retryExecutor;
    /**
     * Responses keyed by request id, kept until acked or given up; also answers a repeated request
     * from cache without re-running it.
     */
    private final Map<String, PendingResponse> pendingResponses;
    /**
     * Ids whose dispatch is still running; a second copy of the same id arriving meanwhile is
     * dropped.
     */
    private final Set<String> inFlightRequestIds;
    /**
     * Running count appended to every error log line.
     */
    private final AtomicInteger totalErrors;

    private volatile WebContentsObserver observer;
    private volatile WebContents observedWebContents;
    /**
     * Current local end of the channel; handleMessage ignores callbacks from any other port, so
     * replacing this retires older channels.
     */
    private volatile MessagePort nativePort;
    private volatile ScheduledFuture<?> retryFuture;
    /**
     * Set only after "ready" is queued in reply to a page hello; cleared whenever the port is
     * closed or replaced.
     */
    private volatile boolean connected;
    private volatile boolean shutdown;
    /**
     * A new UUID per session; responses dispatched under an older session are discarded when they
     * complete.
     */
    private volatile String sessionId;
    /**
     * Zero means no offer yet in this session, which disables both time-window checks in
     * offerPortOnMainThread.
     */
    private volatile long lastOfferUptimeMs;

    /**
     * The observer attach is run or posted first, then the retry loop starts, then a first
     * non-forced offer; off the main thread, attach and offer are posted in that order.
     */
    public SQLiteContentShellMessagePortBridge(ContentShellWebView webView,
                                               SQLiteJavascriptInterface sqliteInterface) {
        this.webView = webView;
        this.sqliteInterface = sqliteInterface;
        this.dispatcher = new SQLiteBridgeDispatcher(sqliteInterface, ADAPTER_NAME, LOG_PREFIX, TAG);
        this.mainHandler = new Handler(Looper.getMainLooper());
        this.retryExecutor = Executors.newSingleThreadScheduledExecutor();
        this.pendingResponses = new ConcurrentHashMap<>();
        this.inFlightRequestIds = ConcurrentHashMap.newKeySet();
        this.totalErrors = new AtomicInteger(0);
        this.sessionId = newSessionId();

        runOnMainThread(this::attachObserver);
        startRetryLoop();
        offerPort();
    }

    /**
     * Non-forced: skipped while connected, throttled or awaiting a handshake.
     */
    public void offerPort() {
        runOnMainThread(() -> offerPortOnMainThread(false));
    }

    /**
     * Forced: bypasses the connected and timing checks and always replaces the current port, but
     * the origin check still applies.
     */
    public void requestPort() {
        runOnMainThread(() -> offerPortOnMainThread(true));
    }

    /**
     * Old port and cached responses are dropped so nothing reaches the new page; the new session
     * id makes in-flight dispatch results be discarded, and the zeroed timestamp plus force makes
     * the offer go out at once.
     */
    public void resetSession() {
        runOnMainThread(() -> {
            closeNativePort();
            pendingResponses.clear();
            inFlightRequestIds.clear();
            sessionId = newSessionId();
            lastOfferUptimeMs = 0;
            connected = false;
            offerPortOnMainThread(true);
        });
    }

    /**
     * The flag is set first so queued main-thread tasks and retry ticks return early; port and
     * observer teardown runs on the main thread, while the executor and dispatcher stop from the
     * calling thread.
     */
    public void shutdown() {
        shutdown = true;

        Runnable shutdownTask = () -> {
            closeNativePort();
            if (observer != null) {
                try {
                    observer.destroy();
                } catch (Exception e) {
                    logError("destroy_observer_failed error=" + e.getMessage(), e);
                }
            }
            observer = null;
            observedWebContents = null;
            connected = false;
        };

        if (Looper.myLooper() == Looper.getMainLooper()) {
            shutdownTask.run();
        } else {
            mainHandler.post(shutdownTask);
        }

        if (retryFuture != null) {
            // false lets a tick already running finish; it sees the shutdown flag and returns.
            retryFuture.cancel(false);
        }
        retryExecutor.shutdown();

        dispatcher.shutdown();
        pendingResponses.clear();
        inFlightRequestIds.clear();
    }

    /**
     * Called before every offer; a new observer is made only when the active shell's WebContents
     * differs from the observed one, and the old observer is destroyed first so one observer feeds
     * events.
     */
    private void attachObserver() {
        if (shutdown) {
            return;
        }

        WebContents webContents = getWebContents();
        if (webContents == null || webContents.isDestroyed() || webContents == observedWebContents) {
            return;
        }

        if (observer != null) {
            try {
                observer.destroy();
            } catch (Exception e) {
                logError("destroy_observer_failed error=" + e.getMessage(), e);
            }
        }

        observer = new WebContentsObserver(webContents) {
            @Override
            public void renderViewReady() {
                offerPort();
            }

            @Override
            public void didFinishLoad(GlobalRenderFrameHostId rfhId, GURL validatedUrl,
                                      boolean isErrorPage, boolean isMainFrame, int httpStatusCode) {
                // Subframe loads are ignored; only a main-frame load re-injects the bridge script
                // and re-offers.
                if (isMainFrame) {
                    sqliteInterface.injectBridgeScriptViaCallback();
                    offerPort();
                }
            }

            @Override
            public void didFinishNavigation(NavigationHandle navigation) {
                // Fragment and history-API navigations keep the session; only a new document in
                // the primary main frame resets it.
                if (navigation != null && navigation.isInPrimaryMainFrame() && !navigation.isSameDocument()) {
                    resetSession();
                }
            }

            @Override
            public void didStopLoading(GURL url, boolean isKnownValid) {
                offerPort();
            }

            @Override
            public void renderProcessGone(boolean wasOomProtected) {
                logError("render_process_gone wasOomProtected=" + wasOomProtected, null);
                // The page lost its end of the channel with the renderer, so a new session and
                // offer are needed.
                resetSession();
            }
        };
        observedWebContents = webContents;
    }

    /**
     * Runs on the main thread; attachObserver first picks up a changed active shell before the
     * offer targets it.
     */
    private void offerPortOnMainThread(boolean force) {
        if (shutdown) {
            return;
        }

        attachObserver();

        long nowMs = SystemClock.uptimeMillis();
        // Unless forced, skip re-offering while connected, within the throttle window,
        // or while an offered port is still awaiting its handshake.
        if (!force) {
            if (connected && hasUsablePort()) {
                return;
            }
            if (lastOfferUptimeMs > 0 && nowMs - lastOfferUptimeMs < OFFER_THROTTLE_MS) {
                return;
            }
            if (hasUsablePort() && lastOfferUptimeMs > 0
                    && nowMs - lastOfferUptimeMs < HANDSHAKE_TIMEOUT_MS) {
                return;
            }
        }

        WebContents webContents = getWebContents();
        if (webContents == null || webContents.isDestroyed()) {
            return;
        }
        // Only the app's own pages (the origins the WebMessage bridge allows) get the port; an
        // outside page in the main frame gets none.
        String targetOrigin = targetOriginFor(webContents);
        if (!SQLiteWebMessageBridge.ALLOWED_ORIGINS.contains(targetOrigin)) {
            return;
        }

        try {
            // The old port is closed before a new channel is made, so at most one native port is
            // live and connected stays false until the next hello.
            closeNativePort();
            connected = false;
            MessagePort[] ports = webContents.createMessageChannel();
            if (ports == null || ports.length < 2 || ports[0] == null || ports[1] == null) {
                logError("port_offer_failed reason=invalid_channel", null);
                return;
            }

            nativePort = ports[0];
            // Captured so the callback passes its own port to handleMessage, which compares it
            // with nativePort to reject messages from replaced channels.
            final MessagePort localPort = ports[0];
            localPort.setMessageCallback((message, receivedPorts) ->
                    handleMessage(localPort, message, receivedPorts), mainHandler);

            JSONObject offer = new JSONObject();
            offer.put("type", "sqlite-bridge-offer");
            offer.put("protocol", PROTOCOL_VERSION);
            offer.put("sessionId", sessionId);

            // ports[1] is transferred to the page; targetOrigin limits delivery to a document at
            // that origin.
            webContents.postMessageToMainFrame(
                    offer.toString(),
                    SOURCE_ORIGIN,
                    targetOrigin,
                    new MessagePort[]{ports[1]}
            );
            // Recorded only after a successful post, so a failed offer does not start the throttle
            // window.
            lastOfferUptimeMs = nowMs;
        } catch (Exception e) {
            logError("port_offer_failed error=" + e.getMessage(), e);
        }
    }

    /**
     * Runs on mainHandler; a null message parses as an empty string, fails JSON parsing and is
     * logged and dropped.
     */
    private void handleMessage(MessagePort port, String message, MessagePort[] ports) {
        if (shutdown || port != nativePort || port.isClosed()) {
            return;
        }

        JSONObject json;
        try {
            json = new JSONObject(message == null ? "" : message);
        } catch (JSONException e) {
            logError("message_parse_failed error=" + e.getMessage(), e);
            return;
        }

        // A message carrying another nativeSessionId answers an older offer and is ignored;
        // messages without one are accepted.
        if (hasStaleNativeSession(json)) {
            return;
        }

        String type = json.optString("type", "");
        if ("hello".equals(type)) {
            // postToPort reports only that the reply was queued, so connected means ready was
            // sent, not that the page received it.
            if (postControl("ready")) {
                connected = true;
            }
            return;
        }
        if ("ack".equals(type)) {
            handleAck(json);
            return;
        }
        if ("ping".equals(type)) {
            postControl("pong");
            return;
        }

        // Any other type, including a missing one, is a SQLite request; the raw string goes to the
        // dispatcher unchanged.
        handleSQLiteRequest(message, json);
    }

    /**
     * Example: request id 7 arrives twice while running, so the second copy fails the in-flight
     * add and is dropped; a third copy after the reply gets the cached response re-posted with no
     * dispatch. Requests without an id always dispatch and are never cached.
     */
    private void handleSQLiteRequest(String requestData, JSONObject json) {
        // Captured so a completion after resetSession can be recognised and dropped.
        final String requestSessionId = sessionId;
        String requestId = requestIdFrom(json.opt("id"));
        if (requestId != null) {
            PendingResponse cached = pendingResponses.get(requestId);
            if (cached != null) {
                postPendingResponse(cached);
                return;
            }
            if (!inFlightRequestIds.add(requestId)) {
                return;
            }
        }

        dispatcher.dispatchAsync(requestData, (response, elapsedMs, requestLog) -> {
            if (!requestSessionId.equals(sessionId)) {
                return;
            }
            // Keyed by the id the dispatcher returns; numbers become strings, so 7 and "7" share
            // one entry.
            String responseId = requestIdFrom(response.id);
            if (responseId != null) {
                inFlightRequestIds.remove(responseId);
            }
            PendingResponse pending = new PendingResponse(response.data, elapsedMs, requestLog);
            if (responseId != null) {
                // Cached until the page acks it; the retry loop keeps re-sending it meanwhile.
                pendingResponses.put(responseId, pending);
            }
            postPendingResponse(pending);
            logFailedResponse(response, pending, requestLog);
        });
    }

    /**
     * A batch "ids" array takes precedence over a single "id"; unknown ids are ignored.
     */
    private void handleAck(JSONObject json) {
        JSONArray ids = json.optJSONArray("ids");
        if (ids != null) {
            for (int i = 0; i < ids.length(); i++) {
                String id = requestIdFrom(ids.opt(i));
                if (id != null) {
                    pendingResponses.remove(id);
                }
            }
            return;
        }

        String id = requestIdFrom(json.opt("id"));
        if (id != null) {
            pendingResponses.remove(id);
        }
    }

    /**
     * Runs on the executor thread with a first tick after one interval; offerPort hops to the main
     * thread, where the throttle decides whether an offer really goes out.
     */
    private void startRetryLoop() {
        retryFuture = retryExecutor.scheduleAtFixedRate(() -> {
            if (shutdown) return;
            if (!connected) {
                offerPort();
            }
            for (Map.Entry<String, PendingResponse> entry : pendingResponses.entrySet()) {
                PendingResponse response = entry.getValue();
                postPendingResponseForRetry(entry.getKey(), response);
            }
        }, RETRY_INTERVAL_MS, RETRY_INTERVAL_MS, TimeUnit.MILLISECONDS);
    }

    /**
     * Returns true when the message was queued on a usable port, false when there is none or JSON
     * building fails.
     */
    private boolean postControl(String type) {
        try {
            JSONObject obj = new JSONObject();
            obj.put("type", type);
            obj.put("protocol", PROTOCOL_VERSION);
            obj.put("sessionId", sessionId);
            return postToPort(obj.toString());
        } catch (JSONException e) {
            logError("control_build_failed type=" + type + " error=" + e.getMessage(), e);
            return false;
        }
    }

    private boolean postPendingResponse(PendingResponse pending) {
        return postToPort(pending.responseData);
    }

    /**
     * On the main thread the entry must still be this exact object, so an acked or replaced
     * response is skipped. Attempts count only successful posts, and remove(key, value) drops the
     * entry only if no newer response took its id; for example, the 30th post removes it.
     */
    private void postPendingResponseForRetry(String responseId, PendingResponse pending) {
        if (!hasUsablePort()) {
            return;
        }
        mainHandler.post(() -> {
            if (shutdown || pendingResponses.get(responseId) != pending) {
                return;
            }
            MessagePort port = nativePort;
            if (port == null || port.isClosed()) {
                return;
            }
            try {
                port.postMessage(pending.responseData, EMPTY_PORTS);
                int attempts = pending.incrementAttempts();
                if (attempts >= MAX_RETRY_ATTEMPTS && pendingResponses.remove(responseId, pending)) {
                    logError("response_give_up id=" + responseId
                            + " attempts=" + attempts
                            + " method=" + pending.requestLog.method
                            + " db=" + pending.requestLog.dbName, null);
                }
            } catch (Exception e) {
                logError("retry_post_message_failed id=" + responseId + " error=" + e.getMessage(), e);
            }
        });
    }

    /**
     * A true result means queued; if the port closes before the task runs, the message is dropped
     * without error.
     */
    private boolean postToPort(String message) {
        if (!hasUsablePort()) {
            return false;
        }
        runOnMainThread(() -> {
            if (shutdown) {
                return;
            }
            MessagePort port = nativePort;
            if (port == null || port.isClosed()) {
                return;
            }
            try {
                port.postMessage(message, EMPTY_PORTS);
            } catch (Exception e) {
                logError("post_message_failed error=" + e.getMessage(), e);
            }
        });
        return true;
    }

    /**
     * An empty or missing nativeSessionId never counts as stale.
     */
    private boolean hasStaleNativeSession(JSONObject json) {
        String nativeSessionId = json.optString("nativeSessionId", "");
        return !nativeSessionId.isEmpty() && !nativeSessionId.equals(sessionId);
    }

    /**
     * The field is cleared before closing so any callback from this port fails the identity check
     * in handleMessage.
     */
    private void closeNativePort() {
        MessagePort port = nativePort;
        nativePort = null;
        connected = false;
        if (port != null && !port.isClosed()) {
            try {
                port.close();
            } catch (Exception e) {
                logError("close_port_failed error=" + e.getMessage(), e);
            }
        }
    }

    private boolean hasUsablePort() {
        if (shutdown) {
            return false;
        }
        MessagePort port = nativePort;
        return port != null && !port.isClosed();
    }

    /**
     * Any exception here is logged and treated like a missing active shell, so callers just skip
     * the offer.
     */
    private WebContents getWebContents() {
        try {
            return webView.getShellManager() != null
                    && webView.getShellManager().getActiveShell() != null
                    ? webView.getShellManager().getActiveShell().getWebContents()
                    : null;
        } catch (Exception e) {
            logError("get_webcontents_failed error=" + e.getMessage(), e);
            return null;
        }
    }

    /**
     * The committed URL is preferred; the visible URL covers a page whose navigation has not
     * committed yet.
     */
    private String targetOriginFor(WebContents webContents) {
        String origin = originFrom(webContents.getLastCommittedUrl());
        if (origin != null) {
            return origin;
        }
        origin = originFrom(webContents.getVisibleUrl());
        if (origin != null) {
            return origin;
        }
        return LOCAL_DEV_ORIGIN;
    }

    private String originFrom(GURL url) {
        if (url == null || !url.isValid() || url.isEmpty()) {
            return null;
        }

        String scheme = url.getScheme();
        String host = url.getHost();
        if (scheme == null || scheme.isEmpty() || host == null || host.isEmpty()) {
            return null;
        }

        StringBuilder origin = new StringBuilder();
        origin.append(scheme).append("://").append(host);
        String port = url.getPort();
        if (port != null && !port.isEmpty()) {
            origin.append(':').append(port);
        }
        return origin.toString();
    }

    /**
     * Absent values and JSON null both give null, meaning the request is untracked.
     */
    private String requestIdFrom(Object value) {
        if (value == null || value == JSONObject.NULL) {
            return null;
        }
        return String.valueOf(value);
    }

    private String newSessionId() {
        return UUID.randomUUID().toString();
    }

    /**
     * Runs inline on the main thread, so callers there see the effect before returning; elsewhere
     * it posts to the main looper.
     */
    private void runOnMainThread(Runnable task) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            task.run();
        } else {
            mainHandler.post(task);
        }
    }

    /**
     * Only responses with ok false are logged, with timing and payload size from the cached entry.
     */
    private void logFailedResponse(SQLiteBridgeDispatcher.Response response,
                                   PendingResponse pending,
                                   SQLiteBridgeDispatcher.RequestLog requestLog) {
        if (response.ok) {
            return;
        }

        logError("response id=" + response.id
                + " method=" + requestLog.method
                + " db=" + requestLog.dbName
                + " elapsed=" + pending.elapsedMs + "ms"
                + " size=" + pending.responseData.length()
                + " error=" + response.error, null);
    }

    /**
     * Each call increments totalErrors and writes the same line to Logcat and LoganGiga.
     */
    private void logError(String message, Throwable e) {
        String prefixedMessage = LOG_PREFIX + " error " + message
                + " total=" + totalErrors.incrementAndGet();
        if (e == null) {
            Log.e(TAG, prefixedMessage);
        } else {
            Log.e(TAG, prefixedMessage, e);
        }
        LoganGiga.w(prefixedMessage, 2);
    }

    /**
     * Immutable response payload plus a send counter; object identity tells the retry path whether
     * the cached entry is still current.
     */
    private static class PendingResponse {
        final String responseData;
        final long elapsedMs;
        final SQLiteBridgeDispatcher.RequestLog requestLog;
        final AtomicInteger attempts = new AtomicInteger(0);

        PendingResponse(String responseData, long elapsedMs, SQLiteBridgeDispatcher.RequestLog requestLog) {
            this.responseData = responseData;
            this.elapsedMs = elapsedMs;
            this.requestLog = requestLog;
        }

        int incrementAttempts() {
            return attempts.incrementAndGet();
        }
    }
}
