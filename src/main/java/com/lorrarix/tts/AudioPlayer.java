/*
 * Stores synthesized audio bytes as files under the txz folders of external storage and plays them
 * back through one static MediaPlayer. A caller writes bytes with saveFile and passes the returned
 * name to mp3Play, which looks it up in txz/tts, builds a fresh player through initMediaPlayer and
 * prepares it asynchronously. Playback goes ahead only while the request's playtime still equals
 * TXZTTSInitManager.startTime, so a newer request supersedes an older one. The outcome goes to
 * OnlineTTSModule with the caller's listener. mp3Play and stop hold both the instance lock and a
 * static monitor, while pause and clearRecord take neither.
 */
package com.lorrarix.tts;

import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Environment;
import android.os.SystemClock;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

public class AudioPlayer {
    /**
     * Created when the class loads; the private constructor leaves getInstance as the only way to
     * reach it.
     */
    private static AudioPlayer mAudioPlayer = new AudioPlayer();

    private AudioPlayer(){

    }


    public static AudioPlayer getInstance(){
        return mAudioPlayer;
    }

    /**
     * Shared by every caller and replaced by each initMediaPlayer. It stays null until the first
     * playback, which is why stop and pause check it.
     */
    static MediaPlayer mediaPlayer;
    static String TAG = AudioPlayer.class.getSimpleName();
    /**
     * Second lock taken by mp3Play and stop, in addition to the instance lock of their
     * synchronized declarations.
     */
    private static final Object monitor = new Object();


    /**
     * Writes the first size bytes of buffer and returns only the file name, not its path. Any
     * failure, including a null value, returns null. mp3Play looks names up under txz/tts only.
     */
    public String saveFile(byte[] buffer, int size, String value, long time,boolean savein) {
        Log.d(TAG, "savePCM: time:" + time);
        String result = null;

        try {
            File f;
            // savein picks txz/online; otherwise the file goes to txz/tts.
            if (savein) {
                f = new File(Environment.getExternalStorageDirectory().getPath(), "txz/online");
            } else {
                f = new File(Environment.getExternalStorageDirectory().getPath(), "txz/tts");
            }

            // If the folders cannot be made, the FileOutputStream constructor throws and the catch
            // returns null.
            if (!f.exists()) {
                f.mkdirs();
            }

            // Keeps at most 8 characters and makes path separators "_", so the file stays in f:
            // "hello world" becomes "hello wo_<millis>.mp3" and "km/h" "km_h_<millis>.mp3".
            if (value.length() > 8) {
                value = value.substring(0, 8);
            }
            result = value.replace(File.separatorChar, '_') + "_" + System.currentTimeMillis() + ".mp3";
            Log.d(TAG, "fileName: " + result);
            File fout = new File(f, result);
            String currentName = fout.getPath();
            Log.d(TAG, "currentName: " + currentName);

            // size must lie within buffer. A larger value makes write throw, and null is returned
            // after the file has already been created.
            OutputStream out = new FileOutputStream(fout);
            try {
                out.write(buffer, 0, size);
            } finally {
                out.close();
            }
            Log.d(TAG, "savePCM: finish");

        } catch (Exception e) {
            result = null;
            e.printStackTrace();
        }

        return result;
    }


    /**
     * Leaves exactly one player, in the Idle state, so setDataSource may follow; any earlier
     * player is stopped and released first. Usage attributes apply only with a non-null usage on
     * API 21 and later; otherwise the legacy stream type is set.
     */
    private synchronized void initMediaPlayer(int streamType, Integer usage) {
        Log.d(TAG, "initMediaPlayer: stream:" + streamType + ",usage:" + usage);
        if (mediaPlayer != null) {
            stop();
            mediaPlayer.release();
        }
        mediaPlayer = new MediaPlayer();
        if (usage != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            AudioAttributes.Builder builder = new AudioAttributes.Builder();
            builder.setUsage(usage);
            mediaPlayer.setAudioAttributes(builder.build());
        } else {
            mediaPlayer.setAudioStreamType(streamType);
        }
        mediaPlayer.reset();
    }

