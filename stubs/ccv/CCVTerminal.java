// Stand-in for the CCV payment terminal (a device). It declines every payment unless a test's own call to
// setApproving(true) makes it approve.
package ccv;

import android.app.Activity;

import org.json.JSONException;
import org.json.JSONObject;

public class CCVTerminal {
    public static CCVTerminal instance;
    public static Activity mainActivity;
    private static volatile boolean approving;

    public static void setApproving(boolean approve) {
        approving = approve;
    }

    public JSONObject payment(long amountCents) throws JSONException {
        return new JSONObject()
                .put("terminal", "ccv")
                .put("amount", amountCents)
                .put("status", approving ? "approved" : "declined");
    }
}
