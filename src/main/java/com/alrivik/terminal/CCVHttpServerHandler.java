/*
 * Registers the CCV payment route through addPaymentRoute, which other terminals reuse. That route
 * reads "amount" from the JSON body, rejects non-positive values, hands the rest to a Payment and
 * sends back the JSON it returns.
 */
package com.alrivik.terminal;

import ccv.CCVTerminal;

import com.alrivik.utils.ServerManager;
import com.koushikdutta.async.http.server.AsyncHttpServer;

import org.json.JSONObject;

/**
 * Runs payments on the CCV terminal for the web app.
 */
public final class CCVHttpServerHandler {

    /**
     * One payment on some terminal for an amount in cents. Whatever it throws is sent as "error: "
     * plus its message.
     */
    interface Payment {
        JSONObject pay(long amountCents) throws Exception;
    }

    private CCVHttpServerHandler() {
    }

    /**
     * POST /ccv/payment with {"amount": cents}.
     */
    public static void createRestApis(AsyncHttpServer server) {
        addPaymentRoute(server, "/ccv/payment", amount -> CCVTerminal.instance.payment(amount));
    }

    /**
     * A payment route answers the terminal's result as JSON; a missing or non-positive amount is
     * an error.
     */
    static void addPaymentRoute(AsyncHttpServer server, String path, Payment payment) {
        server.post(path, (request, response) -> {
            ServerManager.HTTP_SERVER_REQUEST_CALLBACK.onRequest(request, response);
            try {
                JSONObject jsonObject = new JSONObject(request.getBody().get().toString());
                // A missing amount reads as 0, so {} and {"amount":-5} are both rejected, while
                // {"amount":1250} calls pay(1250).
                long amount = jsonObject.optLong("amount", 0);
                if (amount <= 0) {
                    response.send("error: missing or invalid 'amount' parameter");
                    return;
                }
                response.send(payment.pay(amount));
            } catch (Exception e) {
                response.send("error: " + e.getMessage());
            }
        });
    }
}
