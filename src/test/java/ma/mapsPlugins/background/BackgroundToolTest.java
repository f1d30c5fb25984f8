/*
 * Robolectric tests of BackgroundTool's waypoint parsing and of its distance and duration text.
 * tool builds a BackgroundTool on the test application and injects a waypoint list into its
 * private points field by reflection, so distance and duration are checked without recording a
 * track.
 */
package ma.mapsPlugins.background;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class BackgroundToolTest {
    static BackgroundTool tool(ArrayList<WayPoint> points) {
        BackgroundTool tool = new BackgroundTool(RuntimeEnvironment.getApplication());
        ReflectionHelpers.setField(tool, "points", points);
        return tool;
    }

    static String distance(String latLng) {
        return tool(BackgroundTool.getWayPointsLatLng(latLng)).distance();
    }

    @Test
    public void gpxAndLatLngParsing() {
        // Points 2 to 4 are expected to be dropped: the second has no time, the third has no lon
        // and the fourth has an unreadable time. The fifth shows that attribute order does not
        // matter.
        ArrayList<WayPoint> p = BackgroundTool.getWayPoints(
                "<trkpt lat=\"45.5\" lon=\"5.5\"><ele>1.0</ele><time>2024-01-01T10:00:00Z</time></trkpt>\n"
                + "<trkpt lat=\"46.5\" lon=\"6.5\"><ele>1.0</ele></trkpt>\n"
                + "<trkpt lat=\"47.5\"><time>2024-01-01T10:30:00Z</time></trkpt>\n"
                + "<trkpt lat=\"48.5\" lon=\"8.5\"><time>bad</time></trkpt>\n"
                + "<trkpt lon=\"-9.5\" lat=\"-49.5\"><time>2024-01-01T11:02:05Z</time></trkpt>\n");
        assertEquals(2, p.size());
        assertEquals(45.5, p.get(0).lat, 0);
        assertEquals(-49.5, p.get(1).lat, 0);
        assertEquals(-9.5, p.get(1).lng, 0);
        // 10:00:00 to 11:02:05 is 3600 + 120 + 5 = 3725 s, which is 3,725,000 ms.
        assertEquals(3725000, p.get(1).date.getTime() - p.get(0).date.getTime());

        // Each lat is paired with a lon in either order; ele is ignored, and the trailing lat with
        // no lon yields no point.
        p = BackgroundTool.getWayPointsLatLng("lat=\"1.5\" lon=\"2.5\" ele=\"9.5\" lon=\"-3.5\" lat=\"-4.5\" lat=\"7.5\"");
        assertEquals(2, p.size());
        assertEquals(2.5, p.get(0).lng, 0);
        assertEquals(-4.5, p.get(1).lat, 0);
        assertEquals(-3.5, p.get(1).lng, 0);
    }

    @Test
    public void distanceAndDurationFormatting() {
        // 0.1 degree of latitude is about 11.1 km; two 0.005-degree steps give 1.11km, and 0.001
        // degree gives 111m.
        assertEquals("11.1km", distance("lat=\"45.0\" lon=\"5.0\" lat=\"45.1\" lon=\"5.0\""));
        assertEquals("1.11km", distance("lat=\"45.0\" lon=\"5.0\" lat=\"45.005\" lon=\"5.0\" lat=\"45.01\" lon=\"5.0\""));
        assertEquals("111m", distance("lat=\"45.0\" lon=\"5.0\" lat=\"45.001\" lon=\"5.0\""));
        assertEquals("0m", distance(""));

        ArrayList<WayPoint> p = BackgroundTool.getWayPoints(
                "<trkpt lat=\"45.0\" lon=\"5.0\"><time>2024-01-01T10:00:00Z</time></trkpt>\n"
                + "<trkpt lat=\"45.1\" lon=\"5.0\"><time>2024-01-01T10:20:00Z</time></trkpt>\n"
                + "<trkpt lat=\"45.2\" lon=\"5.0\"><time>2024-01-01T11:02:05Z</time></trkpt>\n");
        assertEquals("01:02:05", tool(p).duration());
        // With a single point left, the expected duration is zero.
        p.subList(1, 3).clear();
        assertEquals("00:00:00", tool(p).duration());
    }
}
