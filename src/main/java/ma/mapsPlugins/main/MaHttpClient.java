/*
 * Fetches a URI with a blocking OkHttp GET and passes the body, parsed as a JSON object, to the
 * Cordova callback; a non-2xx status or any exception ends in an error string instead.
 */
package ma.mapsPlugins.main;

import android.util.Log;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.apache.cordova.CallbackContext;
import org.json.JSONObject;

// **************************************************************************
// GET of a JSON document for the JavaScript (getJSONByUri).
// **************************************************************************
public class MaHttpClient {
    private static final String TAG = "MaHttpClient";

    public void getJSONByUri(String uri, CallbackContext callbackContext) {
        // execute() runs on the calling thread; try-with-resources closes the response on every
        // path, including the early return below.
        try (Response response = new OkHttpClient().newCall(new Request.Builder().url(uri).build()).execute()) {
            if (!response.isSuccessful()) {
                callbackContext.error("HTTP " + response.code());
                return;
            }
            // A body that is not a JSON object, for example a JSON array, throws here and reaches
            // the catch.
            callbackContext.success(new JSONObject(response.body().string()));
        } catch (Exception e) {
            Log.e(TAG, "getJSONByUri " + uri + " : " + e.getMessage());
            callbackContext.error("Exception:" + e.getMessage());
        }
    }
}
