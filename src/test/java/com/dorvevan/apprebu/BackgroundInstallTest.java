/*
 * Tests the background install timer. After prepare stages a build, a stop of 59 s followed by a
 * restart causes no commit. Only a later uninterrupted 60 s in background submits one installer
 * session.
 */
package com.dorvevan.apprebu;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.sun.net.httpserver.HttpsServer;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class BackgroundInstallTest {
    @Test
    public void installsAfterSixtySecondsInBackgroundUnlessAnActivityStarts() throws Exception {
        HttpsServer server = Host.server("stubs/releases");
        try {
            ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class).setup();
            Host.prepare();
            Host.dispatch("lifecycle", "{\"foreground\":false,\"busy\":false}");
            activity.pause().stop();
            // 59 s is one second short of the 60 s that installInBackground waits, so the restart
            // below comes first.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(59));
            activity.restart();
            // With the activity started again, a further 60 s still leaves the build STAGED.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
            assertEquals("STAGED", Host.state(Host.dispatch("status", "{}")));
            // Web side in background, activity stopped and 60 s elapsed: the session is submitted
            // and its outcome is still unknown.
            assertEquals("SUBMITTED_UNKNOWN", Host.state(Host.installInBackground(activity)));
            // Exactly one installer session exists after the commit.
            assertEquals(1, RuntimeEnvironment.getApplication().getPackageManager().getPackageInstaller().getMySessions().size());
        } finally {
            server.stop(0);
        }
    }
}
