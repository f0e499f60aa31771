/*
 * Sets up the application process. It provides a React Native host whose package list combines
 * autolinked packages, a fixed set of app packages and up to three packages created by reflection
 * when their classes exist, and it takes the JS bundle path from OtaHotUpdate. attachBaseContext
 * prepares the Chromium content shell first. onCreate installs Conscrypt in every process, then
 * returns early in any process whose name contains "process". Only the remaining processes load
 * React Native, Logan logging, the ANR watchdog and Expo lifecycle dispatch. The watchdog reports
 * through the Logan logger that is initialised just before it.
 */
package com.alrivik.posRn

import android.app.Application
import android.content.Context
import android.content.res.Configuration
import android.os.Build
import android.util.Log
import com.dianping.logan.LoganConfig
import com.dianping.logan.LoganGiga
import com.facebook.react.PackageList
import com.facebook.react.ReactApplication
import com.facebook.react.ReactHost
import com.facebook.react.ReactNativeApplicationEntryPoint
import com.facebook.react.ReactNativeHost
import com.facebook.react.ReactPackage
import com.facebook.react.defaults.DefaultReactNativeHost
import com.github.anrwatchdog.ANRWatchDog
import com.alrivik.adyen.AdyenPackage
import com.alrivik.clover.CloverPackage
import com.alrivik.entry.EntryPackage
import com.alrivik.logan.LoganPackage
import com.alrivik.logcat.LogcatPackage
import com.alrivik.orientation.OrientationPackage
import com.alrivik.t2minidisplay.T2MiniDisplayPackage
import com.alrivik.utils.CustomWebViewPackage
import com.otahotupdate.OtaHotUpdate
import com.reactnativethermalprinter.ThermalPrinterPackage
import expo.modules.ApplicationLifecycleDispatcher
import expo.modules.ReactNativeHostWrapper
import java.io.File
import java.security.Security
import org.conscrypt.Conscrypt

class MainApplication : Application(), ReactApplication {

  /**
   * The reactHost getter passes this same instance to ReactNativeHostWrapper.createReactHost.
   */
  override val reactNativeHost: ReactNativeHost = ReactNativeHostWrapper(
      this,
      object : DefaultReactNativeHost(this) {
        // The autolinked PackageList is copied into a mutable list so that the app packages can be
        // appended to it.
        override fun getPackages(): List<ReactPackage> =
          PackageList(this).packages.toMutableList().apply {
            addAll(listOf(
              ThermalPrinterPackage(),
              AdyenPackage(),
              CloverPackage(),
              OrientationPackage(),
              EntryPackage(),
              CustomWebViewPackage(),
              LoganPackage(),
              InstallerPackage(),
              WebViewPreferencePackage(),
              T2MiniDisplayPackage(),
              LogcatPackage()
            ))
            // Register ContentShell WebView package if available
            try {
              // Optional packages are looked up by name, so a build without the class still
              // starts. Each one needs a no-argument constructor and must implement ReactPackage.
              // Any Exception, including a failed cast, is logged and that package is skipped.
              val cls = Class.forName("com.reactlibrary.webview.RNGigaWebViewPackage")
              val pkg = cls.getDeclaredConstructor().newInstance() as ReactPackage
              add(pkg)
              Log.d("MainApplication", "ContentShell WebView package registered")
            } catch (e: Exception) {
              Log.e("MainApplication", "Failed to load RNGigaWebViewPackage: ${e.message}")
            }
            // Register Adyen Tap to Pay package if available
            try {
              val adyenCls = Class.forName("com.alrivik.adyentaptopay.AdyenTapToPayPackage")
              val adyenPkg = adyenCls.getDeclaredConstructor().newInstance() as ReactPackage
              add(adyenPkg)
              Log.d("MainApplication", "Adyen Tap to Pay package registered")
            } catch (e: Exception) {
              Log.e("MainApplication", "Failed to load AdyenTapToPayPackage: ${e.message}")
            }
            // Register Clover Printer package if available
            try {
              val cloverPrinterCls = Class.forName("com.alrivik.clover.CloverPrinterPackage")
              val cloverPrinterPkg = cloverPrinterCls.getDeclaredConstructor().newInstance() as ReactPackage
              add(cloverPrinterPkg)
              Log.d("MainApplication", "Clover Printer package registered")
            } catch (e: Exception) {
              // A missing Clover printer class is logged at debug level, unlike the two lookups
              // above, which log at error level.
              Log.d("MainApplication", "CloverPrinterPackage not found (clover build disabled): ${e.message}")
            }
          }

        override fun getJSMainModuleName(): String = "index"

        override fun getJSBundleFile(): String? {
          // OtaHotUpdate decides which bundle file is loaded.
          return OtaHotUpdate.bundleJS(this@MainApplication)
        }

        override fun getUseDeveloperSupport(): Boolean = false

        override val isNewArchEnabled: Boolean = true
        override val isHermesEnabled: Boolean = true
      }
  )

