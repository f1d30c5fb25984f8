package ma.mapsPlugins.host;

import android.os.Bundle;

import org.apache.cordova.CordovaActivity;

/** The Cordova app that loads the plug-in, as Cordova's app template writes it. */
public class MainActivity extends CordovaActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        loadUrl(launchUrl);
    }
}
