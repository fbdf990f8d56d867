/*
 * A singleton that fronts an online and an offline speech module, with one entry point for setup,
 * speaking, cancelling, tuning and saving audio. init passes the online credentials in,
 * initializes the offline module and then, depending on its result, the online one. It stores the
 * context so that later init calls return early, and it starts two handler threads whose handlers
 * are public fields. Each speak call stamps the shared static startTime before delegating.
 * cancelSpeak and release reset that stamp, and release clears the context so init runs again.
 */
package com.lorrarix.tts;

import android.content.Context;
import android.media.AudioManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;
import android.util.Log;

import java.util.List;

public class TXZTTSInitManager {
    private static String TAG = "ttsmodule";
    /**
     * Created eagerly when the class loads, so getInstance never returns null.
     */
    private static TXZTTSInitManager instance = new TXZTTSInitManager();

    private TXZTTSInitManager() {
    }

    public static TXZTTSInitManager getInstance() {
        return instance;
    }


    /**
     * Static default used by the speak overloads that take no stream type; setDefaultStream
     * replaces it for every caller.
     */
    private static int mDefaultStream = AudioManager.STREAM_ALARM;
    /**
     * Written only by speakOffline, so it keeps the last offline stream even after online speech.
     */
    public static int mCurrentStream = 0;
    /**
     * elapsedRealtime of the most recent speak call, or 0 after cancelSpeak or release.
     */
    public static long startTime;
    private String mResourceFilePath;
    private String mDefaultFilePath;

    public String getResourceFilePath() {
        return mResourceFilePath;
    }

    public void setResourceFilePath(String resourceFilePath) {
        Log.d(TAG, "setResourceFilePath: " + resourceFilePath);
        mResourceFilePath = resourceFilePath;
    }

    public String getDefaultFilePath() {
        // A null path, or one that trims to empty such as "   ", falls back to TTSParam.FILEPATH.
        if (mDefaultFilePath == null || mDefaultFilePath.trim().length() == 0) {
            return TTSParam.FILEPATH;
        }
        return mDefaultFilePath;
    }

    public void setDefaultFilePath(String defaultFilePath) {
        Log.d(TAG, "setDefaultFilePath: " + defaultFilePath);
        mDefaultFilePath = defaultFilePath;
        // The path is stored first, so any read of getDefaultFilePath during initExternal sees the
        // new value.
        TTSUtil.getInstance().initExternal();
    }

    public synchronized boolean init(Context context, String Url_SpeakTTS, String Url_GetToken, String client_id, String client_secret) {
        // Any non-null context returns true, even when the earlier init returned false, until
        // release clears it.
        if (this.context != null) {
            return true;
        }
        Log.d(TAG, dateTime + " initTTS: tts");
        // All four strings must be non-blank. Otherwise none of the online settings are changed,
        // and init still goes on to the offline module.
        if (Url_SpeakTTS != null && !Url_SpeakTTS.trim().equals("") && Url_GetToken != null && !Url_GetToken.trim().equals("")
                && client_id != null && !client_id.trim().equals("") && client_secret != null && !client_secret.trim().equals("")) {
            OnlineTTSModule.setClient_id(client_id);
            OnlineTTSModule.setClient_secret(client_secret);
            OnlineTTSModule.setUrl_GetToken(Url_GetToken);
            OnlineTTSModule.setUrl_SpeakTTS(Url_SpeakTTS);
        } else {
            Log.d(TAG, "init: param error");
        }
        int state = OfflineTTSModuleNew.getInstance().initTTS(context);
        // When the offline init returns -1000, the online module's init is skipped.
        if (state != -1000) {
            OnlineTTSModule.getInstance().init();
        } else {
            Log.d(TAG, "init: Online has been inited");
        }
        // Set whatever the offline state was, so a failed init still makes later init calls return
        // true.
        this.context = context;

        // Threads are created only when their handler is null, so repeated init calls never start
        // extra loopers.
        if (callBackhandler == null) {
            callBackThread = new HandlerThread("callback");
            callBackThread.start();
            callBackhandler = new Handler(callBackThread.getLooper());
        }
        if (playHandler == null) {
            handlerThreadPlay = new HandlerThread("PlayThread");
            handlerThreadPlay.start();
            playHandler = new Handler(handlerThreadPlay.getLooper());
        }
        Log.d(TAG, "init: final");
        // True only when the offline module returned 0; the online setup has no effect on this
        // result.
        return state == 0;
    }
    private Context context;

    HandlerThread callBackThread;
    public Handler callBackhandler;
    HandlerThread handlerThreadPlay;
    private String dateTime = "2020_12_14";
    public Handler playHandler;

    public synchronized void speakOnline(String text, OnlineTTSModule.TTSOnlineStatusListener ttsOnlineStatusListener) {
        speakOnline(text, mDefaultStream, ttsOnlineStatusListener);
    }

