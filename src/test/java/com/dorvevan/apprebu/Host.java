package com.dorvevan.apprebu;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.os.Looper;

import cn.dorvevan.resource.ApkUpdateReceiver;
import cn.dorvevan.resource.ApkUpdateRuntime;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.time.Duration;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import updates.UpdateServer;

/**
 * The host's part around the app under Robolectric: the web side that calls dispatch, the device, and the
 * system installer. Each reply is printed to {@link #log}.
 */
final class Host {
    static PrintStream log = new PrintStream(OutputStream.nullOutputStream());

    private Host() {
    }

    static byte[] releaseCertificate() {
        try (FileInputStream input = new FileInputStream("stubs/release.p12")) {
            KeyStore keys = KeyStore.getInstance("PKCS12");
            keys.load(input, "changeit".toCharArray());
            return keys.getCertificate("release").getEncoded();
        } catch (Exception exception) {
            throw new IllegalStateException(exception);
        }
    }

    static SigningInfo signingInfo(byte[] certificate) {
        SigningInfo info = new SigningInfo();
        shadowOf(info).setSignatures(new Signature[] {new Signature(certificate)});
        return info;
    }

    /** Starts the stand-in update server on a releases folder, for the app's own client key. */
    static HttpsServer server(String releases) throws Exception {
        JSONObject config = new JSONObject(Files.readString(Path.of("src/main/assets/rebu-apk-update-native.json")));
        return UpdateServer.start(new File(releases), config.getString("applicationId"), config.getString("clientKey"));
    }

    /** The web side's call: the reply, delivered once the main looper runs. */
    static JSONObject dispatch(String command, String body) throws Exception {
        String[] reply = new String[1];
        ApkUpdateRuntime.dispatch(command, body, result -> reply[0] = result);
        shadowOf(Looper.getMainLooper()).idle();
        log.println(command + " " + body + " -> " + reply[0]);
        return new JSONObject(reply[0]);
    }

    static String state(JSONObject reply) throws Exception {
        return reply.getJSONObject("value").getString("state");
    }

    /** Asks for status until the state is no longer the given one (the worker is a real thread). */
    static JSONObject awaitChange(String state) throws Exception {
        for (int i = 0; i < 300; i++) {
            JSONObject reply = dispatch("status", "{}");
            if (!state.equals(state(reply))) return reply;
            Thread.sleep(100);
        }
        throw new AssertionError("still " + state);
    }

    /** Prepares with the web side in the foreground and returns the status once prepare has ended. */
    static JSONObject prepare() throws Exception {
        dispatch("lifecycle", "{\"foreground\":true,\"busy\":false}");
        dispatch("prepare", "{}");
        return awaitChange("PREPARING");
    }

    /** The web side goes to background, the activity stops, and 60 s pass; returns status once installed. */
    static JSONObject installInBackground(ActivityController<Activity> activity) throws Exception {
        dispatch("lifecycle", "{\"foreground\":false,\"busy\":false}");
        activity.pause().stop();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        return awaitChange("STAGED");
    }

    /** Stages the highest release of stubs/releases and installs it in background: the session is submitted. */
    static void submit(ActivityController<Activity> activity) throws Exception {
        HttpsServer server = server("stubs/releases");
        try {
            prepare();
            installInBackground(activity);
        } finally {
            server.stop(0);
        }
    }

    /** The system installer sends the session's result through the PendingIntent the app handed it. */
    static void installerReports(int status, Intent confirmation) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        int session = app.getPackageManager().getPackageInstaller().getMySessions().get(0).getSessionId();
        PendingIntent.getBroadcast(app, session, new Intent(app, ApkUpdateReceiver.class).setPackage(app.getPackageName()),
                PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_MUTABLE).send(app, 0, new Intent()
                .putExtra(PackageInstaller.EXTRA_SESSION_ID, session).putExtra(PackageInstaller.EXTRA_STATUS, status)
                .putExtra(Intent.EXTRA_INTENT, confirmation));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The system installer's confirmation page, resolved as a system app's activity. */
    static Intent systemConfirmation() {
        Intent confirmation = new Intent("android.content.pm.action.CONFIRM_INSTALL");
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "com.android.packageinstaller";
        info.activityInfo.name = "com.android.packageinstaller.InstallStart";
        info.activityInfo.applicationInfo = new ApplicationInfo();
        info.activityInfo.applicationInfo.flags = ApplicationInfo.FLAG_SYSTEM;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(confirmation, info);
        return confirmation;
    }
}
