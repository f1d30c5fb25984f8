package ma.mapsPlugins.main;

import android.content.Context;
import android.net.Uri;

import java.io.File;

import org.apache.cordova.CordovaInterface;

// SKELETON: to be written for real
public class BackupZip {
    public BackupZip(Context context, CordovaInterface cordova, MapsPlugin plugin) { }
    public File backupMyGPXs() { throw new UnsupportedOperationException("TODO"); }
    public void stopProcess() { throw new UnsupportedOperationException("TODO"); }
    public static String setFinalPathToExport(Uri uri, String name) { throw new UnsupportedOperationException("TODO"); }
    public void createIntentSaveZIP() { throw new UnsupportedOperationException("TODO"); }
    public void chooseZIPFile() { throw new UnsupportedOperationException("TODO"); }
}
