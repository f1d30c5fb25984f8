/*
 * Runs plugin actions through Host under Robolectric and compares the javascript URLs it hands
 * back with the expected text. These URLs are Cordova callbackFromNative(id, success, status,
 * args, keepCallback) answers and mapsPlugin.fireEvent events. Fixes enter through the shadow
 * LocationManager and sensor readings through the shadow SensorManager. Each test ends by checking
 * that nothing more is emitted once the watch, the sight line or the host is stopped.
 */
package ma.mapsPlugins.main;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;

import java.util.List;

import ma.mapsPlugins.host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

@RunWith(RobolectricTestRunner.class)
public class LocationTest {
    /**
     * Status 1 is Cordova's OK and 9 is its ERROR; a final true keeps the callback open for more
     * results.
     */
    private static final String CB = "javascript:cordova.callbackFromNative('MapsPlugin";
    private static final String EV = "javascript:mapsPlugin.fireEvent('";

    private static Object service(String name) {
        return RuntimeEnvironment.getApplication().getSystemService(name);
    }

    private static ShadowLocationManager locations() {
        return shadowOf((LocationManager) service(Context.LOCATION_SERVICE));
    }

    /**
     * Simulates one GPS fix at the given latitude, with longitude 2.5 and altitude 100, and
     * returns what the plugin emitted for it.
     */
    private static List<String> fix(Host host, double lat) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(2.5);
        l.setAltitude(100);
        // The cast applies to lat before the multiply: latitude 41 gives 82 s and 42 gives 84 s.
        l.setElapsedRealtimeNanos((long) lat * 2_000_000_000L); // fixes 2 s apart: the watch asks one a second
        locations().simulateLocation(l);
        return host.settle();
    }

    @Test
    public void watchPositionSendsEachFixUntilClearWatch() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        try (Host host = new Host()) {
            assertEquals(List.of(), host.exec("watchPosition", "[]"));
            // Fixes at 41, 42 and 43 each arrive on the watch's callback 1, which stays open.
            for (int i = 1; i <= 3; i++)
                assertEquals(List.of(CB + "1',true,1,[{\"lat\":4" + i + ",\"lng\":2.5,\"alt\":100,\"provider\":\"gps\"}],true);"),
                        fix(host, 40 + i));
            // clearWatch answers on its own callback 2, and after it a fix must produce nothing.
            assertEquals(List.of(CB + "2',true,1,[1],false);"), host.exec("clearWatch", "[]"));
            assertEquals(List.of(), fix(host, 45));
        }
    }

    @Test
    public void watchPositionWithoutPermissionAnswersTheError() {
        try (Host host = new Host()) {
            // Without the permission, the watch fails at once with status 9 on a closed callback.
            assertEquals(List.of(CB + "1',false,9,[\"Location permissions has not been setted\"],false);"),
                    host.exec("watchPosition", "[]"));
            assertEquals(List.of(), fix(host, 45));
        }
    }

    @Test
    public void locationSwitchFiresEventsUntilDestroy() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Not in try-with-resources, because closing the host is the step under test.
        Host host = new Host();
        locations().setLocationEnabled(false);
        locations().setProviderEnabled(LocationManager.GPS_PROVIDER, false); // same switch, one event
        assertEquals(List.of(EV + "onLocationDisabled',{});"), host.settle());
        // While location is off the answer is 0; once it is back on the answer is 1.
        assertEquals(List.of(CB + "1',true,1,[0],false);"), host.exec("isLocationEnabled", "[]"));
        locations().setLocationEnabled(true);
        locations().setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        assertEquals(List.of(EV + "onLocationEnabled',{});"), host.settle());
        assertEquals(List.of(CB + "2',true,1,[1],false);"), host.exec("isLocationEnabled", "[]"));
        // The watch left running means close must end it as well as the switch listener, or the
        // disable event or the fix would show up in the last settle.
        host.exec("watchPosition", "[]");
        host.close();
        locations().setLocationEnabled(false);
        assertEquals(List.of(), fix(host, 45));
    }

    /**
     * Sends each value array as an event of the first sensor of the type, so that sensor must be
     * added beforehand or get(0) throws.
     */
    private static List<String> readings(Host host, int type, float[]... values) {
        ShadowSensorManager sensors = shadowOf((SensorManager) service(Context.SENSOR_SERVICE));
        for (float[] v : values)
            sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(sensors.getSensorList(type).get(0), v).build());
        return host.settle();
    }

    private static String sight(int bearing) {
        return EV + "onSightLine',{\"id\":\"map_1\",\"bearing\":" + bearing + "});";
    }

    @Test
    public void sightLineReportsTheHeadingUntilStopped() {
        ShadowSensorManager sensors = shadowOf((SensorManager) service(Context.SENSOR_SERVICE));
        sensors.addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        sensors.addSensor(ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD));
        int field = Sensor.TYPE_MAGNETIC_FIELD;
        try (Host host = new Host()) {
            // The id given here is echoed in every onSightLine event.
            host.exec("startSightLine", "[{\"id\":\"map_1\"}]");
            // the field alone gives no heading; then the device lies flat, top to the north
            assertEquals(List.of(), readings(host, field, new float[] {0, 20, -40}));
            // This accelerometer reading is combined with the field reading before it, and the
            // later field readings reuse it, giving one event each.
            assertEquals(List.of(sight(0)), readings(host, Sensor.TYPE_ACCELEROMETER, new float[] {0, 0, 9.8f}));
            // north on the device's -x: top to the east; on +x: west (-90 degrees wraps to 270)
            assertEquals(List.of(sight(90), sight(270), sight(180)),
                    readings(host, field, new float[] {-20, 0, -40}, new float[] {20, 0, -40}, new float[] {0, -20, -40}));
            host.exec("stopSightLine", "[]");
            // The reading that gave 90 before now gives nothing.
            assertEquals(List.of(), readings(host, field, new float[] {-20, 0, -40}));
        }
    }
}
