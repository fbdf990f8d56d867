/*
 * Exercises the public entry points of TXZTTSInitManager within one JVM. The TTSServer and the
 * single init are created in the first setUp, whose results are kept in static fields for
 * initLoadsTheEngineOnceAndClearsTheOnlineCache. After each test, tearDown releases held writes
 * and cancels speech so nothing carries over. Tests that change shared settings, the default
 * stream or the server restore them in finally blocks.
 */
package com.lorrarix.tts;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.AudioAttributes;
import android.media.AudioManager;
import android.os.Environment;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ttsserver.TTSServer;

/**
 * The library as an app calls it, initialised with the placeholder models and the server stand-in.
 * Its singletons live for this class's JVM, so init runs once.
 */
@RunWith(RobolectricTestRunner.class)
public class TXZTTSInitManagerTest {
    private static final String ID = "car-app";
    private static final String SECRET = "s3cret";
    private static final int NAVIGATION = AudioAttributes.USAGE_ASSISTANCE_NAVIGATION_GUIDANCE;
    private static TTSServer server;
    private static boolean firstInit;
    private static boolean staleCacheCleared;
    private final TXZTTSInitManager manager = TXZTTSInitManager.getInstance();
    private File prompts;

    @Before
    public void setUp() throws Exception {
        // Present whenever TTSParam may load, so offline speech is captured.
        File debug = new File(Environment.getExternalStorageDirectory(), "txz/pcm_enable.debug");
        // The debug file must exist before TTSParam loads, so it is recreated before every test.
        debug.getParentFile().mkdirs();
        debug.createNewFile();
        prompts = new File(Environment.getExternalStorageDirectory(), "prompts");
        Host.setUp(Host.onlineCache().getPath(), prompts.getPath());
        // Runs only for the first test; a stale file is placed in the online cache beforehand to
        // show that init empties it.
        if (server == null) {
            server = new TTSServer(ID, SECRET, 0);
            File stale = new File(Host.onlineCache(), "stale.mp3");
            stale.getParentFile().mkdirs();
            stale.createNewFile();
            manager.setResourceFilePath(Host.MODEL_DIR);
            firstInit = manager.init(RuntimeEnvironment.getApplication(), server.speakUrl(), server.tokenUrl(), ID, SECRET);
            staleCacheCleared = !stale.exists();
        }
    }

    @After
    public void tearDown() {
        // Held writes are released before cancelling so offline speech held by a test can finish
        // its write.
        Host.releaseWrites();
        manager.cancelSpeak();
    }

    @Test
    public void initLoadsTheEngineOnceAndClearsTheOnlineCache() {
        assertTrue(firstInit);
        assertTrue(staleCacheCleared);
        // A later init, even with nulls, reports true and leaves the loaded engine and the server
        // settings alone.
        assertTrue(manager.init(RuntimeEnvironment.getApplication(), null, null, null, null));
    }

    @Test
    public void speaksOfflineOnTheGivenStreamOrUsage() throws Exception {
        Host.Recorder listener = new Host.Recorder("offline");
        manager.speakOffline("你好", listener);
        listener.expect("onStart", "onSuccess");
        assertTrue(Host.takePcm().length > 0);
        // With no stream given, offline speech plays on the alarm stream.
        assertEquals(AudioManager.STREAM_ALARM, Host.lastTrack.getAudioAttributes().getVolumeControlStream());

        manager.speakOffline("你好", AudioManager.STREAM_MUSIC, listener);
        listener.expect("onStart", "onSuccess");
        assertEquals(AudioManager.STREAM_MUSIC, Host.lastTrack.getAudioAttributes().getVolumeControlStream());

        manager.speakOffline("你好", AudioManager.STREAM_MUSIC, NAVIGATION, listener);
        listener.expect("onStart", "onSuccess");
        assertEquals(NAVIGATION, Host.lastTrack.getAudioAttributes().getUsage());

        // A pause alone gives less audio than the buffering wait asks for.
        manager.speakOffline("，", listener);
        listener.expect("onStart", "onSuccess");
        listener.expectNothingMore();
    }

    @Test
    public void mappedTextsSpeakTheirReplacement() throws Exception {
        byte[] replacement = speakOffline("公里每小时");
        // Full-width forms normalise to the same mapped key, so they must produce the same PCM as
        // the replacement text itself.
        assertArrayEquals(replacement, speakOffline("ｋｍ／ｈ"));
        // Surrounding spaces are expected not to matter.
        assertArrayEquals(replacement, speakOffline(" km/h "));
        // An unmapped text must not produce the replacement's audio.
        assertFalse(Arrays.equals(replacement, speakOffline("km/s")));
    }

