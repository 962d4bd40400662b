/*
 * Simulates the first start after an update was installed. The installed version code and the
 * saved attempt both read 127, with an automatic stop recorded at 126. Boot then reports
 * INSTALLED_VERIFIED and eligible.
 */
package com.dorvevan.apprebu;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = LaterStartTest.UpdatedApplication.class)
public class LaterStartTest {
    /** The app starting again after build 127, submitted at an automatic stop recorded on 126, was installed. */
    public static class UpdatedApplication extends TestApplication {
        @Override
        public void onCreate() {
            // Done before super.onCreate so that boot already sees build 127 installed and the
            // saved attempt and stop.
            shadowOf(getPackageManager()).getInternalMutablePackageInfo(getPackageName()).setLongVersionCode(127);
            getSharedPreferences("rebu-apk-update", Context.MODE_PRIVATE).edit().putLong("attemptBuild", 127)
                    .putString("result", "SUBMITTED_UNKNOWN").putBoolean("automaticStop", true).putLong("stoppedAtBuild", 126).commit();
            super.onCreate();
        }
    }

    @Test
    public void marksTheInstalledBuildVerifiedAndLiftsTheAutomaticStop() throws Exception {
        // eligible is true despite the saved automatic stop, and the build and checksum are empty
        // because nothing is staged.
        assertEquals("{\"eligible\":true,\"state\":\"INSTALLED_VERIFIED\",\"buildNumber\":\"\",\"checksumSha256\":\"\"}",
                Host.dispatch("status", "{}").getJSONObject("value").toString());
    }
}
