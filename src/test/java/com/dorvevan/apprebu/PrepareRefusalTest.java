/*
 * Runs prepare against three release folders, each breaking one rule. Each time it expects
 * MANUAL_REQUIRED, no build number and an empty download directory.
 */
package com.dorvevan.apprebu;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.sun.net.httpserver.HttpsServer;

import java.io.File;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PrepareRefusalTest {
    @Test
    public void aReleaseThatBreaksOneRuleStopsWithNothingStaged() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        for (String folder : new String[] {"other-key", "other-build", "other-package"}) {
            // Each case starts from a device with no automatic stop and the user's preference on.
            app.getSharedPreferences("rebu-apk-update", Context.MODE_PRIVATE).edit().clear().commit();
            Host.dispatch("lifecycle", "{\"foreground\":true,\"busy\":false,\"enabled\":true}");
            HttpsServer server = Host.server("stubs/releases-" + folder);
            try {
                // Host.prepare sets the foreground again and waits until PREPARING ends.
                JSONObject value = Host.prepare().getJSONObject("value");
                assertEquals(folder, "MANUAL_REQUIRED", value.getString("state"));
                assertEquals(folder, "", value.getString("buildNumber"));
                // list() returns null when the directory is absent, so this also requires that the
                // directory exists.
                assertEquals(folder, 0, new File(app.getFilesDir(), "rebu-apk-downloads").list().length);
            } finally {
                server.stop(0);
            }
        }
    }
}
