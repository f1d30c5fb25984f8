/*
 * Receives broadcasts whose action is the app package name plus .LOCATION_ACTION and passes their
 * payload to the Cordova web view as a call on a global TrackPosition object. onReceive looks for
 * three extras in a fixed order and forwards only the first one present. fireEvent builds the
 * script and runs it on the UI thread, and toJsLiteral first turns the payload into a JavaScript
 * literal so it lands in the script as a value.
 */
package ma.mapsPlugins.background;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

// **************************************************************************
// Broadcast receiver for relaying map location to foreground
// **************************************************************************
public class LocationBroadcastReceiver extends BroadcastReceiver {
    ////////////////////////////////////////////////////
    public static final String TAG = "LocationServiceReceiver";
    ////////////////////////////////////////////////////
    private final Activity activity;
    /**
     * Gives access to the activity whose UI thread runs the web view calls.
     */
    private final CordovaInterface cordova;
    private final CordovaWebView webView;

    ////////////////////////////////////////////////////////////////////////////
    // constructor
    ////////////////////////////////////////////////////////////////////////////
    public LocationBroadcastReceiver(final CordovaInterface cordova, final CordovaWebView webView) {
        this.activity = cordova.getActivity();
        this.cordova = cordova;
        this.webView = webView;
    }

    ////////////////////////////////////////////////////////////////////////////
    // onReceive
    ////////////////////////////////////////////////////////////////////////////
    @Override
    public void onReceive(Context context, Intent intent) {
        // Priority order: a location message wins over speech data, which wins over a
        // missing-permissions flag; an intent with none of them is ignored.
        if (intent != null && intent.getAction().equals(context.getPackageName() + ".LOCATION_ACTION")) {
            String location = intent.getStringExtra("LOCATION_MESSAGE");
            if (location != null) {
                this.fireEvent("onTrackService",location);
            } else {
                String locations = intent.getStringExtra("LOCATIONS_SPEECH");
                if (locations != null) {
                    this.fireEvent("onSpeechService",locations);
                } else {
                    String action = intent.getStringExtra("MISSING_PERMISSIONS");
                    if (action != null) {
                        Log.w(TAG, "onMissingPermissions onMissingPermissions!");
                        // Passing null makes toJsLiteral write the literal null as the call
                        // argument.
                        this.fireEvent("onMissingPermissions",null);
                    }
                }
            }
        }
    }

    ////////////////////////////////////////////////////////////////////////////
    // send data
    ////////////////////////////////////////////////////////////////////////////
    private void fireEvent(String event, String data) {
        try {
            // The literal is passed as a format argument, so the format string never reads it;
            // e.g. onTrackService with {"a":1} gives if (TrackPosition)
            // {TrackPosition.onTrackService({"a":1});}.
            final String javascript = String.format("if (TrackPosition) {TrackPosition.%s(%s);}", event, toJsLiteral(data));
            final CordovaWebView webView = this.webView;
            // When the web view is missing or not yet initialized the event is dropped, with
            // nothing queued for later.
            if (webView != null && webView.isInitialized()) {
                // WebView methods must be called on the UI thread, so the load is posted there.
                this.cordova.getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        webView.loadUrl("javascript:" + javascript);
                    }
                });
            }
        } catch (Exception e) {
            // ignore error
        }
    }

    ////////////////////////////////////////////////////////////////////////////
    // turn the data into a JSON literal usable as a javascript argument
    ////////////////////////////////////////////////////////////////////////////
    private static String toJsLiteral(String data) {
        // Every result is valid as a JavaScript expression: JSON values, a quoted string or null.
        if (data == null) {
            return "null";
        }
        String literal;
        try {
            // nextValue reads only the first JSON value; objects, arrays, numbers, booleans and
            // JSON null pass through as written, e.g. 12.5 stays 12.5, while a bare word like abc
            // comes back as a String and is quoted as "abc".
            Object value = new JSONTokener(data).nextValue();
            if (value instanceof JSONObject || value instanceof JSONArray
                    || value instanceof Number || value instanceof Boolean || value == JSONObject.NULL) {
                literal = value.toString();
            } else {
                literal = JSONObject.quote(String.valueOf(value));
            }
        } catch (JSONException e) {
            // Text that is not valid JSON is sent as one quoted string.
            literal = JSONObject.quote(data);
        }
        return literal.replace("%", "\\u0025").replace("\u2028", "\\u2028").replace("\u2029", "\\u2029");
    }
}
