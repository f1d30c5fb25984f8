package ma.mapsPlugins.main;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import androidx.core.content.ContextCompat;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Pattern;

/*
 * Where the map tiles and the quotas live.
 * The tiles are kept in a "maps" folder of the internal storage or of the SD card (status),
 * the quota consumed by a map in a file by month in the "quotas" folder of the application.
 */
public class StorageMaps {
    private static final String TAG = "StorageMaps";
    private static final int STOREMAPS_DIRMAPS   = 0;    // the maps folder in use
    private static final int STOREMAPS_SDCARD    = 1;
    private static final int STOREMAPS_INTERNAL  = 2;
    private static final String STATUS_KEY = "storage_maps_status";

    private Activity activity;
    private SharedPreferences settings;

    public StorageMaps (Activity activity) {
        this.activity = activity;
        this.settings = activity.getSharedPreferences ("pref_storage_maps", Context.MODE_PRIVATE);
    }

    //----------------------------------------------
    // make the maps folder in use
    //----------------------------------------------
    public void initialize () {
        String path = getStorageMapsCurrent ();
        new File (path).mkdirs ();
        Log.d (TAG, "initialize " + path);
    }

    public String getApplicationPath () {
        return this.activity.getFilesDir ().getAbsolutePath ();
    }

    public String getStorageMapsCurrent () {
        return getStorageMapsCurrent (STOREMAPS_DIRMAPS);
    }

    //----------------------------------------------
    // maps folder of a storage, "" when the storage is absent
    //----------------------------------------------
    public String getStorageMapsCurrent (int status) {
        if (status == STOREMAPS_DIRMAPS)
            status = this.settings.getInt (STATUS_KEY, STOREMAPS_INTERNAL);

        // first the internal storage then the removable ones (null when unmounted)
        File[] dirs = ContextCompat.getExternalFilesDirs (this.activity, null);
        int n = (status == STOREMAPS_SDCARD) ? 1 : 0;
        if (n >= dirs.length || dirs[n] == null)
            return "";

        return new File (dirs[n], "maps").getAbsolutePath ();
    }

    public void setStorageMapsStatus (int status) {
        this.settings.edit ().putInt (STATUS_KEY, status).commit ();
    }

    public boolean isSaveOnCard () {
        return this.settings.getInt (STATUS_KEY, STOREMAPS_INTERNAL) == STOREMAPS_SDCARD;
    }

    public boolean existSDCard () {
        return !getStorageMapsCurrent (STOREMAPS_SDCARD).equals ("");
    }

    //----------------------------------------------
    // quota file of a map for the current month
    //----------------------------------------------
    private File getQuotaFile (String name) {
        String period = new SimpleDateFormat ("yyyyMM", Locale.US).format (new Date ());
        return new File (getApplicationPath () + File.separator + "quotas", name + "-" + period + ".quota");
    }

    public int getConsumedQuotaByMap (String name) {
        File file = getQuotaFile (name);
        if (!file.exists ())
            return 0;

        try {
            BufferedReader reader = new BufferedReader (new FileReader (file));
            String value = reader.readLine ();
            reader.close ();
            return Integer.parseInt (value.trim ());
        }
        catch (Exception err) {
            Log.e (TAG, "getConsumedQuotaByMap Exception:" + err.getMessage ());
        }
        return 0;
    }

    public boolean setConsumedQuotaByMap (String name, int value) {
        try {
            File file = getQuotaFile (name);
            file.getParentFile ().mkdirs ();

            FileWriter writer = new FileWriter (file);
            writer.write (value + "");
            writer.close ();
            return true;
        }
        catch (IOException err) {
            Log.e (TAG, "setConsumedQuotaByMap IOException:" + err.getMessage ());
        }
        return false;
    }

    //----------------------------------------------
    // remove the quota files of the past months
    //----------------------------------------------
    public void delPreviousQuotaFiles (String name) {
        File current = getQuotaFile (name);
        File[] files = current.getParentFile ().listFiles ();
        if (files == null)
            return;

        for (File file : files) {
            if (file.getName ().matches (Pattern.quote (name + "-") + "\\d+\\.quota")
                    && !file.getName ().equals (current.getName ())) {
                Log.d (TAG, "delPreviousQuotaFiles " + file.getName ());
                file.delete ();
            }
        }
    }
}