  override fun attachBaseContext(base: Context) {
    super.attachBaseContext(base)
    // Initialize Chromium content_shell before any WebView usage.
    try {
      // This runs in attachBaseContext, before onCreate, so the content shell is prepared before
      // any WebView is used. Any Throwable, including a missing class, is logged and startup
      // continues.
      val helperClass = Class.forName("org.chromium.content_shell.ApplicationHelper")
      val method = helperClass.getDeclaredMethod(
        "attachBaseContext", Context::class.java, Application::class.java)
      method.invoke(null, base, this)
    } catch (e: Throwable) {
      Log.e("MainApplication", "ContentShell init failed", e)
    }
  }

  fun initCommandLine() {
    try {
      // Uses the same reflective pattern as attachBaseContext, but calls the helper's no-argument
      // initCommandLine.
      val helperClass = Class.forName("org.chromium.content_shell.ApplicationHelper")
      helperClass.getDeclaredMethod("initCommandLine").invoke(null)
    } catch (e: Throwable) {
      Log.e("MainApplication", "ContentShell command line init failed", e)
    }
  }

  /**
   * Because this is a getter, each access calls createReactHost again with the application context
   * and the host above.
   */
  override val reactHost: ReactHost
    get() = ReactNativeHostWrapper.createReactHost(applicationContext, reactNativeHost)

  // Current process name, with a reflection fallback for older Android versions
  @Suppress("DEPRECATION")
  private fun _getProcessName(): String {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
      return getProcessName()
    } else {
      // Use reflection for older Android versions
      try {
        // Before API 28 there is no public getProcessName, so ActivityThread.currentProcessName is
        // called by reflection. On any failure the result is "unknown", which does not contain
        // "process", so onCreate goes on with full initialisation.
        val activityThreadClass = Class.forName("android.app.ActivityThread")
        val method = activityThreadClass.getDeclaredMethod("currentProcessName")
        return method.invoke(null) as String
      } catch (e: Exception) {
        return "unknown"
      }
    }
  }

  override fun onCreate() {
    super.onCreate()

    // Conscrypt is inserted at position 1, ahead of the platform providers, so later security
    // provider lookups find it first. This step runs before the process check, so every process
    // gets it.
    val conscryptProvider = Conscrypt.newProvider()
    Security.insertProviderAt(conscryptProvider, 1)

    // Any process whose name contains "process" stops here and skips React Native, Logan, the
    // watchdog and Expo dispatch.
    if (_getProcessName().contains("process")) return

    ReactNativeApplicationEntryPoint.loadReactNative(this)
    // Logan must be initialised before the watchdog starts, because the ANR listener writes to it.
    initLogan()
    initANRWatchDog()
    ApplicationLifecycleDispatcher.onApplicationCreate(this)
  }

  /**
   * Start ANR (Application Not Responding) watchdog.
   * Reports ANR with full stack trace to Logcat and Logan.
   */
  private fun initANRWatchDog() {
    // An ANR is detected when the main thread stays blocked for 2000 ms. The interceptor returns
    // 0, so the report is not postponed.
    ANRWatchDog(2000)
      .setANRInterceptor { duration ->
        val msg = "ANR detected after ${duration}ms, reporting now"
        Log.w("ANRWatchDog", msg)
        0L
      }
      .setANRListener { error ->
        try {
          // Failures while logging are caught, so the listener itself does not throw.
          val msgWithStacktrace = "[ANR] App Not Responding\n${Log.getStackTraceString(error)}"
          Log.e("ANRWatchDog", msgWithStacktrace)
          LoganGiga.w(msgWithStacktrace, 3)
          LoganGiga.f()
        } catch (e: Exception) {
          Log.e("ANRWatchDog", "Failed to log ANR", e)
        }
      }
      .start()
  }

  private fun initLogan() {
    // The cache goes in the internal files directory, and log files go in a logan_v1 folder under
    // the app's external files directory.
    LoganGiga.init(
      LoganConfig.Builder()
        .setCachePath(filesDir.absolutePath)
        .setPath("${getExternalFilesDir(null)}${File.separator}logan_v1")
        .setEncryptKey16("0123456789012345".toByteArray())
        .setEncryptIV16("0123456789012345".toByteArray())
        .build()
    )
  }

  override fun onConfigurationChanged(newConfig: Configuration) {
    super.onConfigurationChanged(newConfig)
    // Forwarded so that Expo modules also receive configuration changes.
    ApplicationLifecycleDispatcher.onConfigurationChanged(this, newConfig)
  }
}
