/*
 * Runs location tracking as a foreground service. Each fix from the GPS or fused provider (chosen
 * by the "fused" preference) goes to BackgroundTool.addPoint. When addPoint accepts it, the
 * service updates the ongoing notification and broadcasts the position inside the app. While
 * CurrentTrack.isSpeechTrack is on, it also checks the distance to the followed track and warns by
 * voice or beep. BackgroundTool is opened in onCreate and closed in onDestroy. The notification
 * builder is made in onStartCommand before updates are requested, so it exists before
 * onLocationChanged first runs.
 */
package ma.mapsPlugins.background;

import android.Manifest;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import ma.mapsPlugins.main.CurrentTrack;
import ma.mapsPlugins.main.MapsLocation;
import ma.mapsPlugins.main.Speak;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// **************************************************************************
// Foreground service: records the positions into the current track and
// speaks the guidance along the followed track
// **************************************************************************
public class BackgroundLocationService extends Service implements LocationListener {
    ////////////////////////////////////////////////////
    public static final String TAG = "BackgroundLocationService";
    ////////////////////////////////////////////////////
    private static final String CHANNEL_ID = "BackgroundLocationService";
    /**
     * One id serves both startForeground and the later notify calls, so each new text replaces the
     * ongoing notification instead of adding another one.
     */
    private static final int NOTIFICATION_ID = 1;
    /**
     * The request pairs this with a minimum distance of 0, so fixes keep coming up to once a
     * second even while the device stands still.
     */
    private static final long MIN_TIME_BETWEEN_UPDATES = 1000; // in ms
    ////////////////////////////////////////////////////
    private final IBinder binder = new LocalBinder();
    private LocationManager locationManager;
    private BackgroundTool backgroundTool;
    private Speak speak;
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Hands a client bound in the same process this very service object.
     */
    public class LocalBinder extends Binder {
        public BackgroundLocationService getServerInstance() {
            return BackgroundLocationService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG, "onCreate()");
        // Created here and closed in onDestroy, so it lives exactly as long as the service.
        backgroundTool = new BackgroundTool(this);
        speak = new Speak(this);
        locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
    }

