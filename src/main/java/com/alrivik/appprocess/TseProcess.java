/*
 * Adds a POST route to the shared local server that signs the request's "data" string on one Tse
 * instance and sends back what sign returns. The CORS headers are set first, and every failure is
 * sent back as an "error: ..." text.
 */
package com.alrivik.appprocess;

import android.content.Context;

import com.alrivik.utils.ServerManager;

import org.json.JSONObject;

import tse.Tse;

/**
 * Signs fiscal data on the TSE for the web app.
 */
public final class TseProcess {

    private TseProcess() {
    }

    /**
     * POST /tse/sign with {"data": ...} answers the signature and the signature counter.
     */
    public static void initTseServer(Context context) {
        // Made once, outside the handler, so every request signs on the same instance and its
        // state carries over between calls.
        Tse tse = new Tse();
        ServerManager.server.post("/tse/sign", (request, response) -> {
            ServerManager.HTTP_SERVER_REQUEST_CALLBACK.onRequest(request, response);
            try {
                JSONObject jsonObject = new JSONObject(request.getBody().get().toString());
                String data = jsonObject.optString("data", null);
                if (data == null) {
                    response.send("error: missing 'data' parameter");
                    return;
                }
                response.send(tse.sign(data));
            } catch (Exception e) {
                response.send("error: " + e.getMessage());
            }
        });
    }
}
