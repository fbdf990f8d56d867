/*
 * Runs the library once from start to finish as a printed demonstration rather than a set of
 * strict checks. A local TTSServer provides the online endpoints, Host supplies media durations
 * and captures PCM, and the test then speaks offline, speaks online, saves two texts and cancels a
 * speech. The spoken text can be overridden with the "text" system property.
 */
package com.lorrarix.tts;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ttsserver.TTSServer;

/**
 * The library at work, under Robolectric: mvn -B test -Dtest=Example [-Dtext=...]. Host's part
 * only: the online server stand-in on a loopback port, Robolectric's MediaPlayer told the length
 * of the files it is given, and the placeholder model files; the rest goes through
 * TXZTTSInitManager as an app calls it. Each listener call is printed as "listener: call".
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

    @Test
    public void run() throws Exception {
        String text = System.getProperty("text", "前方五百米右转");
        TTSServer server = new TTSServer("example-app", "example-secret", 0);
        // Durations are set up only for the online cache folder, which is where online speech is
        // saved before it plays.
        Host.setUp(Host.onlineCache().getPath());
        TXZTTSInitManager tts = TXZTTSInitManager.getInstance();
        tts.setResourceFilePath(Host.MODEL_DIR);
        System.out.println("init: " + tts.init(RuntimeEnvironment.getApplication(), server.speakUrl(), server.tokenUrl(), "example-app", "example-secret"));

        Host.Recorder offline = new Host.Recorder("speakOffline");
        tts.speakOffline(text, offline);
        offline.expect("onStart", "onSuccess");
        System.out.println("speakOffline: " + Host.takePcm().length + " bytes of PCM written to the AudioTrack");

        Host.Recorder online = new Host.Recorder("speakOnline");
        tts.speakOnline(text, online);
        online.expect("onStart");
        System.out.println("speakOnline: playing " + Arrays.toString(Host.onlineCache().listFiles()));
        // Moves the simulated clock well past the clip's length, so MediaPlayer completes and
        // onSuccess arrives.
        Host.advance(60000);
        online.expect("onSuccess");

        Host.Recorder save = new Host.Recorder("savePCM");
        tts.savePCM(Arrays.asList(text, "再见"), save);
        // One call is expected per saved text; their content is printed by the Recorder and not
        // asserted.
        save.next();
        save.next();

        Host.Recorder cancelled = new Host.Recorder("cancelSpeak");
        tts.speakOnline(text, cancelled);
        cancelled.expect("onStart");
        // Cancelling while the online clip plays is expected to give exactly onCancel.
        tts.cancelSpeak();
        cancelled.expect("onCancel");

        tts.release();
        System.out.println("release: done");
        server.stop();
    }
}
