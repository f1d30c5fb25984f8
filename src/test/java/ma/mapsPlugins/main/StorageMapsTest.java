/*
 * Exercises the storage actions through Host: reading the maps folder, counting and deleting tile
 * files by prefix, moving them to and from a simulated SD card, clearing the cache and storing
 * quotas. Each test writes files straight into the maps folder and runs an action. It then checks
 * both the JSON answer, pulled out of the emitted callbacks, and what is left on disk.
 */
package ma.mapsPlugins.main;

import static org.junit.Assert.*;

import java.io.File;
import java.util.*;

import ma.mapsPlugins.host.Host;

import org.json.*;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.*;
import org.robolectric.shadows.ShadowContextImpl;

@RunWith(RobolectricTestRunner.class)
public class StorageMapsTest {
    private Host host;
    /**
     * The external files dir plus maps, where the plugin is expected to keep the tile files.
     */
    private File maps;

    /** An SD card beside the internal storage. */
    @Implements(className = "android.app.ContextImpl")
    public static class WithCard extends ShadowContextImpl {
        @Implementation
        protected File[] getExternalFilesDirs(String type) {
            File dir = getExternalFilesDir(type);
            // The card is the same path with external-files swapped for card, so the tests find it
            // with the same replace.
            return new File[] {dir, new File(dir.getPath().replace("external-files", "card"))};
        }
    }

    @Before
    public void start() {
        host = new Host();
        maps = new File(host.activity().getExternalFilesDir(null), "maps");
    }

    @After
    public void stop() {
        host.close();
    }

    /** Each result: 'id',true,1,[answer] */
    private List<String> results(List<String> urls) {
        List<String> out = new ArrayList<>();
        // One URL may carry several callbacks, so each is split out. A piece that starts with a
        // quote is an answer and is cut after its last ']': 'MapsPlugin1',true,1,[1],false);
        // becomes 'MapsPlugin1',true,1,[1].
        for (String url : urls)
            for (String s : url.split("callbackFromNative\\("))
                if (s.startsWith("'"))
                    out.add(s.substring(0, s.lastIndexOf(']') + 1));
        return out;
    }

    /** The answer of the last result (first item of an array). */
    private Object exec(String action, String args) throws Exception {
        List<String> out = results(host.exec(action, args));
        // Throws when the action emitted no answer, since get(-1) is out of range.
        String last = out.get(out.size() - 1);
        // The first '[' opens the args array, because the id, flag and status hold none; [[100,1]]
        // gives 100 after the unwrap below.
        Object o = new JSONArray(last.substring(last.indexOf('['))).get(0);
        return o instanceof JSONArray ? ((JSONArray) o).get(0) : o;
    }

    private static void files(File dir, String... names) throws Exception {
        for (String name : names)
            java.nio.file.Files.write(new File(dir, name).toPath(), name.getBytes());
    }

    @Test
    public void getExternalStorageAndTransfertToAbsentCard() throws Exception {
        JSONObject r = (JSONObject) exec("getExternalStorage", "[]");
        assertEquals(maps.getPath(), r.getString("getStorageMapsCurrent"));
        assertFalse(r.getBoolean("isSavedOnSDCard") || r.getBoolean("withExterneSDCard"));
        files(maps, "osm-1-1-1.map");
        // Without a card the move reports not present and status 0, and the file stays.
        assertEquals("{\"SDCard_status\":\"not present\",\"status\":0}", exec("transfertFiles", "[1]").toString());
        assertEquals(1, maps.list().length);
    }

    @Test
    public void getInfoFilesByPrefix() throws Exception {
        files(maps, "osm-1-1-1.map", "osm-1-2-1.map", "ign-1-1-1.map", "notes");
        JSONObject r = (JSONObject) exec("getInfoFiles", "[]");
        JSONObject size = r.getJSONObject("details"), n = r.getJSONObject("nbFiles");
        // The two osm files give 26 bytes, ign-1-1-1.map 13 and notes 5, for 44 in all; notes is
        // counted as other.
        assertEquals("4 44 26 5 2 1", r.get("nitem") + " " + r.get("size") + " " + size.get("osm") + " "
                + size.get("other") + " " + n.get("osm") + " " + n.get("ign"));
    }

    @Test
    public void deleteFilesOfOneTypeThenAll() throws Exception {
        files(maps, "osm-1-1-1.map", "osm-1-2-1.map", "ign-1-1-1.map");
        List<String> out = results(host.exec("deleteFiles", "[\"osm\"]"));
        assertEquals("'MapsPlugin1',true,1,[[100,1]]", out.get(0));
        assertTrue(out.get(1).endsWith("\"ftype\":\"osm\",\"nitem\":2,\"status\":1},0]]"));
        assertArrayEquals(new String[] {"ign-1-1-1.map"}, maps.list());
        assertEquals(1, ((JSONObject) exec("deleteFiles", "[\"all\"]")).getInt("nitem"));
    }

    @Test
    public void stopActionStopsDeleteFiles() throws Exception {
        for (int i = 0; i < 3000; i++)
            files(maps, "osm-" + i + "-1-1.map");
        // Sent on its own callback id del rather than through host.exec. The loop then waits until
        // the deletion has removed at least one of the 3000 files.
        host.webView.getPluginManager().exec("MapsPlugin", "deleteFiles", "del", "[\"all\"]");
        while (maps.list().length == 3000)
            Thread.yield();
        List<String> out = results(host.exec("stopAction", "[\"cacheMaps\"]"));
        assertTrue(out.contains("'MapsPlugin1',true,1,[1]"));
        // answered without a status
        assertTrue(out.toString().contains("'del',true,1,[[{\"totalspace\"") && !out.toString().contains("status"));
        // Files left behind show that the deletion stopped before it finished.
        assertTrue(maps.list().length > 0);
    }

    @Test
    @Config(shadows = WithCard.class)
    public void transfertToCardAndBack() throws Exception {
        files(maps, "osm-1-1-1.map", "ign-1-1-1.map");
        assertEquals("{\"SDCard_status\":\"mounted\",\"status\":1,\"error\":0}", exec("transfertFiles", "[1]").toString());
        assertEquals(0, maps.list().length);
        assertEquals(2, new File(maps.getPath().replace("external-files", "card")).list().length);
        assertEquals(1, ((JSONObject) exec("transfertFiles", "[2]")).getInt("status"));
        assertEquals(2, maps.list().length);
        // a file the card can't take stays here
        new File(maps.getPath().replace("external-files", "card"), "osm-1-1-1.map").mkdirs();
        assertEquals(1, ((JSONObject) exec("transfertFiles", "[1]")).getInt("error"));
        assertArrayEquals(new String[] {"osm-1-1-1.map"}, maps.list());
    }

    @Test
    public void cacheClear() throws Exception {
        File sub = new File(host.activity().getCacheDir(), "sub");
        sub.mkdirs();
        // ../a.gpx lands in the cache dir itself, so the clear is checked at both levels.
        files(sub, "b.gpx", "../a.gpx");
        assertEquals(1, ((JSONObject) exec("cacheClear", "[]")).getInt("status"));
        // Files are removed at both levels, but the sub directory itself is kept.
        assertArrayEquals(new String[] {"sub"}, sub.getParentFile().list());
        assertEquals(0, sub.list().length);
    }

    @Test
    public void quotasSetThenRead() throws Exception {
        assertEquals(1, exec("setConsumedQuotaByMap", "[\"osm\",7]"));
        assertEquals(7, exec("getConsumedQuotaByMap", "[\"osm\"]"));
    }
}
