/*
 * Keeps an in-memory list of track points, seeded at construction by parsing the GPX text that
 * CurrentTrack returns, and filters new GPS fixes before passing them on. addPoint drops a fix
 * unless it lies at least 10 m from the last kept fix, appends it to the list, rebuilds the
 * notification text from distance() and duration(), and hands it to CurrentTrack as JSON only when
 * 3 s have passed since the last hand-off. distance() and duration() both read that same list. The
 * other methods delegate to CurrentTrack or read and write integer settings kept as one JSON
 * string in SharedPreferences.
 */
package ma.mapsPlugins.background;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ma.mapsPlugins.main.CurrentTrack;
import ma.mapsPlugins.main.Speak;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// **************************************************************************
// This class calculate Duration,Distance and others.
// **************************************************************************
public class BackgroundTool {
    ////////////////////////////////////////////////////
    public static final String TAG           = "BackgroundTool";
    ////////////////////////////////////////////////////
    private final double       CURRENTTRACK_DISTANCE_BEFORE_SAVE_POINT             = 10;  // in meters

    /**
     * Starts at construction time, so the first hand-off to CurrentTrack can happen no sooner than
     * 3000 ms after the object is created; addPoint moves it forward after each hand-off.
     */
    private Date lastDate = new Date(); // to avoid saving point too often (1 per 3 seconds.)
    private final long CURRENTTRACK_MILLI_SECONDS_BEFORE_SAVE_POINT = 3000;  // in ms

    /**
     * Shared by addPoint, distance() and duration(); close() sets it to null, so addPoint and
     * distance() must not be called after close().
     */
    private ArrayList<WayPoint> points = null;
    /**
     * Null until addPoint appends its first point, then holds the text built for the latest
     * appended point.
     */
    private String message = null;
    private Speak currentSpeak;
    private CurrentTrack currentTrack;
    private Context context;
    private String DISTANCE = "Dist:";

    public BackgroundTool(Context mContext) {
        this.context = mContext;
        // A new instance always has points null here, so this block always runs: it creates the
        // speech and track helpers and rebuilds the list from the stored GPX text.
        if (points == null) {
            currentSpeak = new Speak(mContext);
            currentTrack = new CurrentTrack(mContext);
            points = getWayPoints(currentTrack.getContent());
        }
        /////////////////////////////
        // localisation
        /////////////////////////////
        if (Locale.getDefault().toString().startsWith("fr"))
            DISTANCE = "Dist:";
        else if (Locale.getDefault().toString().startsWith("es"))
            DISTANCE = "Dist:";
        else if (Locale.getDefault().toString().startsWith("it"))
            DISTANCE = "Dist:";
        else if (Locale.getDefault().toString().startsWith("de"))
            DISTANCE = "Dist:";

    }

    /**
     * Releases the point list; the helpers created in the constructor stay in place.
     */
    public void close() {
        points = null;
    }

    ////////////////////////////////////////////////////////////////////////////
    // exist crash file
    ////////////////////////////////////////////////////////////////////////////
    public Boolean existCrash() {
        return currentTrack.existCrash();
    }

    public void AddPointEmpty() {
        currentTrack.AddPointEmpty();
    }

    ////////////////////////////////////////////////////////////////////////////
    // return TRUE if one point exist in currentTrack
    ////////////////////////////////////////////////////////////////////////////
    public Boolean Exist() {
        return currentTrack.Exist();
    }

