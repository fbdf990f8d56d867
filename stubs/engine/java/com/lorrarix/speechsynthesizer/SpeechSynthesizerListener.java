/*
 * Stand-in for the offline synthesis engine SDK, which can't be had here: the callbacks that
 * OfflineTTSModuleNew implements.
 */
package com.lorrarix.speechsynthesizer;

import com.lorrarix.speechsynthesizer.utils.SpeechError;

public interface SpeechSynthesizerListener {
    void onSpeechBegin();

    void onSpeechPause();

    void onSpeechResume();

    void onSynthesizeCompletion();

    void onSpeechCompletion();

    void onSpeechStop();

    void onError(SpeechError speechError);

    void onSynthesizeDataArrived(SpeechSynthesizer synthesizer, byte[] audioData, boolean isLastData);
}
