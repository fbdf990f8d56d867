/*
 * Fetches the spoken audio of a text from an HTTP speech service, saves it through AudioPlayer,
 * then either plays it or hands the saved path to a listener. speakTTS cancels offline speech and
 * the current request, records a new Request in current, and posts the network fetch to
 * playHandler. The fetched result is checked against current under the module lock, so audio for a
 * request cancelled meanwhile is dropped. Every terminal listener event passes through a Request,
 * which releases its listener only once. The static URLs and credentials must be set before any
 * fetch, and the voice settings are read into each POST when it is built.
 */
package com.lorrarix.tts;

import android.os.Environment;
import android.os.SystemClock;
import android.util.Log;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;

/**
 * Singleton for online speech. On TXZTTSInitManager.playHandler it fetches a token and the audio
 * of a text from the TTS web service, saves the audio through AudioPlayer and plays it there.
 */
public class OnlineTTSModule {
    private static final String TAG = OnlineTTSModule.class.getSimpleName();
    /**
     * Created eagerly with the class, so getInstance never returns null and needs no locking.
     */
    private static OnlineTTSModule instance = new OnlineTTSModule();

    private OnlineTTSModule() {
    }

    public static OnlineTTSModule getInstance() {
        return instance;
    }

    /**
     * Set only through the static setters below; while Url_SpeakTTS is null, fetchAudio returns
     * null before any network call, so every request ends in onError.
     */
    private static String client_id;
    private static String client_secret;
    private static String Url_GetToken;
    private static String Url_SpeakTTS;

    public static void setClient_id(String client_id) {
        OnlineTTSModule.client_id = client_id;
    }

    public static void setClient_secret(String client_secret) {
        OnlineTTSModule.client_secret = client_secret;
    }

    public static void setUrl_GetToken(String url_GetToken) {
        Url_GetToken = url_GetToken;
    }

    public static void setUrl_SpeakTTS(String url_SpeakTTS) {
        Url_SpeakTTS = url_SpeakTTS;
    }

    /**
     * Through Request, a speech request gets onStart while it plays and then at most one of
     * onSuccess, onCancel or onError.
     */
    public interface TTSOnlineStatusListener {

        void onSuccess();

        void onCancel();

        void onError();

        void onStart();

    }

    /**
     * Gets exactly one call per saved text, with the text passed in and either the saved file's
     * path or nothing on error.
     */
    public interface TTSSaveStatusListener {

        void onSuccess(String text, String path);

        void onError(String text);

    }

    /**
     * Passes on at most one of success, error or cancel, since each takes the listener; onStart
     * does not take it.
     */
    private static class Request implements TTSOnlineStatusListener {
        private TTSOnlineStatusListener listener;

        Request(TTSOnlineStatusListener listener) {
            this.listener = listener;
        }

        /**
         * The lock keeps two threads from both getting the listener, for example a cancel from
         * stopTTSPlay racing playback completion; the loser gets null and deliver ignores it.
         */
        synchronized TTSOnlineStatusListener take() {
            TTSOnlineStatusListener taken = listener;
            listener = null;
            return taken;
        }

        @Override
        public void onSuccess() {
            // Delivers on the calling thread rather than posting, so whoever calls this decides
            // the thread.
            deliver(take(), TTSParam.CallbackSuccess);
        }

        @Override
        public void onCancel() {
            deliver(take(), TTSParam.CallbackCancel);
        }

        @Override
        public void onError() {
            deliver(take(), TTSParam.CallbackError);
        }

        @Override
        public synchronized void onStart() {
            // Once take has run, onStart is also silenced, so a cancelled request reports no late
            // start.
            if (listener != null) {
                listener.onStart();
            }
        }
    }

    /**
     * The request that speaks now; cleared when it is cancelled, so its late results are dropped.
     */
    private Request current;
    /**
     * Cached between requests and cleared only on an HTTP 401, which makes the next attempt fetch
     * a new one.
     */
    private String token;
    /**
     * Each setting left null is omitted from the form sent to the service.
     */
    private Double speed;
    private Integer volume;
    private Integer pitch;
    private Integer rate;
    private Integer spectrum;

    public void init() {
        Log.d(TAG, "init: ");
        // As the tests check, this empties the folder of earlier online audio that AudioPlayer
        // keeps.
        AudioPlayer.getInstance().clearRecord();
    }