    /////////////////////////////////////////////////////////////////////////////
    // add point to file
    /////////////////////////////////////////////////////////////////////////////
    public Boolean addPoint(double latitude, double longitude, double altitude, String GPSMode) {
        WayPoint newPoint = new WayPoint();
        newPoint.alt  = altitude;
        newPoint.lat  = latitude;
        newPoint.lng  = longitude;
        // Each kept point is stamped with the time it arrives, and duration() measures between
        // these stamps.
        newPoint.date = new Date();

        // The first fix after construction only becomes the reference point and is not appended,
        // even when the list already holds points parsed from the stored track.
        if (previousPoint == null) {
            // first point (null): only remember it
            previousPoint = newPoint;
            return false;
        } else if (altitude == 0.0) {
            // points with altitude 0 are ignored
            return false;
        } else if (Haversine.distanceBetweenPoints(previousPoint.lat,previousPoint.lng,newPoint.lat,newPoint.lng) < CURRENTTRACK_DISTANCE_BEFORE_SAVE_POINT) {
            // the distance between 2 points is too small, don't do anything => exit!
            return false;
        } else {
            ////////////////////////////////////////
            // add new point because distance >= CURRENTTRACK_DISTANCE_BEFORE_SAVE_POINT
            ////////////////////////////////////////
            points.add(newPoint);
            // The reference moves only when a point is kept, so slow movement adds up until it
            // reaches 10 m from the last kept fix.
            previousPoint = newPoint;
            // Altitude is non-zero here, so the else branch covers negative altitudes; e.g. 123.6
            // m, a total of 1250 m and 300000 ms give "Alt:124m, Dist: 1.25km, 00:05:00".
            if (altitude > 0) {
                message = "Alt:" + Math.round(altitude) + "m, " + DISTANCE + " " + this.distance() + ", " + duration();
            } else {
                message = DISTANCE + " " + this.distance() + ", " + duration();
            }
            // Any failure from speech or JSON building is logged and swallowed, and the method
            // still returns true because the point is already in the list.
            try {
                // pour le crash...
                if (currentTrack.existCrash()  && CurrentTrack.isSpeechTrack==true) {
                    currentSpeak.speak("ATTENTION. Guidage sonore arrêté! Vous devez relancer l'application!");
                }
                JSONObject data = new JSONObject();
                data.put("lat", latitude);
                data.put("lng", longitude);
                data.put("alt", altitude);
                data.put("provider", GPSMode);
                Date currentDate = new Date();
                // Throttles hand-offs: a kept fix that arrives 2500 ms after the last save returns
                // false here, although it was already appended and the message updated.
                long millis = currentDate.getTime() - lastDate.getTime();
                if (millis<CURRENTTRACK_MILLI_SECONDS_BEFORE_SAVE_POINT) {
                    Log.d("BackgroundLocation", "Point ignored ");
                    return false;
                }

                // Reset only after the time check passes, so the 3000 ms window counts from the
                // last fix actually passed to CurrentTrack.
                lastDate = new Date();
                currentTrack.AddPoint(data);
            } catch (Exception e) {
                Log.d("BackgroundLocation", "Exception" + e.getMessage());
            }
            return true;
            ////////////////////////////////////////
        }
    }
    /**
     * Read by callers after addPoint; it may be null if no point has been appended yet.
     */
    public String getNotificationMessage() {
        return message;
    }

    ////////////////////////////////////////////////////////////////////////////
    // return JSON bring units from speech point file
    // 1 unit = point1,point2,
    ////////////////////////////////////////////////////////////////////////////
    public JSONArray getFollowPointsSpeechFile() {
        return currentTrack.getFollowPointsSpeechFile();
    }
        ////////////////////////////////////////////////////////////////////////////
    // return JSON bring units from speech point file
    // 1 unit = point1,point2,
    ////////////////////////////////////////////////////////////////////////////
    public JSONArray getFollowWaypointsSpeechFile() {
        return currentTrack.getFollowWaypointsSpeechFile();
    }


    public JSONObject getSpeechPoint() {
        return currentTrack.getSpeechTestPoint();
    }

    ////////////////////////////////////////////////////////////////////////////
    // return duration between first and last points
    ////////////////////////////////////////////////////////////////////////////
    public String duration() {
        try {
            long diff;
            // Measures from the first to the last list entry, so points parsed from the stored
            // track count toward the elapsed time.
            if (points.size() >= 2) {
                WayPoint point1 = points.get(0);
                WayPoint point2 = points.get(points.size() - 1);
                diff = point2.date.getTime() - point1.date.getTime();
            } else {
                // With fewer than two points the two timestamps are taken back to back, so the
                // result is at or very near zero and formats as 00:00:00.
                diff = new Date().getTime() - new Date().getTime();
            }

            // Formatting the difference as a UTC time of day turns milliseconds into a clock
            // reading, e.g. 3723000 ms gives 01:02:03; HH only runs up to 23, so durations of 24 h
            // or more wrap around.
            SimpleDateFormat format = new SimpleDateFormat("HH:mm:ss");
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            String time = format.format(diff);
            return time;
        } catch (Exception e) {
            Log.d("BackgroundLocation", "Exception" + e.getMessage());
        }
        // Reached only when something in the try block throws, for example when points has been
        // set to null by close().
        return "00:00:00";
    }
    ///////////////////////////////////////////////////
    // last point kept in the track
    ///////////////////////////////////////////////////
    private WayPoint previousPoint;

