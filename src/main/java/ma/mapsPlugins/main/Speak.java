package ma.mapsPlugins.main;

import android.content.Context;

import org.json.JSONObject;

// SKELETON: to be written for real
public class Speak {
    public Speak(Context context) { }
    public void speak(String text) { throw new UnsupportedOperationException("TODO"); }
    public void speak(String text, double rate) { throw new UnsupportedOperationException("TODO"); }
    public void playBeep(JSONObject o) { throw new UnsupportedOperationException("TODO"); }
}