    /**
     * Offline speech and the previous online request are cancelled first, so the two engines never
     * speak together.
     */
    public synchronized void speakTTS(final String text, final int stream, final Integer usage, final long time, TTSOnlineStatusListener listener) {
        Log.d(TAG, "speakTTS: " + text);
        // Offline speech is cancelled first, so its listener hears onCancel before the new request
        // starts.
        OfflineTTSModuleNew.getInstance().cancel();
        // The previous listener is cancelled before current is replaced, so it still gets its
        // onCancel.
        stopTTSPlay(true);
        final Request request = new Request(listener);
        // Set under the lock before posting, so a cancel that arrives during the fetch clears
        // current, and the run below sees a mismatch.
        current = request;
        TXZTTSInitManager.getInstance().playHandler.post(new Runnable() {
            @Override
            public void run() {
                // Runs outside the module lock so that setters, cancels and new requests are not
                // blocked for the length of the HTTP exchange.
                String name = fetchAndSave(text, time, false);
                synchronized (OnlineTTSModule.this) {
                    // A later speakTTS or a cancel has replaced or cleared current, so the audio
                    // is saved but never played and the listener hears nothing more.
                    if (request != current) {
                        Log.d(TAG, "speakTTS: dropped " + text);
                    } else if (name == null) {
                        // The Request itself is passed as the listener, so the error is posted to
                        // callBackhandler and reaches the real listener only if it was not already
                        // taken.
                        onError(request);
                    } else {
                        // Playback events go to the Request, so completion, errors and cancels
                        // from the player all pass through its single take.
                        AudioPlayer.getInstance().mp3Play(text, name, stream, usage, time, request);
                    }
                }
            }
        });
    }

    /**
     * Stops online playback; with cancel the current listener hears onCancel.
     */
    public synchronized void stopTTSPlay(boolean cancel) {
        Log.d(TAG, "stopTTSPlay: " + cancel);
        // The player stops even without cancel; in that case current keeps its listener, and a
        // fetch still in flight will still play.
        AudioPlayer.getInstance().stop();
        if (cancel && current != null) {
            // take() hands the listener to this cancel alone, so a later success or error from the
            // player finds null.
            callback(current.take(), TTSParam.CallbackCancel);
            // Clearing current makes the pending fetch in speakTTS drop its result.
            current = null;
        }
    }

    /**
     * These post the event through callback; when given a Request, its once-only rule still
     * applies on the callback thread.
     */
    public void onStart(TTSOnlineStatusListener listener) {
        callback(listener, TTSParam.CallbackStart);
    }

    public void onSuccess(TTSOnlineStatusListener listener) {
        callback(listener, TTSParam.CallbackSuccess);
    }

    public void onError(TTSOnlineStatusListener listener) {
        callback(listener, TTSParam.CallbackError);
    }

    /**
     * Listener calls run on callBackhandler's thread.
     */
    private void callback(final TTSOnlineStatusListener listener, final int type) {
        // Checked before posting, so a missing listener posts nothing at all.
        if (listener == null) {
            return;
        }
        TXZTTSInitManager.getInstance().callBackhandler.post(new Runnable() {
            @Override
            public void run() {
                deliver(listener, type);
            }
        });
    }

    private static void deliver(TTSOnlineStatusListener listener, int type) {
        if (listener == null) {
            return;
        }
        switch (type) {
            case TTSParam.CallbackStart:
                listener.onStart();
                break;
            case TTSParam.CallbackSuccess:
                listener.onSuccess();
                break;
            case TTSParam.CallbackCancel:
                listener.onCancel();
                break;
            // Any type other than start, success or cancel is delivered as onError.
            default:
                listener.onError();
        }
    }

    /**
     * The voice setters share the module lock with form, so a request picks up either the old or
     * the new value, never a change made while its form is being built.
     */
    public synchronized void setSpeed(Double speed) {
        this.speed = speed;
    }

    public synchronized void setVolume(Integer volume) {
        this.volume = volume;
    }

    public synchronized void setPitch(Integer pitch) {
        this.pitch = pitch;
    }

    public synchronized void setRate(Integer rate) {
        this.rate = rate;
    }

    /**
     * Null leaves the spectrum out of later requests.
     */
    public synchronized void setSpectrum(Integer spectrum) {
        this.spectrum = spectrum;
    }

