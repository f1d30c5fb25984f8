package ma.mapsPlugins.main;

import org.apache.cordova.CordovaInterface;

// SKELETON: to be written for real
public class MASerial {
    public MASerial(CordovaInterface cordova) { }
    public String getSerial() { throw new UnsupportedOperationException("TODO"); }
}
