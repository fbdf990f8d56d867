/*
 * Stand-in for the offline synthesis engine SDK, which can't be had here. It checks that its model
 * files exist and "synthesises" 16 kHz mono 16-bit PCM computed from the text: a 200 ms tone per
 * letter or digit, pitched by the character, and 100 ms of silence for any other character,
 * handed to the listener in 100 ms chunks.
 */
package com.lorrarix.speechsynthesizer;

import android.content.Context;

import com.lorrarix.speechsynthesizer.utils.SpeechError;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class SpeechSynthesizer {
    public static final String TTS_SPEECH_MODEL_FILE = "speech_model_file";
    public static final String TTS_TEXT_MODEL_FILE = "text_model_file";

    private static final int SAMPLE_RATE = 16000;
    private static final int SAMPLES_PER_CHAR = SAMPLE_RATE / 5;
    private static final int CHUNK_BYTES = SAMPLE_RATE / 10 * 2;

    private final Map<String, String> parameters = new HashMap<>();
    private volatile boolean initialised;
    private volatile boolean stopped;

    private SpeechSynthesizer() {
    }

    public static SpeechSynthesizer createInstance(Context context) {
        return new SpeechSynthesizer();
    }

    public void setParameter(String key, String value) {
        parameters.put(key, value);
    }

    /** 0 when both model files exist, else -1. */
    public int initEngine() {
        initialised = exists(parameters.get(TTS_SPEECH_MODEL_FILE)) && exists(parameters.get(TTS_TEXT_MODEL_FILE));
        return initialised ? 0 : -1;
    }

    /** 0 when the domain file exists, else -2. */
    public int setDoMainInit(String path) {
        return exists(path) ? 0 : -2;
    }

    private static boolean exists(String path) {
        return path != null && new File(path).isFile();
    }

    /** Blocks until the whole text is handed on, or until stopPlaying() is called. */
    public void startPlaying(String text, boolean unused, SpeechSynthesizerListener listener) {
        stopped = false;
        if (!initialised) {
            listener.onError(new SpeechError(-1, "engine not initialised"));
            return;
        }
        if (text == null || text.isEmpty()) {
            listener.onError(new SpeechError(-3, "empty text"));
            return;
        }
        listener.onSpeechBegin();
        String volume = parameters.get("volume");
        double amplitude = 32767 * Math.min(255, volume == null ? 255 : Integer.parseInt(volume)) / 255.0;
        ByteArrayOutputStream speech = new ByteArrayOutputStream();
        for (char c : text.toCharArray()) {
            boolean spoken = Character.isLetterOrDigit(c);
            double frequency = 200 + c % 800;
            for (int s = 0; s < (spoken ? SAMPLES_PER_CHAR : SAMPLES_PER_CHAR / 2); s++) {
                short sample = spoken ? (short) (amplitude * Math.sin(2 * Math.PI * frequency * s / SAMPLE_RATE)) : 0;
                speech.write(sample);
                speech.write(sample >> 8);
            }
        }
        byte[] pcm = speech.toByteArray();
        for (int at = 0; at < pcm.length && !stopped; at += CHUNK_BYTES) {
            byte[] chunk = new byte[Math.min(CHUNK_BYTES, pcm.length - at)];
            System.arraycopy(pcm, at, chunk, 0, chunk.length);
            listener.onSynthesizeDataArrived(this, chunk, at + chunk.length == pcm.length);
        }
        if (stopped) {
            listener.onSpeechStop();
        } else {
            listener.onSynthesizeCompletion();
        }
    }

    public void stopPlaying() {
        stopped = true;
    }

    public void release() {
        stopPlaying();
        initialised = false;
    }
}
