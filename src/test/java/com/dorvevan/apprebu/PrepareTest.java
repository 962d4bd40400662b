/*
 * Checks that prepare against stubs/releases stages build 128, reports its SHA-256 checksum and
 * keeps the file on disk.
 */
package com.dorvevan.apprebu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpsServer;

import java.io.File;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import updates.UpdateServer;

@RunWith(RobolectricTestRunner.class)
public class PrepareTest {
    @Test
    public void stagesTheHighestOfferedRelease() throws Exception {
        HttpsServer server = Host.server("stubs/releases");
        try {
            JSONObject value = Host.prepare().getJSONObject("value");
            String checksum = UpdateServer.checksum(new File("stubs/releases/128.apk"));
            assertEquals("STAGED", value.getString("state"));
            // 128 is expected as the highest release in stubs/releases, and it comes back as a
            // string.
            assertEquals("128", value.getString("buildNumber"));
            assertEquals(checksum, value.getString("checksumSha256"));
            // The staged file is kept in rebu-apk-downloads, named by its checksum with an .apk
            // suffix.
            assertTrue(new File(RuntimeEnvironment.getApplication().getFilesDir(), "rebu-apk-downloads/" + checksum + ".apk").isFile());
        } finally {
            server.stop(0);
        }
    }
}
