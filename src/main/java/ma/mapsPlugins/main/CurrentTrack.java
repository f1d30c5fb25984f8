package ma.mapsPlugins.main;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.text.TextUtils;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import ma.mapsPlugins.MyApp;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// **************************************************************************
// The track being recorded, kept as GPX lines in the app's external files
// folder, and the files around it (crash marker, speech follow data,
// waypoints), the saved tracks (Tracks/) and the GPX to export.
// **************************************************************************
public class CurrentTrack {
    ////////////////////////////////////////////////////
    public static final String TAG = "CurrentTrack";
    ////////////////////////////////////////////////////
    private static final String CURRENT_TRACK_FILE   = "currentTrack.gpx";
    private static final String CRASH_FILE           = "currentTrack.crash";
    private static final String FOLLOW_SPEECH_FILE   = "followSpeech.json";
    private static final String SPEECH_POINT_FILE    = "speechTestPoint.json";
    private static final String WAYPOINTS_FILE       = "waypointsCurrentTrack.json";
    private static final String TRACKS_FOLDER        = "Tracks";
    private static final String GPX_MIME_TYPE        = "application/gpx+xml";

    // the speech guidance is on (startTracking, setSpeechTrack)
    public static boolean isSpeechTrack = false;

    // the file the save pickers (REQUEST_SAVE_GPX_FROM_Q / _BEFORE_Q) copy
    private static Uri finalPathToExport = null;
    private static String finalNameToExport = null;

    private Context context;

    public CurrentTrack(Context context) {
        this.context = context;
    }

    private File getFile(String name) {
        return new File(context.getExternalFilesDir(null), name);
    }

    ////////////////////////////////////////////////////////////////////////////
    // content of the current track: one trkpt a line
    ////////////////////////////////////////////////////////////////////////////
    public String getContent() {
        File file = getFile(CURRENT_TRACK_FILE);
        if (!file.exists()) return "";
        return getFileTextContent(file);
    }

    ////////////////////////////////////////////////////////////////////////////
    // return TRUE if one point exist in currentTrack
    ////////////////////////////////////////////////////////////////////////////
    public boolean Exist() {
        return getContent().contains("<trkpt ");
    }

    ////////////////////////////////////////////////////////////////////////////
    // add a point {lat,lng,alt,provider} to the current track
    ////////////////////////////////////////////////////////////////////////////
    public boolean AddPoint(JSONObject point) {
        try {
            String line = "<trkpt lat=\"" + point.getDouble("lat") + "\" lon=\"" + point.getDouble("lng") + "\">"
                    + "<ele>" + point.getDouble("alt") + "</ele><time>" + dateFileAtNow() + "</time></trkpt>\n";
            return writeFile(getFile(CURRENT_TRACK_FILE), line, true);
        } catch (JSONException e) {
            Log.d(TAG, "AddPoint Exception " + e.getMessage());
            return false;
        }
    }

    ////////////////////////////////////////////////////////////////////////////
    // break written when a recording starts: a new segment
    ////////////////////////////////////////////////////////////////////////////
    public void AddPointEmpty() {
        writeFile(getFile(CURRENT_TRACK_FILE), "</trkseg><trkseg>\n", true);
    }

    public boolean Remove() {
        return getFile(CURRENT_TRACK_FILE).delete();
    }

    ////////////////////////////////////////////////////////////////////////////
    // write the current track as Tracks/<name>.gpx and end it.
    // return the path of the GPX, null when there is no point or on error.
    // saveOnDevice: the GPX is the file the save picker will copy.
    ////////////////////////////////////////////////////////////////////////////
    public String Close(String name, boolean saveOnDevice, String description) {
        if (!Exist()) return null;
        String content = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<gpx version=\"1.1\" creator=\"" + TextUtils.htmlEncode(MyApp.app_name()) + "\" xmlns=\"http://www.topografix.com/GPX/1/1\">\n"
                + "<trk><name>" + TextUtils.htmlEncode(name) + "</name><desc>" + TextUtils.htmlEncode(description) + "</desc>\n"
                + "<trkseg>\n" + getContent() + "</trkseg></trk>\n</gpx>\n";
        File gpxFile = writeTrack(name, content);
        if (gpxFile == null) return null;
        if (saveOnDevice)
            setFinalPathToExport(Uri.fromFile(gpxFile), gpxFile.getName());
        Remove();
        return gpxFile.getPath();
    }

    // write a GPX content in Tracks/<name>.gpx, null on error
    private File writeTrack(String name, String content) {
        File folder = getFile(TRACKS_FOLDER);
        folder.mkdirs();
        File gpxFile = new File(folder, name.replaceAll(".gpx$", "") + ".gpx");
        if (!writeFile(gpxFile, content, false)) return null;
        return gpxFile;
    }

