/*
 * Boots with the installed app signed by some other certificate than the release one, and checks
 * that status reports it ineligible.
 */
package com.dorvevan.apprebu;

import static org.junit.Assert.assertFalse;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OtherSignerTest {
    @BeforeClass
    public static void installedWithAnotherSigner() {
        // Set in @BeforeClass so that TestApplication's onCreate uses it when the app is created
        // for the test.
        TestApplication.signer = new byte[] {1, 2, 3};
    }

    @Test
    public void bootRefusesAConfigThatPinsAnotherSigner() throws Exception {
        assertFalse(Host.dispatch("status", "{}").getJSONObject("value").getBoolean("eligible"));
    }
}