    ////////////////////////////////////////////////////////////////////////////
    // started by LocationServiceManager: foreground, then location updates
    ////////////////////////////////////////////////////////////////////////////
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "onStartCommand()");
        // Notification channels exist only from Android O; IMPORTANCE_LOW shows the notification
        // without sound.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, getApplicationInfo().loadLabel(getPackageManager()), NotificationManager.IMPORTANCE_LOW);
            getSystemService(NotificationManager.class).createNotificationChannel(channel);
        }
        notificationBuilder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_menu_mylocation)
                .setContentTitle(getApplicationInfo().loadLabel(getPackageManager()))
                .setOngoing(true);
        // Goes foreground before checking the permission, so the service runs in the foreground
        // even when no update can be requested.
        startForeground(NOTIFICATION_ID, notificationBuilder.build());

        // Without fine location no updates are asked for; the notification stays and the app is
        // told through the MISSING_PERMISSIONS extra.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            Log.w(TAG, "no location permission");
            broadcast("MISSING_PERMISSIONS", "MISSING_PERMISSIONS");
        } else {
            // the same listener asked again replaces its previous request
            String provider = backgroundTool.getIntPreference("fused", 0) == 1 ? LocationManager.FUSED_PROVIDER : LocationManager.GPS_PROVIDER;
            Log.d(TAG, "requestLocationUpdates " + provider);
            // Passing the main looper delivers every callback, including the file reads of
            // speechGuidance, on the main thread.
            locationManager.requestLocationUpdates(provider, MIN_TIME_BETWEEN_UPDATES, 0, this, Looper.getMainLooper());
        }
        // After a kill the system recreates the service and calls this method again, which
        // requests updates anew.
        return START_STICKY;
    }

    ////////////////////////////////////////////////////////////////////////////
    // a new position
    ////////////////////////////////////////////////////////////////////////////
    @Override
    public void onLocationChanged(Location location) {
        // A point refused by addPoint stops everything else for this fix: no notification text, no
        // broadcast, no guidance.
        if (!backgroundTool.addPoint(location.getLatitude(), location.getLongitude(), location.getAltitude(), location.getProvider())) {
            return;
        }
        notificationBuilder.setContentText(backgroundTool.getNotificationMessage());
        getSystemService(NotificationManager.class).notify(NOTIFICATION_ID, notificationBuilder.build());
        try {
            broadcast("LOCATION_MESSAGE", MapsLocation.toJSON(location).toString());
            // Set by CurrentTrack.SaveFollowSpeechFile, only when speech is 1 and the followed
            // track has at least two points.
            if (CurrentTrack.isSpeechTrack) {
                speechGuidance(location.getLatitude(), location.getLongitude());
            }
        } catch (JSONException e) {
            Log.e(TAG, "Exception onLocationChanged " + e.getMessage());
        }
    }

    // Called on Android before 11, where LocationListener has no default for them
    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
        Log.d(TAG, "onStatusChanged " + provider + " " + status);
    }

    @Override
    public void onProviderEnabled(String provider) {
        Log.d(TAG, "onProviderEnabled " + provider);
    }

    @Override
    public void onProviderDisabled(String provider) {
        Log.d(TAG, "onProviderDisabled " + provider);
    }

    ////////////////////////////////////////////////////////////////////////////
    // warn when the position is off the followed track: farther than
    // speech_sensibility metres from all its units and waypoints
    ////////////////////////////////////////////////////////////////////////////
    private void speechGuidance(double lat, double lng) throws JSONException {
        // A value of 1 mutes the guidance while the recording goes on.
        if (backgroundTool.getIntPreference("speech_suspend", 0) == 1) {
            return;
        }
        JSONObject speechPoint = backgroundTool.getSpeechPoint();
        // Test mode takes effect only once a point has been saved; without one, the real fix is
        // used.
        if (backgroundTool.getIntPreference("speech_mode_test", 0) == 1 && speechPoint != null) {
            // the point saved by saveSpeechPoint stands for the position
            lat = speechPoint.getDouble("lat");
            lng = speechPoint.getDouble("lng");
        }
        // nearest point of the followed track and its distance
        double distance = Double.MAX_VALUE;
        // Stay 0 only when nothing is found, and that case returns before they are used.
        double nearestLat = 0;
        double nearestLng = 0;
        JSONArray units = backgroundTool.getFollowPointsSpeechFile();
        for (int i = 0; i < units.length(); i++) {
            JSONObject point1 = units.getJSONObject(i).getJSONObject("point1");
            JSONObject point2 = units.getJSONObject(i).getJSONObject("point2");
            double lat1 = point1.getDouble("lat"), lng1 = point1.getDouble("lng");
            double lat2 = point2.getDouble("lat"), lng2 = point2.getDouble("lng");
            // projection on the unit, longitudes shrunk by cos(latitude) to measure as metres do
            double cos = Math.cos(Math.toRadians(lat));
            double dx = (lng2 - lng1) * cos, dy = lat2 - lat1;
            double length = dx * dx + dy * dy;
            // When both ends are equal, length is 0 and t is set to 0 (point1), which avoids
            // dividing by zero. For example, with a unit from (0,0) to (0,0.001) and a position at
            // (0.0001,0.0005): dx=0.001, dy=0, t=0.5, so the nearest point is (0,0.0005).
            double t = length == 0 ? 0 : ((lng - lng1) * cos * dx + (lat - lat1) * dy) / length;
            // Clamping keeps the nearest point on the unit itself: t below 0 gives point1, t above
            // 1 gives point2.
            t = Math.max(0, Math.min(1, t));
            double unitLat = lat1 + t * (lat2 - lat1), unitLng = lng1 + t * (lng2 - lng1);
            // Haversine gives the real distance in metres; in the example above, 0.0001° of
            // latitude is about 11 m.
            double unitDistance = Haversine.distanceBetweenPoints(lat, lng, unitLat, unitLng);
            if (unitDistance < distance) {
                distance = unitDistance;
                nearestLat = unitLat;
                nearestLng = unitLng;
            }
        }
        // A position near a waypoint counts as on the track, even when it is far from every unit.
        JSONArray waypoints = backgroundTool.getFollowWaypointsSpeechFile();
        for (int i = 0; i < waypoints.length(); i++) {
            JSONObject waypoint = waypoints.getJSONObject(i);
            double waypointDistance = Haversine.distanceBetweenPoints(lat, lng, waypoint.getDouble("lat"), waypoint.getDouble("lng"));
            if (waypointDistance < distance) {
                distance = waypointDistance;
                nearestLat = waypoint.getDouble("lat");
                nearestLng = waypoint.getDouble("lng");
            }
        }
        // Stays silent when nothing was measured or when the distance is within speech_sensibility
        // (15 m by default). In the example, 11 m is silent, while 20 m would warn.
        if (distance == Double.MAX_VALUE || distance <= backgroundTool.getIntPreference("speech_sensibility", 15)) {
            return;
        }
        Log.d(TAG, "off the track " + distance);
        if (backgroundTool.getIntPreference("speech_only_beep", 0) == 1) {
            speak.playBeep(new JSONObject());
        } else {
            // Math.round turns 19.6 into 20 in the spoken sentence.
            speak.speak("ATTENTION. Vous êtes à " + Math.round(distance) + " mètres du tracé!");
        }
        // Sends the map both the position and its nearest point on the track, so the gap between
        // them can be shown.
        JSONObject found = new JSONObject();
        found.put("lat", lat);
        found.put("lng", lng);
        found.put("distance", Math.round(distance));
        found.put("nearestLat", nearestLat);
        found.put("nearestLng", nearestLng);
        broadcast("LOCATIONS_SPEECH", found.toString());
    }

    ////////////////////////////////////////////////////////////////////////////
    // send to LocationBroadcastReceiver
    ////////////////////////////////////////////////////////////////////////////
    private void broadcast(String extra, String value) {
        // Each broadcast carries a single extra, and its key (LOCATION_MESSAGE, LOCATIONS_SPEECH,
        // MISSING_PERMISSIONS) tells the kind of message; setPackage keeps delivery inside this
        // app.
        Intent intent = new Intent(getPackageName() + ".LOCATION_ACTION");
        intent.setPackage(getPackageName());
        intent.putExtra(extra, value);
        sendBroadcast(intent);
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy()");
        // Updates are stopped before BackgroundTool is closed, so no fix is handed to a closed
        // tool.
        locationManager.removeUpdates(this);
        backgroundTool.close();
        super.onDestroy();
    }
}
