package ma.mapsPlugins.main;

import android.content.Context;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Handler;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.util.Log;

import java.util.Locale;

import org.json.JSONObject;

// **************************************************************************
// Speaks a text with TextToSpeech and plays a beep
// **************************************************************************
public class Speak implements TextToSpeech.OnInitListener {
    ////////////////////////////////////////////////////
    public static final String TAG = "Speak";
    ////////////////////////////////////////////////////
    private TextToSpeech textToSpeech;
    /**
     * The engine speaks only once onInit has run: a text asked for before is kept here and spoken
     * then.
     */
    private boolean ready = false;
    private String pendingText = null;
    private double pendingRate = 1;

    public Speak(Context context) {
        textToSpeech = new TextToSpeech(context, this);
    }

    ////////////////////////////////////////////////////////////////////////////
    // the engine is bound
    ////////////////////////////////////////////////////////////////////////////
    @Override
    public void onInit(int status) {
        Log.d(TAG, "onInit " + status);
        if (status == TextToSpeech.SUCCESS) {
            textToSpeech.setLanguage(Locale.getDefault());
            ready = true;
            if (pendingText != null) {
                speak(pendingText, pendingRate);
                pendingText = null;
            }
        }
    }

    public void speak(String text) {
        speak(text, 1);
    }

    ////////////////////////////////////////////////////////////////////////////
    // speak a text, rate 1 is the normal speed
    ////////////////////////////////////////////////////////////////////////////
    public void speak(String text, double rate) {
        if (!ready) {
            pendingText = text;
            pendingRate = rate;
            return;
        }
        textToSpeech.setSpeechRate((float) rate);
        textToSpeech.speak(text, TextToSpeech.QUEUE_FLUSH, null, TAG);
    }

    ////////////////////////////////////////////////////////////////////////////
    // play a beep: duration in ms, volume 0..100
    ////////////////////////////////////////////////////////////////////////////
    public void playBeep(JSONObject o) {
        int duration = o.optInt("duration", 300);
        final ToneGenerator toneGenerator = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, o.optInt("volume", ToneGenerator.MAX_VOLUME));
        toneGenerator.startTone(ToneGenerator.TONE_PROP_BEEP, duration);
        // the tone plays on its own: the generator is released once it is over
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            public void run() {
                toneGenerator.release();
            }
        }, duration + 100);
    }
}
