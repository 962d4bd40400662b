package com.dorvevan.apprebu;

import android.app.Activity;
import android.content.pm.PackageInstaller;

import com.sun.net.httpserver.HttpsServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The README's start command: the app starts from its manifest, the stand-in update server serves the
 * releases folder given by -Dreleases (stubs/releases by default), and the web side, the device and the
 * system installer play the whole update flow, each reply on its own line.
 */
@RunWith(RobolectricTestRunner.class)
public class UpdateFlowExample {
    @Test
    public void run() throws Exception {
        Host.log = System.out;
        HttpsServer server = Host.server(System.getProperty("releases", "stubs/releases"));
        try {
            ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class).setup();
            Host.dispatch("status", "{}");
            JSONObject staged = Host.prepare();
            if (!"STAGED".equals(Host.state(staged))) return;
            Host.installInBackground(activity);
            Host.installerReports(PackageInstaller.STATUS_PENDING_USER_ACTION, Host.systemConfirmation());
            Host.dispatch("status", "{}");
            activity.restart();
            Host.dispatch("lifecycle", "{\"foreground\":true,\"busy\":false}");
            Host.dispatch("confirm", "{\"buildNumber\":\"" + staged.getJSONObject("value").getString("buildNumber") + "\"}");
        } finally {
            server.stop(0);
        }
    }
}
