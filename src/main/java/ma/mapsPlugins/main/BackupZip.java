/*
 * Backs up and restores the tracks in two steps. For a backup, backupMyGPXs writes a zip in the
 * cache folder, setFinalPathToExport records it, and createIntentSaveZIP opens the save picker.
 * onActivityResult then copies the zip to the chosen document. For a restore, chooseZIPFile opens
 * the open picker, and onActivityResult hands the picked uri to restoreZip. Results go back as
 * plugin.fireEvent events. The path and name to export are static, so they must be set before the
 * save picker answers.
 */
package ma.mapsPlugins.main;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONObject;

/*
 * Backup of the saved tracks (Tracks/*.gpx in the app's external files folder) with their
 * snapshots (snapshots/*.png) into one zip, and restore of such a zip.
 * BackupZip receives the results of its own pickers (like oAuth).
 */
public class BackupZip extends CordovaPlugin {
    private static final String TAG = "BackupZip";
    /**
     * These codes let onActivityResult tell which picker answered.
     */
    private static final int REQUEST_SAVE_ZIP = 23446;
    private static final int REQUEST_CHOOSE_ZIP = 23447;

    // MapsPlugin creates a new BackupZip for each action: the stop must reach the running one
    private static volatile boolean stopProcess = false;
    /**
     * Static, set through the static setFinalPathToExport and read by the instance that receives
     * the save picker's result.
     */
    private static Uri finalPathToExport = null;
    private static String finalNameToExport = null;

    private Context context;
    private MapsPlugin plugin;

    public BackupZip(Context context, CordovaInterface cordova, MapsPlugin plugin) {
        this.context = context;
        this.cordova = cordova;
        this.plugin = plugin;
    }