    private byte[] speakOffline(String text) throws Exception {
        Host.Recorder listener = new Host.Recorder("offline " + text);
        // Drained first so the returned PCM belongs to this text alone.
        Host.takePcm();
        manager.speakOffline(text, listener);
        listener.expect("onStart", "onSuccess");
        return Host.takePcm();
    }

    @Test
    public void prebuiltFilesPlayInsteadOfSynthesis() throws Exception {
        prompts.mkdirs();
        File prompt = new File(prompts, "前方右转.mp3");
        // 32000 bytes give a 1000 ms duration through Host's media provider.
        Files.write(prompt.toPath(), new byte[32000]);
        manager.setDefaultFilePath(prompts.getPath() + "/");
        Host.takePcm();

        Host.Recorder listener = new Host.Recorder("prebuilt");
        manager.speakOffline("前方右转", listener);
        // Runs the main looper's queued work so playback starts and onStart is posted.
        Host.advance(0);
        listener.expect("onStart");
        Host.advance(1000);
        listener.expect("onSuccess");
        // No PCM was written, which shows the file played through MediaPlayer instead of being
        // synthesised.
        assertEquals(0, Host.takePcm().length);

        assertTrue(prompt.delete());
        // With the file gone, the same text falls back to synthesis.
        assertTrue(speakOffline("前方右转").length > 0);
    }

    @Test
    public void offlineSpeechIsCapturedWhileTheDebugFileExists() throws Exception {
        byte[] pcm = speakOffline("ab/cdefg");
        // The captured file is expected to be named from the first five characters with '/' turned
        // into '_', followed by digits.
        File[] captured = new File(TTSParam.OFFLINE_SAVE_TTS_FILE).listFiles((dir, name) -> name.matches("ab_cd\\d+\\.pcm"));
        assertEquals(1, captured.length);
        assertArrayEquals(pcm, Files.readAllBytes(captured[0].toPath()));
    }

    @Test
    public void shortFormsUseTheDefaultStream() throws Exception {
        manager.setDefaultStream(AudioManager.STREAM_MUSIC);
        try {
            speakOffline("好");
            assertEquals(AudioManager.STREAM_MUSIC, Host.lastTrack.getAudioAttributes().getVolumeControlStream());
            Host.Recorder listener = new Host.Recorder("online");
            manager.speakOnline("好", listener);
            listener.expect("onStart");
            assertEquals(AudioManager.STREAM_MUSIC, shadowOf(AudioPlayer.mediaPlayer).getTheAudioStreamType());
        } finally {
            // Restored because the default stream is shared by every later test in this JVM.
            manager.setDefaultStream(AudioManager.STREAM_ALARM);
        }
    }

    @Test
    public void speaksOnlineOnTheGivenStreamOrUsage() throws Exception {
        Host.Recorder listener = Host.speakOnline("onStart");
        assertTrue(AudioPlayer.mediaPlayer.isPlaying());
        assertEquals(AudioManager.STREAM_ALARM, shadowOf(AudioPlayer.mediaPlayer).getTheAudioStreamType());
        String[] saved = Host.onlineCache().list();
        // Exactly one file in the cache, since init emptied it and nothing else spoke online
        // before this test.
        assertEquals(1, saved.length);
        assertTrue(saved[0].startsWith("你好_"));
        Host.advance(10000);
        listener.expect("onSuccess");

        manager.speakOnline("你好", AudioManager.STREAM_MUSIC, listener);
        listener.expect("onStart");
        assertEquals(AudioManager.STREAM_MUSIC, shadowOf(AudioPlayer.mediaPlayer).getTheAudioStreamType());

        manager.speakOnline("你好", AudioManager.STREAM_MUSIC, NAVIGATION, listener);
        // The same listener is reused while the previous clip still plays, so it first hears
        // onCancel for that clip, then onStart.
        listener.expect("onCancel", "onStart");
        assertEquals(NAVIGATION, shadowOf(AudioPlayer.mediaPlayer).getAudioAttributes().getUsage());
        listener.expectNothingMore();
    }

    @Test
    public void onlineFailuresReachTheListenerAsOnError() throws Exception {
        // The port is kept so replacement servers come up at the same URLs that init was given.
        int port = server.port();
        try {
            Host.speakOnline("onStart");
            server.stop();
            server = new TTSServer(ID, SECRET, port);
            // A fresh server on the same port still gets speech, since a refused cached token is
            // refetched once.
            Host.speakOnline("onStart");
            server.stop();
            // With no server listening, the connection fails and the listener's first call is
            // onError.
            Host.speakOnline("onError");
            // A server for another client id refuses the token request, so speech fails.
            server = new TTSServer("another-app", SECRET, port);
            Host.speakOnline("onError");
            server.stop();
        } finally {
            // The original server is restored even when an assertion fails, because later tests
            // share it.
            server = new TTSServer(ID, SECRET, port);
        }
    }

