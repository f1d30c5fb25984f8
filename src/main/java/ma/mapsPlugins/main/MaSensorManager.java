package ma.mapsPlugins.main;

import android.app.Activity;

import org.json.JSONObject;

// SKELETON: to be written for real
public class MaSensorManager {
    public MaSensorManager(MapsPlugin plugin, Activity activity, JSONObject mapObject) { }
    public void start() { throw new UnsupportedOperationException("TODO"); }
    public void stop() { throw new UnsupportedOperationException("TODO"); }
}