    /**
     * Saves the audio of the text under txz/online; the listener hears the saved file's path, or
     * the text on error.
     */
    public void savePCMOnline(final String text, final TTSSaveStatusListener listener) {
        TXZTTSInitManager.getInstance().playHandler.post(new Runnable() {
            @Override
            public void run() {
                // savein is true here, and the saved file ends up under txz/online, whose path is
                // rebuilt on the next line from the returned name; the elapsed-clock time is
                // passed where speakTTS passes its caller's time.
                String name = fetchAndSave(text, SystemClock.elapsedRealtime(), true);
                final String path = name == null ? null : new File(Environment.getExternalStorageDirectory(), "txz/online/" + name).getPath();
                // The result is posted to callBackhandler, not routed through a Request, so
                // stopTTSPlay neither cancels nor silences a save.
                TXZTTSInitManager.getInstance().callBackhandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (path != null) {
                            listener.onSuccess(text, path);
                        } else {
                            listener.onError(text);
                        }
                    }
                });
            }
        });
    }

    public void savePCMList(List<String> listText, TTSSaveStatusListener listener) {
        // Each text becomes its own post to playHandler, so the listener gets one call per text,
        // and an error on one text does not stop the rest.
        for (String text : listText) {
            savePCMOnline(text, listener);
        }
    }

    public void release() {
        Log.d(TAG, "release: ");
        // The current listener is cancelled before the shared player goes away.
        stopTTSPlay(true);
        // The static mediaPlayer is released and nulled under the AudioPlayer instance lock, and
        // ReleaseTest checks that the player reaches the END state.
        synchronized (AudioPlayer.getInstance()) {
            if (AudioPlayer.mediaPlayer != null) {
                AudioPlayer.mediaPlayer.release();
                AudioPlayer.mediaPlayer = null;
            }
        }
    }

    /**
     * Returns the saved file's name, or null when the audio can't be had or saved.
     */
    private String fetchAndSave(String text, long time, boolean savein) {
        byte[] audio = fetchAudio(text);
        // The byte count is passed with the array, and savein chooses where AudioPlayer writes.
        return audio == null ? null : AudioPlayer.getInstance().saveFile(audio, audio.length, text, time, savein);
    }

    /**
     * Null when init had no credentials, or the service refuses the text or can't be reached. A
     * refused token is fetched anew once.
     */
    private byte[] fetchAudio(String text) {
        if (Url_SpeakTTS == null) {
            Log.d(TAG, "fetchAudio: no credentials");
            return null;
        }
        try {
            // There are at most two tries: the first uses the cached token, and a 401 clears it so
            // the second fetches a new one. For example, 401 then 200 returns audio, while two
            // 401s or any other code end with null.
            for (int attempt = 0; attempt < 2; attempt++) {
                // The form is rebuilt on every try, so the retry carries the freshly fetched
                // token.
                byte[] form = form(text, getToken()).getBytes("UTF-8");
                HttpURLConnection connection = (HttpURLConnection) new URL(Url_SpeakTTS).openConnection();
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                OutputStream out = connection.getOutputStream();
                out.write(form);
                // The body must be written and closed before getResponseCode, which sends the
                // request and waits for the reply.
                out.close();
                int code = connection.getResponseCode();
                Log.d(TAG, "fetchAudio: " + code);
                if (code == HttpURLConnection.HTTP_OK) {
                    // The whole body is read into memory before it is returned for saving.
                    return read(connection.getInputStream());
                }
                if (code != HttpURLConnection.HTTP_UNAUTHORIZED) {
                    break;
                }
                token = null;
            }
        } catch (Exception e) {
            Log.d(TAG, "fetchAudio: " + e);
        }
        return null;
    }

    private String getToken() throws Exception {
        // The token request is a GET with URL-encoded credentials in the query, and the reply must
        // be JSON with an access_token field, or the JSON parse throws.
        if (token == null) {
            String url = Url_GetToken + "?grant_type=client_credentials&client_id=" + URLEncoder.encode(client_id, "UTF-8")
                    + "&client_secret=" + URLEncoder.encode(client_secret, "UTF-8");
            InputStream in = new URL(url).openConnection().getInputStream();
            token = new JSONObject(new String(read(in), "UTF-8")).getString("access_token");
        }
        return token;
    }

    /**
     * Synchronized on the module, so it reads speed, volume and the other settings together. For
     * example, speed 9.0 and volume 9 with the rest null give "token=…&text=…&speed=9.0&volume=9".
     */
    private synchronized String form(String text, String token) throws Exception {
        StringBuilder form = new StringBuilder("token=").append(URLEncoder.encode(token, "UTF-8"))
                .append("&text=").append(URLEncoder.encode(text, "UTF-8"));
        Object[] settings = {"speed", speed, "volume", volume, "pitch", pitch, "rate", rate, "spectrum", spectrum};
        // Entries are name and value pairs, stepped by two; each value is appended with its
        // toString, so a Double speed is sent as "9.0".
        for (int i = 0; i < settings.length; i += 2) {
            if (settings[i + 1] != null) {
                form.append('&').append(settings[i]).append('=').append(settings[i + 1]);
            }
        }
        return form.toString();
    }

    private static byte[] read(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        // Reads until the stream reports no more bytes, then closes it, so the caller must not
        // reuse the stream.
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        in.close();
        return out.toByteArray();
    }
}
