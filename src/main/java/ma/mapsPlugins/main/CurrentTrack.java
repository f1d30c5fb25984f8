package ma.mapsPlugins.main;

import android.content.Context;
import android.net.Uri;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONObject;

// SKELETON: to be written for real
public class CurrentTrack {
    public static boolean isSpeechTrack = false;
    public CurrentTrack(Context context) { }
    public String getContent() { throw new UnsupportedOperationException("TODO"); }
    public boolean Exist() { throw new UnsupportedOperationException("TODO"); }
    public boolean AddPoint(JSONObject point) { throw new UnsupportedOperationException("TODO"); }
    public void AddPointEmpty() { throw new UnsupportedOperationException("TODO"); }
    public boolean Remove() { throw new UnsupportedOperationException("TODO"); }
    public String Close(String name, boolean saveOnDevice, String description) { throw new UnsupportedOperationException("TODO"); }
    public void createCrash() { throw new UnsupportedOperationException("TODO"); }
    public void removeCrash() { throw new UnsupportedOperationException("TODO"); }
    public boolean existCrash() { throw new UnsupportedOperationException("TODO"); }
    public static void setSpeechTrack(boolean value) { throw new UnsupportedOperationException("TODO"); }
    public Boolean SaveFollowSpeechFile(JSONObject follow) { throw new UnsupportedOperationException("TODO"); }
    public JSONArray getFollowPointsSpeechFile() { throw new UnsupportedOperationException("TODO"); }
    public JSONArray getFollowWaypointsSpeechFile() { throw new UnsupportedOperationException("TODO"); }
    public void saveSpeechTestPoint(JSONObject point) { throw new UnsupportedOperationException("TODO"); }
    public JSONObject getSpeechTestPoint() { throw new UnsupportedOperationException("TODO"); }
    public Boolean saveWaypointsCurrentTrackFile(JSONArray waypoints) { throw new UnsupportedOperationException("TODO"); }
    public JSONArray getWaypointsCurrentTrackFile() { throw new UnsupportedOperationException("TODO"); }
    public String SaveContentUriToGPX(String contentUri, String filename) { throw new UnsupportedOperationException("TODO"); }
    public String getGPXContentByUri(String uri) { throw new UnsupportedOperationException("TODO"); }
    public JSONObject TrackEditorSave(JSONObject o) { throw new UnsupportedOperationException("TODO"); }
    public static void setFinalPathToExport(Uri uri, String name) { throw new UnsupportedOperationException("TODO"); }
    public static Uri saveGPXEveryWhereFromQ(Context context, Uri treeUri) { throw new UnsupportedOperationException("TODO"); }
    public static Uri saveGPXEveryWhereBeforeQ(Context context, Uri documentUri) { throw new UnsupportedOperationException("TODO"); }
    public static String dateFileAtNow() { throw new UnsupportedOperationException("TODO"); }
    public static String getFileTextContent(File file) { throw new UnsupportedOperationException("TODO"); }
}
