/*
 * Checks that the enabled flag in a lifecycle call is saved to the rebu-apk-update preferences and
 * decides the eligible value in the reply.
 */
package com.dorvevan.apprebu;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LifecycleTest {
    @Test
    public void userPreferenceIsPersistedAndDecidesEligibility() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        String off = "{\"foreground\":true,\"busy\":false,\"enabled\":false}";
        assertFalse(Host.dispatch("lifecycle", off).getJSONObject("value").getBoolean("eligible"));
        // Each read uses the opposite default, so a pass proves the value was actually written.
        assertFalse(app.getSharedPreferences("rebu-apk-update", Context.MODE_PRIVATE).getBoolean("enabled", true));
        // The replace only turns enabled to true, because busy's false is followed by a comma and
        // not a brace.
        assertTrue(Host.dispatch("lifecycle", off.replace("false}", "true}")).getJSONObject("value").getBoolean("eligible"));
        assertTrue(app.getSharedPreferences("rebu-apk-update", Context.MODE_PRIVATE).getBoolean("enabled", false));
    }
}
