package ma.mapsPlugins.main;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

import org.apache.cordova.CordovaInterface;

// **************************************************************************
// Serial of this installation: made once, then kept in the app's preferences
// (sent with the bug reports and asked by the JavaScript with getSerial).
// **************************************************************************
public class MASerial {
    private static final String PREFS_NAME = "MASerial";
    private static final String KEY_SERIAL = "serial";

    private final CordovaInterface cordova;

    public MASerial(CordovaInterface cordova) {
        this.cordova = cordova;
    }

    public String getSerial() {
        SharedPreferences prefs = cordova.getContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String serial = prefs.getString(KEY_SERIAL, null);
        if (serial == null) {
            serial = UUID.randomUUID().toString();
            prefs.edit().putString(KEY_SERIAL, serial).commit();
        }
        return serial;
    }
}
