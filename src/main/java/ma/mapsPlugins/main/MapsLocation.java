/*
 * Sends GPS fixes to a Cordova watch callback and reports when the device location setting is
 * turned on or off. start needs the fine-location permission and requests GPS updates limited by
 * time only; each fix goes through toJSON and is sent with the callback kept open until stop
 * clears it. registerEventsButtonLocation registers a broadcast receiver that compares the setting
 * with the last value seen and fires a JavaScript event into the web view only on a change.
 * destroy stops the updates and unregisters that receiver.
 */
package ma.mapsPlugins.main;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.util.Log;

import androidx.core.location.LocationManagerCompat;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONException;
import org.json.JSONObject;

// **************************************************************************
// Foreground location (watchPosition / clearWatch): each GPS fix is sent to
// the watch callback, which is kept open. Also tells JavaScript when the
// location is switched on or off (onLocationEnabled / onLocationDisabled).
// **************************************************************************
public class MapsLocation implements LocationListener {
    private static final String TAG = "MapsLocation";
    private static final long MIN_TIME_MS = 1000;

    private final CordovaInterface cordova;
    private final CordovaWebView webView;
    private final LocationManager locationManager;
    private CallbackContext callbackContext = null;
    private BroadcastReceiver locationSwitchReceiver = null;
    /**
     * Last setting seen by the receiver; it is set when the receiver is registered, so the first
     * broadcast is compared with the state at that moment.
     */
    private boolean lastLocationEnabled;

    public MapsLocation(CordovaInterface cordova, CordovaWebView webView) {
        this.cordova = cordova;
        this.webView = webView;
        this.locationManager = (LocationManager) cordova.getContext().getSystemService(Context.LOCATION_SERVICE);
    }

    /* Starts the watch: false when the location permission is missing */
    public boolean start(CallbackContext callbackContext) {
        if (!cordova.hasPermission(Manifest.permission.ACCESS_FINE_LOCATION)) {
            Log.d(TAG, "start() no location permission");
            return false;
        }
        this.callbackContext = callbackContext;
        // Minimum interval 1000 ms and minimum distance 0. A second start replaces the stored
        // callback.
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, MIN_TIME_MS, 0, this);
        Log.d(TAG, "start() GPS updates requested");
        return true;
    }

    public void stop() {
        Log.d(TAG, "stop()");
        locationManager.removeUpdates(this);
        callbackContext = null;
    }

    public void destroy() {
        stop();
        // The receiver exists only after registerEventsButtonLocation, so destroy also works when
        // it was never registered, and a second destroy skips this block.
        if (locationSwitchReceiver != null) {
            cordova.getContext().unregisterReceiver(locationSwitchReceiver);
            locationSwitchReceiver = null;
        }
    }

    public Boolean isLocationEnabled() {
        // The compat helper returns a primitive boolean, which is boxed for the Boolean return
        // type.
        return LocationManagerCompat.isLocationEnabled(locationManager);
    }

    /* Fires onLocationEnabled / onLocationDisabled when the user switches the location */
    public void registerEventsButtonLocation() {
        lastLocationEnabled = isLocationEnabled();
        // Registered without a handler, this receiver runs on the main thread, where
        // lastLocationEnabled is both read and written.
        locationSwitchReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                boolean enabled = isLocationEnabled();
                // one switch sends a broadcast for each provider: only a change is told.
                if (enabled == lastLocationEnabled)
                    return;
                lastLocationEnabled = enabled;
                Log.d(TAG, "location switched " + enabled);
                fireEvent(enabled ? "onLocationEnabled" : "onLocationDisabled", new JSONObject());
            }
        };
        IntentFilter filter = new IntentFilter(LocationManager.PROVIDERS_CHANGED_ACTION);
        // Both actions are listened to, so a switch reported through either one reaches the
        // comparison in onReceive.
        filter.addAction(LocationManager.MODE_CHANGED_ACTION);
        cordova.getContext().registerReceiver(locationSwitchReceiver, filter);
    }

    @Override
    public void onLocationChanged(Location location) {
        if (callbackContext == null)
            return;
        try {
            // The JSON has the same shape the fused watcher sends, because both classes use
            // toJSON.
            PluginResult result = new PluginResult(PluginResult.Status.OK, toJSON(location));
            result.setKeepCallback(true);
            callbackContext.sendPluginResult(result);
        } catch (JSONException e) {
            Log.e(TAG, "onLocationChanged " + e.getMessage());
        }
    }

    /* A fix in the form the plug-in uses for track points */
    public static JSONObject toJSON(Location location) throws JSONException {
        JSONObject data = new JSONObject();
        data.put("lat", location.getLatitude());
        data.put("lng", location.getLongitude());
        data.put("alt", location.getAltitude());
        // Lets the JavaScript side tell which source produced the fix, for example "gps" for fixes
        // from this class.
        data.put("provider", location.getProvider());
        return data;
    }

    private void fireEvent(String eventName, JSONObject o) {
        // Builds, for example, the namespace followed by .fireEvent('onLocationDisabled',{}); the
        // object is inserted as its JSON text.
        final String js = String.format("%s.fireEvent('%s',%s);", MapsPlugin.JS_NAMESPACE, eventName, o.toString());
        if (webView != null)
            cordova.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    webView.loadUrl("javascript:" + js);
                }
            });
    }
}
