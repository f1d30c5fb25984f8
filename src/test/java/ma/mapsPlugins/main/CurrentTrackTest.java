/*
 * Exercises the current-track actions through the host, and CurrentTrack's follow-speech file
 * directly. Points are added, read back, closed into a GPX under Tracks and removed; a waypoint
 * list and a follow route are saved and read back. result() pulls the payload out of the last
 * reply line, so each check compares only the returned value.
 */
package ma.mapsPlugins.main;

import static org.junit.Assert.*;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import ma.mapsPlugins.background.BackgroundTool;
import ma.mapsPlugins.background.WayPoint;
import ma.mapsPlugins.host.Host;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CurrentTrackTest {
    /**
     * Keeps what sits between the brackets after the status flag and its one-digit code. For
     * example, a line ending ,true,1,["ok"],false); yields "ok" with its quotes. A line of any
     * other shape comes back unchanged.
     */
    static String result(List<String> out) {
        return out.get(out.size() - 1).replaceAll("^.*,(true|false),\\d,\\[(.*)\\],false\\);$", "$2");
    }

    @Test
    public void recordsAndClosesTheCurrentTrack() throws Exception {
        try (Host host = new Host()) {
            assertEquals("0", result(host.exec("CurrentTrackExist", "[]")));
            // A lat that is not a number is refused with the action name in the message and adds
            // no point, as the count of two below shows.
            assertEquals("\"Exception: CurrentTrackAddPoint\"", result(host.exec("CurrentTrackAddPoint", "[{\"lat\":\"x\"}]")));
            host.exec("CurrentTrackAddPoint", "[{\"lat\":45.1,\"lng\":5.7,\"alt\":210,\"provider\":\"gps\"}]");
            host.exec("CurrentTrackAddPoint", "[{\"lat\":45.2,\"lng\":5.8,\"alt\":220,\"provider\":\"gps\"}]");
            assertEquals("1", result(host.exec("CurrentTrackExist", "[]")));
            // The content comes back as a JSON string, so wrapping it in brackets lets JSONArray
            // unescape it.
            String content = new JSONArray("[" + result(host.exec("CurrentTrackContent", "[]")) + "]").getString(0);
            ArrayList<WayPoint> points = BackgroundTool.getWayPoints(content);
            assertEquals(2, points.size());
            assertEquals(5.8, points.get(1).lng, 0);
            // Each point is stamped with the time it was added, checked here to within five
            // seconds of now.
            assertTrue(Math.abs(points.get(1).date.getTime() - System.currentTimeMillis()) < 5000);

            // Stores Tracks/walk.gpx and returns its path; the angle brackets in the description
            // are escaped in the GPX.
            List<String> out = host.exec("CurrentTrackClose", "[\"walk\",0,\"a <nice> day\"]");
            String path = new JSONArray("[" + result(out) + "]").getString(0);
            assertEquals(new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "Tracks/walk.gpx").getPath(), path);
            // The event carries the path with its slashes escaped, the way JSON writes them.
            assertTrue(out.get(0), out.get(0).contains("fireEvent('onSaveSaveGPX',{\"uri\":\"" + path.replace("/", "\\/") + "\"})"));
            String gpx = CurrentTrack.getFileTextContent(new File(path));
            assertTrue(gpx, gpx.contains("<desc>a &lt;nice&gt; day</desc>") && gpx.trim().endsWith("</gpx>"));
            assertEquals(2, BackgroundTool.getWayPoints(gpx).size());
            // After a close there is no current track, so remove reports 0 until a new point is
            // added.
            assertEquals("0", result(host.exec("CurrentTrackExist", "[]")));
            assertEquals("0", result(host.exec("CurrentTrackRemove", "[]")));
            host.exec("CurrentTrackAddPoint", "[{\"lat\":45.1,\"lng\":5.7,\"alt\":210,\"provider\":\"gps\"}]");
            assertEquals("1", result(host.exec("CurrentTrackRemove", "[]")));
            assertEquals("0", result(host.exec("CurrentTrackExist", "[]")));
        }
    }

    @Test
    public void savesAndReadsTheWaypoints() {
        try (Host host = new Host()) {
            assertEquals("[]", result(host.exec("getWaypointsCurrentTrackFile", "[]")));
            String waypoints = "[{\"lat\":45.1,\"lng\":5.7,\"name\":\"hut\"}]";
            assertEquals("1", result(host.exec("saveWaypointsCurrentTrackFile", "[" + waypoints + "]")));
            assertEquals(waypoints, result(host.exec("getWaypointsCurrentTrackFile", "[]")));
        }
    }

    @Test
    public void followDataMakesUnitsAndTurnsGuidanceOn() throws Exception {
        // Built straight from the application, with no host. isSpeechTrack is static, so it
        // reflects the most recent save.
        CurrentTrack track = new CurrentTrack(RuntimeEnvironment.getApplication());
        String points = "[{\"lat\":1.5,\"lng\":2.5},{\"lat\":1.6,\"lng\":2.6},{\"lat\":1.7,\"lng\":2.7}]";
        assertTrue(track.SaveFollowSpeechFile(new JSONObject("{\"speech\":1,\"points\":" + points + ",\"waypoints\":[{\"lat\":1.6,\"lng\":2.6}]}")));
        assertTrue(CurrentTrack.isSpeechTrack);
        JSONArray units = track.getFollowPointsSpeechFile();
        // Three points make two units, each joining neighbouring points: unit 1 runs from the
        // second point (lat 1.6) to the third (lat 1.7).
        assertEquals(2, units.length());
        assertEquals(1.6, units.getJSONObject(1).getJSONObject("point1").getDouble("lat"), 0);
        assertEquals(1.7, units.getJSONObject(1).getJSONObject("point2").getDouble("lat"), 0);
        assertEquals(1, track.getFollowWaypointsSpeechFile().length());
        // A single point makes no unit, so the save fails, guidance turns off and the units are
        // emptied.
        assertFalse(track.SaveFollowSpeechFile(new JSONObject("{\"speech\":1,\"points\":[{\"lat\":1.5,\"lng\":2.5}]}")));
        assertFalse(CurrentTrack.isSpeechTrack);
        assertEquals(0, track.getFollowPointsSpeechFile().length());
        // With speech 0 the save also fails, and no waypoints remain afterwards.
        assertFalse(track.SaveFollowSpeechFile(new JSONObject("{\"speech\":0,\"points\":" + points + "}")));
        assertEquals(0, track.getFollowWaypointsSpeechFile().length());
    }
}
