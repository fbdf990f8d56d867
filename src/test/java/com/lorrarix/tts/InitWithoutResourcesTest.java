/*
 * Checks that init without a resource path or credentials reports failure, and that online speech
 * then fails at once with onError.
 */
package com.lorrarix.tts;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Init with no resource path and no credentials, in a JVM of its own. */
@RunWith(RobolectricTestRunner.class)
public class InitWithoutResourcesTest {

    @Test
    public void initFailsAndOnlineSpeechAnswersOnError() throws Exception {
        TXZTTSInitManager manager = TXZTTSInitManager.getInstance();
        assertFalse(manager.init(RuntimeEnvironment.getApplication(), "", null, null, null));
        // A second call with the same arguments reports true, so only the first init result
        // reflects the failure.
        assertTrue(manager.init(RuntimeEnvironment.getApplication(), "", null, null, null));

        // The fetch cannot succeed, so onError is the listener's first and only call, without an
        // onStart.
        Host.speakOnline("onError");
    }
}
