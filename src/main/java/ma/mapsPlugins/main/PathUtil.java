package ma.mapsPlugins.main;

import android.content.Context;
import android.net.Uri;

import java.io.File;

// SKELETON: to be written for real
public class PathUtil {
    public static String getFileNameFromAPI29(Context context, Uri uri) { throw new UnsupportedOperationException("TODO"); }
    public static File WriteGPXInCache(Context context, String name, String content) { throw new UnsupportedOperationException("TODO"); }
}
