/*
 * Drives the plug-in's zip backup and restore through a Robolectric host. Tracks and snapshots are
 * written under the app's external files folder, exportBackupZip and chooseZipFile are called by
 * action name, and the picker or share chooser the plug-in starts is answered by hand. Each check
 * compares folder contents as maps from path to text, so a backup is judged by what survives the
 * round trip rather than by the layout of the zip.
 */
package ma.mapsPlugins.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import ma.mapsPlugins.host.Host;
import org.apache.cordova.PluginManager;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class BackupZipTest {
    /**
     * JUnit builds a new instance for each test method, so each test gets its own host, which
     * close() shuts down after the test.
     */
    private final Host host = new Host();
    /**
     * Read after host is built, since field initialisers run in order; put and folders resolve
     * every path against this folder.
     */
    private final File root = host.activity().getExternalFilesDir(null);

    @After
    public void close() {
        host.close();
    }

    /**
     * Creates any missing parent folders, then writes the text. It returns the file so a test can
     * replace it, as stopAbortsTheRunningBackup does with a named pipe.
     */
    private File put(String path, String text) throws Exception {
        File file = new File(root, path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes());
        return file;
    }

    /**
     * Keys look like "Tracks/a.gpx" in a TreeMap, so two snapshots compare equal whatever order
     * the folders list in. Only plain files count, and both folders must exist, since listFiles
     * gives null for a missing one.
     */
    private Map<String, String> folders() throws Exception {
        Map<String, String> files = new TreeMap<>();
        for (String folder : new String[] {"Tracks", "snapshots"})
            for (File file : new File(root, folder).listFiles(File::isFile))
                files.put(folder + "/" + file.getName(), new String(Files.readAllBytes(file.toPath())));
        return files;
    }

    /**
     * Uses the same key shape as folders(), so an archive and the folders can be compared
     * directly.
     */
    private static Map<String, String> unzip(InputStream in) throws Exception {
        Map<String, String> entries = new TreeMap<>();
        try (ZipInputStream zip = new ZipInputStream(in)) {
            for (ZipEntry e; (e = zip.getNextEntry()) != null; )
                entries.put(e.getName(), new String(zip.readAllBytes()));
        }
        return entries;
    }

    /* Answers the picker the plug-in started, as the system does, with a place the content resolver serves */
    private String answer(String action, byte[] read, OutputStream written) {
        Uri picked = Uri.parse("content://picker/" + action);
        // Both streams are registered before the result is delivered, because the plug-in opens
        // the picked Uri while it handles the result.
        shadowOf(host.activity().getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(read));
        shadowOf(host.activity().getContentResolver()).registerOutputStream(picked, written);
        ShadowActivity.IntentForResult started = shadowOf(host.activity()).getNextStartedActivityForResult();
        // A picker started with the wrong action fails here, before it is answered.
        assertEquals(action, started.intent.getAction());
        shadowOf(host.activity()).callOnActivityResult(started.requestCode, Activity.RESULT_OK, new Intent().setData(picked));
        return host.settle().toString();
    }

    @Test
    public void backupToFileRestoresTracksAndSnapshots() throws Exception {
        put("Tracks/a.gpx", "<gpx>a</gpx>");
        put("snapshots/a.png", "A");
        put("Tracks/b.gpx", "<gpx>b</gpx>");
        put("snapshots/b.png", "B");
        // Taken before the extra files are added: notes.txt is not a .gpx and c.png has no track,
        // and the zip check below shows that neither is archived.
        Map<String, String> saved = folders();
        put("Tracks/notes.txt", "not a track");
        put("snapshots/c.png", "no track");
        String out = host.exec("exportBackupZip", "[{\"type\":\"file\"}]").toString();
        // The reply already says ok, while the zip still waits on the create-document picker.
        assertTrue(out, out.contains(",true,1,[\"ok\"],"));
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        // The create-document picker is only written to, so its read stream is empty and the
        // archive bytes collect in zip.
        out = answer(Intent.ACTION_CREATE_DOCUMENT, new byte[0], zip);
        assertTrue(out, out.contains("fireEvent('onSaveSaveZip',"));
        assertEquals(saved, unzip(new ByteArrayInputStream(zip.toByteArray())));

        // Empties both folders, so the restore has to rebuild them from the archive alone.
        for (String file : folders().keySet())
            new File(root, file).delete();
        host.exec("chooseZipFile", "[]");
        assertTrue(answer(Intent.ACTION_OPEN_DOCUMENT, zip.toByteArray(), null).contains("fireEvent('onRestoreZip',{\"tracks\":2,\"snapshots\":2});"));
        assertEquals(saved, folders());

        host.exec("chooseZipFile", "[]");
        // Bytes that are not a zip fire the error event and leave the restored files as they were.
        assertTrue(answer(Intent.ACTION_OPEN_DOCUMENT, "not a zip".getBytes(), null).contains("fireEvent('onErrorRestoreZip',"));
        assertEquals(saved, folders());
    }

    @Test
    public void backupByMailSharesTheZip() throws Exception {
        put("Tracks/a.gpx", "<gpx>a</gpx>");
        put("snapshots/a.png", "A");
        String out = host.exec("exportBackupZip", "[{\"type\":\"mail\"}]").toString();
        // A mail backup fires the save event with an empty name and shares straight away, with no
        // picker to answer.
        assertTrue(out, out.contains(",true,1,[\"ok\"],") && out.contains("fireEvent('onSaveSaveZip',{\"name\":\"\"})"));
        Intent chooser = shadowOf(host.activity()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The shared Uri sits inside the chooser's wrapped intent; its last path segment names the
        // zip under the app's files folder.
        Uri shared = chooser.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("ma.mapsPlugins.fileprovider", shared.getAuthority());
        assertEquals(folders(), unzip(new FileInputStream(new File(host.activity().getFilesDir(), shared.getLastPathSegment()))));
    }

    @Test
    public void stopAbortsTheRunningBackup() throws Exception {
        // The track becomes a named pipe. Reading it blocks until something writes, which holds
        // the backup mid-run while stop is sent.
        File fifo = put("Tracks/a.gpx", "");
        fifo.delete();
        new ProcessBuilder("mkfifo", fifo.getPath()).start().waitFor();
        PluginManager pm = host.webView.getPluginManager();
        ThreadPoolExecutor pool = (ThreadPoolExecutor) host.plugin().cordova.getThreadPool();
        pm.exec("MapsPlugin", "exportBackupZip", "backup", "[{\"type\":\"file\"}]");
        Thread watchdog = new Thread(() -> { // a backup that never reads the track fails the test, not hangs it
            try { Thread.sleep(60000); new FileInputStream(fifo).close(); } catch (Exception e) { }
        });
        watchdog.setDaemon(true);
        watchdog.start();
        try (FileOutputStream track = new FileOutputStream(fifo)) { // opens once the backup reads the track
            // The loop waits until one more pool task has completed after stop is sent, so
            // stopProcessZip has run before the track gets its byte.
            long done = pool.getCompletedTaskCount();
            pm.exec("MapsPlugin", "stopProcessZip", "stop", "[]");
            while (pool.getCompletedTaskCount() == done)
                Thread.sleep(5);
            // The byte, plus the close at the end of the block, lets the blocked read finish, so
            // the backup goes on to see the stop.
            track.write('a');
        }
        String out = host.settle().toString();
        assertTrue(out, out.contains("('backup',false,9,[\"Backup is aborted!\"],"));
        // The abort leaves no .zip behind in the cache folder.
        assertEquals(0, host.activity().getCacheDir().list((dir, name) -> name.endsWith(".zip")).length);
    }
}
