// Stand-in for the TSE (a fiscal signature device): signs data with its own key over a running signature
// counter.
package tse;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

public class Tse {
    private final byte[] key = new byte[32];
    /**
     * Starts at zero for each new instance and is not kept between runs, unlike a device's
     * counter.
     */
    private long signatureCounter;

    public Tse() {
        new SecureRandom().nextBytes(key);
    }

    public synchronized JSONObject sign(String data) throws GeneralSecurityException, JSONException {
        signatureCounter++;
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(key, "HmacSHA256"));
        byte[] signature = mac.doFinal((signatureCounter + ":" + data).getBytes(StandardCharsets.UTF_8));
        return new JSONObject()
                .put("signature", Base64.encodeToString(signature, Base64.NO_WRAP))
                .put("signatureCounter", signatureCounter);
    }
}
