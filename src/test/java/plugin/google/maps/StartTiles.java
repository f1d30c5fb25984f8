package plugin.google.maps;

import com.google.android.gms.maps.model.Tile;

import java.io.File;

import ma.mapsPlugins.host.Host;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/**
 * The tiles' start: mvn -q test -Dtest=StartTiles -Dopts='JSON options' -Dtiles='[[x,y,zoom],...]'.
 * Builds PluginTileProvider as the maps plug-in does and calls getTile for each tile as the Maps SDK does;
 * prints what came back and the stored tile file before and after the call.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTiles {
    @Test
    public void start() throws Exception {
        JSONObject opts = new JSONObject(System.getProperty("opts", "{}"));
        JSONArray tiles = new JSONArray(System.getProperty("tiles", "[]"));
        try (Host host = new Host()) {
            PluginTileProvider provider = new PluginTileProvider(new PluginTileOverlay(), host.activity(), opts, 1, 256);
            String path = ReflectionHelpers.getField(provider, "path");
            for (int i = 0; i < tiles.length(); i++) {
                JSONArray t = tiles.getJSONArray(i);
                File file = new File(path, provider.mapName + "-" + t.getInt(1) + "-" + t.getInt(0) + "-" + t.getInt(2) + ".map");
                System.out.println("getTile " + t + ": stored file before: " + (file.exists() ? file.length() + " bytes" : "none"));
                Tile tile = provider.getTile(t.getInt(0), t.getInt(1), t.getInt(2));
                System.out.println(tile == null ? "  null" : "  tile " + tile.width + "x" + tile.height + ", " + tile.data.length + " bytes");
                System.out.println("  " + file + ": " + (file.exists() ? file.length() + " bytes" : "none"));
            }
        }
    }
}
