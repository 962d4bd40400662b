/*
 * Tests the confirm command. It opens the installer's confirmation only after the installer asked
 * for user action, only in foreground, only for the staged build 128, and only once.
 */
package com.dorvevan.apprebu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInstaller;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ConfirmTest {
    @Test
    public void opensTheSystemConfirmationOnceForTheStagedBuildInForeground() throws Exception {
        ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class).setup();
        Host.submit(activity);
        String confirm = "{\"buildNumber\":\"128\"}";
        // Refused while the session is only submitted and no installer report has arrived.
        assertFalse(Host.dispatch("confirm", confirm).getBoolean("ok"));
        Intent confirmation = Host.systemConfirmation();
        Host.installerReports(PackageInstaller.STATUS_PENDING_USER_ACTION, confirmation);
        // The installer has now asked for user action, but the activity is stopped and the web
        // side is in background, so confirm is still refused.
        assertFalse(Host.dispatch("confirm", confirm).getBoolean("ok"));
        activity.restart();
        Host.dispatch("lifecycle", "{\"foreground\":true,\"busy\":false}");
        // Now in foreground, but 127 is not the staged build.
        assertFalse(Host.dispatch("confirm", "{\"buildNumber\":\"127\"}").getBoolean("ok"));
        assertEquals("CONFIRMATION_OPENED", Host.state(Host.dispatch("confirm", confirm)));
        // The activity started is the installer's CONFIRM_INSTALL intent registered by
        // systemConfirmation.
        assertSame(confirmation.getAction(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getAction());
        // A second confirm for the same build is refused.
        assertFalse(Host.dispatch("confirm", confirm).getBoolean("ok"));
    }
}
