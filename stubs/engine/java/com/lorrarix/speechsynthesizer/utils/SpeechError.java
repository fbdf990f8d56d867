/*
 * Stand-in for the offline synthesis engine SDK, which can't be had here: an engine error.
 */
package com.lorrarix.speechsynthesizer.utils;

public class SpeechError {
    private final int code;
    private final String message;

    public SpeechError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    @Override
    public String toString() {
        return "SpeechError{code=" + code + ", message=" + message + "}";
    }
}
