package ma.mapsPlugins.main;

import android.content.Context;
import android.content.Intent;

// SKELETON: to be written for real
public class BatteryOptimizationUtil {
    public BatteryOptimizationUtil(Context context) { }
    public Intent getResolveableIntent() { throw new UnsupportedOperationException("TODO"); }
}
