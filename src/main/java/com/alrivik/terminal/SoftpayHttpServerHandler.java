/*
 * Registers the Softpay payment route through CCVHttpServerHandler's shared payment route, so its
 * amount check and answers match the CCV route. Only the terminal that is called differs.
 */
package com.alrivik.terminal;

import com.koushikdutta.async.http.server.AsyncHttpServer;

import softpay.SoftpayTerminal;

/**
 * Runs payments on the Softpay terminal for the web app.
 */
public final class SoftpayHttpServerHandler {

    private SoftpayHttpServerHandler() {
    }

    /**
     * POST /softpay/payment with {"amount": cents}.
     */
    public static void createRestApis(AsyncHttpServer server) {
        CCVHttpServerHandler.addPaymentRoute(server, "/softpay/payment",
                amount -> SoftpayTerminal.instance.payment(amount));
    }
}
