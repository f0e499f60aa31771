/*
 * Robolectric tests of MainActivity's start: a saved orientation is applied and landscape is used
 * without one, the package-replaced receiver is registered, and the local server answers /message
 * and /open.
 */
package com.alrivik.posRn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;

import com.alrivik.features.StartOnPackageReplaced;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityStartTest {

    @Test
    public void startRunsWhole() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Saved before launch, because the activity reads it while starting.
        context.getSharedPreferences("OrientationPrefs", Context.MODE_PRIVATE).edit()
                .putInt("orientation", ActivityInfo.SCREEN_ORIENTATION_PORTRAIT).commit();

        MainActivity activity = StartApp.launch().get();

        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().stream()
                .anyMatch(r -> r.broadcastReceiver instanceof StartOnPackageReplaced
                        && r.intentFilter.hasAction(Intent.ACTION_MY_PACKAGE_REPLACED)));
        // An unknown type shows that /message is routed and reaches its handler lookup.
        assertEquals("error: unknown message type: none", Http.post("/message", "{\"type\":\"none\"}"));
        assertEquals("success", Http.post("/open", "{\"name\":\"start.db\"}"));
    }

    @Test
    public void orientationFallsBackToLandscape() {
        // Robolectric starts each test with fresh preferences, so nothing is saved here and the
        // requested orientation is the landscape fallback.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, StartApp.launch().get().getRequestedOrientation());
    }
}
