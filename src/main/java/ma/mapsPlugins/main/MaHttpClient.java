package ma.mapsPlugins.main;

import org.apache.cordova.CallbackContext;

// SKELETON: to be written for real
public class MaHttpClient {
    public void getJSONByUri(String uri, CallbackContext callbackContext) { throw new UnsupportedOperationException("TODO"); }
}