    ////////////////////////////////////////////////////////////////////////////
    // crash marker: written by stopTracking, removed by startTracking
    ////////////////////////////////////////////////////////////////////////////
    public void createCrash() {
        writeFile(getFile(CRASH_FILE), dateFileAtNow(), false);
    }

    public void removeCrash() {
        getFile(CRASH_FILE).delete();
    }

    public boolean existCrash() {
        return getFile(CRASH_FILE).exists();
    }

    public static void setSpeechTrack(boolean value) {
        isSpeechTrack = value;
    }

    ////////////////////////////////////////////////////////////////////////////
    // store the track and the waypoints to follow (argument of startTracking):
    // {"speech":1, "points":[{"lat":..,"lng":..},...], "waypoints":[{"lat":..,"lng":..,...},...]}
    // "points" and "waypoints" may be missing. The guidance is on (return TRUE,
    // isSpeechTrack) when speech is 1 and there are 2 points or more.
    ////////////////////////////////////////////////////////////////////////////
    public Boolean SaveFollowSpeechFile(JSONObject follow) {
        try {
            JSONObject data = new JSONObject();
            data.put("points", follow.has("points") ? follow.getJSONArray("points") : new JSONArray());
            data.put("waypoints", follow.has("waypoints") ? follow.getJSONArray("waypoints") : new JSONArray());
            boolean speech = follow.has("speech") && follow.getInt("speech") == 1
                    && data.getJSONArray("points").length() >= 2;
            writeFile(getFile(FOLLOW_SPEECH_FILE), data.toString(), false);
            setSpeechTrack(speech);
            return speech;
        } catch (JSONException e) {
            Log.d(TAG, "SaveFollowSpeechFile Exception " + e.getMessage());
            setSpeechTrack(false);
            return false;
        }
    }

    private JSONArray getFollowSpeechFile(String key) {
        try {
            File file = getFile(FOLLOW_SPEECH_FILE);
            if (file.exists())
                return new JSONObject(getFileTextContent(file)).getJSONArray(key);
        } catch (JSONException e) {
            Log.d(TAG, "getFollowSpeechFile Exception " + e.getMessage());
        }
        return new JSONArray();
    }

    ////////////////////////////////////////////////////////////////////////////
    // units of the followed track, 1 unit = point1,point2 (two following points):
    // [{"point1":{"lat":..,"lng":..},"point2":{"lat":..,"lng":..}},...]
    ////////////////////////////////////////////////////////////////////////////
    public JSONArray getFollowPointsSpeechFile() {
        JSONArray points = getFollowSpeechFile("points");
        JSONArray units = new JSONArray();
        try {
            for (int i = 1; i < points.length(); i++) {
                JSONObject unit = new JSONObject();
                unit.put("point1", points.getJSONObject(i - 1));
                unit.put("point2", points.getJSONObject(i));
                units.put(unit);
            }
        } catch (JSONException e) {
            Log.d(TAG, "getFollowPointsSpeechFile Exception " + e.getMessage());
        }
        return units;
    }

    ////////////////////////////////////////////////////////////////////////////
    // waypoints to follow, as given: [{"lat":..,"lng":..,...},...]
    ////////////////////////////////////////////////////////////////////////////
    public JSONArray getFollowWaypointsSpeechFile() {
        return getFollowSpeechFile("waypoints");
    }

    ////////////////////////////////////////////////////////////////////////////
    // position used by the speech test mode (speech_mode_test): {"lat":..,"lng":..}
    ////////////////////////////////////////////////////////////////////////////
    public void saveSpeechTestPoint(JSONObject point) {
        writeFile(getFile(SPEECH_POINT_FILE), point.toString(), false);
    }

    // null when no point was saved
    public JSONObject getSpeechTestPoint() {
        try {
            File file = getFile(SPEECH_POINT_FILE);
            if (file.exists())
                return new JSONObject(getFileTextContent(file));
        } catch (JSONException e) {
            Log.d(TAG, "getSpeechTestPoint Exception " + e.getMessage());
        }
        return null;
    }

    ////////////////////////////////////////////////////////////////////////////
    // waypoints of the current track
    ////////////////////////////////////////////////////////////////////////////
    public Boolean saveWaypointsCurrentTrackFile(JSONArray waypoints) {
        return writeFile(getFile(WAYPOINTS_FILE), waypoints.toString(), false);
    }

    public JSONArray getWaypointsCurrentTrackFile() {
        try {
            File file = getFile(WAYPOINTS_FILE);
            if (file.exists())
                return new JSONArray(getFileTextContent(file));
        } catch (JSONException e) {
            Log.d(TAG, "getWaypointsCurrentTrackFile Exception " + e.getMessage());
        }
        return new JSONArray();
    }