    ////////////////////////////////////////////////////////////////////////////
    // save an int value in the JSON stored in preferences
    ////////////////////////////////////////////////////////////////////////////
    public  void setIntPreference(String key, int value) {
        // All settings live in one JSON string stored under a key of the same name as the
        // preferences file; when nothing is stored yet the default JSON is loaded, so the first
        // write also saves those default entries.
        try {
            SharedPreferences prefs     = context.getSharedPreferences("pref_location_mode", Context.MODE_PRIVATE);
            String jsonValue            = prefs.getString("pref_location_mode", "{\"fused\": 0,\"speech_suspend\":0,\"speech_reload\":0,\"speech_mode_test\": 0,\"speech_only_beep\":0,\"speech_sensibility\":15}");
            JSONObject jsonObject       = new JSONObject(jsonValue);

            if (jsonObject.has(key)) {
                jsonObject.remove(key);
            }
            jsonObject.put(key,value);

            SharedPreferences.Editor editor = prefs.edit();
            // Stored with an indent of 3, which getIntPreference parses back without trouble.
            editor.putString("pref_location_mode", jsonObject.toString(3));
            // apply() writes in the background, but a getIntPreference call made right after
            // already sees the new value.
            editor.apply();
            Log.d(TAG, "config saved "+jsonObject.toString(3));

        } catch (JSONException e) {
            // On unparsable stored JSON the new value is not saved at all.
            Log.e(TAG, "Exception "+ e.getStackTrace());
        }
    }




    ////////////////////////////////////////////////////////////////////////////
    // read an int value from the JSON stored in preferences
    ////////////////////////////////////////////////////////////////////////////
    public int getIntPreference(String key,int defaut) {
        // Returns defaut when the key is missing, the stored JSON can't be parsed, or the value
        // can't be read as an int; keys present in the built-in default JSON, such as
        // speech_sensibility, return 15 before any save instead of defaut.
        try {
            SharedPreferences prefs     = context.getSharedPreferences("pref_location_mode", Context.MODE_PRIVATE);
            String jsonValue            = prefs.getString("pref_location_mode", "{\"fused\": 0,\"speech_suspend\":0,\"speech_reload\":0,\"speech_mode_test\": 0,\"speech_only_beep\":0,\"speech_sensibility\":15}");
            JSONObject jsonObject       = new JSONObject(jsonValue);
            if (jsonObject.has(key)) {
                return jsonObject.getInt(key);
            }
        } catch (JSONException e) {
            Log.e(TAG, "Exception "+ e.getStackTrace());
        }
        return defaut;
    }

