package com.dorvevan.apprebu;

import android.app.ApplicationPackageManager;
import android.content.pm.PackageInfo;

import java.security.CodeSigner;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplicationPackageManager;

/**
 * The device's package parser for a downloaded APK: Robolectric parses the manifest, and the signer is read
 * from the APK's JAR signature, since Robolectric collects no certificates.
 */
@Implements(value = ApplicationPackageManager.class, isInAndroidSdk = false)
public class ArchiveShadow extends ShadowApplicationPackageManager {
    @Implementation
    @Override
    protected PackageInfo getPackageArchiveInfo(String path, int flags) {
        PackageInfo info = super.getPackageArchiveInfo(path, 0);
        if (info == null) return null;
        try (JarFile jar = new JarFile(path)) {
            JarEntry manifest = jar.getJarEntry("AndroidManifest.xml");
            jar.getInputStream(manifest).readAllBytes();
            CodeSigner[] signers = manifest.getCodeSigners();
            if (signers != null) {
                info.signingInfo = Host.signingInfo(signers[0].getSignerCertPath().getCertificates().get(0).getEncoded());
            }
            return info;
        } catch (Exception exception) {
            return null;
        }
    }
}
