// Replacement for Logan's callback (Logan is not served on any registry here).
package com.dianping.logan;

public interface SendLogCallback {
    void onLogSendCompleted(int statusCode, byte[] data);
}
