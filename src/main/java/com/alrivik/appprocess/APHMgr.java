/*
 * A sticky service that, when Android restarts it with no intent after its process was killed,
 * starts MainActivity in a new task. Any other start only keeps it alive. start() is how it is
 * launched, and it offers no binder.
 */
package com.alrivik.appprocess;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.dianping.logan.LoganGiga;

/**
 * The process manager: a sticky service in its own process (":process"). When Android starts it
 * again after killing the app, it brings MainActivity back.
 */
public class APHMgr extends Service {

    private static final String TAG = "APHMgr";

    public static void start(Context context) {
        context.startService(new Intent(context, APHMgr.class));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A sticky service is restarted with a null intent after its process was killed.
        if (intent == null) {
            Log.i(TAG, "restarted after being killed, bringing MainActivity back");
            LoganGiga.w("[APHMgr] restarted, starting MainActivity", 1);
            // A service is not an activity, so starting an activity from it needs
            // FLAG_ACTIVITY_NEW_TASK. The activity class is given by name.
            startActivity(new Intent()
                    .setClassName(this, "com.alrivik.posRn.MainActivity")
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
