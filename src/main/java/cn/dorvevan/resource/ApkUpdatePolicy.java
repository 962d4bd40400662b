package cn.dorvevan.resource;

import java.net.URI;
import java.util.Set;

/**
 * 官方渠道自动更新的判定规则，不读写任何状态。
 */
final class ApkUpdatePolicy {
    private ApkUpdatePolicy() {
    }

    /** Throws unless the address is an https URL whose origin is one of the allowed ones. */
    static void validateAddress(String address, Set<String> allowedOrigins) {
        URI uri = URI.create(address);
        if (!"https".equals(uri.getScheme()) || !allowedOrigins.contains("https://" + uri.getRawAuthority())) {
            throw new SecurityException("地址不在允许的来源内");
        }
    }

    /**
     * Preparing needs Android 12 or later, the official channel, the install permission, an unmetered
     * network, the user's preference, and no automatic stop or pending submitted build.
     */
    static boolean canPrepare(int sdk, String channelId, boolean permission, boolean unmetered,
            boolean userEnabled, boolean stopped) {
        return sdk >= 31 && "official".equals(channelId) && permission && unmetered && userEnabled && !stopped;
    }

    /** The lowest target API with which an update installs without user action on this platform level. */
    static int minimumTargetApi(int sdk) {
        return sdk <= 32 ? 29 : sdk == 33 ? 30 : sdk == 34 ? 31 : 33;
    }

    /**
     * Throws unless the archive is the installed package, signed by the pinned certificate, carries the
     * offered build, and that build is above the installed one.
     */
    static void validatePackage(String installedPackage, String archivePackage, String pinnedCertificate,
            String archiveCertificate, long installedBuild, long offeredBuild, long archiveBuild) {
        if (!installedPackage.equals(archivePackage) || !pinnedCertificate.equals(archiveCertificate)
                || archiveBuild != offeredBuild || offeredBuild <= installedBuild) {
            throw new SecurityException("安装包与已安装应用不一致");
        }
    }

    /**
     * Committing needs the app in background (native and web side), not busy, no active recording, the
     * install permission, an unmetered network and the user's preference.
     */
    static boolean canCommit(boolean foreground, boolean busy, boolean recording, boolean permission,
            boolean unmetered, boolean userEnabled) {
        return !foreground && !busy && !recording && permission && unmetered && userEnabled;
    }
}
