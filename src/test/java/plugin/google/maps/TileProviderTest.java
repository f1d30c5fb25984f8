/*
 * Runs PluginTileProvider against a MockWebServer that answers every tile request with one
 * 512-pixel PNG and drops requests whose path contains /0/. The tests cover fetching and storing
 * tiles, quotas, bounding-box URLs, area and track downloads, stopping a download and the HTTPS
 * options. They check the requests the server recorded, the files under maps and the callbacks
 * Host emitted.
 */
package plugin.google.maps;

import static org.junit.Assert.*;

import android.graphics.BitmapFactory;

import com.google.android.gms.maps.model.Tile;

import java.awt.image.BufferedImage;
import java.io.*;
import java.util.List;

import javax.imageio.ImageIO;

import ma.mapsPlugins.host.Host;
import okhttp3.mockwebserver.*;
import okhttp3.tls.*;
import okio.Buffer;

import org.apache.cordova.CallbackContext;
import org.json.*;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** PluginTileProvider as the maps plug-in and the Maps SDK call it. */
@RunWith(RobolectricTestRunner.class)
public class TileProviderTest {
    private final MockWebServer server = new MockWebServer();
    private Host host;
    private PluginTileProvider provider;
    /**
     * The request count at which the dispatcher calls stopDownload. Left at 0 it never matches,
     * because the count is at least 1 during dispatch.
     */
    private int stopAt;

    @Before
    public void start() throws Exception {
        host = new Host();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // Made 512 wide on purpose: the tiles are expected to come back 256 wide, the size given
        // to the provider.
        ImageIO.write(new BufferedImage(512, 512, BufferedImage.TYPE_INT_RGB), "png", png);
        server.setDispatcher(new Dispatcher() {
            public MockResponse dispatch(RecordedRequest r) {
                if (server.getRequestCount() == stopAt)
                    provider.stopDownload();
                MockResponse tile = new MockResponse().setBody(new Buffer().write(png.toByteArray()));
                // tiles of row 0 fail
                return r.getPath().contains("/0/") ? tile.setSocketPolicy(SocketPolicy.DISCONNECT_AFTER_REQUEST) : tile;
            }
        });
    }

    @After
    public void stop() throws Exception {
        server.shutdown();
        host.close();
    }

    private PluginTileProvider provider(String opts) throws Exception {
        // The options are lenient JSON, with extra members appended after a comma. The URL
        // template puts x, y and zoom in the path, so tile (4,2,3) requests /t/4/2/3.
        JSONObject o = new JSONObject("{mapName:'osm'" + opts + "}").put("tileUrlFormat", server.url("/") + "t/<x>/<y>/<zoom>");
        // Kept in the field so the dispatcher can stop it.
        return provider = new PluginTileProvider(new PluginTileOverlay(), host.activity(), o, 1, 256);
    }

    private File maps(String name) {
        // Tiles are stored as mapName-y-x-zoom.map: tile x 4, y 2 at zoom 3 is osm-2-4-3.map.
        return new File(host.activity().getExternalFilesDir(null), "maps/" + name);
    }

    /** Tiles x 4-5, y 2-3 at zoom 3. */
    private int area(int process) throws Exception {
        provider("").setCurrentProcess(process);
        return provider.downloadAreaMaps(new JSONObject("{lat:60,lng:10,numTitle:1,process:" + process + "}"),
                new JSONObject("{lat:20,lng:80}"), 3, new CallbackContext("cb", host.webView));
    }

    @Test
    public void getTileStoresThenReadsTheFile() throws Exception {
        Tile tile = provider("").getTile(4, 2, 3);
        assertEquals("/t/4/2/3", server.takeRequest().getPath());
        assertEquals(256, BitmapFactory.decodeByteArray(tile.data, 0, tile.data.length).getWidth());
        assertTrue(maps("osm-2-4-3.map").exists());
        assertArrayEquals(tile.data, provider.getTile(4, 2, 3).data);
        // The second getTile is served from the stored file, so there is one request in all.
        assertEquals(1, server.getRequestCount());
    }

