/*
 * Robolectric tests of the plug-in's foreground actions: dialogs and toasts, preferences, screen
 * and orientation, power and battery settings, the task list, permissions, the serial number and
 * bug report, launching apps and review, images and remote JSON, and sharing. Each test instance
 * builds its own Host in a field and closes it in @After. exec requires exactly one OK callback
 * and unwraps its payload, while click presses a button on the latest dialog and returns whatever
 * then settles. Results are read back from Robolectric shadows of the system services and of the
 * activity.
 */
package ma.mapsPlugins.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.PowerManager;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import ma.mapsPlugins.host.Host;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAppTask;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ActionsTest {
    /**
     * JUnit builds a new instance for each test, so every test gets a fresh app that close tears
     * down.
     */
    private final Host host = new Host();
    private final Activity activity = host.activity();
    private final ShadowActivity shadow = shadowOf(activity);
    private final ShadowApplication app = shadowOf(activity.getApplication());

    @After
    public void close() {
        host.close();
    }

    /* the payload of the one final OK answer of an action */
    private String exec(String action, String args) {
        List<String> out = host.exec(action, args);
        assertEquals(out.toString(), 1, out.size());
        // The single URL must be a success callback with status 1 and keepCallback false. For
        // example, ...',true,1,["OK"],false); reduces to "OK" with its quotes.
        assertTrue(out.get(0), out.get(0).matches(".*',true,1,\\[.*\\],false\\);"));
        return out.get(0).replaceAll(".*',true,1,\\[(.*)\\],false\\);", "$1");
    }

    private String click(int button) {
        // The latest alert dialog is the one the last action opened, and its answer comes back
        // only after the click.
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        return host.settle().toString();
    }

    @Test
    public void dialogsAnswerOkOrCancel() {
        // alert sends nothing until a button is pressed; the positive button then answers OK.
        assertEquals("[]", host.exec("alert", "[\"Hello\",null]").toString());
        assertEquals("Alert By MA(true) ", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        assertTrue(click(AlertDialog.BUTTON_POSITIVE).contains("[\"OK\"]"));
        // A YesNo dialog with cancelButton answers CANCEL from its negative button.
        host.exec("jsonMessage", "[{\"title\":\"\",\"message\":\"Sure?\",\"cancelButton\":1,\"YesNo\":1}]");
        assertEquals("Sure?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        assertTrue(click(AlertDialog.BUTTON_NEGATIVE).contains("[\"CANCEL\"]"));
        host.exec("jsonMessage", "[{\"title\":\"ATTENTION\",\"message\":\"m\",\"cancelButton\":1}]");
        assertTrue(click(AlertDialog.BUTTON_POSITIVE).contains("[\"OK\"]"));
        assertEquals("1", exec("showToast", "[\"Saved\"]"));
        assertEquals("Saved", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void preferencesScreenAndOrientation() {
        // getPreferences answers the settings as a JSON string. Replacing escaped quotes with
        // single quotes keeps the comparison readable; speech_sensibility reads 15 by default and
        // 30 after it is set.
        String defaults = "\"{'fused':0,'speech_suspend':0,'speech_reload':0,'speech_mode_test':0,'speech_only_beep':0,'speech_sensibility':";
        assertEquals(defaults + "15}\"", exec("getPreferences", "[]").replace("\\\"", "'"));
        assertEquals("1", exec("setPreference", "[\"speech_sensibility\",30]"));
        assertEquals(defaults + "30}\"", exec("getPreferences", "[]").replace("\\\"", "'"));
        exec("setKeepScreenOn", "[]");
        assertTrue(host.webView.getView().getKeepScreenOn());
        exec("resetKeepScreenOn", "[]");
        assertTrue(!host.webView.getView().getKeepScreenOn());
        // setKeepOrientation locks portrait by default, and locks landscape once OrientationStart
        // is 2.
        exec("setKeepOrientation", "[]");
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
        exec("restorePortraitOrientation", "[]");
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, activity.getRequestedOrientation());
        exec("setPreference", "[\"OrientationStart\",2]");
        exec("setKeepOrientation", "[]");
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
        exec("setPortraitOrientation", "[]");
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
    }

    @Test
    public void powerBatteryAndTasks() {
        ShadowPowerManager power = shadowOf(activity.getSystemService(PowerManager.class));
        assertEquals("0", exec("isPowerSaveMode", "[]"));
        power.setIsPowerSaveMode(true);
        assertEquals("1", exec("isPowerSaveMode", "[]"));
        // While the app is not exempt from battery optimization, batterySetting opens the system
        // request screen and nothing else.
        host.exec("batterySetting", "[1]");
        assertEquals(android.provider.Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, shadow.getNextStartedActivity().getAction());
        assertNull(shadow.getNextStartedActivity());
        // Once the app is exempt and the vendor protect-apps activity exists, two calls open that
        // activity only once. The skipProtectedAppCheck flag stored in ProtectedApps prefs is what
        // stops the second call.
        ComponentName huawei = new ComponentName("com.huawei.systemmanager", "com.huawei.systemmanager.optimize.process.ProtectActivity");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(huawei);
        power.setIgnoringBatteryOptimizations(activity.getPackageName(), true);
        for (int i = 0; i < 2; i++)
            host.exec("batterySetting", "[1]");
        assertEquals(huawei, shadow.getNextStartedActivity().getComponent());
        assertNull(shadow.getNextStartedActivity());
        assertTrue(activity.getSharedPreferences("ProtectedApps", Context.MODE_PRIVATE).getBoolean("skipProtectedAppCheck", false));

        // The shadow ActivityManager hands out this one task, so exclusion from recents can be
        // read back from it.
        ActivityManager.AppTask task = ShadowAppTask.newInstance();
        shadowOf(activity.getSystemService(ActivityManager.class)).setAppTasks(List.of(task));
        host.exec("excludeFromTaskList", "[]");
        assertTrue(shadowOf(task).isExcludedFromRecents());
        host.exec("includeFromTaskList", "[]");
        assertTrue(!shadowOf(task).isExcludedFromRecents());
        // moveToBackground starts the home screen; moveToForeground needs the launcher entry
        // registered just before it.
        host.exec("moveToBackground", "[]");
        assertTrue(shadow.getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
        launcher(activity.getPackageName());
        host.exec("moveToForeground", "[]");
        assertEquals(activity.getPackageName(), shadow.getNextStartedActivity().getComponent().getPackageName());
    }

    /**
     * Registers a MAIN/LAUNCHER resolve limited to the package, naming its activity pkg + ".Main",
     * so launching by package name can find a component.
     */
    private void launcher(String pkg) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = pkg;
        info.activityInfo.name = pkg + ".Main";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(pkg), info);
    }

    @Test
    public void permissionsAndDetail() {
        // 403 marks a permission not granted. hasPermissions 1 only reports and asks for nothing,
        // while 2 answers 200.
        String none = "{\"location_background_permission\":403,\"location_permission\":403}";
        assertEquals(none, exec("hasPermissions", "[1]"));
        assertNull(shadow.getLastRequestedPermission());
        assertEquals("200", exec("hasPermissions", "[2]"));
        assertEquals(none, exec("checkPermissions", "[1]"));
        ShadowActivity.PermissionsRequest asked = shadow.getLastRequestedPermission();
        assertTrue(List.of(asked.requestedPermissions).contains(Manifest.permission.ACCESS_FINE_LOCATION));
        app.grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // A new int array holds only zeros, and 0 is PERMISSION_GRANTED, so every requested
        // permission is reported as granted. The plug-in then fires onRequestPermission with the
        // background permission still 403.
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[asked.requestedPermissions.length]);
        assertEquals("[javascript:mapsPlugin.fireEvent('onRequestPermission',{\"location_permission\":200,\"stockage_permission\":200,\"location_background_permission\":403});]", host.settle().toString());
        // showAppDetail answers 1 and asks for background location alone.
        assertEquals("1", exec("showAppDetail", "[]"));
        assertEquals(List.of(Manifest.permission.ACCESS_BACKGROUND_LOCATION), List.of(shadow.getLastRequestedPermission().requestedPermissions));
        app.grantPermissions(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        assertEquals("{\"location_background_permission\":200,\"location_permission\":200}", exec("checkPermissions", "[1]"));
    }

    @Test
    public void serialLaunchAndReview() {
        String serial = exec("getSerial", "[]");
        // The serial is 36 hex-and-dash characters in quotes and stays the same on a second call.
        assertTrue(serial, serial.matches("\"[0-9a-f-]{36}\""));
        assertEquals(serial, exec("getSerial", "[]"));
        assertEquals("1", exec("sendBugReport", "[]"));
        // The mail subject carries the serial without quotes, and the body includes the SDK level
        // the test runs on, 35.
        Intent mail = shadow.getNextStartedActivity();
        assertEquals("mailto:support%40bugreport.example", mail.getDataString());
        assertEquals("Bug report: " + serial.replace("\"", ""), mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains(": Build.VERSION : 35"));
        // For a package with no launcher, launchActivity answers -1 and opens the store details
        // page; once a launcher is registered it answers 1 and starts that activity.
        assertEquals("-1", exec("launchActivity", "[\"com.example.none\"]"));
        assertEquals("market://details?id=com.example.none", shadow.getNextStartedActivity().getDataString());
        launcher("com.example.other");
        assertEquals("1", exec("launchActivity", "[\"com.example.other\"]"));
        assertEquals("com.example.other.Main", shadow.getNextStartedActivity().getComponent().getClassName());
        // With the review service unbindable, review still answers 1 and only logs "Review failed
        // ".
        app.declareActionUnbindable("com.google.android.finsky.BIND_IN_APP_REVIEW_SERVICE");
        assertEquals("1", exec("review", "[0]"));
        assertTrue(ShadowLog.getLogsForTag("MapsPlugin").stream().anyMatch(l -> l.msg.equals("Review failed ")));
    }

    @Test
    public void imagesAndJson() throws Exception {
        File a = new File(activity.getCacheDir(), "a.jpg");
        File b = new File(activity.getCacheDir(), "b.jpg");
        Files.write(a.toPath(), new byte[] {1, 2, 3});
        Files.write(b.toPath(), new byte[] {4});
        // Three bytes encode as AQID and one byte as BA==. The data URL has a space after base64,
        // and its \n comes from the encoder's trailing line break; a missing file answers null.
        assertEquals("\"data:image\\/jpeg;base64, AQID\\n\"", exec("getDataImageFromFile", "[\"" + a + "\"]"));
        assertEquals("null", exec("getDataImageFromFile", "[\"/no/such.jpg\"]"));
        List<String> out = host.exec("getDataImageFromFiles", "[[\"" + a + "\",\"" + b + "\"]]");
        // getDataImageFromFiles may send several URLs, so they are joined and \/ is unescaped
        // before searching. The entry for a ends with true and the entry for b ends with false.
        String all = String.join("", out).replace("\\/", "/");
        assertTrue(all, all.contains(a + "\",\"data\":\"data:image/jpeg;base64, AQID\\n\"}],true)"));
        assertTrue(all, all.contains(b + "\",\"data\":\"data:image/jpeg;base64, BA==\\n\"}],false)"));
        try (MockWebServer server = new MockWebServer()) {
            // The server answers valid JSON first and then "<html>". The first request returns the
            // object, and the second fails with status 9.
            server.enqueue(new MockResponse().setBody("{\"name\":\"x\",\"n\":2}"));
            server.enqueue(new MockResponse().setBody("<html>"));
            String uri = "[{\"uri\":\"" + server.url("/data.json") + "\"}]";
            assertEquals("{\"name\":\"x\",\"n\":2}", exec("getJSONByUri", uri));
            assertTrue(host.exec("getJSONByUri", uri).get(0).contains(",false,9,"));
            assertEquals("/data.json", server.takeRequest().getPath());
        }
        // An empty uri also fails with status 9.
        assertTrue(host.exec("getJSONByUri", "[{\"uri\":\"\"}]").get(0).contains(",false,9,"));
    }

    @Test
    public void sharingAndReports() {
        assertEquals("\"OK\"", exec("sendMESSAGE", "[{\"title\":\"T\",\"message\":\"M\"}]"));
        // The started activity carries the send intent as EXTRA_INTENT, with the subject and text
        // taken from title and message.
        Intent send = shadow.getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("T", send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("M", send.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("[]", host.exec("sendSMS", "[{\"message\":\"S\"}]").toString());
        ShadowActivity.IntentForResult sms = shadow.getNextStartedActivityForResult();
        assertEquals("S", ((Intent) sms.intent.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra("sms_body"));
        // sendSMS answers only when the activity result arrives; RESULT_OK gives OK.
        shadow.callOnActivityResult(sms.requestCode, Activity.RESULT_OK, null);
        assertTrue(host.settle().toString().endsWith(",true,1,[\"OK\"],false);]"));
        assertEquals("1", exec("WriteError", "[\"a\",\"b\"]"));
        // WriteError answers 1, while WriteDebug and setDebug send no callback at all.
        assertEquals("[]", host.exec("WriteDebug", "[\"a\",\"b\"]").toString());
        assertEquals("[]", host.exec("setDebug", "[\"true\"]").toString());
    }
}