    @Test
    public void onlineVoiceSettingsAreClampedIntoTheNextRequest() throws Exception {
        // Out-of-range values are clamped: volume 12 goes to 9, speed 12.5 to 9.0, pitch -3 to 0,
        // rate 0 to 1, and spectrum 25 to 20.
        manager.setTTSParamOnline(12, 12.5, -3, 0);
        manager.setSpectrum(25);
        saveOnline();
        assertEquals("9", server.lastForm.get("volume"));
        assertEquals("9.0", server.lastForm.get("speed"));
        assertEquals("0", server.lastForm.get("pitch"));
        assertEquals("1", server.lastForm.get("rate"));
        assertEquals("20", server.lastForm.get("spectrum"));

        // Null arguments keep the earlier values, as the volume of 9 shows, while a spectrum of 0
        // removes the spectrum from the form.
        manager.setTTSParamOnline(null, null, null, 3);
        manager.setSpectrum(0);
        saveOnline();
        assertEquals("9", server.lastForm.get("volume"));
        assertEquals("3", server.lastForm.get("rate"));
        assertFalse(server.lastForm.containsKey("spectrum"));
    }

    private void saveOnline() throws Exception {
        Host.Recorder listener = new Host.Recorder("save");
        // Saving sends a request to the server without playing anything, so the form the server
        // recorded can be read back once the saved callback arrives.
        manager.savePCM("设置", listener);
        assertTrue(listener.next().startsWith("saved 设置 "));
    }

    @Test
    public void savesOnlineAudioOneCallbackPerText() throws Exception {
        String folder = new File(Environment.getExternalStorageDirectory(), "txz/online").getPath();
        Host.Recorder listener = new Host.Recorder("save");
        manager.savePCM("你好", listener);
        manager.savePCM(Arrays.asList("左转", " ", "km/h"), listener);
        // The null entry stands for the text made of a single space, which is expected to fail as
        // "error" plus the space; calls arrive in the order the texts were posted.
        for (String text : new String[]{"你好", "左转", null, "km/h"}) {
            String call = listener.next();
            if (text == null) {
                assertEquals("error  ", call);
                continue;
            }
            File saved = new File(call.substring(("saved " + text + " ").length()));
            assertEquals(folder, saved.getParent());
            // Each saved file starts with a RIFF header rather than raw PCM.
            assertEquals("RIFF", new String(Files.readAllBytes(saved.toPath()), 0, 4, "US-ASCII"));
        }
        listener.expectNothingMore();
    }

    @Test
    public void cancelStopsTheSpeakingEngineAndDropsItsResults() throws Exception {
        Host.Recorder online = Host.speakOnline("onStart");
        manager.cancelSpeak();
        online.expect("onCancel");
        // The player is stopped at once, and advancing the clock afterwards brings no late
        // onSuccess.
        assertFalse(AudioPlayer.mediaPlayer.isPlaying());
        Host.advance(10000);
        online.expectNothingMore();

        Host.Recorder offline = Host.speakOfflineHeld();
        manager.cancelSpeak();
        // The write is released after the cancel, and the offline listener must hear only
        // onCancel.
        Host.releaseWrites();
        offline.expect("onCancel");
        offline.expectNothingMore();
    }

    @Test
    public void startingOneEngineCancelsTheOther() throws Exception {
        Host.Recorder online = Host.speakOnline("onStart");
        // Starting offline speech cancels the online clip and stops its player.
        Host.Recorder offline = Host.speakOfflineHeld();
        online.expect("onCancel");
        assertFalse(AudioPlayer.mediaPlayer.isPlaying());

        // Starting online speech in turn cancels the held offline speech, and second gets nothing
        // beyond onStart because the clock is not advanced.
        Host.Recorder second = Host.speakOnline("onStart");
        Host.releaseWrites();
        offline.expect("onCancel");
        offline.expectNothingMore();
        second.expectNothingMore();
    }

    @Test
    public void onlinePlaybackPausesAndItsCacheClears() throws Exception {
        Host.speakOnline("onStart");
        // Pausing stops playback but keeps the saved file, which clearRecord then removes.
        AudioPlayer.getInstance().pause();
        assertFalse(AudioPlayer.mediaPlayer.isPlaying());
        assertEquals(1, Host.onlineCache().list().length);
        AudioPlayer.getInstance().clearRecord();
        assertEquals(0, Host.onlineCache().list().length);
    }
}
