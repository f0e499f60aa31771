/*
 * Adds a POST route that prints the request's "text" on a SunmiPrinter and answers "success". It
 * answers an "error: ..." text when the field is missing or anything throws.
 */
package com.alrivik.printer;

import android.content.Context;

import com.alrivik.utils.ServerManager;
import com.koushikdutta.async.http.server.AsyncHttpServer;

import org.json.JSONObject;

import sunmi.SunmiPrinter;

/**
 * Prints on the built-in Sunmi printer for the web app.
 */
public final class SunmiPrinterManager {

    /**
     * Must be set before createRestApis, which builds the printer from it.
     */
    public static Context context;
    public static SunmiPrinter printer;

    private SunmiPrinterManager() {
    }

    /**
     * POST /sunmi/print with {"text": ...}.
     */
    public static void createRestApis(AsyncHttpServer server) {
        // Each call replaces the printer. The route always uses the current one, which tests read
        // back.
        printer = new SunmiPrinter(context);
        server.post("/sunmi/print", (request, response) -> {
            ServerManager.HTTP_SERVER_REQUEST_CALLBACK.onRequest(request, response);
            try {
                JSONObject jsonObject = new JSONObject(request.getBody().get().toString());
                String text = jsonObject.optString("text", null);
                if (text == null) {
                    response.send("error: missing 'text' parameter");
                    return;
                }
                printer.printText(text);
                response.send("success");
            } catch (Exception e) {
                response.send("error: " + e.getMessage());
            }
        });
    }
}
