package ma.mapsPlugins.main;

import android.app.Activity;

import org.apache.cordova.CallbackContext;

// SKELETON: to be written for real
public class MapsFusedLocation {
    public MapsFusedLocation(Activity activity) { }
    public void start(CallbackContext callbackContext) { throw new UnsupportedOperationException("TODO"); }
    public void stop() { throw new UnsupportedOperationException("TODO"); }
}
