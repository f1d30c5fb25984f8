/*
 * Robolectric tests of the plug-in's speech features, driven through Host: the speak and beep
 * actions, spoken off-track warnings while a followed track is recorded, and the defaults of the
 * speech preferences. Each test opens a Host, sends actions as the JavaScript bridge would, then
 * checks the shadow TextToSpeech and ToneGenerator records and the javascript: URLs that settle
 * returns. The guidance test reuses TrackingTest's start and fix helpers, so fixes are fed in
 * order after start. Preferences changed partway through that test alter how every later fix is
 * voiced.
 */
package ma.mapsPlugins.background;

import static ma.mapsPlugins.background.TrackingTest.JS;
import static ma.mapsPlugins.background.TrackingTest.fix;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Bundle;
import android.media.ToneGenerator;
import android.speech.tts.TextToSpeech;

import java.util.List;

import ma.mapsPlugins.host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToneGenerator;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class SpeechTest {
    /** The last TextToSpeech made, its engine bound as Android does. */
    static ShadowTextToSpeech engine() {
        ShadowTextToSpeech tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        // The shadow engine does not call its init listener by itself, so it is fired here with
        // SUCCESS before the spoken text is read back.
        tts.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        return tts;
    }

    @Test
    public void speakWithAndWithoutRateAndBeep() {
        try (Host host = new Host()) {
            host.exec("speak", "[{\"text\":\"Bonjour\"}]");
            ShadowTextToSpeech tts = engine();
            assertEquals(List.of("Bonjour"), tts.getSpokenTextList());
            // The rate goes into the engine's parameter Bundle as a whole number, 100 times the
            // rate the caller passed. With no rate it reads 100, and with 1.5 it reads 150. The
            // same Bundle object is read again after the second speak, so the plug-in updates it
            // in place.
            Bundle params = ReflectionHelpers.getField(ShadowTextToSpeech.getLastTextToSpeechInstance(), "mParams");
            assertEquals(100, params.getInt("rate"));
            host.exec("speak", "[{\"text\":\"Vite\",\"rate\":1.5}]");
            assertEquals("Vite", tts.getLastSpokenText());
            assertEquals(150, params.getInt("rate"));
            // beep answers OK with status 1 and payload [1]; the tone played is TONE_PROP_BEEP
            // lasting the 200 ms given.
            assertTrue(host.exec("beep", "[{\"duration\":200}]").get(0).contains(",true,1,[1],"));
            ShadowToneGenerator.Tone tone = ShadowToneGenerator.getPlayedTones().get(0);
            assertEquals(ToneGenerator.TONE_PROP_BEEP, tone.type());
            assertEquals(200, tone.duration().toMillis());
        }
    }

    @Test
    public void guidanceAlongTheFollowedTrack() {
        // Location permission is granted first, otherwise the service reports missing permissions
        // instead of listening for fixes.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        try (Host host = new Host()) {
            // The followed track runs north along longitude 5 from latitude 45 to 45.01, with one
            // waypoint halfway and slightly east; speech 1 turns guidance on.
            BackgroundLocationService s = TrackingTest.start(host, "{\"speech\":1,\"points\":[{\"lat\":45,\"lng\":5},"
                    + "{\"lat\":45.01,\"lng\":5}],\"waypoints\":[{\"lat\":45.005,\"lng\":5.001}]}");
            ShadowTextToSpeech tts = engine();
            // The first fix only seeds the service; every later fix is late, so it is always
            // written and checked against the track.
            fix(host, s, 45.0, 5.0, 100, false);
            assertEquals(1, fix(host, s, 45.001, 5.0, 100, true).size());        // on the track
            // At latitude 45, 0.00064° of longitude is about 0.00064 × 111320 × cos 45° ≈ 50 m.
            // That fix gives a track event followed by a speech event with distance 50, and the
            // French warning is spoken.
            List<String> out = fix(host, s, 45.002, 5.00064, 100, true);          // 50 m off
            assertEquals(2, out.size());
            assertTrue(out.get(1), out.get(1).startsWith(JS + "onSpeechService({\"lat\":45.002,\"lng\":5.00064,\"distance\":50,"));
            assertEquals(List.of("ATTENTION. Vous êtes à 50 mètres du tracé!"), tts.getSpokenTextList());

            // With speech_only_beep the fix still yields both events, but a tone is played instead
            // of speech: the tone count becomes 1 and the spoken list is unchanged.
            host.exec("setPreference", "[\"speech_only_beep\",1]");
            assertEquals(2, fix(host, s, 45.003, 5.00064, 100, true).size());
            assertEquals(1, ShadowToneGenerator.getPlayedTones().size());
            // With speech_suspend only the track event comes out.
            host.exec("setPreference", "[\"speech_suspend\",1]");
            assertEquals(1, fix(host, s, 45.004, 5.00064, 100, true).size());
            host.exec("setPreference", "[\"speech_suspend\",0]");
            host.exec("setPreference", "[\"speech_only_beep\",0]");

            host.exec("saveSpeechPoint", "[{\"lat\":45.005,\"lng\":4.998}]");
            // With speech_mode_test on, a fix right on the track still yields a second URL.
            host.exec("setPreference", "[\"speech_mode_test\",1]");
            assertEquals(2, fix(host, s, 45.005, 5.0, 100, true).size());
            host.exec("setPreference", "[\"speech_mode_test\",0]");
            // Near the waypoint the fix is about 83 m off the track, yet only the track event is
            // sent.
            assertEquals(1, fix(host, s, 45.005, 5.00105, 100, true).size());    // at the waypoint
            host.exec("setSpeechTrack", "[0]");
            // After setSpeechTrack [0], this fix sends only the track event, yet a second warning
            // with 157 m is spoken and no new tone is played.
            assertEquals(1, fix(host, s, 45.006, 5.00064, 100, true).size());
            assertEquals(2, tts.getSpokenTextList().size());
            assertEquals("ATTENTION. Vous êtes à 157 mètres du tracé!", tts.getLastSpokenText());
            assertEquals(1, ShadowToneGenerator.getPlayedTones().size());
            host.exec("stopTracking", "[]");
        }
    }

    @Test
    public void settingsDefaults() {
        BackgroundTool tool = new BackgroundTool(RuntimeEnvironment.getApplication());
        // speech_sensibility has a built-in default of 15 that wins over the caller's 99. fused
        // and speech_suspend default to 0, and an unknown key returns the caller's default of 7. A
        // stored value replaces the built-in default.
        assertEquals(15, tool.getIntPreference("speech_sensibility", 99));
        assertEquals(0, tool.getIntPreference("fused", 7));
        assertEquals(7, tool.getIntPreference("other", 7));
        tool.setIntPreference("speech_sensibility", 30);
        assertEquals(30, tool.getIntPreference("speech_sensibility", 99));
        assertEquals(0, tool.getIntPreference("speech_suspend", 7));
    }
}
