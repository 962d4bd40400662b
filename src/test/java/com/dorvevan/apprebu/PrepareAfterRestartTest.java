/*
 * Checks prepare over download leftovers: a complete APK and a 100-byte partial file, both named
 * by the release checksum, already sit in rebu-apk-downloads. Prepare still reaches STAGED and
 * removes the partial file.
 */
package com.dorvevan.apprebu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import updates.UpdateServer;

@RunWith(RobolectricTestRunner.class)
public class PrepareAfterRestartTest {
    /** An earlier process staged build 128, and another was downloading it, when each was killed. */
    @Test
    public void stagesTheSameOfferAgainOverFilesLeftByEarlierProcesses() throws Exception {
        byte[] release = Files.readAllBytes(new File("stubs/releases/128.apk").toPath());
        String checksum = UpdateServer.checksum(new File("stubs/releases/128.apk"));
        File directory = new File(RuntimeEnvironment.getApplication().getFilesDir(), "rebu-apk-downloads");
        directory.mkdirs();
        Files.write(new File(directory, checksum + ".apk").toPath(), release);
        // Cut to 100 bytes, like a download stopped partway through.
        Files.write(new File(directory, checksum + ".partial").toPath(), Arrays.copyOf(release, 100));
        HttpsServer server = Host.server("stubs/releases");
        try {
            assertEquals("STAGED", Host.state(Host.prepare()));
            // The partial file left by the killed download is gone after staging.
            assertFalse(new File(directory, checksum + ".partial").exists());
        } finally {
            server.stop(0);
        }
    }
}
