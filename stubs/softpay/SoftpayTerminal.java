// Stand-in for the Softpay tap-to-pay terminal (a device service). It declines every payment unless a test's
// own call to setApproving(true) makes it approve.
package softpay;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

public class SoftpayTerminal {
    public static SoftpayTerminal instance;
    private static volatile boolean approving;

    public SoftpayTerminal(Context context) {
    }

    public static void setApproving(boolean approve) {
        approving = approve;
    }

    public JSONObject payment(long amountCents) throws JSONException {
        return new JSONObject()
                .put("terminal", "softpay")
                .put("amount", amountCents)
                .put("status", approving ? "approved" : "declined");
    }
}
