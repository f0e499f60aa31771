/*
 * Robolectric tests that launch the app before each test and drive the printer, the CCV and
 * Softpay payment routes and the TSE route over HTTP. They also check that APHMgr runs in its own
 * process and brings MainActivity back after a restart. They check too that the application's
 * onCreate starts an ANR watchdog only in the main process.
 */
package com.alrivik.posRn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.app.Service;

import ccv.CCVTerminal;
import com.alrivik.appprocess.APHMgr;
import com.alrivik.printer.SunmiPrinterManager;

import java.util.Set;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import softpay.SoftpayTerminal;

/** The point-of-sale devices over the running local server. */
@RunWith(RobolectricTestRunner.class)
public class PosDevicesTest {

    @Before
    public void start() {
        // Launching starts the local server and its device routes, which every test calls.
        StartApp.launch();
    }

    @Test
    public void sunmiPrintsTheText() throws Exception {
        assertEquals("success", Http.post("/sunmi/print", "{\"text\":\"Receipt 42\"}"));
        // The printer's getPrinted list holds the text that was sent.
        assertEquals("Receipt 42", SunmiPrinterManager.printer.getPrinted().get(0));
        assertEquals("error: missing 'text' parameter", Http.post("/sunmi/print", "{}"));
    }

    @Test
    public void paymentsDeclineUnlessTheTerminalApproves() throws Exception {
        // Both terminals decline by default. The answer echoes the terminal and the amount in
        // cents.
        assertEquals("{\"terminal\":\"ccv\",\"amount\":1250,\"status\":\"declined\"}", Http.post("/ccv/payment", "{\"amount\":1250}"));
        assertEquals("{\"terminal\":\"softpay\",\"amount\":990,\"status\":\"declined\"}", Http.post("/softpay/payment", "{\"amount\":990}"));
        CCVTerminal.setApproving(true);
        SoftpayTerminal.setApproving(true);
        try {
            assertEquals("approved", new JSONObject(Http.post("/ccv/payment", "{\"amount\":1250}")).getString("status"));
            assertEquals("approved", new JSONObject(Http.post("/softpay/payment", "{\"amount\":990}")).getString("status"));
        } finally {
            CCVTerminal.setApproving(false);
            SoftpayTerminal.setApproving(false);
        }
        String invalid = "error: missing or invalid 'amount' parameter";
        assertEquals(invalid, Http.post("/ccv/payment", "{}"));
        assertEquals(invalid, Http.post("/softpay/payment", "{\"amount\":-5}"));
    }

    @Test
    public void tseSignsWithARisingCounter() throws Exception {
        JSONObject first = new JSONObject(Http.post("/tse/sign", "{\"data\":\"order-1\"}"));
        JSONObject second = new JSONObject(Http.post("/tse/sign", "{\"data\":\"order-1\"}"));
        // The same data signed twice must give counters one apart and different signatures,
        // showing that the one Tse instance keeps state between requests.
        assertEquals(first.getLong("signatureCounter") + 1, second.getLong("signatureCounter"));
        assertNotEquals(first.getString("signature"), second.getString("signature"));
        assertEquals("error: missing 'data' parameter", Http.post("/tse/sign", "{}"));
    }

    @Test
    public void processManagerRunsInItsOwnProcessAndBringsTheAppBack() throws Exception {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        // Launch started APHMgr, and its declared process name contains "process".
        Intent started = app.getNextStartedService();
        assertEquals(APHMgr.class.getName(), started.getComponent().getClassName());
        String process = RuntimeEnvironment.getApplication().getPackageManager()
                .getServiceInfo(new ComponentName(RuntimeEnvironment.getApplication(), APHMgr.class), 0).processName;
        assertTrue(process.contains("process"));

        // Android restarts a sticky service with no intent after killing its process.
        APHMgr service = Robolectric.buildService(APHMgr.class).create().get();
        // A normal start intent only keeps the service sticky and starts no activity. A null
        // intent, as after a kill, starts MainActivity in a new task.
        assertEquals(Service.START_STICKY, service.onStartCommand(started, 0, 1));
        assertEquals(null, app.getNextStartedActivity());
        service.onStartCommand(null, Service.START_FLAG_RETRY, 2);
        Intent back = app.getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), back.getComponent().getClassName());
        assertTrue((back.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        // In that process the application sets up no React Native, Logan or watchdog.
        ShadowApplication.setProcessName(process);
        // The watchdog threads before onCreate. If onCreate in the service process starts none,
        // every watchdog afterwards is already in this set.
        Set<Thread> watchdogs = watchdogThreads();
        ((MainApplication) RuntimeEnvironment.getApplication()).onCreate();
        assertTrue(watchdogs.containsAll(watchdogThreads()));
        ShadowApplication.setProcessName(RuntimeEnvironment.getApplication().getPackageName());
        ((MainApplication) RuntimeEnvironment.getApplication()).onCreate();
        // In the main process onCreate starts a new watchdog, which this set lacks.
        assertFalse(watchdogs.containsAll(watchdogThreads()));
    }

    private static Set<Thread> watchdogThreads() {
        // The live threads that are ANRWatchDog instances.
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t instanceof com.github.anrwatchdog.ANRWatchDog).collect(Collectors.toSet());
    }
}
