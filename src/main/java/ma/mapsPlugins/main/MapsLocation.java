package ma.mapsPlugins.main;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaWebView;

// SKELETON: to be written for real
public class MapsLocation {
    public MapsLocation(CordovaInterface cordova, CordovaWebView webView) { }
    public boolean start(CallbackContext callbackContext) { throw new UnsupportedOperationException("TODO"); }
    public void stop() { throw new UnsupportedOperationException("TODO"); }
    public void destroy() { throw new UnsupportedOperationException("TODO"); }
    public Boolean isLocationEnabled() { throw new UnsupportedOperationException("TODO"); }
    public void registerEventsButtonLocation() { throw new UnsupportedOperationException("TODO"); }
}