    /* Zips each track with its snapshot; returns null when the backup is stopped or fails */
    public File backupMyGPXs() {
        // Reset first, so a stop left over from an earlier run does not abort this one.
        stopProcess = false;
        File root = context.getExternalFilesDir(null);
        // The timestamp has second precision, so two backups in the same second share a name and
        // the second overwrites the first.
        String name = "Backup_" + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date()) + ".zip";
        File zipFile = new File(context.getCacheDir(), name);
        // listFiles gives null when the Tracks folder is missing; then no entry is added.
        File[] tracks = new File(root, "Tracks").listFiles();
        Log.d(TAG, "backupMyGPXs to " + zipFile);

        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(zipFile))) {
            if (tracks != null) {
                for (File gpxfile : tracks) {
                    if (!gpxfile.getName().endsWith(".gpx")) continue;
                    addToZip(zip, gpxfile, "Tracks/" + gpxfile.getName());
                    // For example, walk.gpx is paired with snapshots/walk.png, which is added only
                    // if that file exists.
                    File imgfile = new File(root, "snapshots" + File.separator + gpxfile.getName().replaceAll(".gpx$", "") + ".png");
                    if (imgfile.exists())
                        addToZip(zip, imgfile, "snapshots/" + imgfile.getName());
                    // The stop is checked only after a track's entries are written, so the track
                    // in progress is finished before the loop ends.
                    if (stopProcess) break;
                }
            }
        } catch (Exception e) {
            MapsPlugin.WriteError(TAG, "backupMyGPXs Exception " + e.getMessage());
            // A failure is treated like a stop: the partial zip is deleted and null is returned.
            stopProcess = true;
        }

        if (stopProcess) {
            Log.d(TAG, "backupMyGPXs aborted!");
            zipFile.delete();
            return null;
        }
        return zipFile;
    }

    private static void addToZip(ZipOutputStream zip, File file, String entryName) throws Exception {
        // The folder prefix in the entry name is what restoreZip matches ("Tracks/",
        // "snapshots/").
        zip.putNextEntry(new ZipEntry(entryName));
        try (InputStream in = new FileInputStream(file)) {
            copy(in, zip);
        }
        zip.closeEntry();
    }

    private static void copy(InputStream in, OutputStream out) throws Exception {
        byte[] buffer = new byte[8192];
        int len;
        // Ends when read returns -1 at end of stream.
        while ((len = in.read(buffer)) > 0)
            out.write(buffer, 0, len);
    }

    public void stopProcess() {
        Log.d(TAG, "stopProcess()");
        // Volatile, so the backup loop running on another thread sees the flag.
        stopProcess = true;
    }

    /* Remembers the zip to export (copied on the save picker's result); returns its final name */
    public static String setFinalPathToExport(Uri uri, String name) {
        finalPathToExport = uri;
        // The name always ends in one ".zip": "mine" gives "mine.zip", and "mine.zip" stays
        // "mine.zip".
        finalNameToExport = name.replaceAll(".zip$", "") + ".zip";
        return finalNameToExport;
    }

    /* Opens a system picker to choose where the backup zip is saved */
    public void createIntentSaveZIP() {
        Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("application/zip");
        // The suggested file name; it is null unless setFinalPathToExport was called first.
        intent.putExtra(Intent.EXTRA_TITLE, finalNameToExport);
        Log.d(TAG, "createIntentSaveZIP " + finalNameToExport);
        // Passing this plugin routes the result to its own onActivityResult with REQUEST_SAVE_ZIP.
        cordova.startActivityForResult(this, intent, REQUEST_SAVE_ZIP);
    }

    /* Opens a system picker to choose a backup zip to restore */
    public void chooseZIPFile() {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("application/zip");
        cordova.startActivityForResult(this, intent, REQUEST_CHOOSE_ZIP);
    }

    /* Writes the Tracks/ and snapshots/ entries of the zip into the app's folders */
    private JSONObject restoreZip(Uri uri) throws Exception {
        File root = context.getExternalFilesDir(null);
        int tracks = 0;
        int snapshots = 0;
        try (ZipInputStream zip = new ZipInputStream(context.getContentResolver().openInputStream(uri))) {
            ZipEntry entry;
            while ((entry = zip.getNextEntry()) != null) {
                String name = entry.getName();
                // Only .gpx under Tracks/ and .png under snapshots/ are written; other entries,
                // such as "other/a.gpx", are skipped.
                String folder = name.startsWith("Tracks/") && name.endsWith(".gpx") ? "Tracks"
                        : name.startsWith("snapshots/") && name.endsWith(".png") ? "snapshots" : null;
                if (folder == null) continue;
                // Only the last part of the entry name is kept, so "Tracks/sub/a.gpx" becomes
                // Tracks/a.gpx; an existing file with that name is overwritten.
                File dest = new File(root, folder + File.separator + new File(name).getName());
                // Creates the folder on a first restore, when it does not exist yet.
                dest.getParentFile().mkdirs();
                try (OutputStream out = new FileOutputStream(dest)) {
                    // Reading the ZipInputStream stops at the end of the current entry, so only
                    // that entry's bytes are copied.
                    copy(zip, out);
                }
                if (folder.equals("Tracks")) tracks++;
                else snapshots++;
            }
        }
        // A zip with no matching entry is reported as onErrorRestoreZip ("No track in this file").
        if (tracks + snapshots == 0) return null;
        return new JSONObject().put("tracks", tracks).put("snapshots", snapshots);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d(TAG, "onActivityResult requestCode=" + requestCode + " resultCode=" + resultCode);
        try {
            if (requestCode == REQUEST_SAVE_ZIP) {
                // A cancelled picker or a missing uri ends with onCancelSaveZip carrying the
                // result code.
                if (resultCode != Activity.RESULT_OK || data == null || data.getData() == null) {
                    plugin.fireEvent("onCancelSaveZip", new JSONObject().put("resultCode", resultCode));
                    return;
                }
                // Copies the cached zip recorded by setFinalPathToExport into the document the
                // user picked.
                try (InputStream in = new FileInputStream(finalPathToExport.getPath());
                     OutputStream out = context.getContentResolver().openOutputStream(data.getData())) {
                    copy(in, out);
                }
                plugin.fireEvent("onSaveSaveZip", new JSONObject().put("name", finalNameToExport).put("uri", data.getData().toString()));
            } else if (requestCode == REQUEST_CHOOSE_ZIP) {
                if (resultCode != Activity.RESULT_OK || data == null || data.getData() == null) {
                    plugin.fireEvent("cancelledChooseZipFile", new JSONObject());
                    return;
                }
                JSONObject result = restoreZip(data.getData());
                if (result != null)
                    plugin.fireEvent("onRestoreZip", result);
                else
                    plugin.fireEvent("onErrorRestoreZip", new JSONObject().put("message", "No track in this file"));
            }
        } catch (Exception e) {
            MapsPlugin.WriteError(TAG, "onActivityResult Exception " + e.getMessage());
            try {
                // A failure while saving fires onErrorSaveZip; any other failure fires
                // onErrorRestoreZip, carrying the exception message.
                plugin.fireEvent(requestCode == REQUEST_SAVE_ZIP ? "onErrorSaveZip" : "onErrorRestoreZip", new JSONObject().put("message", "" + e.getMessage()));
            } catch (Exception e2) {
            }
        }
    }
}
