package ma.mapsPlugins;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;

// **************************************************************************
// The application (named in the manifest): keeps its context for the names
// and the version read by the bug report, the mails and Google Drive.
// **************************************************************************
public class MyApp extends Application {
    private static Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
    }

    public static String VERSION_NAME() {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    public static String app_name() {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }

    public static String APPLICATION_ID() {
        return context.getPackageName();
    }

    // stable name of this app, used for its home folder on Google Drive
    public static String id() {
        return APPLICATION_ID();
    }
}
