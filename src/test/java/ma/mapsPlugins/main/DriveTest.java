/*
 * Runs Google Drive sign-in and synchronisation against a local DriveServer, whose URL is set as
 * the DriveRootUrl preference. Sign-in is done by answering the sign-in screen with a built
 * account that is stored the way GMS keeps it, and the static sign-in state is wiped before and
 * after each test. Local files live under Tracks and snapshots, remote ones in drive.files, and
 * helpers list both as sorted name sets, so each sync outcome compares as a string. oAuth fires
 * its events from its own threads, so run() polls the host until the expected event appears.
 */
package ma.mapsPlugins.main;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.internal.Storage;
import com.google.android.gms.auth.api.signin.internal.zbn;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.api.Status;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Collections;
import java.util.TreeSet;

import ma.mapsPlugins.MyApp;
import ma.mapsPlugins.host.Host;
import ma.mapsPlugins.stubs.DriveServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class DriveTest {
    /**
     * CONNECTED is the start of every onAuthConnected call sent to the web view.
     */
    static final String EMAIL = "tester@example.com", CONNECTED = "javascript:mapsPlugin.fireEvent('onAuthConnected',";
    private DriveServer drive;
    private Host host;
    private File dir;

    /** GMS and oAuth keep the sign-in in statics that outlive each test's application. */
    private static void forgetSignIn() {
        ReflectionHelpers.setStaticField(zbn.class, "zbd", null);
        ReflectionHelpers.setStaticField(Storage.class, "zab", null);
        ReflectionHelpers.setStaticField(oAuth.class, "currentAccount", null);
    }

    @Before
    public void start() throws Exception {
        // Wiped before the host is built, so no account from an earlier test counts as signed in.
        forgetSignIn();
        drive = new DriveServer();
        host = new Host();
        // Set once the host exists and before any Drive action, so every request goes to the local
        // server.
        host.webView.getPreferences().set("DriveRootUrl", drive.url());
        dir = host.activity().getExternalFilesDir(null);
    }

    @After
    public void stop() {
        host.close();
        drive.stop();
        forgetSignIn();
    }

    /** Runs an action (none: null) and waits for the event that oAuth fires from its own threads. */
    private String run(String action, String args, String event) {
        // Keeps the action's output, then settles up to 100 more times until the event name
        // appears. If the event never comes, the loop stops after 100 rounds and the caller's
        // check sees text without it.
        StringBuilder out = new StringBuilder(action == null ? "" : String.join("\n", host.exec(action, args)));
        for (int i = 0; i < 100 && !out.toString().contains(event); i++) out.append(String.join("\n", host.settle()));
        return out.toString();
    }

    private String sync(boolean removeLocalFiles) {
        return run("synchronizeGDrive", "[" + removeLocalFiles + "]", "onDriveSynchronized");
    }

    private String isSigned() {
        // Cuts the first reply line down to the single digit returned with code 1.
        return host.exec("isSigned", "[]").get(0).replaceAll(".*,1,\\[(\\d)\\].*", "$1");
    }

    /** Answers Google's sign-in screen as its activity does: the account granted the scope and stored, or a cancel. */
    private String signIn(boolean ok) {
        return signIn(ok, ok ? Activity.RESULT_OK : Activity.RESULT_CANCELED);
    }

    private String signIn(boolean ok, int resultCode) {
        host.exec("startoAuth", "[]");
        ShadowActivity activity = shadowOf(host.activity());
        Intent request = activity.getNextStartedActivityForResult().intent;
        assertTrue(request.getComponent().getClassName().endsWith("SignInHubActivity"));
        // The answer carries a failure status by default; only a successful sign-in replaces it
        // with the account.
        Intent data = new Intent().putExtra("googleSignInStatus", new Status(12501));
        if (ok) {
            // The account is granted exactly oAuth.SCOPES and stored before the result is
            // delivered, so later lookups of the signed-in account find it.
            GoogleSignInAccount account = GoogleSignInAccount.zaa(null, null, EMAIL, null, null, null, null, 0L, EMAIL,
                    Collections.singleton(new Scope(oAuth.SCOPES)));
            store(account);
            data = new Intent().putExtra("googleSignInAccount", account);
        }
        activity.receiveResult(request, resultCode, data);
        return String.join("\n", host.settle());
    }

    private void store(GoogleSignInAccount account) {
        zbn.zbc(host.activity()).zbe(new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN).requestEmail()
                .requestScopes(new Scope(oAuth.SCOPES)).build(), account);
    }

    private void local(String... names) throws IOException {
        // Each file holds its own name as content; .png names go to snapshots and every other name
        // goes to Tracks.
        for (String name : names) write(new File(dir, (name.endsWith(".png") ? "snapshots/" : "Tracks/") + name), name);
    }

    private static void write(File file, String text) throws IOException {
        file.getParentFile().mkdirs();
        try (FileWriter writer = new FileWriter(file)) {
            writer.write(text);
        }
    }

    private TreeSet<String> local() {
        TreeSet<String> names = new TreeSet<>();
        for (String folder : new String[] {"Tracks", "snapshots"}) {
            // Both folders must exist here, since list() gives null for a missing one.
            Collections.addAll(names, new File(dir, folder).list());
        }
        return names;
    }

    /** A home folder of the app on Drive, with these files. */
    private String remote(String home, String... names) throws Exception {
        // With no home given, a new folder named MyApp.id() is made under appDataFolder. Each file
        // is then added into the home with its name as its content.
        if (home == null) home = drive.add(new JSONObject().put("name", MyApp.id()).put("parents", new JSONArray().put("appDataFolder"))
                .put("mimeType", "application/vnd.google-apps.folder"), null);
        for (String name : names) drive.add(new JSONObject().put("name", name).put("parents", new JSONArray().put(home)), name.getBytes());
        return home;
    }

    private TreeSet<String> remote() {
        TreeSet<String> names = new TreeSet<>();
        for (JSONObject file : drive.files.values()) {
            // Folders are skipped, so the set holds file names only.
            if (!file.optString("mimeType").endsWith("folder")) names.add(file.optString("name"));
        }
        return names;
    }

    @Test
    public void startoAuthAndIsSigned() {
        assertEquals("0", isSigned());
        // signed in before without the Drive scope: the sign-in screen is started again
        store(GoogleSignInAccount.fromAccount(new Account(EMAIL, "com.google")));
        assertEquals("1", isSigned());
        // Cordova cancels a request on its own when oAuth registers for the result: the swallowed first cancel
        String cancelled = CONNECTED + "{\"status\":2,\"message\":\"Requested activity has been cancelled\"});";
        assertEquals(cancelled, signIn(false));
        assertEquals(cancelled, signIn(false));
        // the screen answers a failure: its code
        assertTrue(signIn(false, Activity.RESULT_OK).matches("\\Q" + CONNECTED + "{\"message\":\\E.*\"code\":12501}\\);"));
        assertEquals(CONNECTED + "{\"status\":1,\"email\":\"" + EMAIL + "\"});", signIn(true));
        assertEquals("1", isSigned());
        // the stored account has the scope now: it connects at once
        assertEquals("[" + CONNECTED + "{\"status\":1,\"email\":\"" + EMAIL + "\"});]", host.exec("startoAuth", "[]").toString());
        assertNull(shadowOf(host.activity()).getNextStartedActivityForResult());
    }

    @Test
    public void synchronizeGDriveFirstThenLater() throws Exception {
        signIn(true);
        local("a.gpx", "a.png", "b.gpx", "b.png", "c.gpx");
        String home = remote(null, "r.gpx", "r.png");
        // Six files on Drive: the a and b pairs were pushed and r's two were already there. c.gpx
        // has no snapshot and stays local only.
        assertTrue(sync(false).contains("\"nbFilesInGoogleDrive\":6,\"status\":1"));
        assertEquals("[a.gpx, a.png, b.gpx, b.png, r.gpx, r.png]", remote().toString());
        assertEquals("[a.gpx, a.png, b.gpx, b.png, c.gpx, r.gpx, r.png]", local().toString());
        // The downloaded track holds the content remote() gave it, its own name.
        assertEquals("r.gpx", CurrentTrack.getFileTextContent(new File(dir, "Tracks/r.gpx")));
        // later: a pair gone from Drive is removed here, a file only on Drive is downloaded
        drive.files.values().removeIf(file -> file.optString("name").startsWith("a."));
        remote(home, "s.gpx");
        // Five files on Drive: a's pair was removed here too and s.gpx was downloaded, while c.gpx
        // is still not pushed.
        assertTrue(sync(false).contains("\"nbFilesInGoogleDrive\":5,\"status\":1"));
        assertEquals("[b.gpx, b.png, c.gpx, r.gpx, r.png, s.gpx]", local().toString());
        assertEquals("[b.gpx, b.png, r.gpx, r.png, s.gpx]", remote().toString());
    }

    @Test
    public void synchronizeGDriveRemovingLocalFiles() throws Exception {
        signIn(true);
        local("a.gpx", "a.png", "c.gpx");
        remote(null, "r.gpx", "r.png");
        // With true, the local files missing from Drive are dropped, so both sides end up holding
        // r's pair only.
        assertTrue(sync(true).contains("\"nbFilesInGoogleDrive\":2,\"status\":1"));
        assertEquals("[r.gpx, r.png]", remote().toString());
        assertEquals("[r.gpx, r.png]", local().toString());
    }

    @Test
    public void signOutKeepsOrCleansDrive() throws Exception {
        signIn(true);
        local("a.gpx", "a.png");
        sync(false);
        // With false, Drive's files are kept: no cleaning event fires and the pair stays remote.
        String out = run("signOut", "[false]", "onAuthDisconnected");
        assertTrue(out, out.contains("onAuthDisconnected',{\"status\":1}") && !out.contains("onDriveCleaning"));
        assertEquals("0", isSigned());
        assertEquals("[a.gpx, a.png]", remote().toString());
        // signed out, the next sync is a first one again: the pair is pushed back, not removed,
        // into a home folder looked up again (another account's Drive has none)
        drive.files.clear();
        signIn(true);
        assertTrue(sync(false).contains("\"nbFilesInGoogleDrive\":2,\"status\":1"));
        // The cleared Drive had no home folder, so a new one named MyApp.id() was created.
        assertTrue(drive.files.values().stream().anyMatch(file -> file.optString("name").equals(MyApp.id())));
        // With true, Drive is cleaned as well: both events fire and no files are left remote.
        out = run("signOut", "[true]", "onDriveCleaning");
        assertTrue(out, out.contains("onAuthDisconnected',{\"status\":1}") && out.matches("(?s).*onDriveCleaning',\\{[^}]*\"status\":1}.*"));
        assertEquals("[]", remote().toString());
        assertEquals("0", isSigned());
    }

    @Test
    public void todoActionsPushAndDelete() throws Exception {
        oAuth drive = ReflectionHelpers.getStaticField(MapsPlugin.class, "oAuth");
        File todo = new File(dir, "GoogleDriveTodo");
        drive.saveActionInTodo("push", "b", true);
        assertFalse(todo.exists());
        signIn(true);
        sync(false);
        // A name with a quote and a backslash; the checks below show the pair reaches Drive under
        // exactly this name.
        String name = "it's a\\b";
        local(name + ".gpx", name + ".png", "b.gpx", "b.png");
        drive.saveActionInTodo("push", name, true);
        // Polls only, with no action: saveActionInTodo already started the push, and the event
        // reports 2 files on Drive.
        assertTrue(run(null, null, "onDriveUpdated").contains("\"nbFilesInGoogleDrive\":2,\"status\":1"));
        assertEquals("[" + name + ".gpx, " + name + ".png]", remote().toString());
        assertEquals("", CurrentTrack.getFileTextContent(todo));
        // blank and short lines are skipped; a delete spares files changed after it
        write(todo, "\nshort\n2000-01-01T00:00:00.000Z push b\n2000-01-01T00:00:00.000Z delete " + name + "\n");
        drive.sync();
        assertTrue(run(null, null, "onDriveUpdated").contains("\"nbFilesInGoogleDrive\":4,\"status\":1"));
        // The push of b is applied, but the delete is older than the files' change, so the pair
        // stays: 4 files remote.
        assertEquals("[b.gpx, b.png, " + name + ".gpx, " + name + ".png]", remote().toString());
        // Only the two dated lines were consumed; the blank and short lines are left as they were.
        assertEquals("\nshort\n", CurrentTrack.getFileTextContent(todo));
        // A fresh delete is newer than the files, so this one removes the pair from Drive.
        drive.saveActionInTodo("delete", name, true);
        assertTrue(run(null, null, "onDriveUpdated").contains("\"nbFilesInGoogleDrive\":2,\"status\":1"));
        assertEquals("[b.gpx, b.png]", remote().toString());
        // pushed then deleted, both before the sync: Drive keeps the track's own time, older than the delete
        local("x.gpx", "x.png");
        new File(dir, "Tracks/x.gpx").setLastModified(946684800000L);
        new File(dir, "snapshots/x.png").setLastModified(946684800000L);
        write(todo, "2001-01-01T00:00:00.000Z push x\n2002-01-01T00:00:00.000Z delete x\n");
        drive.sync();
        run(null, null, "onDriveUpdated");
        // Neither file of x is left on Drive.
        assertEquals("[b.gpx, b.png]", remote().toString());
    }

    @Test
    public void synchronizeGDriveFailures() throws Exception {
        signIn(true);
        remote(null);
        // Two home folders with the same name exist, and the sync ends with status 0 and its
        // failure message.
        remote(null);
        assertTrue(sync(false).contains("\"status\":0,\"message\":\"Could not synchronized\""));
        drive.files.clear();
        drive.stop();
        File todo = new File(dir, "GoogleDriveTodo");
        write(todo, "2000-01-01T00:00:00.000Z push b\n");
        assertTrue(sync(false).contains("\"message\":\"could not deal last update\",\"status\":0"));
        // kept for a later sync
        assertEquals("2000-01-01T00:00:00.000Z push b\n", CurrentTrack.getFileTextContent(todo));
    }
}
