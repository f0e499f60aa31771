/*
 * Exposes LoganGiga to JavaScript as a React Native module. The four level helpers funnel into
 * log, which turns the level string into an int for LoganGiga.w, and flush calls LoganGiga.f.
 * uploadLogs walks the logan_v1 folder under the app's external files directory, passes each file
 * to LoganGiga.s and deletes it when the callback reports a 2xx status.
 */
package com.alrivik.logan;

import android.util.Log;

import com.dianping.logan.LoganGiga;
import com.dianping.logan.SendLogCallback;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.module.annotations.ReactModule;
import com.alrivik.posRn.BuildConfig;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

@ReactModule(name = LoganModule.NAME)
public class LoganModule extends ReactContextBaseJavaModule {
  private static final String TAG = "LoganModule";
   public static final String NAME = "LoganModule";

   private ReactContext context;

  @Override
  public String getName() {
    return NAME;
  }


  public LoganModule(ReactApplicationContext reactContext) {
    super(reactContext);
    this.context = reactContext;
  }

  @ReactMethod
  public void log(String message, String type) {
    try {
      // The level arrives from JavaScript as a string, and the helpers use 0 for debug, 1 for
      // info, 2 for warn and 3 for error. "2" becomes 2, while a value such as "warn" throws here,
      // is logged, and the message never reaches LoganGiga.w.
      int logType = Integer.parseInt(type);
      LoganGiga.w(message, logType);
    } catch (NumberFormatException e) {
      Log.e(TAG, "Invalid log type: " + type, e);
    }
  }

  @ReactMethod
  public void debug(String message) {
    log(message, "0");
  }

  @ReactMethod
  public void info(String message) {
    log(message, "1");
  }

  @ReactMethod
  public void warn(String message) {
    log(message, "2");
  }

  @ReactMethod
  public void error(String message) {
    log(message, "3");
  }

  @ReactMethod
  public void uploadLogs(String endpoint, String managerId, Promise promise) {
      try {
          // Get current date in yyyy-MM-dd format
          SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
          // The date appears only in the debug line below, and every file in the folder is sent
          // whatever its date.
          String currentDate = sdf.format(new Date(System.currentTimeMillis()));

          // Get logan_v1 directory from external storage
          String loganPath = this.context
              .getApplicationContext()
              .getExternalFilesDir(null)
              .getAbsolutePath() + File.separator + "logan_v1";

          File loganDir = new File(loganPath);

              // Find and process all files in the directory
              Log.d(TAG, "Sending log for date: " + currentDate + " " + endpoint);
              // If the folder is missing, the path is a plain file or the listing is null, nothing
              // is sent and the promise still resolves.
              if (loganDir.exists() && loganDir.isDirectory()) {
                  File[] files = loganDir.listFiles();
                  if (files != null) {
                      // Called once per upload, before any file is sent, with the current time in
                      // milliseconds as a decimal string.
                      LoganGiga.c(System.currentTimeMillis() + "");
                      for (File file : files) {
                          if (file.isFile()) {
                              // Send each log file; delete it once the server accepts it
                              LoganGiga.s(endpoint,
                                      file.getName(),
                                      "pos-android",
                                      "unionId",
                                      managerId,
                                      BuildConfig.VERSION_NAME,
                                      BuildConfig.VERSION_NAME,
                                      new SendLogCallback() {
                                              @Override
                                              public void onLogSendCompleted(int statusCode, byte[] bytes) {
                                                  Log.d(TAG, "upload result, httpCode: " + statusCode + ", details: " + (bytes != null ? new String(bytes) : ""));
                                                  // Only a 2xx status deletes the file, so a failed
                                                  // upload leaves it in place for the next uploadLogs
                                                  // call.
                                                  if (statusCode >= 200 && statusCode < 300) {
                                                      file.delete();
                                                  }
                                              }
                                          });
                          }
                      }
                  }
              }
              // Resolves once every file has been passed to LoganGiga.s; the per-file status codes
              // never reach the promise.
              promise.resolve(null);
      } catch (Exception e) {
          Log.e(TAG, "Error uploading logs", e);
          promise.reject("UPLOAD_EXCEPTION", e.getMessage(), e);
      }
  }

  @ReactMethod
  public void flush() {
    LoganGiga.f();
  }

}
