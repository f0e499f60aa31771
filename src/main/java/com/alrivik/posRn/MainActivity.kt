package com.alrivik.posRn

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.hardware.usb.UsbManager
import android.os.Build
import android.os.Bundle
import android.util.Log
import com.dianping.logan.LoganGiga
import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint
import com.facebook.react.defaults.DefaultReactActivityDelegate
import com.facebook.react.modules.network.OkHttpClientProvider
import com.alrivik.features.StartOnPackageReplaced
import com.alrivik.modemdevice.CallerIdSystem
import com.alrivik.utils.SQLiteConnectionRegistry
import com.alrivik.utils.SQLiteHttpServer
import com.alrivik.utils.ServerManager
import com.alrivik.utils.Shell
import com.reactlibrary.CustomClientFactory
import expo.modules.ReactActivityDelegateWrapper
import expo.modules.splashscreen.SplashScreenManager

class MainActivity : ReactActivity() {
  private val packageReplacedReceiver = StartOnPackageReplaced()

  override fun onStop() {
    super.onStop()
    // Each registered SQLite connection gets a TRUNCATE checkpoint when the activity stops, so the
    // write-ahead log is copied into the database and cut back to zero length while the app is in
    // the background.
    SQLiteConnectionRegistry.checkpointAllAsync("TRUNCATE")
  }

  /**
   * Returns the name of the main component registered from JavaScript. This is used to schedule
   * rendering of the component.
   */
  override fun getMainComponentName(): String = "main"

  /**
   * Returns the instance of the [ReactActivityDelegate]. We use [DefaultReactActivityDelegate]
   * with [DefaultNewArchitectureEntryPoint.fabricEnabled].
   */
  override fun createReactActivityDelegate(): ReactActivityDelegate {
    return ReactActivityDelegateWrapper(
      this,
      true,
      DefaultReactActivityDelegate(
        this,
        mainComponentName,
        DefaultNewArchitectureEntryPoint.fabricEnabled
      ))
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    LoganGiga.w("[App:start] MainActivity.onCreate", 1)
    SplashScreenManager.registerOnActivity(this)
    // Passing null instead of savedInstanceState means state saved by an earlier instance of this
    // activity is never restored into this one.
    super.onCreate(null)

    // Set initial orientation from saved preferences
    val sharedPref = getSharedPreferences("OrientationPrefs", Context.MODE_PRIVATE)
    // Falls back to landscape when no orientation has been saved yet.
    val savedOrientation = sharedPref.getInt("orientation", ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE)
    requestedOrientation = savedOrientation

    // POS-specific device init is called via reflection; a failure is logged
    // instead of stopping startup.
    try {
      // The class is looked up by name, so a missing class or an error thrown inside either method
      // is only logged. Both calls share one try, so a failure in initGigaWebView also skips
      // initPosServices.
      val cls = Class.forName("com.alrivik.posRn.PosDeviceInitializer")
      cls.getDeclaredMethod("initGigaWebView", MainActivity::class.java)
        .invoke(null, this)
      cls.getDeclaredMethod("initPosServices", MainActivity::class.java)
        .invoke(null, this)
    } catch (t: Throwable) {
      Log.e(TAG, "POS device init failed", t)
    }

    Shell.preventAppGetKilledWhenLowMemory()
    ServerManager.initServer(this)
    SQLiteHttpServer.setupRoutes(this)
    OkHttpClientProvider.setOkHttpClientFactory(CustomClientFactory(true))
    val usbManager: UsbManager = getSystemService(Context.USB_SERVICE) as UsbManager
    this.registerReceiver(
      packageReplacedReceiver,
      IntentFilter(Intent.ACTION_MY_PACKAGE_REPLACED)
    )

    // Start APH process manager
    try {
      val cls = Class.forName("com.alrivik.posRn.PosDeviceInitializer")
      cls.getDeclaredMethod("startAPHMgr", Context::class.java)
        .invoke(null, applicationContext)
    } catch (t: Throwable) {
      Log.e(TAG, "APHMgr start failed", t)
    }

    Log.d(TAG, "onCreate: setup caller id system")
    // Drops every message handler registered so far, including any left by an earlier instance of
    // this activity, before CallerIdSystem.setup runs.
    ServerManager.messageHandlers.clear()
    CallerIdSystem.setup(applicationContext, usbManager)

    Log.d(TAG, "onCreate: Adyen Tap to Pay is DISABLED, skipping payment launcher registration")
  }

  override fun onDestroy() {
    unregisterReceiver(packageReplacedReceiver)
    super.onDestroy()
  }

  /**
   * Up to Android R, root activities are moved to the background instead of being finished.
   */
  override fun invokeDefaultOnBackPressed() {
    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.R) {
      if (!moveTaskToBack(false)) {
        // For non-root activities, use the default implementation to finish them.
        super.invokeDefaultOnBackPressed()
      }
      // Return here so the default handler is not run a second time after the task has been moved
      // back.
      return
    }

    // Use the default back button implementation on newer versions.
    super.invokeDefaultOnBackPressed()
  }

  companion object {
    private const val TAG = "MainActivity"
  }

}
