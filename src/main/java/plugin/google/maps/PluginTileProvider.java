/*
 * Supplies map tiles for a Google Maps tile overlay. Each requested tile comes from a cached file
 * under a storage path when that is allowed; otherwise it is fetched over HTTP(S), rescaled to the
 * tile size and re-encoded as PNG. The constructor reads the options (URL template, map name,
 * storage choice, download and quota settings, extra headers) and must run before any tile call.
 * getTile, downloadTile and the two bulk methods all build URLs with composeURL and file names
 * with getFilename, then share getImageByUri and SaveFile. Bulk downloads are coordinated through
 * a static process number and a marker file named "stopDownloadMaps", which stopDownload creates
 * and the loops poll.
 */
package plugin.google.maps;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.os.Build;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.google.android.gms.maps.model.Tile;
import com.google.android.gms.maps.model.TileProvider;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import ma.mapsPlugins.main.MapsPlugin;
import ma.mapsPlugins.main.StorageMaps;

import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PluginTileProvider implements TileProvider {
    private static final String TAG = "PluginTileProvider";
    /**
     * Template either uses <x>, <y> and <zoom>, or the bounding-box placeholders <tlng>, <tlat>,
     * <blng> and <blat> that googleToBBox fills in.
     */
    public String tileUrlFormat = null;
    private static String pathInternalStorage = "";
    private static String pathSDCard = "";
    private static final int STOREMAPS_DIRMAPS   = 0;
    private static final int STOREMAPS_SDCARD    = 1;
    private static final int STOREMAPS_INTERNAL  = 2;
    /**
     * Static, so it is shared by every provider instance: setting a new number on any instance
     * makes running bulk loops on all instances see a mismatch and return.
     */
    private static int currentProcess = 0;
    private int tileSize = 256;
    /**
     * Storage selector handed to StorageMaps.getStorageMapsCurrent; it stays 0 unless the "SDCard"
     * option is present and not null.
     */
    private int SDCard   = 0;
    /**
     * When 1, getTile neither reads nor writes cached files and counts quota, and downloadTile
     * refuses. The constructor resets it to 0 before reading the option.
     */
    private int denyDownload = 1;
    /**
     * When true, getTile serves only cached tiles and downloadTile refuses every tile.
     */
    private boolean stopDownload = false;

    /**
     * Number of tiles fetched against the quota so far; the constructor reloads it from
     * StorageMaps when file access is authorized.
     */
    private int quotaConsumed = 0;
    private JSONArray httpHeaders = null;
    private int quota    = 99999999;
    public  int maxZoom  = 16;
    /**
     * Set once the quota is exceeded, so MapsPlugin.OnQuotaReach is signalled only once per
     * instance.
     */
    private boolean onReach = false;
    private String quotaName = null;
    public String mapName = null;    // prefix of the cached tile filenames

    /**
     * FILTER_BITMAP_FLAG smooths the scaled drawing in resizeForTile, and the paint's alpha
     * carries the overlay opacity into every rendered tile.
     */
    private Paint tilePaint = new Paint(Paint.FILTER_BITMAP_FLAG);

    private Activity activity;
    private PluginTileOverlay pluginTileOverlay;
    /**
     * Decides whether cached files may be read and written; it is set in the constructor from the
     * SDK level and the storage permission.
     */
    private boolean authorizedFiles;

    private boolean protocol_HTTP_1_1 = false;
    private boolean noCheckSSL = false;
    /**
     * Directory for cached tiles; it stays null if the StorageMaps lookup throws.
     */
    private String  path = null;
    /**
     * Concurrent set keyed by file name: add returns false for a name already being written, so
     * two threads never write the same tile file at once.
     */
    private Set<String> saveInProgress = ConcurrentHashMap.newKeySet ();     // tile threads save at once
    private StorageMaps storageMaps = null;

    //------------------------------------------
    // Constructor
    //------------------------------------------
    public  PluginTileProvider(PluginTileOverlay pluginTileOverlay, Activity activity, final JSONObject opts, double opacity, int tileSize) {
        // The whole body sits in one try, so a failure, such as a missing tileUrlFormat or mapName
        // that getString requires, is only logged. Every field assigned after the failing step
        // then keeps its default.
        try {

            // init storage maps with path to fill
            this.storageMaps = new StorageMaps (activity);

            this.tileUrlFormat = opts.getString("tileUrlFormat");
            this.mapName       = opts.getString("mapName");
            this.protocol_HTTP_1_1 = opts.has("protocol_HTTP_1_1") &&
                                     opts.getInt("protocol_HTTP_1_1") == 1;

            // Only a positive value replaces the default of 16.
            if (opts.has("maxZoom") && opts.getInt("maxZoom") > 0) {
                this.maxZoom = opts.getInt("maxZoom");
            }
            Log.d (TAG, this.mapName + " maxZoom:" + this.maxZoom);
            // https:// sites requested with the SSL check option
            this.noCheckSSL = opts.has("noCheckSSL") && opts.getInt("noCheckSSL") == 1;

            // Reset before the options are read, so a provider built without "denyDownload" allows
            // caching and downloading, unlike the field default of 1.
            this.denyDownload = 0;
            // A separate try means a failed storage lookup leaves path null while the remaining
            // options still load.
            try {
                this.SDCard = 0;
                if (opts.has("SDCard") && !opts.isNull ("SDCard"))
                    this.SDCard = opts.getInt("SDCard");

                this.path = this.storageMaps.getStorageMapsCurrent (this.SDCard);
            }
            catch (Exception err) {}
            if (opts.has("denyDownload") && !opts.isNull ("denyDownload"))
                this.denyDownload = opts.getInt("denyDownload");

            this.stopDownload = false;
            if (opts.has("stopDownload") && opts.getInt("stopDownload") == 1)
                this.stopDownload = true;

            if (opts.has("quota") && !opts.isNull ("quota"))
                this.quota = opts.getInt ("quota");

            if (opts.has("quotaName") && !opts.isNull ("quotaName"))
                this.quotaName = opts.getString ("quotaName");

            // Headers must be an array of objects with "key" and "value"; a value that is not an
            // array is swallowed here and the headers stay null.
            try {
                this.httpHeaders = null;
                if (opts.has("headers") && !opts.isNull ("headers"))
                    this.httpHeaders = opts.getJSONArray ("headers");
            }
            catch (Exception err) {}

            this.tileSize = tileSize;
            this.activity = activity;
            this.pluginTileOverlay = pluginTileOverlay;

            // Opacity from 0 to 1 maps to alpha 0 to 255; for example, 0.5 gives (int) 127.5 =
            // 127.
            this.tilePaint.setAlpha((int) (255 * opacity));

            this.authorizedFiles = false;
            Context context = this.activity.getApplicationContext ();
            // File access counts as authorized without any check on Android 4.3 or lower and on 13
            // or higher; between those it needs WRITE_EXTERNAL_STORAGE to be granted.
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR2) {     // Android 4.3
                this.authorizedFiles = true;
            }
            else
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                this.authorizedFiles = true;
            }
            else
            if (ContextCompat.checkSelfPermission (context, "android.permission.WRITE_EXTERNAL_STORAGE") == PackageManager.PERMISSION_GRANTED) {
                this.authorizedFiles = true;
            }

            // Quota files are touched only when file access is authorized; otherwise quotaConsumed
            // starts at 0 and nothing is persisted by this step.
            if (this.authorizedFiles) {
                // remove old quota files
                this.storageMaps.delPreviousQuotaFiles (this.quotaName);
                this.quotaConsumed = this.storageMaps.getConsumedQuotaByMap (this.quotaName);
            }

            Log.d (TAG, "path = " + this.path);
            Log.d (TAG, "authorizedFiles = " + this.authorizedFiles);
        }
        catch  (Exception err) {
            Log.e (TAG, "Exception:" + err.getMessage ());
        }
    }

    //----------------------------------------------
    // Check if exists file from path
    //----------------------------------------------
    private File existsFile (String filename) {

        // Files of 50 bytes or fewer are treated as absent, so truncated or empty tiles are
        // fetched again rather than served.
        File file = new File (this.path, filename);
        if (file.exists () && file.length () > 50)
            return file;

        return null;
    }
    //----------------------------------------------
    // LoadFile
    //----------------------------------------------
    private byte[] LoadFile (String filename) {
        FileInputStream fis = null;

        try {
            File file = existsFile (filename);
            if (file != null) {
                fis = new FileInputStream (file);

                // available() is taken as the whole file size and a single read() fills the
                // buffer. Null is returned when the file is missing, too small or unreadable.
                int size = fis.available ();
                byte[] bytes = new byte[size];
                fis.read (bytes);
                fis.close ();

                return bytes;
            }
        }
        catch (Exception err) {
            Log.e (TAG, "LoadFile Exception:" + err.getMessage ());
        }
        return null;
    }
    //----------------------------------------------
    // SaveFile
    //----------------------------------------------
    private boolean SaveFile (String filename, byte[] buffer) {

        // stop if is saving in progress this file
        try {

            // If another thread is already writing this name, nothing is written and false is
            // returned; getImageByUri then discards its downloaded bytes.
            if (!this.saveInProgress.add (filename))
                return false;

            File dir = new File (this.path);
            // Creates the cache directory on the first save; the result is ignored because an
            // existing directory also yields false.
            dir.mkdirs ();      // make it

            File file = new File (this.path, filename);

            try (FileOutputStream fos = new FileOutputStream (file)) {
                fos.write  (buffer);
            }

            this.saveInProgress.remove (filename);

            return true;
        }
        catch (Exception err) {
            Log.e (TAG, "SaveFile Exception:" + err.getMessage ());
        }

        // Reached only after an exception: the name is released so that later saves of this tile
        // are not blocked.
        this.saveInProgress.remove (filename);
        return false;
    }
    //------------------------------------------
    // https management
    //------------------------------------------
    private OkHttpClient getUnsafeOkHttpClient () {

        try {

            // Create a trust manager that does not validate certificate chains
            final TrustManager[] trustAllCerts = new TrustManager[] {

                    new X509TrustManager () {
                            @Override
                            public void checkClientTrusted (X509Certificate[] chain, String authType) throws CertificateException {
                            }
                            @Override
                            public void checkServerTrusted (X509Certificate[] chain, String authType) throws CertificateException {
                            }
                           @Override
                           public X509Certificate[] getAcceptedIssuers () {
                               return new X509Certificate[]{};
                           }
                       }
            };

            // Install the all-trusting trust manager
            final SSLContext sslContext = SSLContext.getInstance ("SSL");
            sslContext.init (null, trustAllCerts, new SecureRandom ());
            // Create an ssl socket factory with our all-trusting manager
            final SSLSocketFactory sslSocketFactory = sslContext.getSocketFactory ();

            OkHttpClient.Builder builder = new OkHttpClient.Builder ();

            builder.sslSocketFactory (sslSocketFactory, (X509TrustManager)trustAllCerts[0]);
            builder.hostnameVerifier (new HostnameVerifier () {
                @Override
                public boolean verify (String hostname, SSLSession session) {
                    return true;
                }
            });

            return builder.build ();
        }
        catch (Exception e) {
            // Any setup failure is rethrown unchecked; the generic catch in getImageByUri then
            // logs it and returns null.
            throw new RuntimeException (e);
        }
    }
    //----------------------------------------------
    // getImageByUri
    //----------------------------------------------
    private byte[] getImageByUri (String tileUrl, String filename) {

        // Returns PNG bytes of the fetched image scaled to tileSize, or null. imgByte is only
        // assigned after compression, so every exception path, including bad headers or a bad URL,
        // ends with null.
        InputStream is = null;
        byte [] imgByte = null;
        Bitmap bitmap = null;
        URL url = null;

        try {

            Request.Builder builder;
            Request request;
            Response response;
            OkHttpClient client;

            // Parsing here only rejects malformed text early; OkHttp receives the string itself.
            url = new URL (tileUrl);

            builder = new Request.Builder ()
                        .url (tileUrl)
                        .addHeader ("Accept-Language", "en-US,en;q=0.8")
                        .addHeader ("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64; rv:86.0) Gecko/20100101 Firefox/86.0");

            // Custom headers are added after the defaults, and addHeader appends, so a custom
            // User-Agent is sent alongside the default rather than replacing it.
            for (int i = 0; httpHeaders != null && i < httpHeaders.length(); i++) {
                JSONObject json = httpHeaders.getJSONObject(i);
                builder = builder.addHeader (json.getString("key"), json.getString ("value"));
            }

            request = builder.build ();

            // A new client is built for every request.
            if (noCheckSSL)
                client = this.getUnsafeOkHttpClient ();
            else
                client = new OkHttpClient ();

            client.followRedirects ();
            client.followSslRedirects ();

            // newBuilder copies the client with only HTTP/1.1 allowed, for servers that fail on
            // other protocols.
            if (this.protocol_HTTP_1_1) {
                List<Protocol> protocolList = new ArrayList<> ();
                protocolList.add (Protocol.HTTP_1_1);
                client = client.newBuilder ().protocols (protocolList).build ();
            }

            response = client.newCall (request).execute ();
            ResponseBody responseBody = response.body();
            is  = responseBody.byteStream ();

            // Parse the image stream to bitmap
            bitmap = BitmapFactory.decodeStream (is);

            // resize and fit to a tile
            Bitmap tileBitmap = resizeForTile (bitmap);

            // return byte array recompressed png
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            tileBitmap.compress (Bitmap.CompressFormat.PNG, 100, stream);
            imgByte = stream.toByteArray();
            stream.close();
            bitmap.recycle ();

            is.close ();

            // Save tile from url to File
            // File was saved only if "denyDownload" is false (0)
            if (authorizedFiles && denyDownload == 0) {
                if (!SaveFile (filename, imgByte)) {
                    imgByte = null;
                }
            }
        }
        catch (MalformedURLException err) {
            Log.e (TAG, "getImageByUri MalformedURLException:" + err.getMessage ());
        }
        catch (IOException err) {
            imgByte = null;
            Log.e (TAG, "getImageByUri " + tileUrl);
            Log.e (TAG, "getImageByUri IOException:" + err.getMessage ());
        }
        catch (JSONException err) {
            Log.e (TAG, "getImageByUri JSONException:" + err.getMessage ());
        }
        catch (Exception err) {
            imgByte = null;
            Log.e (TAG, "getImageByUri " + tileUrl);
            Log.e (TAG, "getImageByUri IOException:" + err.getMessage ());
        }
        finally {
            try {
                if (is != null)
                    is.close ();
            }
            catch (IOException ignored) {}
        }
        return imgByte;
    }
    //----------------------------------------------
    // composeURL
    //----------------------------------------------
    private String composeURL (int x, int y, int zoom) {

        String url = null;

        // manage google as bbox
        if (this.tileUrlFormat.matches ("(.+)<tlng>(.+)")) {
            url = googleToBBox (x, y, zoom, this.tileUrlFormat);
        }
        else {
            url = this.tileUrlFormat
                .replaceAll ("<x>", x + "")
                .replaceAll ("<y>", y + "")
                .replaceAll ("<zoom>", zoom + "");
        }
        return url;
    }
    //----------------------------------------------
    // stopdownload
    //----------------------------------------------
    public void stopDownload () {
        Log.d (TAG, "Interruption has been requested!");
        // The marker file remains until removeAction runs at the start of the next bulk download
        // or in setCurrentProcess, so the loops keep seeing the stop until then.
        this.stopAction ("stopDownloadMaps");
    }
    //----------------------------------------------
    // StopAction
    //----------------------------------------------
    
    private int stopAction (String action) {
        try {
            if (action != null && !action.equals ("")) {
                // createNewFile returns false if the marker already exists, yet 1 is returned in
                // both cases because the marker is present either way.
                new File (this.activity.getBaseContext ().getExternalFilesDir (null) + File.separator + action).createNewFile ();
                Log.d (TAG, "stopAction " + action);
                return 1;
            }
        }
        catch (IOException err) {
            Log.e (TAG, "could not create file in stopAction(" + action + ")");
        }

        return 0;
    }
    //----------------------------------------------
    // removeAction
    //----------------------------------------------
    private int removeAction (String action) {
        if (action != null && !action.equals ("")) {
            // Returns 1 only when a marker existed and delete was called; a missing marker returns
            // 0.
            File file = new File (this.activity.getBaseContext ().getExternalFilesDir (null) + File.separator + action);
            if (file.exists ()) {
                file.delete ();
                return 1;
            }
        }

        return 0;
    }
    //----------------------------------------------
    // existAction
    //----------------------------------------------
    private boolean existAction (String action) {

        // A null or empty action name is always reported as absent, without touching the file
        // system.
        return (action != null && !action.equals ("")) &&
            new File (this.activity.getBaseContext ().getExternalFilesDir (null) + File.separator + action).exists ();
    }
    //----------------------------------------------
    // downloadMapsByTrack
    //----------------------------------------------
    public int downloadMapsByTrack (JSONArray points, int zoom, int process, CallbackContext callbackContext) throws  JSONException {

        // remove request of stopDownloadMaps
        removeAction ("stopDownloadMaps");

        int ftiles = 0;

        Log.d (TAG, "downloadMapsByTrack with #" + points.length () + " points and start zoom " + zoom);

        // Progress is sent every interval points; with 100 points the interval is 10, giving
        // reports at 0, 10 and so on up to 90. With fewer than 10 points every point is reported.
        int interval = points.length () / 10;
        if (interval < 1)
            interval = 1;

        // scan all points recorded in a track JSON array
        int ntile = 0;
        while (!existAction ("stopDownloadMaps") && ntile < points.length ()) {

            JSONObject point = points.getJSONObject (ntile);
            // Each point maps to one tile at this zoom. Points falling into an already cached tile
            // succeed without network access.
            if (downloadTile (point.getDouble ("lat"), point.getDouble ("lng"), zoom))
                ftiles++;

            // check if it's request to stop download or not
            // in this case there's a started other process!
            if (process != this.currentProcess) {
                Log.d (TAG, "downloadAreaMaps: Bad process!");
                callbackContext.sendPluginResult (new PluginResult (PluginResult.Status.OK));
                return 100;
            }

            if ((ntile % interval) == 0) {
                JSONObject json = new JSONObject ();
                json.put ("mapName", this.mapName);
                json.put ("nitem",   ntile);
                json.put ("zoom",    zoom);
                json.put ("total",   points.length ());
                PluginResult result = new PluginResult (PluginResult.Status.OK, json);
                result.setKeepCallback (true);
                callbackContext.sendPluginResult (result);
            }

            ntile++;
        }

        // Setting -1 makes any other loop still running under its own number quit at its next
        // check.
        if (existAction ("stopDownloadMaps")) {
            Log.d (TAG, "downloadMapsByTrack: Interruption has been requested!");
            this.currentProcess = -1;

            callbackContext.sendPluginResult (new PluginResult (PluginResult.Status.OK));
        }

        // Avoids dividing by zero for an empty track.
        if (points.length () == 0)
            return 100;

        // Share of points whose tile was cached or fetched; for example, 45 of 60 gives 75.
        int percent = ftiles * 100 / points.length ();
        return percent;
    }
    //----------------------------------------------
    // setCurrentProcess
    //----------------------------------------------
    public void setCurrentProcess (int process) {

        // Must be called with the run's number before downloadAreaMaps or downloadMapsByTrack,
        // because those loops compare against it after every tile.
        this.currentProcess = process;

        // remove request of stopDownloadMaps
        removeAction ("stopDownloadMaps");

        Log.d (TAG, "downloadAreaMaps: currentProcess = " + this.currentProcess);
    }
    //----------------------------------------------
    // downloadAreaMaps
    //----------------------------------------------
    public int downloadAreaMaps (JSONObject topLeft, JSONObject bottomRight, int zoom, CallbackContext callbackContext) throws  JSONException {

        // The "numTitle" key is read as it stands; numTile and process are only echoed back in the
        // progress messages.
        int numTile = topLeft.getInt  ("numTitle");
        int process = topLeft.getInt  ("process");

        Coordinate t = Mercator.latlon2xy (topLeft.getDouble ("lat"), topLeft.getDouble ("lng"), zoom);
        // Flooring gives the column and row of the tile that holds the top-left corner.
        int t_x  = (int)Math.floor (t.x);
        int t_y  = (int)Math.floor (t.y);

        // area size in tiles
        int maxX = (int)Math.round (Mercator.latlon2xy (topLeft.getDouble ("lat"), bottomRight.getDouble ("lng"), zoom).x) - t_x;
        int maxY = (int)Math.round (Mercator.latlon2xy (bottomRight.getDouble ("lat"), topLeft.getDouble ("lng"), zoom).y) - t_y;

        Log.d (TAG, "downloadAreaMaps (x" + t_x + ",y" + t_y + ",z" + zoom + " maxx:" + maxX + " maxy:" + maxY + " numTile:" + numTile + " process:" + process);

        int x = 0;
        int y = 0;

        int total  = 0;
        int ftiles = 0;

        // A do-while fetches at least one tile even when maxX or maxY is 0. Then x becomes 1,
        // which is at least maxX, so y becomes 1 and the loop exits with a total of 1.
        do {

            JSONObject json = new JSONObject ();
            json.put ("x", x);   json.put ("y", y);
            json.put ("maxx", maxX);  json.put ("zoom", zoom);
            json.put ("maxy", maxY);
            json.put ("tile", numTile);
            json.put ("process", process);

            // Here ftiles counts failures, unlike the track method, so the percentage below uses
            // total minus ftiles.
            if (!downloadTile (t_x + x, t_y + y, zoom))
                ftiles++;

            total++;

            x++;              // next x

            // check if it's request to stop download or not
            // in this case there's a started other process!
            if (this.currentProcess != process) {
                Log.d (TAG, "downloadAreaMaps: Bad process!");
                callbackContext.sendPluginResult (new PluginResult (PluginResult.Status.OK));
                return 100;
            }

            // manage end of row
            json.put ("end", x >= maxX && y+1 >= maxY);
            PluginResult result = new PluginResult (PluginResult.Status.OK, json);
            result.setKeepCallback (true);
            callbackContext.sendPluginResult (result);

            // A finished row wraps to column 0 of the next row; the while condition ends the loop
            // once y reaches maxY.
            if (x >= maxX) { // x at end start a new row
                y++;
                x = 0;

            }

            // force exit from cycle!
            if (existAction ("stopDownloadMaps")) {
                Log.d (TAG, "downloadAreaMaps: Interruption has been requested!");
                this.currentProcess = -1;

                callbackContext.sendPluginResult (new PluginResult (PluginResult.Status.OK));
            }

        }
        while (y < maxY && !existAction ("stopDownloadMaps"));

        if (total == 0)
            return 100;

        // For example, 12 tiles with 3 failures gives (12-3)*100/12 = 75.
        int percent = (total-ftiles) * 100 / total;
        return percent;
    }

    public boolean downloadTile (double lat, double lng, int zoom) {

        // The cast truncates toward zero to pick the tile indices, matching the floor used in
        // downloadAreaMaps for non-negative values.
        Coordinate t = Mercator.latlon2xy (lat, lng, zoom);
        return downloadTile ((int) t.x, (int) t.y, zoom);
    }

    public boolean downloadTile (int x, int y, int zoom) {

        // Refuses without any network access; a bulk run then counts every such tile as failed.
        if (this.stopDownload || this.denyDownload == 1) {

            Log.d (TAG, "downloadTile aborted for \"stopDownload|denyDownload\"" + this.denyDownload + "," + this.stopDownload);
            return false;
        }

        String tileUrl = this.composeURL (x, y, zoom);
        String filename = getFilename (x, y, zoom);

        // An existing cached file counts as success without fetching.
        File file = existsFile (filename);
        if (file == null) {
            //Load image from given uri
            byte[] imgByte = this.getImageByUri (tileUrl, filename);
            if (imgByte == null) {
                Log.d (TAG, "downloadTile could not be downloaded!");
                return false;
            }
        }

        return true;
    }

    //----------------------------------------------
    // getFilename
    //----------------------------------------------
    private String getFilename (int x, int y, int zoom) {
        // The row comes before the column; for example, mapName "osm" with x=3, y=5, zoom=4 gives
        // "osm-5-3-4.map".
        String filename = this.mapName + "-" + y + "-" + x + "-" + zoom + ".map";
        return filename;
    }
    //----------------------------------------------
    // getTile
    //----------------------------------------------
    @Override
    public Tile getTile (int x, int y, int zoom) {

        byte[] imgByte = null;

        try {

            // A null return from this method means no tile was obtained for this position.
            String tileUrl = composeURL (x, y, zoom);
            String filename = getFilename (x, y, zoom);

            // try the stored tile first when files are authorized and "denyDownload" is false (0)
            if (authorizedFiles && denyDownload == 0) {
                byte[] pixels = LoadFile (filename);
                if (pixels != null) {
                    Tile tile = new Tile (this.tileSize, this.tileSize, pixels);
                    return tile;
                }
            }

            if (this.stopDownload) {
                return null;
            }
            // In deny mode each network attempt consumes quota. With quota 100, the 101st attempt
            // makes quotaConsumed 101, which exceeds 100, so it is set back to 100, the limit is
            // signalled once, and null is returned.
            if (this.denyDownload == 1) {

                // update count of consumed item quota!
                this.quotaConsumed += 1;
                if (this.quota < this.quotaConsumed) {

                    this.quotaConsumed -= 1;

                    // signal to plugin mapper that there's is reach quota!
                    if (!this.onReach)
                        MapsPlugin.OnQuotaReach (this.mapName, this.quotaName);

                    this.onReach = true;

                    return null;
                }
                else {
                    // The count is persisted on every accepted attempt, so a later provider with
                    // the same quotaName resumes from it in its constructor.
                    this.storageMaps.setConsumedQuotaByMap (this.quotaName, this.quotaConsumed);
                }
            }

            // Only http and https templates are fetched; any other scheme yields null.
            if (tileUrl.startsWith ("https://") || tileUrl.startsWith ("http://")) {
                //Load image from given uri
                imgByte = getImageByUri (tileUrl, filename);
                if (imgByte != null) {
                    Tile tile = new Tile (this.tileSize, this.tileSize, imgByte);
                    return tile;
                }
            }
        }
        catch (Exception err) {
            Log.e (TAG,"getTile Exception:" + err.getMessage ());
        }

        return null;
    }

    public void setOpacity (double opacity) {
        // Affects only tiles rendered by resizeForTile from now on; cached PNG bytes keep the
        // alpha they were drawn with.
        this.tilePaint.setAlpha((int) (opacity * 255));
    }

    public void setStopDownload (boolean stopDownload) {
        this.stopDownload = stopDownload;
    }
    //----------------------------------------------
    // resizeForTile
    //----------------------------------------------
    private Bitmap resizeForTile (Bitmap bitmap) {

        Bitmap dest = null;

        if (bitmap == null)
            return dest;

        // The source is stretched separately on each axis to fill a tileSize square, so its aspect
        // ratio is not kept. For example, a 512x256 image with tileSize 256 scales by 0.5
        // horizontally and 1.0 vertically.
        dest = Bitmap.createBitmap (this.tileSize, this.tileSize, Bitmap.Config.ARGB_8888);

        // scale the source image to fill the tile
        float srcToTileRatio = ((float)this.tileSize)/bitmap.getWidth ();
        float vartical_ratio = ((float)this.tileSize)/bitmap.getHeight ();

        float xOffset = (this.tileSize/2.0f);
        float yOffset = (this.tileSize/2.0f);

        Matrix matrix = new Matrix ();
        // Scaling about the tile centre while drawing the bitmap centred there maps it exactly
        // onto the tile. A 512-wide source drawn from -128 to 384 scales about 128 to span 0 to
        // 256.
        matrix.setScale (srcToTileRatio, vartical_ratio, xOffset, yOffset);

        Canvas canvas = new Canvas (dest);
        canvas.setMatrix (matrix);
        canvas.drawBitmap (bitmap,
            xOffset - bitmap.getWidth ()/2,
            yOffset - bitmap.getHeight ()/2,
            tilePaint);

        // The input bitmap is released here; the caller only keeps the returned tile bitmap.
        bitmap.recycle ();
        bitmap = null;

        return dest;
    }
    //----------------------------------------------
    // googleToBBox
    //----------------------------------------------
    private String googleToBBox (int x, int y, int zoom, String url) {

        // West fills <tlng>, south <tlat>, east <blng> and north <blat>, each with ten decimals.
        // Commas become dots because String.format uses the default locale's decimal separator.
        // Placeholders such as <x> are not replaced on this path.
        BoundingBox edges = Mercator.tileEdges(x, y, zoom);

        url = url.replaceAll ("<zoom>", zoom + "")
            .replaceAll ("<tlng>", String.format ("%.10f", edges.getWest ()).replace (",","."))
            .replaceAll ("<tlat>", String.format ("%.10f", edges.getSouth ()).replace (",","."))
            .replaceAll ("<blng>", String.format ("%.10f", edges.getEast ()).replace (",","."))
            .replaceAll ("<blat>", String.format ("%.10f", edges.getNorth ()).replace (",","."));

        return url;
    }
}