    ////////////////////////////////////////////////////////////////////////////
    // save the GPX of a content uri as Tracks/<filename>.gpx, return its path or null
    ////////////////////////////////////////////////////////////////////////////
    public String SaveContentUriToGPX(String contentUri, String filename) {
        String content = getGPXContentByUri(contentUri);
        if (content == null) return null;
        File gpxFile = writeTrack(filename, content);
        if (gpxFile == null) return null;
        return gpxFile.getPath();
    }

    ////////////////////////////////////////////////////////////////////////////
    // GPX text of a content:, file: or path uri, null on error
    ////////////////////////////////////////////////////////////////////////////
    public String getGPXContentByUri(String uri) {
        try {
            Uri parsed = Uri.parse(uri);
            InputStream in;
            if ("content".equals(parsed.getScheme()))
                in = context.getContentResolver().openInputStream(parsed);
            else if ("file".equals(parsed.getScheme()))
                in = new FileInputStream(parsed.getPath());
            else
                in = new FileInputStream(uri);
            return readStream(in);
        } catch (Exception e) {
            Log.d(TAG, "getGPXContentByUri Exception " + e.getMessage());
            return null;
        }
    }

    ////////////////////////////////////////////////////////////////////////////
    // save a track of the editor {"filename":..,"content":<GPX>,...} as
    // Tracks/<filename>.gpx: return {"uri":<path>} or null on error
    ////////////////////////////////////////////////////////////////////////////
    public JSONObject TrackEditorSave(JSONObject o) {
        try {
            File gpxFile = writeTrack(o.getString("filename"), o.getString("content"));
            if (gpxFile == null) return null;
            setFinalPathToExport(Uri.fromFile(gpxFile), gpxFile.getName());
            JSONObject result = new JSONObject();
            result.put("uri", gpxFile.getPath());
            return result;
        } catch (JSONException e) {
            Log.d(TAG, "TrackEditorSave Exception " + e.getMessage());
            return null;
        }
    }

    ////////////////////////////////////////////////////////////////////////////
    // the file the save pickers copy
    ////////////////////////////////////////////////////////////////////////////
    public static void setFinalPathToExport(Uri uri, String name) {
        finalPathToExport = uri;
        finalNameToExport = name;
    }

    ////////////////////////////////////////////////////////////////////////////
    // copy the file to export in the folder (tree uri) chosen by the picker
    ////////////////////////////////////////////////////////////////////////////
    public static Uri saveGPXEveryWhereFromQ(Context context, Uri treeUri) {
        try {
            ContentResolver resolver = context.getContentResolver();
            Uri folderUri = DocumentsContract.buildDocumentUriUsingTree(treeUri,
                    DocumentsContract.getTreeDocumentId(treeUri));
            Uri documentUri = DocumentsContract.createDocument(resolver, folderUri, GPX_MIME_TYPE, finalNameToExport);
            return saveGPXEveryWhereBeforeQ(context, documentUri);
        } catch (Exception e) {
            Log.d(TAG, "saveGPXEveryWhereFromQ Exception " + e.getMessage());
            return null;
        }
    }

    ////////////////////////////////////////////////////////////////////////////
    // copy the file to export in the document created by the picker
    ////////////////////////////////////////////////////////////////////////////
    public static Uri saveGPXEveryWhereBeforeQ(Context context, Uri documentUri) {
        try {
            String content = readStream(new FileInputStream(finalPathToExport.getPath()));
            OutputStream out = context.getContentResolver().openOutputStream(documentUri, "wt");
            out.write(content.getBytes("UTF-8"));
            out.close();
            return documentUri;
        } catch (Exception e) {
            Log.d(TAG, "saveGPXEveryWhereBeforeQ Exception " + e.getMessage());
            return null;
        }
    }

    ////////////////////////////////////////////////////////////////////////////
    // now, in the form of the GPX times (read back by BackgroundTool.getWayPoints)
    ////////////////////////////////////////////////////////////////////////////
    public static String dateFileAtNow() {
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.getDefault());
        return formatter.format(new Date());
    }

    // text of a file, null on error
    public static String getFileTextContent(File file) {
        try {
            return readStream(new FileInputStream(file));
        } catch (IOException e) {
            Log.d(TAG, "getFileTextContent Exception " + e.getMessage());
            return null;
        }
    }

    private static String readStream(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int length;
        while ((length = in.read(buffer)) > 0) {
            out.write(buffer, 0, length);
        }
        in.close();
        return out.toString("UTF-8");
    }

    static boolean writeFile(File file, String content, boolean append) {
        try {
            FileWriter writer = new FileWriter(file, append);
            writer.write(content);
            writer.close();
            return true;
        } catch (IOException e) {
            Log.d(TAG, "writeFile Exception " + e.getMessage());
            return false;
        }
    }
}
