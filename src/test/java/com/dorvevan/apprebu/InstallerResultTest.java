/*
 * Checks how installer results reach the state. After a background install submits a session, a
 * broadcast for another session id changes nothing. Each later report for the submitted session
 * replaces the state.
 */
package com.dorvevan.apprebu;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.os.Looper;

import cn.dorvevan.resource.ApkUpdateReceiver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class InstallerResultTest {
    @Test
    public void receiverRecordsTheSubmittedSessionsResultOnly() throws Exception {
        Host.submit(Robolectric.buildActivity(Activity.class).setup());
        Application app = RuntimeEnvironment.getApplication();
        int session = app.getPackageManager().getPackageInstaller().getMySessions().get(0).getSessionId();
        // The session id is one above the real one, with a success status and no extra intent.
        app.sendBroadcast(new Intent(app, ApkUpdateReceiver.class).putExtra(PackageInstaller.EXTRA_SESSION_ID, session + 1)
                .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS));
        shadowOf(Looper.getMainLooper()).idle();
        // Still SUBMITTED_UNKNOWN, so the result for the mismatched id was not recorded.
        assertEquals("SUBMITTED_UNKNOWN", Host.state(Host.dispatch("status", "{}")));
        Host.installerReports(PackageInstaller.STATUS_PENDING_USER_ACTION, new Intent());
        // Pending user action maps to MANUAL_REQUIRED.
        assertEquals("MANUAL_REQUIRED", Host.state(Host.dispatch("status", "{}")));
        Host.installerReports(PackageInstaller.STATUS_FAILURE, null);
        // Failure maps to FAILED_NO_RETRY, and the success reported next still overwrites it with
        // SYSTEM_REPORTED_SUCCESS.
        assertEquals("FAILED_NO_RETRY", Host.state(Host.dispatch("status", "{}")));
        Host.installerReports(PackageInstaller.STATUS_SUCCESS, null);
        assertEquals("SYSTEM_REPORTED_SUCCESS", Host.state(Host.dispatch("status", "{}")));
    }
}
