package ma.mapsPlugins.main;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import java.io.File;

// **************************************************************************
// Paths of the files chosen or opened by uri
// **************************************************************************
public class PathUtil {
    ////////////////////////////////////////////////////
    public static final String TAG = "PathUtil";
    ////////////////////////////////////////////////////

    ////////////////////////////////////////////////////////////////////////////
    // readable path of a file: or content: uri (its _data column), null when
    // the provider gives none or the file cannot be read
    ////////////////////////////////////////////////////////////////////////////
    public static String getFileNameFromAPI29(Context context, Uri uri) {
        String path = null;
        if ("file".equals(uri.getScheme())) {
            path = uri.getPath();
        } else {
            String[] projection = { MediaStore.MediaColumns.DATA };
            try (Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null)) {
                if (cursor != null && cursor.moveToFirst()) {
                    int index = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
                    if (index >= 0)
                        path = cursor.getString(index);
                }
            } catch (Exception e) {
                Log.d(TAG, "getFileNameFromAPI29 Exception " + e.getMessage());
            }
        }
        if (path == null || !new File(path).canRead())
            return null;
        return path;
    }

    ////////////////////////////////////////////////////////////////////////////
    // write a GPX content in the cache as <name>.gpx
    ////////////////////////////////////////////////////////////////////////////
    public static File WriteGPXInCache(Context context, String name, String content) {
        File file = new File(context.getCacheDir(), name + ".gpx");
        CurrentTrack.writeFile(file, content, false);
        return file;
    }
}
