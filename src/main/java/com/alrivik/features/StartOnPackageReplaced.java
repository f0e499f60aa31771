/*
 * Relaunches MainActivity whenever this receiver gets a broadcast by running "am start" for the
 * app's own package as root through su, logging instead of throwing if the command cannot be run.
 */
package com.alrivik.features;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.alrivik.posRn.MainActivity;

public class StartOnPackageReplaced extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d("StartOnPackageReplaced", "App got replaced!");

        // Get launch intent for the app
        context.getPackageManager()
                .getLaunchIntentForPackage(context.getPackageName());

        // Execute the am command
        try {
            Process process = Runtime.getRuntime().exec(
                    new String[]{"su", "-c", "am start -n " + context.getPackageName() + "/" + MainActivity.class.getName()}
            );
            // Blocks onReceive until the root shell exits, so the receiver returns only after the
            // start command has been handed off.
            process.waitFor();
        } catch (Exception e) {
            Log.e("StartOnPackageReplaced", "Failed to execute am command", e);
        }
    }
}
