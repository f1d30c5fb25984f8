/*
 * Tests how GPX files are opened, read, chosen, saved and exported. The Docs ContentProvider,
 * under authority docs, serves the pickers' documents from a folder. Each test registers streams
 * for the Uris the plug-in will read or write through Robolectric's content resolver shadow, runs
 * an action, answers the picker it started, and checks the event line and the bytes written.
 * Before each test the folder is reset, FileProvider's cached roots are cleared and a primary
 * storage volume is added with the docs folder as its directory.
 */
package ma.mapsPlugins.main;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Process;
import android.os.storage.StorageManager;
import android.provider.DocumentsContract;

import java.io.File;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import androidx.core.content.FileProvider;

import ma.mapsPlugins.host.Host;

import org.apache.cordova.CordovaInterfaceImpl;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.StorageVolumeBuilder;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class GpxTest {
    /** The system pickers' documents, served from a folder ("_data" given when withData). */
    public static class Docs extends ContentProvider {
        /**
         * Static, so the provider instance Robolectric creates and the tests share one folder and
         * one flag.
         */
        static File dir;
        static boolean withData;
        public boolean onCreate() { return true; }
        public String getType(Uri u) { return "application/gpx+xml"; }
        public Uri insert(Uri u, ContentValues v) { return null; }
        public int delete(Uri u, String s, String[] a) { return 0; }
        public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
        public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
            MatrixCursor c = new MatrixCursor(new String[] {"_data"});
            // A single row whose _data holds the path of the Uri's last segment inside dir when
            // withData is set, or null otherwise; the tests use both.
            c.addRow(new Object[] {withData ? new File(dir, u.getLastPathSegment()).getPath() : null});
            return c;
        }
        /** DocumentsContract.createDocument in a tree */
        public Bundle call(String method, String arg, Bundle in) {
            Bundle out = new Bundle();
            // Returns the tree document Uri for the requested display name. Nothing is written
            // here; the bytes go to the stream registered for that Uri.
            out.putParcelable("uri", DocumentsContract.buildDocumentUriUsingTree(in.getParcelable("uri"), in.getString("_display_name")));
            return out;
        }
    }

    /**
     * One waypoint and a two-point segment; saved and copied bytes are compared with this exact
     * text.
     */
    static final String GPX = "<?xml version=\"1.0\"?>\n<gpx><wpt lat=\"45.3\" lon=\"5.9\"><name>hut</name></wpt><trk><trkseg>\n"
            + "<trkpt lat=\"45.1\" lon=\"5.7\"><ele>200.0</ele><time>2024-05-01T10:00:00Z</time></trkpt>\n"
            + "<trkpt lat=\"45.2\" lon=\"5.8\"><ele>210.0</ele><time>2024-05-01T10:01:00Z</time></trkpt>\n</trkseg></trk></gpx>\n";

    @Before
    public void docs() {
        Docs.dir = new File(RuntimeEnvironment.getApplication().getFilesDir(), "docs");
        Docs.dir.mkdirs();
        // Reset for each test, since the flag is static and some tests turn it on.
        Docs.withData = false;
        // Registered as docs, the authority of the Uris that DocumentsContract builds below.
        Robolectric.setupContentProvider(Docs.class, "docs");
        // FileProvider keeps the roots of an earlier test's app folders
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(StorageManager.class)).addStorageVolume(
                new StorageVolumeBuilder("primary", Docs.dir, "Phone", Process.myUserHandle(), "mounted").setIsPrimary(true).build());
    }

    static ShadowContentResolver resolver() {
        return shadowOf(RuntimeEnvironment.getApplication().getContentResolver());
    }

    /** a document of the picker's provider, its stream registered (the test JVM cannot close provider file descriptors) */
    static Uri doc(String id, String content) throws Exception {
        Files.write(new File(Docs.dir, id).toPath(), content.getBytes());
        Uri uri = DocumentsContract.buildDocumentUri("docs", id);
        // The supplier makes a fresh stream for each open, so the same Uri can be read more than
        // once.
        resolver().registerInputStreamSupplier(uri, () -> new ByteArrayInputStream(content.getBytes()));
        return uri;
    }

    static ByteArrayOutputStream written(Uri uri) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        resolver().registerOutputStream(uri, out);
        return out;
    }

    static String text(String path) throws Exception {
        return new String(Files.readAllBytes(new File(path).toPath()));
    }

    static String last(List<String> out) {
        return out.get(out.size() - 1);
    }

    /** answers the picker the plug-in started, as the system does */
    static List<String> answer(Host host, int resultCode, Uri uri) {
        ShadowActivity activity = shadowOf(host.activity());
        ShadowActivity.IntentForResult started = activity.getNextStartedActivityForResult();
        // receiveResult matches the started intent to its request code, so the plug-in's own
        // callback receives the Uri.
        activity.receiveResult(started.intent, resultCode, new Intent().setData(uri));
        return host.settle();
    }

    @Test
    public void opensTheAppWithAContentUri() throws Exception {
        try (Host host = new Host(new Intent(Intent.ACTION_VIEW, doc("a.gpx", GPX)))) {
            String url = last(host.exec("openedFilesOnLoad", "[]"));
            // With no _data, the GPX is copied into a local import-<number>.0.gpx file and given
            // as a file: URL; the regex pulls out the path and unescapes its slashes.
            String path = url.replaceAll(".*\"url\":\"file:(.*import-\\d+\\.0\\.gpx)\".*", "$1").replace("\\/", "/");
            assertEquals(GPX, text(path));
        }
        try (Host host = new Host(new Intent(Intent.ACTION_VIEW, doc("b.gpx", "<gpx><trk>")))) {
            // With this incomplete text, the content Uri itself is returned and no copy is made.
            assertTrue(last(host.exec("openedFilesOnLoad", "[]")).contains("\"url\":\"content:\\/\\/docs\\/document\\/b.gpx\""));
        }
        Docs.withData = true;
        try (Host host = new Host(new Intent(Intent.ACTION_VIEW, doc("c.gpx", GPX)))) {
            // With _data, the file's own path is returned.
            assertTrue(last(host.exec("openedFilesOnLoad", "[]")).contains("\"url\":\"" + new File(Docs.dir, "c.gpx").getPath().replace("/", "\\/") + "\""));
        }
    }

    @Test
    public void choosesAFile() throws Exception {
        Docs.withData = true;
        try (Host host = new Host()) {
            host.exec("chooseFile", "[]");
            String path = new File(Docs.dir, "a.gpx").getPath().replace("/", "\\/");
            String out = last(answer(host, Activity.RESULT_OK, doc("a.gpx", GPX)));
            // filename and path both hold the real path, while data keeps the content Uri.
            assertTrue(out, out.contains("\"filename\":\"" + path + "\",\"path\":\"" + path + "\"") && out.contains("\"data\":\"content:\\/\\/docs\\/document\\/a.gpx\""));
            host.exec("chooseFile", "[]");
            assertEquals("javascript:mapsPlugin.fireEvent('cancelledChooseFile',{});", last(answer(host, Activity.RESULT_CANCELED, null)));
        }
    }

    @Test
    public void readsAndSavesContentFileAndPathUris() throws Exception {
        try (Host host = new Host()) {
            Uri uri = doc("a.gpx", GPX);
            String json = "[\"" + GPX.replace("\"", "\\\"").replace("\n", "\\n") + "\"]";
            String file = new File(Docs.dir, "a.gpx").getPath();
            for (String source : new String[] {uri.toString(), "file://" + file, file})
                assertTrue(last(host.exec("getGPXContent", "[\"" + source + "\"]")).contains(json.replace("/", "\\/")));
            // A missing file is not an error: the reply succeeds with null.
            assertTrue(last(host.exec("getGPXContent", "[\"/none.gpx\"]")).contains(",true,1,[null],"));
            // Copies the document into Tracks under the given name plus .gpx.
            String saved = last(host.exec("SaveContentUriToGPX", "[\"" + uri + "\",\"mine\"]"));
            assertEquals(GPX, text(new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "Tracks/mine.gpx").getPath()));
            assertTrue(saved, saved.contains("Tracks\\/mine.gpx"));
        }
    }

    /**
     * The escaped prefix of documents created in the docs root tree, as it appears in event JSON.
     */
    static final String TREE = "content:\\/\\/docs\\/tree\\/root\\/document\\/";

    static Uri tree() {
        return DocumentsContract.buildTreeDocumentUri("docs", "root");
    }

    @Test
    public void exportsAFileByMailAndThroughBothPickers() throws Exception {
        try (Host host = new Host()) {
            File source = new File(Docs.dir, "walk.gpx");
            Files.write(source.toPath(), GPX.getBytes());
            String mail = "[{\"type\":\"mail\",\"uri\":\"" + source.getPath() + "\"}]", file = mail.replace("mail", "file");
            List<String> out = host.exec("exportFile", mail);
            assertTrue(out.get(0), out.get(0).contains("fireEvent('onSaveSaveGPX',{\"type\":\"mail\""));
            Intent chooser = shadowOf(host.activity()).getNextStartedActivity();
            // Mail shares the file through the FileProvider authority, under its files root.
            assertEquals("content://ma.mapsPlugins.fileprovider/files/walk.gpx", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(Intent.EXTRA_STREAM).toString());

            host.exec("exportFile", file);
            // Registered before the answer: the tree answer makes Docs.call create walk.gpx inside
            // the tree, and the copy is written to that document.
            ByteArrayOutputStream copy = written(DocumentsContract.buildDocumentUriUsingTree(tree(), "walk.gpx"));
            assertEquals("javascript:mapsPlugin.fireEvent('onSaveSaveGPX',{\"uri\":\"" + TREE + "walk.gpx\"});", last(answer(host, Activity.RESULT_OK, tree())));
            assertEquals(GPX, copy.toString());

            Uri created = DocumentsContract.buildDocumentUri("docs", "copy.gpx");
            copy = written(created);
            CordovaInterfaceImpl cordova = ReflectionHelpers.getField(host.activity(), "cordovaInterface");
            host.exec("exportFile", file);
            // Delivered through Cordova's interface with a plain document Uri rather than a tree,
            // so the copy goes straight into that document.
            cordova.onActivityResult(1535, Activity.RESULT_OK, new Intent().setData(created));
            assertTrue(last(host.settle()).contains("onSaveSaveGPX',{\"uri\":\"content:\\/\\/docs\\/document\\/copy.gpx\"}"));
            assertEquals(GPX, copy.toString());

            host.exec("exportFile", file);
            // A cancel reports its result code, 0.
            assertEquals("javascript:mapsPlugin.fireEvent('onCancelSaveGPX',{\"resultCode\":0});", last(answer(host, Activity.RESULT_CANCELED, null)));
            host.exec("exportFile", file);
            // A tree under an unknown authority ends in the error event with a null payload.
            assertEquals("javascript:mapsPlugin.fireEvent('onErrorSaveGPX',null);", last(answer(host, Activity.RESULT_OK, DocumentsContract.buildTreeDocumentUri("none", "root"))));
            // A missing source fails at once with code 9, before any picker is started.
            assertTrue(last(host.exec("exportFile", "[{\"type\":\"file\",\"uri\":\"/no.gpx\"}]")).contains(",false,9,[\"File doesnot exist!\"]"));
        }
    }

    @Test
    public void savesEditedAndClosedTracks() throws Exception {
        try (Host host = new Host()) {
            // With type file and selectPlaceTrackFilename 0, the content is saved in Tracks under
            // filename; further down, 1 starts the tree picker and type mail shares instead.
            String edited = "[{\"type\":\"file\",\"selectPlaceTrackFilename\":0,\"filename\":\"edited\",\"content\":" + JSONObject.quote(GPX) + "}]";
            String path = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "Tracks/edited.gpx").getPath();
            List<String> out = host.exec("TrackEditorSave", edited);
            assertTrue(out.get(0), out.get(0).contains("onSaveSaveGPX',{\"uri\":\"" + path.replace("/", "\\/") + "\"}"));
            assertEquals(GPX, text(path));
            // A direct save starts no activity.
            assertNull(shadowOf(host.activity()).getNextStartedActivity());

            host.exec("TrackEditorSave", edited.replace("\"file\"", "\"mail\""));
            assertTrue(shadowOf(host.activity()).getNextStartedActivity().toString().contains("CHOOSER"));
            host.exec("TrackEditorSave", edited.replace("\"selectPlaceTrackFilename\":0", "\"selectPlaceTrackFilename\":1"));
            ByteArrayOutputStream copy = written(DocumentsContract.buildDocumentUriUsingTree(tree(), "edited.gpx"));
            answer(host, Activity.RESULT_OK, tree());
            assertEquals(GPX, copy.toString());
            // With no filename and no content, the reply is an empty string.
            assertTrue(last(host.exec("TrackEditorSave", "[{\"type\":\"file\",\"selectPlaceTrackFilename\":0}]")).contains(",true,1,[\"\"]"));

            host.exec("CurrentTrackAddPoint", "[{\"lat\":45.1,\"lng\":5.7,\"alt\":210,\"provider\":\"gps\"}]");
            // With 1 as the second argument, closing starts the tree picker, which the answer
            // below fulfils by creating walk.gpx.
            host.exec("CurrentTrackClose", "[\"walk\",1,\"d\"]");
            copy = written(DocumentsContract.buildDocumentUriUsingTree(tree(), "walk.gpx"));
            answer(host, Activity.RESULT_OK, tree());
            // The copy matches the GPX that the close stored in Tracks next to edited.gpx.
            assertEquals(text(path.replace("edited", "walk")), copy.toString());
        }
    }
}
