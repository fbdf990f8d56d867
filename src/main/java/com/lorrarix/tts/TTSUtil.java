/*
 * Holds the two lookup tables used by offline speech. hashMap comes from a string-array resource,
 * with keys normalised by getText, and externalMap comes from the names of files in
 * TXZTTSInitManager's default file path. Both are public fields on one eager singleton, filled
 * only when initArray and initExternal are called.
 */
package com.lorrarix.tts;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.util.HashMap;

/**
 * Text maps for offline speech: whole texts spoken as another text, and texts that prebuilt files
 * under the default file path speak.
 */
public class TTSUtil {
    private static final String TAG = TTSUtil.class.getSimpleName();
    private static TTSUtil instance = new TTSUtil();

    private TTSUtil() {
    }

    public static TTSUtil getInstance() {
        return instance;
    }

    /**
     * Whole text, normalised by getText, to the text synthesised instead.
     */
    public HashMap<String, String> hashMap = new HashMap<>();
    /**
     * Text to the name of the file under getDefaultFilePath() that speaks it.
     */
    public HashMap<String, String> externalMap = new HashMap<>();

    /**
     * Fills hashMap from R.array.tts_text_map, whose items read "text|replacement".
     */
    public void initArray(Context context) {
        // Items without a '|' or starting with one are skipped; the key is trimmed and normalised
        // but the replacement is kept as written, and a later duplicate key overwrites an earlier
        // one.
        for (String item : context.getResources().getStringArray(R.array.tts_text_map)) {
            int split = item.indexOf('|');
            if (split > 0) {
                hashMap.put(getText(item.substring(0, split).trim()), item.substring(split + 1));
            }
        }
        Log.d(TAG, "initArray: " + hashMap.size());
    }

    /**
     * Lists the default file path: a file's name less its extension is the text it speaks. A
     * missing folder leaves the map empty.
     */
    public void initExternal() {
        // Built aside and then assigned whole, so a refresh replaces the old entries instead of
        // merging, and files removed since the last call drop out.
        HashMap<String, String> map = new HashMap<>();
        File[] files = new File(TXZTTSInitManager.getInstance().getDefaultFilePath()).listFiles();
        if (files != null) {
            for (File file : files) {
                String name = file.getName();
                // The last dot is used, so "a.b.mp3" maps "a.b"; a dot at index 0, as in ".x",
                // keeps the whole name as the key. Folders are listed too.
                int dot = name.lastIndexOf('.');
                map.put(dot > 0 ? name.substring(0, dot) : name, name);
            }
        }
        externalMap = map;
        Log.d(TAG, "initExternal: " + externalMap.size());
    }

    /**
     * Turns full-width forms (U+FF01 to U+FF5E) and the ideographic space into ASCII.
     */
    public String getText(String text) {
        StringBuilder builder = new StringBuilder(text.length());
        for (char c : text.toCharArray()) {
            if (c >= '\uFF01' && c <= '\uFF5E') {
                // Each full-width form sits 0xFEE0 above its ASCII form, so U+FF21 becomes 'A';
                // other characters pass through unchanged, and nothing is trimmed.
                c = (char) (c - 0xFEE0);
            } else if (c == '\u3000') {
                c = ' ';
            }
            builder.append(c);
        }
        return builder.toString();
    }
}
