/*
 * Hooks into Robolectric's media shadows for the tests. MediaPlayer gets durations computed from
 * the size of the files, every AudioTrack write is copied into one buffer and can be held at a
 * latch, and Recorder queues the listener calls it receives. Static state is shared by everything
 * in the JVM, so tests drain pcm with takePcm and call releaseWrites when they are done.
 */
package com.lorrarix.tts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Environment;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.time.Duration;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * The host's part for the tests and the example: Robolectric's MediaPlayer told the length of the
 * files it is given, the PCM written to AudioTracks, the simulated clock, and a listener that
 * records its calls.
 */
class Host {
    /**
     * Resolved against the working directory, so tests must run from the module root.
     */
    static final String MODEL_DIR = new File("stubs/engine/model").getAbsolutePath();

    /** PCM written to any AudioTrack since the last take. */
    static final ByteArrayOutputStream pcm = new ByteArrayOutputStream();
    /**
     * Set on every write, so it is the track of the most recent write; tests read its attributes
     * and state.
     */
    static volatile android.media.AudioTrack lastTrack;
    /** While set, each write to an AudioTrack waits for it, so a test can act mid-speech. */
    private static volatile CountDownLatch writesWait;
    /**
     * Counted down when a write starts waiting, which tells speakOfflineHeld that synthesis has
     * reached the output.
     */
    private static volatile CountDownLatch writeHeld;

    /**
     * Files in the given folders play as long as their 16 kHz 16-bit mono PCM would last.
     */
    static void setUp(final String... folders) {
        // The duration is the file length divided by 32, since 16 kHz 16-bit mono PCM takes 32
        // bytes per millisecond; 32000 bytes give 1000 ms, and an empty file still gets 1 ms.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> {
            for (String folder : folders) {
                File[] files = new File(folder).listFiles();
                // A folder that does not exist yet counts as empty.
                for (File file : files == null ? new File[0] : files) {
                    if (DataSource.toDataSource(file.getPath()).equals(dataSource)) {
                        return new ShadowMediaPlayer.MediaInfo((int) Math.max(1, file.length() / 32), 0);
                    }
                }
            }
            return null;
        });
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> {
            lastTrack = track;
            // The gate is read once into a local, so a releaseWrites between the check and the
            // await cannot leave a null to wait on.
            CountDownLatch gate = writesWait;
            try {
                if (gate != null) {
                    writeHeld.countDown();
                    // The wait times out after 10 s, so a test that never releases its writes
                    // slows down but does not hang.
                    gate.await(10, TimeUnit.SECONDS);
                }
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            // Writes come from the audio thread while takePcm runs on the test thread, so both
            // lock pcm.
            synchronized (pcm) {
                pcm.write(data, 0, data.length);
            }
        });
    }

    static void releaseWrites() {
        CountDownLatch gate = writesWait;
        // The field is cleared before the countdown, so writes after the release no longer wait;
        // with no gate set this does nothing, which lets tearDown always call it.
        writesWait = null;
        if (gate != null) {
            gate.countDown();
        }
    }

    /** Speaks "你好" online and waits for the given call. */
    static Recorder speakOnline(String call) throws InterruptedException {
        Recorder listener = new Recorder("online");
        TXZTTSInitManager.getInstance().speakOnline("你好", listener);
        listener.expect(call);
        return listener;
    }

    /** Speaks "你好" offline and returns once its first write waits, until releaseWrites(). */
    static Recorder speakOfflineHeld() throws InterruptedException {
        // Both latches are set before speaking so the very first write is caught; onStart is
        // expected before that write is seen waiting.
        writeHeld = new CountDownLatch(1);
        writesWait = new CountDownLatch(1);
        Recorder listener = new Recorder("offline");
        TXZTTSInitManager.getInstance().speakOffline("你好", listener);
        listener.expect("onStart");
        assertTrue(writeHeld.await(10, TimeUnit.SECONDS));
        return listener;
    }

    static File onlineCache() {
        // The folder where the tests find online speech saved, as files named from the text with a
        // suffix.
        return new File(Environment.getExternalStorageDirectory(), "txz/tts");
    }

    static byte[] takePcm() {
        synchronized (pcm) {
            // Reset after copying, so each caller sees only the PCM written since the previous
            // take.
            byte[] written = pcm.toByteArray();
            pcm.reset();
            return written;
        }
    }

    /** Runs the main looper's due work and moves the simulated clock on, which wakes the others. */
    static void advance(long millis) {
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * A single queue records the calls of all three listener kinds in arrival order, and the save
     * callbacks are recorded as "saved text path" or "error text".
     */
    static class Recorder implements OfflineTTSModuleNew.TTSStatusListener, OnlineTTSModule.TTSOnlineStatusListener,
            OnlineTTSModule.TTSSaveStatusListener {
        final BlockingQueue<String> calls = new LinkedBlockingQueue<>();
        final String name;

        Recorder(String name) {
            this.name = name;
        }

        private void record(String call) {
            System.out.println(name + ": " + call);
            calls.add(call);
        }

        @Override
        public void onSuccess() {
            record("onSuccess");
        }

        @Override
        public void onCancel() {
            record("onCancel");
        }

        @Override
        public void onError() {
            record("onError");
        }

        @Override
        public void onStart() {
            record("onStart");
        }

        @Override
        public void onSuccess(String text, String path) {
            record("saved " + text + " " + path);
        }

        @Override
        public void onError(String text) {
            record("error " + text);
        }

        String next() throws InterruptedException {
            // Returns null after 10 s, so expect fails an assertion instead of blocking forever.
            return calls.poll(10, TimeUnit.SECONDS);
        }

        void expect(String... expected) throws InterruptedException {
            for (String call : expected) {
                assertEquals(call, next());
            }
        }

        void expectNothingMore() throws InterruptedException {
            // Any call arriving within 300 ms fails the test.
            assertNull(calls.poll(300, TimeUnit.MILLISECONDS));
        }
    }
}