    @Test
    public void quotaReachedOnce() throws Exception {
        host.exec("OnQuotaReach", "[]");
        File old = new File(host.activity().getFilesDir(), "quotas/osmq-200001.quota");
        assertTrue(old.getParentFile().mkdirs() && old.createNewFile());
        provider(",denyDownload:1,quota:2,quotaName:'osmq'");
        // An old file of the same quota name is removed when the provider is built.
        assertFalse(old.exists());
        assertNotNull(provider.getTile(1, 1, 3));
        assertNotNull(provider.getTile(2, 1, 3));
        // With quota 2, the third and fourth tiles give null without a request, and the callback
        // opened by OnQuotaReach fires once.
        assertNull(provider.getTile(3, 1, 3));
        assertNull(provider.getTile(4, 1, 3));
        assertEquals(List.of("javascript:cordova.callbackFromNative('MapsPlugin1',true,1,[\"osm\"],true);"), host.settle());
        assertEquals(2, server.getRequestCount());
        // denyDownload keeps fetched tiles off the disk.
        assertFalse(maps("osm-1-1-3.map").exists());
        assertTrue(host.exec("getConsumedQuotaByMap", "[\"osmq\"]").get(0).contains(",1,[2],"));
    }

    @Test
    public void bboxUrlAndMercator() throws Exception {
        provider("").tileUrlFormat = server.url("/") + "wms?bbox=<tlng>,<tlat>,<blng>,<blat>";
        provider.getTile(4, 2, 3);
        okhttp3.HttpUrl url = server.takeRequest().getRequestUrl();
        String[] edges = url.queryParameter("bbox").split(",");
        // For x 4, y 2 at zoom 3 the longitudes are 4/8 and 5/8 of the way round, which is 0 and
        // 45. The latitudes are the Mercator edges of rows 3 and 2.
        double[] want = {0, 40.979898, 45, 66.513260};
        for (int i = 0; i < 4; i++)
            assertEquals(want[i], Double.parseDouble(edges[i]), 1e-6);
        // The top-right corner maps back to the fractional tile point x 5, y 2.
        Coordinate c = Mercator.latlon2xy(66.513260, 45, 3);
        assertEquals(5, c.x, 1e-6);
        assertEquals(2, c.y, 1e-6);
    }

    @Test
    public void downloadAreaAndTrack() throws Exception {
        assertEquals(100, area(7));
        for (String tile : "2-4 2-5 3-4 3-5".split(" "))
            assertTrue(maps("osm-" + tile + "-3.map").exists());
        List<String> out = host.settle();
        assertEquals(4, out.size());
        assertTrue(out.get(3).contains("\"x\":1,\"y\":1,\"maxx\":2,\"zoom\":3,\"maxy\":2,\"tile\":1,\"process\":7,\"end\":true"));
        JSONArray track = new JSONArray("[{lat:60,lng:10},{lat:20,lng:80},{lat:85,lng:10}]");
        // At zoom 4 the three points fall in tiles y 4 x 8, y 7 x 11 and y 0 x 8. The last path
        // contains /0/ and fails, so 2 of 3 succeed, giving 66.
        assertEquals(66, provider.downloadMapsByTrack(track, 4, 7, new CallbackContext("cb", host.webView)));
        assertTrue(maps("osm-4-8-4.map").exists() && maps("osm-7-11-4.map").exists());
        out = host.settle();
        assertEquals(3, out.size());
        assertTrue(out.get(2).contains("\"nitem\":2,\"zoom\":4,\"total\":3"));
    }

    @Test
    public void stopDownloadMidwayAndStopFlag() throws Exception {
        // The second request stops the download while it is still being answered, so two tiles are
        // stored.
        stopAt = 2;
        area(8);
        assertEquals(2, maps("").list().length);
        List<String> out = host.settle();
        assertTrue(out.get(out.size() - 1).endsWith("[\"OK\"],false);"));
        provider.setStopDownload(true);
        // The stop flag makes both calls give up without making a request.
        assertNull(provider.getTile(1, 1, 3));
        assertFalse(provider.downloadTile(1, 1, 3));
        assertEquals(2, server.getRequestCount());
    }

    @Test
    public void selfSignedHttpsAndHttp11() throws Exception {
        HeldCertificate cert = new HeldCertificate.Builder().build();
        server.useHttps(new HandshakeCertificates.Builder().heldCertificate(cert).build().sslSocketFactory(), false);
        // A self-signed certificate is refused unless noCheckSSL is set.
        assertNull(provider("").getTile(1, 1, 3));
        assertNotNull(provider(",noCheckSSL:1").getTile(1, 1, 3));
        // MockWebServer records the :authority pseudo-header only for HTTP/2 requests.
        assertNotNull(server.takeRequest().getHeader(":authority"));    // HTTP/2
        assertNotNull(provider(",noCheckSSL:1,protocol_HTTP_1_1:1").getTile(1, 2, 3));
        assertNull(server.takeRequest().getHeader(":authority"));
    }
}
