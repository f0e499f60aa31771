/*
 * Holds the device setup that MainActivity reaches by reflection. It builds a ContentShell WebView
 * with its SQLite bridges, attaches printer and payment terminal REST handlers to the shared
 * ServerManager.server, and starts the APH process manager. initGigaWebView builds the WebView at
 * most once successfully; webViewInitCount tracks whether that has happened.
 * contentShellSqliteBridge holds the current MessagePort bridge, so it can be shut down when
 * replaced and checked by the bridge controller.
 */
package com.alrivik.posRn

import android.content.Context
import android.os.Build
import android.provider.Settings
import android.util.Log
import android.webkit.WebView
import ccv.CCVTerminal
import com.futurepress.staticserver.FPStaticServerModule
import com.alrivik.appprocess.APHMgr
import com.alrivik.appprocess.TseProcess
import com.alrivik.printer.SunmiPrinterManager
import com.alrivik.terminal.CCVHttpServerHandler
import com.alrivik.terminal.SoftpayHttpServerHandler
import com.alrivik.utils.SQLiteContentShellMessagePortBridge
import com.alrivik.utils.SQLiteJavascriptInterface
import com.alrivik.utils.SQLiteWebMessageBridge
import com.alrivik.utils.ServerManager
import com.reactlibrary.webview.RNGigaWebViewManager
import com.reactlibrary.webview.RNGigaWebViewModule
import org.chromium.content_shell.ContentShellWebView
import softpay.SoftpayTerminal

object PosDeviceInitializer {
    private const val TAG = "PosDeviceInit"

    @JvmStatic
    fun initGigaWebView(activity: MainActivity) {
        // Skip WebView setup on Fire devices and when the System WebView is preferred
        val deviceName = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
          // device_name in Settings.Global needs API 25. Older devices and a missing value both
          // read as "unknown", which passes the Fire check.
          Settings.Global.getString(activity.contentResolver, "device_name") ?: "unknown"
        } else { "unknown" }
        if (deviceName.contains("Fire")) return
        // Both early returns leave webViewInitCount unchanged.
        if (RNGigaWebViewModule.useSystemWebView(activity)) return
        Log.d("WEBVIEW", "START")
        // Only the first successful call builds the WebView. A failed build returns before the
        // increment, so the next call tries again. Calls after a success only increase the count.
        if (webViewInitCount == 0) {
            try {
                RNGigaWebViewManager.webviewInstance =
                    ContentShellWebView(activity)

                val sqliteJs = SQLiteJavascriptInterface(activity)
                val wv = RNGigaWebViewManager.webviewInstance

                // JS callback evaluates scripts in the WebView on the UI thread
                sqliteJs.setJsCallback { script ->
                    activity.runOnUiThread {
                        // evaluateJavascript is posted to the UI thread. It targets whichever
                        // instance is current when it runs, and its result is ignored.
                        RNGigaWebViewManager.webviewInstance?.evaluateJavascript(script) { }
                    }
                }

                // Attach the WebMessage bridge when the instance is a WebView
                (wv as? WebView)
                    ?.let { SQLiteWebMessageBridge(it, sqliteJs) }

                // Registered under the name "SQLite" in page JavaScript.
                wv?.addJavascriptInterface(sqliteJs, "SQLite")

                // Set up the ContentShell MessagePort bridge; if this fails the legacy SQLite bridge stays active
                try {
                    // A bridge from an earlier build is shut down before it is replaced. A null wv
                    // leaves the field null, so isSupported returns false.
                    contentShellSqliteBridge?.shutdown()
                    contentShellSqliteBridge = wv?.let {
                        SQLiteContentShellMessagePortBridge(it, sqliteJs)
                    }
                    sqliteJs.setContentShellBridgeController(
                        object : SQLiteJavascriptInterface.ContentShellBridgeController {
                            override fun requestBridge() {
                                contentShellSqliteBridge?.requestPort()
                            }

                            // The controller reads the field on every call, so it follows any
                            // later replacement or the clearing in the catch below.
                            override fun isSupported(): Boolean = contentShellSqliteBridge != null
                        }
                    )
                } catch (e: Throwable) {
                    // Clearing the field makes isSupported return false and requestBridge do
                    // nothing.
                    contentShellSqliteBridge = null
                    Log.e(
                        "WEBVIEW",
                        "ContentShell SQLite MessagePort bridge init failed; legacy SQLite fallback remains active",
                        e
                    )
                }

                // Install bridge script via callback
                sqliteJs.injectBridgeScriptViaCallback()

                val url = UrlBuilder.buildUrl(activity)
                // The URL is loaded only when one could be built and the static server reports a
                // successful forced start.
                if (url != null && FPStaticServerModule.forceStart(activity)) {
                    RNGigaWebViewManager.forceLoadUrl(url)
                }
            } catch (e: Throwable) {
                Log.e("WEBVIEW", "ContentShellWebView init failed, falling back to system WebView", e)
                return
            }
            webViewInitCount++
        } else {
            webViewInitCount++
        }
    }

    @JvmStatic
    fun initPosServices(activity: MainActivity) {
        val context: Context = activity

        // Sunmi printer
        SunmiPrinterManager.context = context
        // The printer, CCV and SoftPay services each register their REST handlers on the same
        // ServerManager.server instance.
        SunmiPrinterManager.createRestApis(ServerManager.server)

        // CCV terminal
        CCVTerminal.instance = CCVTerminal()
        // CCVTerminal keeps the activity itself in a static field, while the other services
        // receive it only as a Context.
        CCVTerminal.mainActivity = activity
        CCVHttpServerHandler.createRestApis(ServerManager.server)

        // SoftPay terminal
        SoftpayTerminal.instance = SoftpayTerminal(context)
        SoftpayHttpServerHandler.createRestApis(ServerManager.server)

        // TSE-Process
        TseProcess.initTseServer(context)
    }

    @JvmStatic
    fun startAPHMgr(context: Context) {
        Log.d(TAG, "start APHMgr")
        APHMgr.start(context)
    }

    /**
     * Counts the one successful build plus every later call. Only the difference between zero and
     * non-zero affects behaviour.
     */
    private var webViewInitCount = 0
    private var contentShellSqliteBridge: SQLiteContentShellMessagePortBridge? = null
}
