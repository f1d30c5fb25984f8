/*
 * Streams fixes from the location manager's fused provider to one Cordova callback that stays open
 * across results. start checks the fine-location permission, stores the callback and requests
 * updates with a 1000 ms minimum interval and no minimum distance. Each fix is turned into JSON by
 * MapsLocation.toJSON and sent as a kept result. stop removes the updates and drops the callback,
 * after which any late fix is ignored.
 */
package ma.mapsPlugins.main;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.util.Log;

import androidx.core.content.ContextCompat;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;
import org.json.JSONException;

// **************************************************************************
// watchPosition / clearWatch with the fused provider of the location manager:
// each fix is sent to the watch callback, which is kept open.
// **************************************************************************
public class MapsFusedLocation implements LocationListener {
    private static final String TAG = "MapsFusedLocation";
    private static final long MIN_TIME_MS = 1000;

    private final Activity activity;
    private final LocationManager locationManager;
    private CallbackContext callbackContext = null;

    public MapsFusedLocation(Activity activity) {
        this.activity = activity;
        this.locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
    }

    public void start(CallbackContext callbackContext) {
        if (ContextCompat.checkSelfPermission(activity,
                Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            Log.d(TAG, "start() no location permission");
            // Without the permission the callback is neither stored nor answered, so the
            // JavaScript side receives no result at all.
            return;
        }
        this.callbackContext = callbackContext;
        // A minimum distance of 0 means only time limits the rate of fixes; calling start again
        // replaces the stored callback.
        locationManager.requestLocationUpdates(LocationManager.FUSED_PROVIDER, MIN_TIME_MS, 0, this);
    }

    public void stop() {
        locationManager.removeUpdates(this);
        callbackContext = null;
    }

    @Override
    public void onLocationChanged(Location location) {
        // Skips fixes delivered after stop has cleared the callback.
        if (callbackContext == null)
            return;
        try {
            PluginResult result = new PluginResult(PluginResult.Status.OK, MapsLocation.toJSON(location));
            // Keeping the callback lets the same JavaScript success handler receive every later
            // fix.
            result.setKeepCallback(true);
            callbackContext.sendPluginResult(result);
        } catch (JSONException e) {
            Log.e(TAG, "onLocationChanged " + e.getMessage());
        }
    }
}
