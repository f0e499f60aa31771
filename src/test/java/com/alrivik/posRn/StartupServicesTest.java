/*
 * Checks services the app starts alongside MainActivity: the restart command issued when the
 * package is replaced, the request to lower the process's out-of-memory score, the shared HTTP
 * client's acceptance of self-signed certificates, and the watchdog that reports a blocked main
 * thread. Each test launches the app itself. It then observes effects outside the Robolectric
 * model: a file the command is written to, the process's /proc entry, a real TLS server, and the
 * log files.
 */
package com.alrivik.posRn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContextWrapper;
import android.content.Intent;

import com.alrivik.features.StartOnPackageReplaced;

import com.facebook.react.modules.network.OkHttpClientProvider;
import com.reactlibrary.CustomClientFactory;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.List;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLHandshakeException;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/** Start-up services: package-replaced restart, OOM protection, the HTTP client, the ANR watchdog. */
@RunWith(RobolectricTestRunner.class)
public class StartupServicesTest {

    @Test
    public void packageReplacedStartsMainActivityThroughSu() throws Exception {
        StartApp.launch();
        // AM_LOG names the file the issued command ends up in; deleting it first means only this
        // broadcast's command is read.
        Path amLog = Path.of(System.getenv("AM_LOG"));
        Files.deleteIfExists(amLog);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));
        StartApp.idleFor(50);
        // The component is the context's package name followed by the fixed activity class.
        assertEquals(List.of("am start -n com.alrivik.posRn/com.alrivik.posRn.MainActivity"), Files.readAllLines(amLog));

        // A release build's package is its application id, not the code's package.
        Files.delete(amLog);
        // Calling the receiver directly, with a context whose package name is the application id,
        // shows that the package part of the command follows getPackageName.
        new StartOnPackageReplaced().onReceive(new ContextWrapper(RuntimeEnvironment.getApplication()) {
            @Override
            public String getPackageName() {
                return BuildConfig.APPLICATION_ID;
            }
        }, new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));
        assertEquals(List.of("am start -n io.vegapos.pos/com.alrivik.posRn.MainActivity"), Files.readAllLines(amLog));
    }

    @Test
    public void oomCommandReachesTheAppProcess() {
        StartApp.launch();
        // Lowering below 0 needs CAP_SYS_RESOURCE: a device's su has it, this machine's root does not.
        String target = "/proc/" + ProcessHandle.current().pid() + "/oom_score_adj";
        boolean lowered;
        try {
            lowered = Files.readString(Path.of(target)).trim().equals("-1000");
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        // This is the other accepted outcome: the shell logged the echo as exiting with 1 and
        // without a "cannot create" message. That separates a refusal to lower the score from a
        // failure to open the file.
        boolean refusedByKernel = ShadowLog.getLogsForTag("Shell").stream()
                .anyMatch(log -> log.msg.contains("command=echo -1000 > " + target + " exit=1")
                        && !log.msg.contains("cannot create"));
        assertTrue(lowered || refusedByKernel);
    }

    @Test
    public void networkClientTrustsSelfSignedLocalDevices() throws Exception {
        StartApp.launch();
        File keyStore = File.createTempFile("device", ".p12");
        // The empty temp file is removed so keytool creates a new keystore instead of trying to
        // read an empty one.
        keyStore.delete();
        Process keytool = new ProcessBuilder("keytool", "-genkeypair", "-alias", "device", "-keyalg", "RSA",
                "-dname", "CN=localhost", "-storetype", "PKCS12", "-keystore", keyStore.getPath(),
                "-storepass", "secret", "-keypass", "secret", "-validity", "2").inheritIO().start();
        assertEquals(0, keytool.waitFor());
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(keyStore)) {
            store.load(in, "secret".toCharArray());
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, "secret".toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        // Only key managers are set, so the server presents its self-signed certificate and asks
        // for none from the client.
        tls.init(keys.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", exchange -> {
            exchange.sendResponseHeaders(204, -1);
            exchange.close();
        });
        server.start();
        try {
            Request request = new Request.Builder().url("https://127.0.0.1:" + server.getAddress().getPort() + "/").build();
            // The client from the app's provider completes the handshake with the self-signed
            // server, and 204 is the handler's answer.
            try (Response response = OkHttpClientProvider.createClient().newCall(request).execute()) {
                assertEquals(204, response.code());
            }
            OkHttpClient strict = new CustomClientFactory(false).createNewNetworkModuleClient();
            // If execute returns, the certificate was accepted and the test fails; only a
            // handshake error lets it pass.
            try (Response ignored = strict.newCall(request).execute()) {
                throw new AssertionError("a self-signed certificate was trusted");
            } catch (SSLHandshakeException expected) {
                // Without trustAllCertificates the platform's trust store decides.
            }
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void blockedMainThreadIsReportedToTheLog() throws Exception {
        StartApp.launch();
        // Robolectric runs the test on the main thread, so sleeping here blocks the main looper
        // long enough for the watchdog to report.
        Thread.sleep(4500);
        File folder = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "logan_v1");
        StringBuilder text = new StringBuilder();
        for (File file : folder.listFiles()) {
            text.append(Files.readString(file.toPath()));
        }
        // The report is written to the log files as a level 3 line and is also logged under the
        // watchdog's tag.
        assertTrue(text.toString().contains("\t3\t[ANR] App Not Responding"));
        assertFalse(ShadowLog.getLogsForTag("ANRWatchDog").isEmpty());
    }
}
