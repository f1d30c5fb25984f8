/*
 * Starts the background location service as both a bound and a started service, stops it again,
 * and moves the app's task between foreground and background. start() binds first with
 * BIND_AUTO_CREATE and then starts the service, as a foreground service on Android O and later, so
 * stop() must both unbind and stop it; the bound flag records whether bindService succeeded. The
 * service reference is filled in later by the connection callback. start() and moveToBackground()
 * both schedule a delayed call that tells the web view it is visible.
 */
package ma.mapsPlugins.background;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;
import android.view.View;

import java.lang.ref.WeakReference;
import java.util.List;

import org.apache.cordova.CordovaWebView;

// **************************************************************************
// Starts, stops and binds the background location service
// **************************************************************************
public class LocationServiceManager {
    ////////////////////////////////////////////////////
    public static final String TAG = "LocationServiceManager";
    ////////////////////////////////////////////////////
    private static final Boolean DO_BIND_SERVICE = true;
    ////////////////////////////////////////////////////
    private Activity activity;
    /** Set once onServiceConnected has run. */
    private BackgroundLocationService service;
    /** Set by start()'s bindService, so stop() unbinds even before the connection is made. */
    private boolean bound = false;

    private SharedPreferences mPrefs;
    /**
     * Held weakly so this manager does not keep the web view alive; if it has been collected,
     * get() returns null and the delayed task ends in its catch block.
     */
    private WeakReference<CordovaWebView> webView = null;
    private Context context;

    ////////////////////////////////////////////////////////////////////////////
    // define a serviceConnection
    ////////////////////////////////////////////////////////////////////////////
    private final ServiceConnection connection = new ServiceConnection() {
        // Runs on the main thread after the bind completes; the cast relies on the service
        // returning its LocalBinder from onBind.
        public void onServiceConnected(ComponentName className, IBinder binder) {
            BackgroundLocationService.LocalBinder localBinder = (BackgroundLocationService.LocalBinder) binder;
            Log.w(TAG, " onServiceConnected ");
            service = localBinder.getServerInstance();
            Log.w(TAG, " onServiceConnected DONE");
        }
        // Only logs; service keeps the last bound instance.
        public void onServiceDisconnected(ComponentName className) {
            Log.w(TAG, " onServiceDisconnected ");
        }
    };

    ////////////////////////////////////////////////////////////////////////////
    // create object
    ////////////////////////////////////////////////////////////////////////////
    public LocationServiceManager(Activity activity, CordovaWebView webView) {
        // The application context is used for bind, start, unbind and stop, so all four go through
        // the same context and do not depend on the activity's lifetime.
        this.context = activity.getApplicationContext();
        this.activity = activity;
        this.webView = new WeakReference<>(webView);
    }

    ////////////////////////////////////////////////////////////////////////////
    // start service
    ////////////////////////////////////////////////////////////////////////////
    public void start(Boolean followSpeech) {
        Log.d(TAG, "start() ");
        // The result is only logged; the service is bound and started again either way.
        if (isMyServiceRunning(BackgroundLocationService.class)) {
            Log.d(TAG, "service already started!");
        }

        Log.d(TAG, "followSpeech = "+followSpeech);
        Context androidContext = this.context;
        Intent service = new Intent(androidContext, BackgroundLocationService.class);

        if (DO_BIND_SERVICE) {
            // bindService returns false when the bind could not be set up, in which case stop()
            // skips unbinding.
            bound = androidContext.bindService(service, connection, Context.BIND_AUTO_CREATE);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Log.d(TAG, "create channel ");
            // On Android O and later the platform requires a service started this way to call
            // startForeground shortly after starting.
            androidContext.startForegroundService(service);
        } else {
            androidContext.startService(service);
        }

        // Started after the service so the delayed visibility call is scheduled for this run.
        disableWebViewOptimizations();
        Log.d(TAG, "start() launched");
    }