    ////////////////////////////////////////////////////////////////////////////
    // parse the track points (lat, lon, time) of a GPX content
    ////////////////////////////////////////////////////////////////////////////
    public static ArrayList<WayPoint> getWayPoints(String currentTrack) {
        // Without DOTALL the dot never crosses a line break, so a track point is found only when
        // its opening and closing tags sit on one line; the greedy .+ joins several points on the
        // same line into one match.
        Pattern pattern = Pattern.compile("<trkpt (.+)</trkpt>");
        // Only values with a decimal point match, so lat="45" is skipped while lat="45.0" is read.
        Pattern patternLatLng = Pattern.compile("(\\w+)=\"(-?\\d+\\.\\d+)\"");
        Pattern patternDateTime = Pattern.compile("<time>(\\S+)</time>");

        Matcher matcher = pattern.matcher(currentTrack);
        ArrayList<WayPoint> points = new ArrayList<>();
        WayPoint currentPoint = new WayPoint();
        while (matcher.find()) {
            String trkpt = matcher.group(1);
            // Counts the lat and lon attributes found in this match; a point is added only when
            // this reaches 2 and its time parses.
            int counter = 0;
            Matcher matcherLatLng = patternLatLng.matcher(trkpt);
            while (matcherLatLng.find()) {
                if (matcherLatLng.group(1).equals("lat")) {
                    currentPoint.lat = Double.valueOf(matcherLatLng.group(2));
                    counter++;
                }
                if (matcherLatLng.group(1).equals("lon")) {
                    currentPoint.lng = Double.valueOf(matcherLatLng.group(2));
                    counter++;
                }
            }
            Matcher matcherDatetime = patternDateTime.matcher(trkpt);
            if (matcherDatetime.find()) {
                try {
                    // The Z is matched as plain text, so times are read in the device's default
                    // time zone rather than UTC; duration() only uses differences between them.
                    SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.getDefault());
                    currentPoint.date = formatter.parse(matcherDatetime.group(1));
                    if (counter==2) {
                        points.add(currentPoint);
                        currentPoint = new WayPoint();
                    }
                } catch (ParseException e) {
                    Log.d("BackgroundLocation", "ParseException " + e.getMessage());
                }
            }
        }
        Log.d("BackgroundLocation","getWayPoints()"+points.size());
        return points;
    }

    ////////////////////////////////////////////////////////////////////////////
    // parse lat/lon pairs of a string
    ////////////////////////////////////////////////////////////////////////////
    public static ArrayList<WayPoint> getWayPointsLatLng(String waypointString) {
        // Scans the whole string for lat and lon attributes in any surrounding text, e.g.
        // lat="1.5" lon="2.5" lat="3.0" lon="4.0" yields two points.
        Pattern patternLatLng = Pattern.compile("(\\w+)=\"(-?\\d+\\.\\d+)\"");
        Matcher matcherLatLng = patternLatLng.matcher(waypointString);

        ArrayList<WayPoint> waypoints = new ArrayList<>();
        WayPoint currentPoint = new WayPoint();
        // counts the values found for the current point
        int counter = 0;
        while (matcherLatLng.find()) {
            if (matcherLatLng.group(1).equals("lat")) {
                currentPoint.lat = Double.valueOf(matcherLatLng.group(2));
                System.out.println("lat:"+currentPoint.lat);
                counter++;
            }
            if (matcherLatLng.group(1).equals("lon")) {
                currentPoint.lng = Double.valueOf(matcherLatLng.group(2));
                counter++;
            }
            if (counter==2) {
                waypoints.add(currentPoint);
                currentPoint = new WayPoint();
                // The counter is reset after each pair, so the next two matching attributes start
                // a new point; unlike getWayPoints no time is read.
                counter = 0;
            }

        }
        Log.d("BackgroundLocation","getWayPoints()"+waypoints.size());
        return waypoints;
    }


    ////////////////////////////////////////////////////////////////////////////
    // total distance of the track, formatted in m or km
    ////////////////////////////////////////////////////////////////////////////
    public String distance() {
        // Sums the Haversine legs between consecutive list points in their stored order; an empty
        // or single-point list gives "0m".
        WayPoint lastPoint = null;
        double distanceFromLastPoint = 0;
        for (WayPoint point : this.points) {
            if (lastPoint!=null) {
                distanceFromLastPoint += Haversine.distanceBetweenPoints(lastPoint.lat,lastPoint.lng,point.lat,point.lng);
            }
            lastPoint = point;
        }
        // Above 10 km one decimal is kept: 12345 m becomes round(123.45) / 10 = 12.3 km.
        if (distanceFromLastPoint>10000) {
            distanceFromLastPoint = Math.round(distanceFromLastPoint / 100.0) / 10.0;
            return Double.toString(distanceFromLastPoint)+"km";
        } else if (distanceFromLastPoint>1000) {
            // From just above 1 km to 10 km two decimals are kept: 1234 m becomes round(123.4) /
            // 100 = 1.23 km.
            distanceFromLastPoint = Math.round(distanceFromLastPoint / 10.0) / 100.0;
            return Double.toString(distanceFromLastPoint)+"km";
        } else {
            // Up to 1000 m whole metres are shown, so exactly 1000 m reads "1000m".
            long rounded = Math.round(distanceFromLastPoint);
            return Long.toString(rounded)+"m";
        }

    }
}
