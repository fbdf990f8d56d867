/*
 * Checks that release stops online and offline speech and frees their players, and that init
 * afterwards brings offline speech back. Online speech is left playing and an offline write is
 * held at its latch, so both engines are busy when release runs.
 */
package com.lorrarix.tts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.AudioTrack;
import android.media.MediaPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import ttsserver.TTSServer;

/** release() ends the library until init() runs again, so it runs in a JVM of its own. */
@RunWith(RobolectricTestRunner.class)
public class ReleaseTest {

    @Test
    public void releaseStopsBothEnginesAndFreesTheirPlayers() throws Exception {
        TTSServer server = new TTSServer("car-app", "s3cret", 0);
        Host.setUp(Host.onlineCache().getPath());
        TXZTTSInitManager manager = TXZTTSInitManager.getInstance();
        manager.setResourceFilePath(Host.MODEL_DIR);
        assertTrue(manager.init(RuntimeEnvironment.getApplication(), server.speakUrl(), server.tokenUrl(), "car-app", "s3cret"));

        Host.Recorder online = Host.speakOnline("onStart");
        // The reference is kept because release nulls AudioPlayer.mediaPlayer, and the old
        // player's shadow state is checked afterwards.
        MediaPlayer onlinePlayer = AudioPlayer.mediaPlayer;
        // Starting offline speech also cancels online speech, so the online onCancel can come from
        // this step; each listener still hears it only once.
        Host.Recorder offline = Host.speakOfflineHeld();

        manager.release();
        // Released only after release has run, so the held offline write is finished afterwards
        // and must not turn into onSuccess.
        Host.releaseWrites();
        online.expect("onCancel");
        offline.expect("onCancel");
        offline.expectNothingMore();
        assertNull(AudioPlayer.mediaPlayer);
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(onlinePlayer).getState());
        // The last AudioTrack that was written to is expected to be released as well.
        assertEquals(AudioTrack.STATE_UNINITIALIZED, Host.lastTrack.getState());

        // init works again after release, and offline speech gets its full start and success.
        assertTrue(manager.init(RuntimeEnvironment.getApplication(), server.speakUrl(), server.tokenUrl(), "car-app", "s3cret"));
        Host.Recorder again = new Host.Recorder("offline");
        manager.speakOffline("你好", again);
        again.expect("onStart", "onSuccess");
        server.stop();
    }
}
