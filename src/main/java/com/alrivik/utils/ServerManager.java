/*
 * Keeps one process-wide AsyncHttpServer on port 8080, a map of message handlers by type, and the
 * callback that adds CORS headers. initServer adds the OPTIONS and /message routes and starts
 * listening once. Other classes add their own routes to server and their handlers to
 * messageHandlers.
 */
package com.alrivik.utils;

import android.content.Context;
import android.util.Log;

import com.dianping.logan.LoganGiga;
import com.koushikdutta.async.http.Headers;
import com.koushikdutta.async.http.server.AsyncHttpServer;
import com.koushikdutta.async.http.server.HttpServerRequestCallback;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

/**
 * Holds the local HTTP server that the web app (served from localhost:8888) calls. Routes may be
 * added before and after it starts listening.
 */
public final class ServerManager {

    private static final String TAG = "ServerManager";

    public static final int PORT = 8080;

    public static final AsyncHttpServer server = new AsyncHttpServer();

    /**
     * Handlers of POST /message, by the message's "type".
     */
    public static final Map<String, MessageHandler> messageHandlers = new ConcurrentHashMap<>();

    public interface MessageHandler {
        String handle(JSONObject message) throws Exception;
    }

    /**
     * Every route calls this first: the web app calls from another origin, so each answer carries
     * the CORS headers.
     */
    public static final HttpServerRequestCallback HTTP_SERVER_REQUEST_CALLBACK = (request, response) -> {
        // It only sets headers and sends nothing, so each route must call it before response.send.
        Headers headers = response.getHeaders();
        headers.set("Access-Control-Allow-Origin", "*");
        headers.set("Access-Control-Allow-Methods", "GET, POST, OPTIONS");
        headers.set("Access-Control-Allow-Headers", "Content-Type");
    };

    private static boolean started;

    private ServerManager() {
    }

    public static synchronized void initServer(Context context) {
        // A second call returns at once, so the routes are not added twice and listen runs only
        // once. synchronized keeps two callers from both passing this check.
        if (started) {
            return;
        }
        // CORS preflight for every path.
        server.addAction("OPTIONS", ".*", (request, response) -> {
            HTTP_SERVER_REQUEST_CALLBACK.onRequest(request, response);
            // An empty body is enough: the browser only reads the headers of a preflight answer.
            response.send("");
        });

        server.post("/message", (request, response) -> {
            HTTP_SERVER_REQUEST_CALLBACK.onRequest(request, response);
            try {
                JSONObject message = new JSONObject(request.getBody().get().toString());
                // For example, {"type":"none"} finds no handler and answers "error: unknown
                // message type: none". Malformed JSON ends in the catch and is answered as error
                // text.
                String type = message.optString("type", "");
                MessageHandler handler = messageHandlers.get(type);
                if (handler == null) {
                    response.send("error: unknown message type: " + type);
                    return;
                }
                response.send(handler.handle(message));
            } catch (Exception e) {
                response.send("error: " + e.getMessage());
            }
        });

        server.listen(PORT);
        started = true;
        String message = "[Server] listening on port " + PORT;
        Log.i(TAG, message);
        LoganGiga.w(message, 1);
    }
}
