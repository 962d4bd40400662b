/*
 * Boots the app with its bundled update config read unchanged except for enabled set to false. It
 * then checks that status reports the runtime as ineligible.
 */
package com.dorvevan.apprebu;

import static org.junit.Assert.assertFalse;

import android.content.res.AssetManager;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = DisabledConfigTest.DisabledConfigApplication.class)
public class DisabledConfigTest {
    /** The app as shipped, but with its bundled update config switched off. */
    public static class DisabledConfigApplication extends TestApplication {
        @Override
        public AssetManager getAssets() {
            try {
                String name = "rebu-apk-update-native.json";
                // Reading the real config from the source tree keeps every other field as shipped.
                JSONObject config = new JSONObject(Files.readString(Path.of("src/main/assets", name))).put("enabled", false);
                File apk = File.createTempFile("disabled", ".apk");
                try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
                    zip.putNextEntry(new ZipEntry("assets/" + name));
                    zip.write(config.toString().getBytes(StandardCharsets.UTF_8));
                }
                AssetManager assets = new AssetManager();
                assets.addAssetPath(apk.getPath());
                return assets;
            } catch (Exception exception) {
                // Any failure aborts app creation rather than letting boot fall back to some other
                // config.
                throw new IllegalStateException(exception);
            }
        }
    }

    @Test
    public void bootRefusesADisabledConfig() throws Exception {
        assertFalse(Host.dispatch("status", "{}").getJSONObject("value").getBoolean("eligible"));
    }
}