    public synchronized void speakOnline(String text, int streamType, OnlineTTSModule.TTSOnlineStatusListener ttsOnlineStatusListener) {
        speakOnline(text, streamType, null, ttsOnlineStatusListener);
    }

    /**
     * usage may be null. The same timestamp goes into startTime and into the online request.
     */
    public synchronized void speakOnline(String text, int streamType, Integer usage, OnlineTTSModule.TTSOnlineStatusListener ttsOnlineStatusListener) {
        Log.d(TAG, "speakOnline: text:" + text + ",stream:" + streamType + ",usage:" + usage);
        long currentTime = SystemClock.elapsedRealtime();
        startTime = currentTime;
        OnlineTTSModule.getInstance().speakTTS(text, streamType, usage, currentTime, ttsOnlineStatusListener);
    }

    public synchronized void speakOffline(String text, OfflineTTSModuleNew.TTSStatusListener ttsStatusListener) {
        speakOffline(text, mDefaultStream, ttsStatusListener);
    }

    public synchronized void speakOffline(String text, int streamType, Integer usage, OfflineTTSModuleNew.TTSStatusListener ttsStatusListener) {
        Log.d(TAG, "speakOffline: text:" + text + ",stream:" + streamType + ",usage:" + usage);
        long currentTime = SystemClock.elapsedRealtime();
        startTime = currentTime;
        mCurrentStream = streamType;
        // Online playback is stopped before offline speech starts, so the two never play at once.
        OnlineTTSModule.getInstance().stopTTSPlay(true);
        OfflineTTSModuleNew.getInstance().speech(text, usage, ttsStatusListener);
    }

    public synchronized void speakOffline(String text, int streamType, OfflineTTSModuleNew.TTSStatusListener ttsStatusListener) {
        speakOffline(text, streamType, null, ttsStatusListener);
    }

    public synchronized void cancelSpeak() {
        Log.d(TAG, dateTime + " cancelSpeak: ");
        startTime = 0;
        // Both modules are stopped whichever one is speaking.
        OfflineTTSModuleNew.getInstance().cancel();
        OnlineTTSModule.getInstance().stopTTSPlay(true);
    }

    public void setTTSParamOnline(Integer volume, Double speed, Integer pitch, Integer effect) {
        // Each null argument leaves its setting untouched. Speed, volume and pitch are clamped to
        // 0..9, so a speed of 12.5 becomes 9.0 and a volume of -3 becomes 0.
        if (speed != null) {
            if (speed > 9) {
                speed = 9d;
            } else if (speed < 0) {
                speed = 0d;
            }
            OnlineTTSModule.getInstance().setSpeed(speed);
        }
        if (volume != null) {
            if (volume > 9) {
                volume = 9;
            } else if (volume < 0) {
                volume = 0;
            }
            OnlineTTSModule.getInstance().setVolume(volume);
        }
        if (pitch != null) {
            if (pitch > 9) {
                pitch = 9;
            } else if (pitch < 0) {
                pitch = 0;
            }
            OnlineTTSModule.getInstance().setPitch(pitch);
        }
        if (effect != null) {
            // Effect uses the range 1..8 and is forwarded through setRate, so 0 becomes 1.
            if (effect > 8) {
                effect = 8;
            } else if (effect < 1) {
                effect = 1;
            }
            OnlineTTSModule.getInstance().setRate(effect);
        }
    }

    public void setSpectrum(Integer spectrum) {
        if (spectrum != null) {
            // Values above 20 become 20. Zero or negative values become null and are still
            // forwarded, while a null argument forwards nothing.
            if (spectrum > 20) {
                spectrum = 20;
            } else if (spectrum <= 0) {
                spectrum = null;
            }
            OnlineTTSModule.getInstance().setSpectrum(spectrum);
        }
    }

    public void savePCM(String text, OnlineTTSModule.TTSSaveStatusListener ttsStatusListener) {
        Log.d(TAG, "savePCM: " + text);
        OnlineTTSModule.getInstance().savePCMOnline(text, ttsStatusListener);
    }

    /**
     * Forwards the whole list in one call and shares the single-text variant's listener type.
     */
    public void savePCM(List<String> listText, OnlineTTSModule.TTSSaveStatusListener ttsStatusListener) {
        Log.d(TAG, "savePCM: list");
        OnlineTTSModule.getInstance().savePCMList(listText, ttsStatusListener);
    }

    public synchronized void setDefaultStream(int defaultStream) {
        mDefaultStream = defaultStream;
    }

    /**
     * Clears context so that a later init() initializes both modules again; the handler threads
     * are kept and reused.
     */
    public synchronized void release() {
        OnlineTTSModule.getInstance().release();
        OfflineTTSModuleNew.getInstance().release();
        startTime = 0;
        context = null;
    }

}
