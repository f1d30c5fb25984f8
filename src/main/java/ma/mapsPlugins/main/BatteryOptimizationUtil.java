/*
 * Looks for a maker's settings screen for background running that is installed on this device. It
 * tries a fixed list of activities in order and returns an Intent for the first one the package
 * manager can resolve.
 */
package ma.mapsPlugins.main;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

// **************************************************************************
// Makers' own screens (auto start, protected apps, battery saving) where the
// user lets the app run in the background; Android's settings do not cover them.
// **************************************************************************
public class BatteryOptimizationUtil {
    /**
     * Each row is {package, activity class}. The order is the priority, since the first row that
     * resolves wins; two rows share a package with different screens.
     */
    private static final String[][] COMPONENTS = {
            {"com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity"},
            {"com.huawei.systemmanager", "com.huawei.systemmanager.optimize.process.ProtectActivity"},
            {"com.huawei.systemmanager", "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity"},
            {"com.coloros.safecenter", "com.coloros.safecenter.permission.startup.StartupAppListActivity"},
            {"com.oppo.safe", "com.oppo.safe.permission.startup.StartupAppListActivity"},
            {"com.iqoo.secure", "com.iqoo.secure.ui.phoneoptimize.AddWhiteListActivity"},
            {"com.vivo.permissionmanager", "com.vivo.permissionmanager.activity.BgStartUpManagerActivity"},
            {"com.samsung.android.lool", "com.samsung.android.sm.ui.battery.BatteryActivity"},
            {"com.letv.android.letvsafe", "com.letv.android.letvsafe.AutobootManageActivity"},
            {"com.asus.mobilemanager", "com.asus.mobilemanager.entry.FunctionActivity"},
            {"com.evenwell.powersaving.g3", "com.evenwell.powersaving.g3.exception.PowerSaverExceptionActivity"},
            {"com.htc.pitroad", "com.htc.pitroad.landingpage.activity.LandingPageActivity"}};

    private final Context context;

    public BatteryOptimizationUtil(Context context) {
        this.context = context;
    }

    /** The first maker screen that exists on this device, else null. */
    public Intent getResolveableIntent() {
        PackageManager pm = context.getPackageManager();
        for (String[] component : COMPONENTS) {
            // FLAG_ACTIVITY_NEW_TASK lets the intent be started from a context that is not an
            // activity.
            Intent intent = new Intent().setComponent(new ComponentName(component[0], component[1]))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // resolveActivity returns null when the package or the activity is absent, so that row
            // is skipped.
            if (pm.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY) != null)
                return intent;
        }
        // No listed screen exists here; the caller has to handle null.
        return null;
    }
}