    /**
     * Stops current playback, checks that the file exists, builds a player, sets the source,
     * registers callbacks and calls prepareAsync; the start itself happens in onPrepared. A
     * missing file, or any exception before prepareAsync returns, is reported through onError at
     * once.
     */
    public synchronized void mp3Play(final String value, final String filename, final int stream, final Integer usage, final long playtime, final OnlineTTSModule.TTSOnlineStatusListener listener) {

        synchronized (monitor) {
            Log.d(TAG, "mp3Play: name:" + filename + ",stream:" + stream + ",usage:" + usage);
            stop();
            try {
                String path = Environment.getExternalStorageDirectory() + "/txz/tts/" + filename;
                Log.d(TAG, "mp3Play: path:" + path);
                File file = new File(path);
                if (file.exists()) {
                    initMediaPlayer(stream, usage);
                    mediaPlayer.setDataSource(path);

                    //已经是新的开始播放的话，不应该再播放老的，停止播放
                    if (playtime != TXZTTSInitManager.startTime) {
                        Log.d(TAG, "playtime != TXZTTSInitManager.startTime");
                        stop();
                        return;
                    }
                    mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                        @Override
                        public boolean onError(MediaPlayer mp, int what, int extra) {
                            Log.d(TAG, "onError: ");
                            OnlineTTSModule.getInstance().onError(listener);
                            // Handled, so the player does not also report completion.
                            return true;
                        }
                    });
                    mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        @Override
                        public void onCompletion(MediaPlayer mp) {
                            Log.d(TAG, "onCompletion: ");
                            OnlineTTSModule.getInstance().onSuccess(listener);
                        }
                    });

                    mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                        @Override
                        public void onPrepared(MediaPlayer mediaPlayer) {
                            try {
                                // Checked again because preparation finishes later, and a newer
                                // request may have changed startTime meanwhile. Inside this
                                // callback, mediaPlayer is the prepared instance passed in, while
                                // AudioPlayer.mediaPlayer is the static field.
                                if (playtime == TXZTTSInitManager.startTime && getInstance() != null && AudioPlayer.mediaPlayer != null) {
                                    // elapsed is only logged.
                                    long elapsed = SystemClock.elapsedRealtime() - playtime;
                                    Log.d(TAG, "onPrepared: " + elapsed);
                                    mediaPlayer.start();
                                    OnlineTTSModule.getInstance().onStart(listener);
                                } else {
                                    Log.d(TAG, "onPrepared: stop");
                                    stop();
                                }
                            } catch (IllegalStateException e) {
                                OnlineTTSModule.getInstance().onError(listener);
                                Log.d(TAG, "mp3Play: start Exception:" + filename);
                                e.printStackTrace();
                            }
                        }
                    });
                    // Returns at once; onPrepared, onCompletion or onError carry the request on
                    // from here.
                    mediaPlayer.prepareAsync();
                } else {
                    Log.d(TAG, "mp3Play: file not exist");
                    OnlineTTSModule.getInstance().onError(listener);
                }
            } catch (Exception e) {
                Log.d(TAG, "mp3Play: prepare Exception:" + filename);
                OnlineTTSModule.getInstance().onError(listener);
                e.printStackTrace();
            }
        }

    }

    /**
     * Only stops playback: the player is neither released nor cleared, and the next mp3Play
     * replaces it. An exception, for example from a player that was never prepared, is logged and
     * ignored.
     */
    public synchronized void stop() {
        synchronized (monitor) {

            try {
                if (mediaPlayer != null) {
                    Log.d(TAG, "stop: ");
                    mediaPlayer.stop();
                }
            } catch (Exception e) {
                Log.d(TAG, "stop: IllegalStateException");
                e.printStackTrace();
            }
        }
    }

    /**
     * Unlike stop, takes no lock and catches nothing.
     */
    public void pause() {
        if (mediaPlayer != null) {
            mediaPlayer.pause();
        }
    }

    /**
     * Deletes each direct entry of txz/tts and returns early on a null listing, which means a
     * missing or unreadable folder. File.delete leaves any folder that still holds files, so
     * nested content stays.
     */
    public void clearRecord() {
        File f = new File(Environment.getExternalStorageDirectory(), "txz/tts");
        if (f.listFiles() == null) {
            Log.d(TAG, "clearRecord: null");
            return;
        }
        Log.d(TAG, "clearRecord: " + f.listFiles().length);

        if (f.exists() && f.isDirectory()) {
            File[] files = f.listFiles();
            for (File file : files) {
                file.delete();
            }
        }
    }
}
