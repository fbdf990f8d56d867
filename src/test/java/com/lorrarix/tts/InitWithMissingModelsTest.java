/*
 * Checks that init reports failure when the resource path holds no model files, and that offline
 * speech then answers its listener with onError instead of staying silent.
 */
package com.lorrarix.tts;

import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Init with a resource path that lacks the model files, in a JVM of its own. */
@RunWith(RobolectricTestRunner.class)
public class InitWithMissingModelsTest {

    @Test
    public void initFailsAndOfflineSpeechAnswersOnError() throws Exception {
        TXZTTSInitManager manager = TXZTTSInitManager.getInstance();
        // The cache folder exists but contains none of the model files.
        manager.setResourceFilePath(RuntimeEnvironment.getApplication().getCacheDir().getPath());
        assertFalse(manager.init(RuntimeEnvironment.getApplication(), null, null, null, null));

        Host.Recorder offline = new Host.Recorder("offline");
        manager.speakOffline("你好", offline);
        // onStart is reported before the missing engine turns the speech into onError.
        offline.expect("onStart", "onError");
    }
}
