/*
 * Unit tests of ApkUpdatePolicy's pure checks. Each test starts from one passing case and then
 * changes a single input at a time, so every condition is shown to be required on its own.
 */
package cn.dorvevan.resource;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.Set;

import org.junit.Test;

public class ApkUpdatePolicyTest {
    @Test
    public void preparingNeedsEveryCondition() {
        // Baseline: exactly API 31 passes. Each line below breaks one condition, and 30 is the
        // highest level that is refused.
        assertTrue(ApkUpdatePolicy.canPrepare(31, "official", true, true, true, false));
        assertFalse(ApkUpdatePolicy.canPrepare(30, "official", true, true, true, false));
        assertFalse(ApkUpdatePolicy.canPrepare(35, "beta", true, true, true, false));
        assertFalse(ApkUpdatePolicy.canPrepare(35, "official", false, true, true, false));
        assertFalse(ApkUpdatePolicy.canPrepare(35, "official", true, false, true, false));
        assertFalse(ApkUpdatePolicy.canPrepare(35, "official", true, true, false, false));
        assertFalse(ApkUpdatePolicy.canPrepare(35, "official", true, true, true, true));
    }

    @Test
    public void committingNeedsBackgroundAndEveryCondition() {
        // Baseline with everything clear. Each line below sets one of foreground, busy or
        // recording, or clears one of permission, unmetered or preference.
        assertTrue(ApkUpdatePolicy.canCommit(false, false, false, true, true, true));
        assertFalse(ApkUpdatePolicy.canCommit(true, false, false, true, true, true));
        assertFalse(ApkUpdatePolicy.canCommit(false, true, false, true, true, true));
        assertFalse(ApkUpdatePolicy.canCommit(false, false, true, true, true, true));
        assertFalse(ApkUpdatePolicy.canCommit(false, false, false, false, true, true));
        assertFalse(ApkUpdatePolicy.canCommit(false, false, false, true, false, true));
        assertFalse(ApkUpdatePolicy.canCommit(false, false, false, true, true, false));
    }

    @Test
    public void minimumTargetApiFollowsThePlatformLevel() {
        // Pairs of platform level and expected minimum target: 31 and 32 give 29, 33 gives 30, 34
        // gives 31, and 35 or higher falls to the last branch, 33.
        int[][] expected = {{31, 29}, {32, 29}, {33, 30}, {34, 31}, {35, 33}, {36, 33}};
        for (int[] pair : expected) assertEquals(pair[1], ApkUpdatePolicy.minimumTargetApi(pair[0]));
    }

    @Test
    public void packageMustMatchSignerAndOfferedBuildAboveInstalled() {
        ApkUpdatePolicy.validatePackage("app", "app", "cert", "cert", 126, 127, 127);
        assertThrows(SecurityException.class, () -> ApkUpdatePolicy.validatePackage("app", "other", "cert", "cert", 126, 127, 127));
        assertThrows(SecurityException.class, () -> ApkUpdatePolicy.validatePackage("app", "app", "cert", "other", 126, 127, 127));
        // Archive build 128 against offered 127 fails even though it is above the installed 126,
        // because the archive must carry exactly the offered build.
        assertThrows(SecurityException.class, () -> ApkUpdatePolicy.validatePackage("app", "app", "cert", "cert", 126, 127, 128));
        // An offered build equal to the installed one is refused, because the comparison is
        // strictly greater.
        assertThrows(SecurityException.class, () -> ApkUpdatePolicy.validatePackage("app", "app", "cert", "cert", 127, 127, 127));
    }

    @Test
    public void addressMustBeHttpsAtAnAllowedOrigin() {
        Set<String> origins = Set.of("https://static.updates.example");
        ApkUpdatePolicy.validateAddress("https://static.updates.example/releases/127.apk", origins);
        // These four cases are a wrong scheme, another host, userinfo naming the allowed host, and
        // an explicit port. The raw authority keeps both userinfo and port, so neither of the last
        // two matches the origin string.
        for (String address : new String[] {"http://static.updates.example/a.apk", "https://other.example/a.apk",
                "https://static.updates.example@other.example/a.apk", "https://static.updates.example:8443/a.apk"}) {
            // Asserting RuntimeException covers SecurityException as well as any
            // IllegalArgumentException from URI.create.
            assertThrows(address, RuntimeException.class, () -> ApkUpdatePolicy.validateAddress(address, origins));
        }
    }
}
