/*
 * Robolectric tests that the manifest's application boots the update runtime. They also check that
 * dispatch answers with a JSON envelope of ok and value, delivered through the main looper.
 */
package com.dorvevan.apprebu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import cn.dorvevan.resource.ApkUpdateRuntime;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    @Test
    public void manifestApplicationBootsAndStatusIsEligible() throws Exception {
        assertTrue(RuntimeEnvironment.getApplication() instanceof MainApplication);
        // On a fresh start nothing is staged, so the build number and checksum come back as empty
        // strings.
        assertEquals("{\"ok\":true,\"value\":{\"eligible\":true,\"state\":\"IDLE\",\"buildNumber\":\"\",\"checksumSha256\":\"\"}}",
                Host.dispatch("status", "{}").toString());
    }

    @Test
    public void repliesOnTheMainThreadAndRefusesWhatItCannotRead() throws Exception {
        String[] reply = new String[1];
        ApkUpdateRuntime.dispatch("status", "{}", result -> reply[0] = result);
        // The callback has not run yet, because the reply only arrives once the main looper is
        // idled.
        assertNull(reply[0]);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(reply[0].startsWith("{\"ok\":true"));
        // A body that is not JSON and a command it refuses both give ok false with an empty value.
        assertEquals("{\"ok\":false,\"value\":{}}", Host.dispatch("status", "not json").toString());
        assertEquals("{\"ok\":false,\"value\":{}}", Host.dispatch("install", "{}").toString());
    }
}
