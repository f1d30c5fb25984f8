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
import org.robolectric.util.ReflectionHelpers.ClassParameter;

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
                int x = t.getInt(0), y = t.getInt(1), zoom = t.getInt(2);
                // the provider's own name for the stored tile
                File file = new File(path, ReflectionHelpers.<String>callInstanceMethod(provider, "getFilename",
                        ClassParameter.from(int.class, x), ClassParameter.from(int.class, y), ClassParameter.from(int.class, zoom)));
                System.out.println("getTile " + t + ": stored file before: " + (file.exists() ? file.length() + " bytes" : "none"));
                Tile tile = provider.getTile(x, y, zoom);
                System.out.println(tile == null ? "  null" : "  tile " + tile.width + "x" + tile.height + ", " + tile.data.length + " bytes");
                System.out.println("  " + file + ": " + (file.exists() ? file.length() + " bytes" : "none"));
            }
        }
    }
}