    ////////////////////////////////////////////////////////////////////////////
    // stop the service
    ////////////////////////////////////////////////////////////////////////////
    public void stop() {
        Log.d(TAG, "stop() ");
        try {
            Context context = this.context;

            if (DO_BIND_SERVICE) {
                // check status before calling unbindService
                if (bound) {
                    Log.d(TAG, "unbindService() ");
                    context.unbindService(connection);
                    bound = false;
                } else {
                    Log.d(TAG, "unbindService() NOT BINDED");
                }
            }

            Intent bgService = new Intent(context, BackgroundLocationService.class);
            // The service is only destroyed once it is stopped and no bindings remain, which is
            // why the unbind happens first.
            context.stopService(bgService);
            Log.d(TAG, "context.stopService() has been executed");
        } catch (Exception e) {
            Log.e(TAG, "Exception on stop:" + e.getMessage());
        }
    }

    ////////////////////////////////////////////////////////////////////////////
    // return true if service is already runing
    ////////////////////////////////////////////////////////////////////////////
    private boolean isMyServiceRunning(Class<?> serviceClass) {
        // Without an activity the check reports that the service is not running.
        if (this.activity == null) {
            Log.i(TAG, "isMyServiceRunning? (no activity) true+");
            return false;
        }

        ActivityManager manager = (ActivityManager) this.activity.getSystemService(Context.ACTIVITY_SERVICE);
        // Since Android O this call lists only the app's own services, which is enough to find
        // this one.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                Log.i(TAG, "isMyServiceRunning? " + true + "+");
                return true;
            }
        }
        Log.i(TAG, "isMyServiceRunning? " + false + "+");
        return false;
    }
    ////////////////////////////////////////////////////////////////////////////
    // hide or show the app in the recent tasks list
    ////////////////////////////////////////////////////////////////////////////
    public void excludeFromTaskList(boolean flag) {
        if (this.activity == null) {
            Log.i(TAG, "excludeFromTaskList (no activity) return");
            return;
        }

        ActivityManager manager = (ActivityManager) this.activity.getSystemService(Context.ACTIVITY_SERVICE);

        // getAppTasks needs Lollipop or later; on older versions the call does nothing.
        if (manager != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            List<ActivityManager.AppTask> tasks = manager.getAppTasks();
            if (tasks != null && !tasks.isEmpty()) {
                // Only the first task of the app is changed.
                tasks.get(0).setExcludeFromRecents(flag);
            }
        }
    }
    ////////////////////////////////////////////////////////////////////////////
    // go to the home screen
    ////////////////////////////////////////////////////////////////////////////
    public void moveToBackground() {
        // The activity is not finished; opening the home screen just puts the app in the
        // background, and the visibility call is scheduled first.
        Log.d(TAG, "moveToBackground()");
        disableWebViewOptimizations();

        if (this.activity == null) {
            Log.i(TAG, "moveToBackground (no activity) return");
            return;
        }

        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        this.activity.startActivity(intent);
    }

    ////////////////////////////////////////////////////////////////////////////
    // bring the app back to the front
    ////////////////////////////////////////////////////////////////////////////
    public void moveToForeground() {
        Log.d(TAG, "moveToForeground()");
        if (this.activity == null) {
            Log.i(TAG, "moveToForeground (no activity) return");
            return;
        }

        String pkgName  = this.activity.getPackageName();
        Intent intent   = this.activity.getPackageManager().getLaunchIntentForPackage(pkgName);

        // These flags bring the existing activity to the front instead of creating a new copy.
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        this.activity.startActivity(intent);
    }

    ////////////////////////////////////////////////////////////////////////////
    // disable CPU optimization
    ////////////////////////////////////////////////////////////////////////////
    private void disableWebViewOptimizations() {
        // Runs off the UI thread so the 10 s wait does not block it; calls made within that window
        // each start their own thread.
        Log.d(TAG, "disableWebViewOptimizations() launched");
        final Activity activity = this.activity;
        (new Thread() {
            @Override
            public void run() {
                try {
                    // Waits 10 s, giving a move to the background time to finish before the view
                    // is told it is visible.
                    Thread.sleep(10 * 1000);
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // Any null in this chain, such as a collected web view, lands in
                                // the catch and is only logged.
                                webView.get().getEngine().getView().dispatchWindowVisibilityChanged(View.VISIBLE);
                                Log.d(TAG, "disableWebViewOptimizations() DONE ");
                            } catch (Exception e) {
                                Log.d(TAG, "Exception disableWebViewOptimizations() " + e.getMessage());
                            }
                        }
                    });
                } catch (InterruptedException e) {
                    // ignore error
                }
            }
        }).start();
    }

}
