/*
 * Speaks text offline, either by playing a prerecorded file found through TTSUtil.externalMap with
 * a MediaPlayer, or by synthesizing PCM with SpeechSynthesizer and streaming it to a 16 kHz mono
 * 16-bit AudioTrack. initTTS must run first, because it creates the play thread, the semaphores
 * and the engine that speech, cancel and release use. Each speech call cancels the previous
 * request and increments seq, and queued writes compare their own sequence with seq so that output
 * from a superseded request is dropped. Synthesis runs on codecThread, chunks are written on the
 * play thread, and status goes to TXZTTSInitManager's callBackhandler through a wrapper listener.
 */
package com.lorrarix.tts;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.lorrarix.speechsynthesizer.SpeechSynthesizer;
import com.lorrarix.speechsynthesizer.SpeechSynthesizerListener;
import com.lorrarix.speechsynthesizer.utils.SpeechError;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class OfflineTTSModuleNew {
    private static final String TAG = OfflineTTSModuleNew.class.getSimpleName();

    private OfflineTTSModuleNew() {
    }

    private static OfflineTTSModuleNew instance = new OfflineTTSModuleNew();

    public static OfflineTTSModuleNew getInstance() {
        return instance;
    }

    /**
     * At 16000 samples of 2 bytes per second the track consumes 32000 bytes/s, so 6400 bytes is
     * 200 ms of audio gathered before the first write.
     */
    private static final int MIN_BUFFER_SIZE = 6400;
    /**
     * About one second of audio (32000 bytes); the synthesizer's callback is held back while more
     * than this waits to be written.
     */
    private static final int MAX_BUFFER_SIZE = 32000;

    /**
     * Records TXZTTSInitManager.mCurrentStream at each createTtsPlayer call.
     */
    private int lastStreamType = -1;
    /**
     * Non-null means initTTS has already run, so a repeat call returns -1000; release sets it back
     * to null.
     */
    private static SpeechSynthesizer mSpeechSynthesizer;
    private MediaPlayer mMediaPlayer;
    private AudioTrack mAudioTrack;
    /**
     * Gets a permit for each arriving chunk, waking the play thread while it pre-buffers. cancel
     * and release also release it to end any wait.
     */
    private Semaphore waitMoreBufferData;
    /**
     * Gets a permit after each chunk is written, waking the synthesizer's callback while it waits
     * for the backlog to drain.
     */
    private Semaphore waitMorePlayData;
    /**
     * Request generation: incremented by each speech call and compared by queued work and
     * callbacks to see whether they still belong to the current request.
     */
    private AtomicInteger seq = new AtomicInteger(0);
    private static HandlerThread playThread;
    private static Handler playHandler;
    private static Thread codecThread;
    /**
     * Debug PCM capture for the current request; it is opened only when TTSParam.ENABLE_SAVE is
     * set and closed by cancel.
     */
    private FileOutputStream outputStream;

    /**
     * In this class, onStart, onSuccess and onError are delivered by posting to callBackhandler,
     * while onCancel is called directly by onCancel(int) on the cancelling thread.
     */
    public interface TTSStatusListener{

         void onSuccess();

         void onCancel();

         void onError();

         void onStart();

    }
    /**
     * The wrapper for the current request; onCancel(int) clears it, so a cancel is reported once.
     */
    TTSStatusListener mTTSStatusListener;

    /***
     *
     * 初始化本地tts
     *
     */
    public synchronized int initTTS(Context context){
        Log.d(TAG, "initTTS: Offline");
        if(mSpeechSynthesizer != null){
            Log.d(TAG, "initTTS:Offline has been inited");
            return -1000;
        }
        playThread = new HandlerThread("play");
        playThread.start();
        playHandler = new Handler(playThread.getLooper());

        try {
            waitMoreBufferData = new Semaphore(0);
            waitMorePlayData = new Semaphore(0);
        }catch (Exception e){
            e.printStackTrace();
        }

        TTSUtil.getInstance().initArray(context);
         mSpeechSynthesizer = SpeechSynthesizer.createInstance(context);
         int result;

        if(!TextUtils.isEmpty(TXZTTSInitManager.getInstance().getResourceFilePath())){
            String backendModePara = TXZTTSInitManager.getInstance().getResourceFilePath()+"/tts_back_ch_standard.dat";
            String frontendModePara = TXZTTSInitManager.getInstance().getResourceFilePath()+"/tts_front_navi_chn.dat";
            //set the speech model file path
            mSpeechSynthesizer.setParameter(SpeechSynthesizer.TTS_SPEECH_MODEL_FILE, backendModePara);
            mSpeechSynthesizer.setParameter(SpeechSynthesizer.TTS_TEXT_MODEL_FILE, frontendModePara);

            result =  mSpeechSynthesizer.initEngine();
            Log.d(TAG, "initTTS: initEngine:"+result);

            // The result of the domain setup is only logged and does not change the return value.
            int domainResult = mSpeechSynthesizer.setDoMainInit(TXZTTSInitManager.getInstance().getResourceFilePath()+"/tts_stdDat_tongxingzhe_release_2019820.dat");

            Log.d(TAG, "initTTS: tts_stdDat:"+domainResult);
            return result;
        }else {
            return -1001;//path error
        }

    }

    /**
     * Per-request listener. cur_seq ties it to one speech call; start set to true skips the
     * initial buffering wait, and is set once the last chunk arrives. totalBuffer counts bytes
     * received but not yet written to the track.
     */
    private class SynthesizerPlayerListener implements SpeechSynthesizerListener {
        TTSStatusListener listener;
        int cur_seq;
        volatile boolean start = false;


        /**
         * Leaves start false, so the first chunk waits for MIN_BUFFER_SIZE bytes or the last
         * chunk.
         */
        public SynthesizerPlayerListener(int cur_seq, TTSStatusListener listener, AudioTrack audioTrack) {
            this.cur_seq = cur_seq;
            this.listener = listener;
            this.audioTrack = audioTrack;
        }

        /**
         * With checkStart true, chunks are written without the initial buffering wait.
         */
        public SynthesizerPlayerListener(int cur_seq, TTSStatusListener listener, AudioTrack audioTrack, boolean checkStart) {
            this.cur_seq = cur_seq;
            this.listener = listener;
            this.audioTrack = audioTrack;
            start = checkStart;
        }

        private AudioTrack audioTrack;
        private AtomicInteger totalBuffer = new AtomicInteger(0);

        @Override
        public void onSpeechBegin() {
            Log.d(TAG, "onSpeechBegin: ");

        }

        @Override
        public void onSpeechPause() {
            Log.d(TAG, "onSpeechPause: ");
        }

        @Override
        public void onSpeechResume() {
            Log.d(TAG, "onSpeechResume: ");
        }

        @Override
        public void onSynthesizeCompletion() {
            Log.d(TAG, "onSynthesizeCompletion: ");
        }

        /**
         * Left empty; success is reported from the play thread once the last chunk has been
         * written.
         */
        @Override
        public void onSpeechCompletion() {

        }

        @Override
        public void onSpeechStop() {
            Log.d(TAG, "onSpeechStop: ");
        }

        @Override
        public void onError(SpeechError speechError) {
            Log.d(TAG, "onError: "+speechError.toString());
            // The wrapper drops this if the request has already ended.
            OfflineTTSModuleNew.this.onError(cur_seq, listener);
        }

        @Override
        public void onSynthesizeDataArrived(final SpeechSynthesizer synthesizer, final byte[] audioData, final boolean isLastData) {
            Log.d(TAG, "audioData["+audioData.hashCode()+"]: " + audioData.length);
            // Runs on the synthesizer's thread: counts the chunk, wakes the buffering wait, and
            // queues the write on the play thread, which handles chunks in arrival order. After
            // the last chunk no more data comes, so a shorter synthesis plays without the wait.
            totalBuffer.addAndGet(audioData.length);
            if (isLastData) {
                start = true;
            }
            waitMoreBufferData.release();
            playHandler.post(new Runnable() {
                @Override
                public void run() {

                    // A newer speech call has changed seq, so this chunk is discarded unplayed.
                    if(seq.get()!=cur_seq){
                        return ;
                    }
                    // With 3200-byte chunks, the first chunk's task waits until the second arrives
                    // and totalBuffer reaches 6400, or until the last chunk sets start. It polls
                    // in 10 ms steps and gives up if cancel stopped the track or a newer request
                    // changed seq. drainPermits keeps permits from many chunks from piling up.
                    // Later tasks queue behind this one and find start already true.
                    while (!start && totalBuffer.get() < MIN_BUFFER_SIZE) {
                        try {
                            waitMoreBufferData.tryAcquire(10, TimeUnit.MILLISECONDS);
                            waitMoreBufferData.drainPermits();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        if(audioTrack.getPlayState()!= AudioTrack.PLAYSTATE_PLAYING){
                            return;
                        }
                        if(seq.get()!=cur_seq){
                            return ;
                        }
                    }

                    start = true;
                    // In stream mode this write blocks until the track accepts the data, which
                    // paces the play thread to playback.
                    audioTrack.write(audioData, 0, audioData.length);

                    // Read once, since cancel may close and clear it on another thread.
                    FileOutputStream out = outputStream;
                    try {
                        if(out!=null){
                            out.write(audioData);
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                    // The decrement comes only after the write, so the synthesizer's backlog check
                    // counts data that the track has not yet taken.
                    totalBuffer.addAndGet(-audioData.length);
                    waitMorePlayData.release();

                    // Success is reported once the last chunk has been handed to the track.
                    if(isLastData){
                        Log.d(TAG, "isLastData onSynthesizeDataArrived: ");
                        onComplete(cur_seq, listener);
                    }
                }
            });

            // The synthesizer's thread is held while more than 32000 bytes wait. At 35200 bytes,
            // for example, it waits in 10 ms steps until writes bring the count to 32000 or less.
            // The main thread is never held, and a stopped track or a newer seq ends the wait.
            if(!Looper.getMainLooper().getThread().equals(Thread.currentThread())){
                while (totalBuffer.get() > MAX_BUFFER_SIZE ) {
                    if(audioTrack.getPlayState()!= AudioTrack.PLAYSTATE_PLAYING){
                        return;
                    }
                    if(seq.get()!=cur_seq){
                        return ;
                    }
                    try {
                        waitMorePlayData.tryAcquire(10, TimeUnit.MILLISECONDS);
                        waitMorePlayData.drainPermits();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }

        }
    }

    /**
     * Stops and releases any earlier track and builds a new one for each synthesis. The buffer is
     * the platform minimum for 16 kHz mono 16-bit. Usage attributes are used with a non-null usage
     * on API 21 and later; otherwise the current stream type is used.
     */
    synchronized  private void createTtsPlayer(Integer usage){
        Log.d(TAG, "createTtsPlayer: "+usage+",sdk:"+Build.VERSION.SDK_INT);
        if (mAudioTrack !=null){
            mAudioTrack.stop();
            mAudioTrack.release();
        }

        lastStreamType = TXZTTSInitManager.mCurrentStream;
            if (usage != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                AudioAttributes.Builder builder = new AudioAttributes.Builder();
                builder.setUsage(usage);
                mAudioTrack = new AudioTrack(builder.build(),
                        new AudioFormat.Builder().setSampleRate(16000)
                        .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                        .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                        .build(),
                        AudioTrack.getMinBufferSize(16000,
                                AudioFormat.CHANNEL_OUT_MONO,
                                AudioFormat.ENCODING_PCM_16BIT)
                        ,AudioTrack.MODE_STREAM
                        ,AudioManager.AUDIO_SESSION_ID_GENERATE);
        } else {
                mAudioTrack = new AudioTrack(
                    TXZTTSInitManager.mCurrentStream,
                    16000,
                    AudioFormat.CHANNEL_OUT_MONO,
                    AudioFormat.ENCODING_PCM_16BIT,
                    AudioTrack.getMinBufferSize(16000,
                            AudioFormat.CHANNEL_OUT_MONO,
                            AudioFormat.ENCODING_PCM_16BIT),
                    AudioTrack.MODE_STREAM);
        }
    }

    /**
     * Reuses the existing player until releasePlayers clears it, and reapplies the audio
     * attributes on every call; the caller resets it before setting a source.
     */
    synchronized  private void createMp3Player(Integer usage) {
        Log.d(TAG, "createMp3Player: " + usage);
        if (mMediaPlayer == null) {
                mMediaPlayer = new MediaPlayer();
        }
        if (usage != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            AudioAttributes.Builder builder = new AudioAttributes.Builder();
            builder.setUsage(usage);
            mMediaPlayer.setAudioAttributes(builder.build());
        } else {
            mMediaPlayer.setAudioStreamType(TXZTTSInitManager.mCurrentStream);
        }
    }
    /**
     * Posts to callBackhandler without checking curseq; the wrapper's cleared mlistener is what
     * stops stale or repeated reports.
     */
    private void onBegin(final int curseq, final TTSStatusListener listener){
        TXZTTSInitManager.getInstance().callBackhandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onStart();
            }
        });

    }

    private void onError(final int curseq, final TTSStatusListener listener){
        TXZTTSInitManager.getInstance().callBackhandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onError();
            }
        });

    }
    private void onComplete(final int curseq, final TTSStatusListener listener){
        TXZTTSInitManager.getInstance().callBackhandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onSuccess();
            }
        });

    }

    /**
     * Clears the field before calling, so a second cancel for the same request reports nothing;
     * when no request has run yet, the field is null and nothing happens.
     */
    synchronized  private void onCancel(int curseq){
        if(curseq==seq.get()){
            TTSStatusListener listener = mTTSStatusListener;
            mTTSStatusListener = null;
            if(listener != null){
                listener.onCancel();
            }
        }
    }
    /**
     * Ends any earlier request and then takes a new seq. Text found in externalMap plays from a
     * file; other text is normalized, optionally substituted and synthesized on a new codecThread.
     */
    synchronized public void speech(String text, Integer usage, final TTSStatusListener listenerParam){
        cancel();
        Log.d(TAG, "speech: "+text);
        // Taken after cancel, so the old request's cancel is reported and its queued work now
        // fails the seq check.
        final int curseq =  seq.incrementAndGet();

        // onSuccess, onError and onCancel each clear mlistener, so only the first of them reaches
        // the caller, and onStart is dropped after any of them. onCancel posts to callBackhandler;
        // the others run where they are called.
        final TTSStatusListener finalListener = new TTSStatusListener() {
            TTSStatusListener mlistener = listenerParam;

            @Override
            public synchronized void onSuccess() {
                if(mlistener != null){
                    mlistener.onSuccess();
                    mlistener = null;
                    Log.d(TAG, "statuslistener offline onSuccess: ");
                }
            }

            @Override
            public synchronized void onCancel() {
                final TTSStatusListener tmplistener = mlistener;
                mlistener = null;
                TXZTTSInitManager.getInstance().callBackhandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (tmplistener != null) {
                            tmplistener.onCancel();
                            Log.d(TAG, "statuslistener offline onCancel: ");
                        }
                    }
                });
            }

            @Override
            public synchronized void onError() {
                if(mlistener != null){
                    mlistener.onError();
                    mlistener = null;
                    Log.d(TAG, "statuslistener offline onError: ");
                }
            }

            @Override
            public synchronized void onStart() {
                if(mlistener != null){
                    mlistener.onStart();
                    Log.d(TAG, "statuslistener offline onStart: ");
                }
            }
        };
        mTTSStatusListener = finalListener;
        //优先读取内置文件返回text
        if(TTSUtil.getInstance().externalMap!=null&&TTSUtil.getInstance().externalMap.size()!=0){
            if(TTSUtil.getInstance().externalMap.containsKey(text)){
                String pcmFile =  TXZTTSInitManager.getInstance().getDefaultFilePath() + TTSUtil.getInstance().externalMap.get(text);
                if(new File(pcmFile).exists()){
                    try {
                        createMp3Player(usage);
                        // The player may be reused from a previous request, so reset returns it to
                        // Idle before a new source is set.
                        mMediaPlayer.reset();
                        mMediaPlayer.setDataSource(pcmFile);
                        mMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                            @Override
                            public void onPrepared(MediaPlayer mp) {
                                mMediaPlayer.start();
                                // On this path the start is reported only once playback begins,
                                // unlike synthesis, which reports it when launched.
                                onBegin(curseq, finalListener);
                            }
                        });

                        mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                            @Override
                            public void onCompletion(MediaPlayer mp) {
                                onComplete(curseq, finalListener);
                            }
                        });

                        mMediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                            @Override
                            public boolean onError(MediaPlayer mp, int what, int extra) {
                                OfflineTTSModuleNew.this.onError(curseq, finalListener);
                                // Handled, so the player does not also report completion.
                                return true;
                            }
                        });
                        mMediaPlayer.prepareAsync();
                    } catch (Exception e) {
                        e.printStackTrace();
                        onError(curseq,finalListener);
                    }
                    // Skips synthesis, so no AudioTrack is created for this request.
                    return;
                }
            }
        }

        final String originalText= text;
        // The trimmed text is normalized first; if the result is a key in hashMap, its value
        // replaces it before synthesis.
        text = TTSUtil.getInstance().getText(text.trim());
        Log.d(TAG, " speech: startMatch:"+text);
        if(TTSUtil.getInstance().hashMap!=null && TTSUtil.getInstance().hashMap.size()!=0){

            if(TTSUtil.getInstance().hashMap.keySet().contains(text)){
                try {
                    text = TTSUtil.getInstance().hashMap.get(text);
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        }

        // A fresh track for each synthesis.
        createTtsPlayer(usage);

        try {
            // Debug capture named from the first 5 characters of the original text, path separators
            // made "_", plus the current millis, so "abcdefg" gives "abcde<millis>.pcm". Opened in
            // append mode and closed by cancel.
            if(TTSParam.ENABLE_SAVE){
                File f = new File(TTSParam.OFFLINE_SAVE_TTS_FILE);
                if(!f.exists()){
                    f.mkdirs();
                }
                String name = "";
                if(originalText.length()>5){
                    name = originalText.substring(0,5);
                }else {
                    name = originalText;
                }
                name = name.replace(File.separatorChar, '_') + System.currentTimeMillis()+".pcm";
                Log.d(TAG, "speech: offline:"+name );
                // Opened in append mode.
                outputStream = new FileOutputStream(TTSParam.OFFLINE_SAVE_TTS_FILE+name,true);
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }

        // Played before synthesis begins, so the writer's PLAYSTATE_PLAYING checks pass until
        // cancel stops the track.
        mAudioTrack.play();

        mSpeechSynthesizer.setParameter("volume","170");
        final String finalText = text;
        codecThread = new Thread() {
            @Override
            public void run() {
                // Only this exact pause markup uses checkStart, so its audio is written without
                // waiting for 6400 bytes.
                if("<pause type=#3>".equals(finalText)){
                    mSpeechSynthesizer.startPlaying(finalText, false, new SynthesizerPlayerListener(curseq, finalListener, mAudioTrack,true));
                }else {
                    mSpeechSynthesizer.startPlaying(finalText, false, new SynthesizerPlayerListener(curseq, finalListener, mAudioTrack));
                }
            }
        };
        // Reported as synthesis is launched: posted before the thread starts, so it comes ahead
        // of any success or error.
        onBegin(curseq,finalListener);
        codecThread.start();
    }

    /**
     * Stops, releases and clears both players so that the next speech call builds new ones.
     */
    private void releasePlayers(){
        if (mMediaPlayer!= null){
            mMediaPlayer.stop();
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
        if (mAudioTrack!= null){
            mAudioTrack.stop();
            mAudioTrack.release();
            mAudioTrack = null;
        }
    }

    /**
     * join waits for startPlaying to return. It is reached after cancel has stopped the engine and
     * woken both waits, which lets the thread finish. Interruption is ignored.
     */
    private void releaseCodecThread(){
        if(codecThread!=null){
            try {
                codecThread.join();
            }catch (Exception e){
            }
            codecThread = null;
        }
    }
    /**
     * Ends the current request, waits for synthesis to finish, frees both players and the engine,
     * then wakes any waits and stops the play thread. initTTS is needed again before the next
     * speech call.
     */
    synchronized public void release(){
        Log.d(TAG, "release: tts");
        cancel();
        releaseCodecThread();
        releasePlayers();
        if (mSpeechSynthesizer!= null){
            mSpeechSynthesizer.release();
            // So that a later initTTS creates and initializes a new engine.
            mSpeechSynthesizer = null;
        }
        waitMorePlayData.release();
        waitMoreBufferData.release();
        playThread.quit();
    }

    synchronized public void cancel(){
        Log.d(TAG, "cancel: tts");
        // Reports the cancel to the current request's wrapper, if one is still set.
        onCancel(seq.get());
       if(mMediaPlayer!=null){
           mMediaPlayer.stop();
       }
       if(mAudioTrack!=null){
           mAudioTrack.stop();
       }

        // Drops every queued write. A write already running sees the stopped track or a changed
        // seq and returns.
        playHandler.removeCallbacksAndMessages(null);
        // Order matters: track stopped, synthesizer stopped, waits woken, then the codec thread
        // joined. After release there is no synthesizer to stop.
        if (mSpeechSynthesizer != null) {
            mSpeechSynthesizer.stopPlaying();
        }
        waitMoreBufferData.release();
        waitMorePlayData.release();
        // The field is cleared only if close succeeds.
        if(outputStream!=null){
            try {
                outputStream.close();
                outputStream = null;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        releaseCodecThread();
    }
}
