/*
 * Holds constants shared by the TTS classes: a voice name, the online and offline mode strings,
 * callback codes 1 to 8, and storage locations under external storage. ENABLE_SAVE is computed
 * once, when the class loads, from whether pcm_enable.debug exists in the debug root.
 * OfflineTTSModuleNew uses it with OFFLINE_SAVE_TTS_FILE to capture PCM.
 */
package com.lorrarix.tts;

import android.os.Environment;

import java.io.File;

public class TTSParam {

    //音色
    public static final String voice_txz = "\u540c\u884c\u8005";

    //在线、离线
    public static final String online = "online";
    public static final String offline = "offline";

    //播放起始
    public static final int CallbackStart = 1;
    //播放成功
    public static final int CallbackSuccess = 2;
    //终止播放
    public static final int CallbackCancel = 3;
    //播放出错
    public static final int CallbackError = 4;
    //播放超时间
    public static final int CallbackDelay = 5;
    //保存出错
    public static final int CallbackSaveError = 6;
    //保存成功
    public static final int CallbackSaveSuccess = 7;
    //保存超时
    public static final int CallbackSaveDelay = 8;

    //文本缓存地址
    public static final String FILEPATH = Environment.getExternalStorageDirectory().getPath()+"/txz/externalTTS/";

    /**
     * Falls back to a relative "." file if building the storage path throws.
     */
    public static File getDebugRoot() {
        try {
            return new File(Environment.getExternalStorageDirectory(), "txz");
        } catch (Exception e) {
        }
        return new File(".");
    }

    /**
     * 存在pcm_enable.debug文件时保存pcm
     */
    public static boolean ENABLE_SAVE = new File(getDebugRoot(), "pcm_enable.debug").exists();

    /**
     * Ends with a slash, so file names are appended to it directly.
     */
    public static final String OFFLINE_SAVE_TTS_FILE = Environment.getExternalStorageDirectory().getPath()+"/txz/offline/";
}
