/*
 * Robolectric tests of the background tracking service: starting and stopping it, which fixes are
 * kept and written to the current track and notification, the choice between gps and fused
 * providers under permission rules, unbinding when stopped before the connection, and how the
 * broadcast receiver turns intent extras into JavaScript events. The static helpers start and fix
 * are shared with SpeechTest. fix needs the service that start returns, and each fix advances the
 * main looper by one second before delivering a location.
 */
package ma.mapsPlugins.background;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import java.time.Duration;
import java.util.Date;
import java.util.List;

import ma.mapsPlugins.host.Host;
import ma.mapsPlugins.main.CurrentTrack;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class TrackingTest {
    /**
     * Every event URL the plug-in loads starts with this guard; tests append the callback name and
     * argument.
     */
    static final String JS = "javascript:if (TrackPosition) {TrackPosition.";
    final Application app = RuntimeEnvironment.getApplication();
    final LocationManager lm = app.getSystemService(LocationManager.class);

    /** startTracking, then Android delivers the started intent to the service the manager's bind created. */
    static BackgroundLocationService start(Host host, String follow) {
        host.exec("startTracking", "[" + follow + "]");
        // The service is reached through the plug-in's serviceManager field. Its onStartCommand is
        // called by hand with the next started intent, because the test environment does not
        // deliver that intent to the service.
        BackgroundLocationService service = ReflectionHelpers.getField(ReflectionHelpers.getField(host.plugin(), "serviceManager"), "service");
        service.onStartCommand(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService(), 0, 1);
        return service;
    }

    /** A fix from the provider; late: as if 3 s had passed since the last written point. */
    static List<String> fix(Host host, BackgroundLocationService service, double lat, double lng, double alt, boolean late) {
        // Resetting lastDate to the epoch makes the 3 s gap since the last written point count as
        // passed; without it a fix within 3 s is dropped.
        if (late)
            ReflectionHelpers.setField(ReflectionHelpers.getField(service, "backgroundTool"), "lastDate", new Date(0));
        Location l = new Location("gps");
        l.setLatitude(lat);
        l.setLongitude(lng);
        l.setAltitude(alt);
        l.setTime(System.currentTimeMillis());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // one fix a second
        // The elapsed-realtime stamp is read after idleFor, so each fix carries the advanced clock
        // and looks one second newer than the previous one.
        l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(LocationManager.class)).simulateLocation(l);
        return host.settle();
    }

    @Test
    public void startTrackingRecordsKeptFixesAndStopTrackingEndsTheService() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        try (Host host = new Host()) {
            BackgroundLocationService s = start(host, "{}");
            assertNotNull(shadowOf(s).getLastForegroundNotification());
            assertEquals(1, shadowOf(lm).getLocationUpdateListeners("gps").size());
            assertEquals(List.of(), fix(host, s, 45.0, 5.0, 100, false));     // first: seed only
            // 0.0002° north is about 22 m, and the fix is late, so it is written. Its event
            // carries lat, lng, alt and provider, with the whole longitude printed as 5.
            assertEquals(List.of(JS + "onTrackService({\"lat\":45.0002,\"lng\":5,\"alt\":100,\"provider\":\"gps\"});}"),
                    fix(host, s, 45.0002, 5.0, 100, true));
            assertEquals(List.of(), fix(host, s, 45.0004, 5.0, 0, false));    // altitude 0
            assertEquals(List.of(), fix(host, s, 45.00025, 5.0, 100, false)); // under 10 m
            assertEquals(List.of(), fix(host, s, 45.0004, 5.0, 100, false));  // under 3 s
            // A real 3.1 s sleep lets the next fix pass the 3 s gap without the lastDate reset.
            Thread.sleep(3100);
            // From the last written point at 45.0002, 0.0004° is about 44 m, which matches Dist:
            // 44m below; altitude 110.4 shows as 110m.
            assertEquals(1, fix(host, s, 45.0006, 5.0, 110.4, false).size());
            String text = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(1)
                    .extras.getCharSequence("android.text").toString();
            assertTrue(text, text.matches("Alt:110m, Dist: 44m, 00:00:\\d\\d"));
            String content = new CurrentTrack(app).getContent();
            String line = "<trkpt lat=\"45.000%d\" lon=\"5.0\"><ele>%s</ele><time>[-0-9T:]+Z</time></trkpt>\n";
            // The track starts with a segment break, then one trkpt per written fix. The format
            // fills in 2 and 6 after 45.000, giving 45.0002 at 100.0 and 45.0006 at 110.4.
            assertTrue(content, content.matches("</trkseg><trkseg>\n" + String.format(line + line, 2, "100.0", 6, "110.4")));
            assertEquals(2, BackgroundTool.getWayPoints(content).size());

            // Stopping answers OK, leaves the crash marker of the current track in place, stops
            // the service and removes every location listener.
            assertTrue(host.exec("stopTracking", "[]").get(0).contains(",true,1,"));
            assertTrue(new CurrentTrack(app).existCrash());
            assertNotNull(shadowOf(app).getNextStoppedService());
            assertEquals(0, shadowOf(lm).getLocationUpdateListeners().size());
        }
    }

    @Test
    public void serviceWithoutPermissionOrWithFusedSetting() {
        try (Host host = new Host()) {
            // The fused preference is set before start. Without permission the service only fires
            // onMissingPermissions(null) and registers no listener; once permission is granted, a
            // restart listens on the fused provider.
            host.exec("setPreference", "[\"fused\",1]");
            start(host, "{}");
            assertEquals(List.of(JS + "onMissingPermissions(null);}"), host.settle());
            assertEquals(0, shadowOf(lm).getLocationUpdateListeners().size());
            host.exec("stopTracking", "[]");
            shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
            start(host, "{}");
            assertEquals(1, shadowOf(lm).getLocationUpdateListeners("fused").size());
            host.exec("stopTracking", "[]");
        }
    }

    @Test
    public void stopTrackingBeforeTheServiceIsConnectedUnbinds() {
        try (Host host = new Host()) {
            // Both actions go to the plug-in manager with no settle between them, so stop arrives
            // before the service connection is made and still ends in one unbound connection.
            host.webView.getPluginManager().exec("MapsPlugin", "startTracking", "start", "[{}]");
            host.webView.getPluginManager().exec("MapsPlugin", "stopTracking", "stop", "[]");
            host.settle();
            assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
        }
    }

    /**
     * Extras are name/value pairs in order, so the count must be even; the action is the package
     * name plus .LOCATION_ACTION.
     */
    List<String> send(Host host, String... extras) {
        Intent intent = new Intent(app.getPackageName() + ".LOCATION_ACTION");
        for (int i = 0; i < extras.length; i += 2)
            intent.putExtra(extras[i], extras[i + 1]);
        app.sendBroadcast(intent);
        return host.settle();
    }

    @Test
    public void receiverFiresTheFirstExtraAsAJavaScriptLiteral() {
        try (Host host = new Host()) {
            // With an empty MISSING_PERMISSIONS and a speech value of [], the LOCATION_MESSAGE
            // value 12 is fired as a bare number.
            assertEquals(List.of(JS + "onTrackService(12);}"), send(host, "MISSING_PERMISSIONS", "", "LOCATIONS_SPEECH", "[]", "LOCATION_MESSAGE", "12"));
            assertEquals(List.of(JS + "onSpeechService({\"a\":\"\\u0025\"});}"), send(host, "MISSING_PERMISSIONS", "", "LOCATIONS_SPEECH", "{\"a\":\"%\"}"));
            assertEquals(List.of(JS + "onTrackService(\"a\\u0025\\u2028\");}"), send(host, "LOCATION_MESSAGE", "a%\u2028"));
            // "{a" does not parse as JSON, so it too is sent quoted.
            assertEquals(List.of(JS + "onTrackService(\"{a\");}"), send(host, "LOCATION_MESSAGE", "{a"));
        }
    }
}
