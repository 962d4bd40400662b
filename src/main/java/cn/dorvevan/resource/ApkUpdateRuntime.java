/*
 * Runs a background self-update of this app from its official channel. boot reads a bundled JSON
 * config and turns the feature on only when the channel, package name, signing-certificate hash,
 * API base and download origins all pass; it also counts started activities. dispatch handles
 * caller commands (lifecycle, prepare, confirm, status) and replies on the main thread. prepare,
 * run on the worker thread, fetches a server offer, downloads and verifies the APK, and stages it.
 * After 60 s fully in the background, commit checks everything again and submits a
 * PackageInstaller session, whose outcome recordResult stores in the private preferences.
 */
package cn.dorvevan.resource;

import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 官方渠道 APK 原生更新入口。
 */
public final class ApkUpdateRuntime {
    /**
     * Receives the text of a JSON object with "ok" and "value" as built by reply, always called on
     * the main looper.
     */
    public interface Callback { void onResult(String result); }

    /**
     * One thread runs every prepare and commit task, so a download and an install never overlap.
     */
    private static final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Main-thread handler used both for callback replies and for the delayed installation
     * runnable.
     */
    private static final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * Filled in boot from downloadOrigins; prepare checks each download address against this set.
     */
    private static final Set<String> origins = new HashSet<>();

    private static Application app;
    private static JSONObject config;
    /**
     * Server candidate matching the staged APK; prepare assigns it before staged, so a reader that
     * sees staged non-null also sees the matching offer.
     */
    private static volatile JSONObject offer;
    private static volatile File staged;
    /**
     * Held only in memory, so it is gone after a process restart and confirm then fails.
     */
    private static volatile Intent pendingConfirmation;
    private static volatile boolean foreground = true;
    private static volatile boolean nativeForeground = true;
    /**
     * Starts true, so nothing installs until the caller's first lifecycle report says otherwise.
     */
    private static volatile boolean busy = true;
    private static volatile boolean preferenceEnabled = true;
    /**
     * True from the moment dispatch queues a prepare task until that task finishes, which blocks a
     * second queued download.
     */
    private static volatile boolean running;
    private static Runnable installation;
    /**
     * Activities started but not yet stopped; zero means no activity of this app is visible.
     */
    private static int activeActivities;

    /**
     * Holds every persisted key: enabled, result, attemptBuild, sessionId, automaticStop and
     * stoppedAtBuild.
     */
    private static SharedPreferences state(Context context) {
        return context.getSharedPreferences("rebu-apk-update", Context.MODE_PRIVATE);
    }

    public static synchronized void boot(Application application) {
        // app is assigned before any check, so a rejected config leaves config null for the
        // process and later calls still return here.
        if (app != null) return;
        app = application;
        // Needs Android 12 and the main process; anywhere else config stays null, so eligible is
        // always false.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S || !app.getPackageName().equals(Application.getProcessName())) return;
        try {
            // The bundled config is read through read with a 16000-byte cap.
            JSONObject candidate = new JSONObject(read(app.getAssets().open("rebu-apk-update-native.json"), 16_000));
            if (!candidate.optBoolean("enabled") || !"official".equals(candidate.getString("channelId"))
                    || !app.getPackageName().equals(candidate.getString("packageName"))) return;
            String certificate = certificate(installed());
            // The installed app's single signer hash must equal the configured value, or the
            // feature stays off.
            if (!certificate.equals(candidate.getString("signingCertificateSha256"))) return;
            ApkUpdatePolicy.validateAddress(candidate.getString("apiBase"), Collections.singleton("https://api.updates.example"));
            JSONArray declaredOrigins = candidate.getJSONArray("downloadOrigins");
            for (int i = 0; i < declaredOrigins.length(); i++) {
                String item = declaredOrigins.getString(i);
                // One unexpected origin abandons the whole boot with config still null, rather
                // than skipping that entry.
                if (!item.equals("https://api.updates.example") && !item.equals("https://static.updates.example")) return;
                origins.add(item);
            }
            // clientKey must be 2 to 80 characters: a lowercase letter, then lowercase letters,
            // digits, dot, underscore or hyphen; "ab" passes, "a" fails.
            if (origins.isEmpty() || !candidate.getString("clientKey").matches("[a-z][a-z0-9._-]{1,79}")) return;
            // Assigned only after every check, so config being non-null is what marks the feature
            // as active.
            config = candidate;
            preferenceEnabled = state(app).getBoolean("enabled", true);
            app.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
                @Override public void onActivityCreated(Activity a, Bundle b) {}
                // Any activity coming to the front cancels a pending install, so returning within
                // the 60 s window stops it.
                @Override public void onActivityStarted(Activity a) { activeActivities += 1; nativeForeground = true; cancelInstallation(); }
                @Override public void onActivityResumed(Activity a) {}
                @Override public void onActivityPaused(Activity a) {}
                @Override public void onActivityStopped(Activity a) {
                    activeActivities = Math.max(0, activeActivities - 1);
                    nativeForeground = activeActivities > 0;
                    // Schedules only when no activity is started, the caller reports background
                    // and not busy, and an APK is staged.
                    if (!nativeForeground && !foreground && !busy && staged != null) scheduleInstallation();
                }
                @Override public void onActivitySaveInstanceState(Activity a, Bundle b) {}
                @Override public void onActivityDestroyed(Activity a) {}
            });
            // attemptBuild is saved just before a session commit; with attemptBuild 42, an
            // installed build of 42 marks the result INSTALLED_VERIFIED, while 41 leaves it
            // unchanged.
            long restored = state(app).getLong("attemptBuild", 0L);
            if (restored > 0 && build(installed()) >= restored) {
                state(app).edit().putString("result", "INSTALLED_VERIFIED").commit();
            }
            // A missing stoppedAtBuild defaults to the largest long, so it never clears; stopped
            // at 40 and now at 41 lifts the automatic stop.
            if (state(app).getBoolean("automaticStop", false)
                    && build(installed()) > state(app).getLong("stoppedAtBuild", Long.MAX_VALUE)) {
                state(app).edit().putBoolean("automaticStop", false).commit();
            }
        } catch (Exception exception) {
            // Any parse or validation failure disables the feature for this process.
            config = null;
        }
    }

    private static PackageInfo installed() throws Exception {
        int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? PackageManager.GET_SIGNING_CERTIFICATES : PackageManager.GET_SIGNATURES;
        return app.getPackageManager().getPackageInfo(app.getPackageName(), flags);
    }

    /**
     * Uses the long version code on Android 9 and later, else the int versionCode.
     */
    private static long build(PackageInfo info) { return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? info.getLongVersionCode() : info.versionCode; }

    private static String certificate(PackageInfo info) throws Exception {
        Signature[] signatures = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                ? info.signingInfo.getApkContentsSigners() : info.signatures;
        // Exactly one signer is accepted; none or several throw, and the callers' catch blocks
        // treat that as failure.
        if (signatures == null || signatures.length != 1) throw new SecurityException("只接受原单一安装签名");
        return hash(signatures[0].toByteArray());
    }

    private static String hash(byte[] value) throws Exception {
        StringBuilder result = new StringBuilder();
        // Each byte is masked to unsigned and printed as two lowercase hex digits (-1 gives "ff",
        // 10 gives "0a"), giving a 64-character string.
        for (byte item : MessageDigest.getInstance("SHA-256").digest(value)) result.append(String.format("%02x", item & 0xff));
        return result.toString();
    }

    private static boolean permission() {
        // Needs Android 12, the user's permission to install from this app, and
        // UPDATE_PACKAGES_WITHOUT_USER_ACTION granted.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && app.getPackageManager().canRequestPackageInstalls()
                && app.checkSelfPermission("android.permission.UPDATE_PACKAGES_WITHOUT_USER_ACTION")
                == PackageManager.PERMISSION_GRANTED;
    }

    private static boolean unmetered() {
        ConnectivityManager manager = (ConnectivityManager)
                app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network this returns false; a connected but metered network also returns
        // false.
        return manager != null && manager.getActiveNetworkInfo() != null
                && manager.getActiveNetworkInfo().isConnected() && !manager.isActiveNetworkMetered();
    }

    private static boolean userEnabled() {
        // Both the in-memory flag and the stored preference must be true; stopAutomatic clears
        // only the in-memory one.
        return preferenceEnabled && state(app).getBoolean("enabled", true);
    }

    private static boolean eligible() {
        try {
            // The last argument is true when an automatic stop is recorded or an earlier attempt's
            // build still exceeds the installed one; any exception makes the app ineligible.
            return config != null && ApkUpdatePolicy.canPrepare(Build.VERSION.SDK_INT,
                    config.getString("channelId"), permission(), unmetered(), userEnabled(),
                    state(app).getBoolean("automaticStop", false)
                            || state(app).getLong("attemptBuild", 0L) > build(installed()));
        } catch (Exception exception) {
            return false;
        }
    }

    private static JSONObject status() throws Exception {
        // offer is read once into a local variable, so both fields come from the same object even
        // if prepare replaces it meanwhile.
        JSONObject candidate = offer;
        return new JSONObject().put("eligible", eligible())
                .put("state", state(app).getString("result", "IDLE"))
                .put("buildNumber", candidate == null ? "" : candidate.optString("buildNumber", ""))
                .put("checksumSha256", candidate == null ? "" : candidate.optString("checksumSha256", ""));
    }

    public static synchronized void dispatch(String command, String body, Callback callback) {
        try {
            // Every command, status included, needs a body that parses as a JSON object; otherwise
            // the reply has ok false.
            JSONObject request = new JSONObject(body);
            if (app == null) throw new IllegalStateException("原生更新入口未初始化");
            if ("lifecycle".equals(command)) {
                foreground = request.getBoolean("foreground");
                busy = request.getBoolean("busy");
                // Every lifecycle report cancels a pending install, and rescheduling below
                // restarts the full 60 s wait.
                cancelInstallation();
                if (request.has("enabled")) {
                    preferenceEnabled = request.getBoolean("enabled");
                    // If the save fails the reply is ok false, but the in-memory flag has already
                    // changed.
                    if (!state(app).edit().putBoolean("enabled", preferenceEnabled).commit()) {
                        throw new IOException("更新偏好保存失败");
                    }
                }
                if (!foreground && !nativeForeground && !busy && staged != null) scheduleInstallation();
            } else if ("prepare".equals(command)) {
                // Starts only when eligible, no run is queued and nothing is staged; otherwise the
                // current status is returned unchanged.
                if (eligible() && !running && staged == null) {
                    running = true;
                    state(app).edit().putString("result", "PREPARING").commit();
                    // Any exception in prepare records an automatic stop; running is cleared in
                    // finally so a later prepare can start.
                    worker.execute(() -> { try { prepare(); } catch (Exception ignored) { stopAutomatic(); } finally { running = false; } });
                }
            } else if ("confirm".equals(command)) {
                long build = Long.parseLong(request.getString("buildNumber"));
                AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
                Intent confirmation = pendingConfirmation;
                // Requires a held confirmation, both sides in the foreground, not busy, no active
                // audio recording, the build that was attempted, and state MANUAL_REQUIRED.
                if (confirmation == null || !foreground || !nativeForeground || busy || audio == null
                        || !audio.getActiveRecordingConfigurations().isEmpty()
                        || build != state(app).getLong("attemptBuild", 0L)
                        || !"MANUAL_REQUIRED".equals(state(app).getString("result", ""))) {
                    throw new IllegalStateException("系统确认暂不可用");
                }
                ResolveInfo activity = app.getPackageManager().resolveActivity(confirmation, 0);
                // The confirmation must resolve to an activity of a system or updated-system app
                // before it is launched.
                if (activity == null || activity.activityInfo == null
                        || (activity.activityInfo.applicationInfo.flags
                        & (ApplicationInfo.FLAG_SYSTEM | ApplicationInfo.FLAG_UPDATED_SYSTEM_APP)) == 0) {
                    throw new SecurityException("仅接受系统安装器确认页面");
                }
                confirmation.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                app.startActivity(confirmation);
                // Cleared after launch so it opens only once; a new one arrives only through
                // recordResult.
                pendingConfirmation = null;
                state(app).edit().putString("result", "CONFIRMATION_OPENED").commit();
            } else if (!"status".equals(command)) {
                // Unknown commands end with ok false; status falls through to the normal reply.
                throw new IllegalArgumentException("未知 APK 更新操作");
            }
            reply(callback, true, status());
        } catch (Exception exception) {
            reply(callback, false, new JSONObject());
        }
    }

    private static void reply(Callback callback, boolean ok, JSONObject value) {
        try {
            // If building the JSON fails, the exception is swallowed and the callback is never
            // called.
            String response = new JSONObject().put("ok", ok).put("value", value).toString();
            ui.post(() -> callback.onResult(response));
        } catch (Exception ignored) {
        }
    }

    private static void stopAutomatic() {
        preferenceEnabled = false;
        try {
            long build = state(app).getLong("attemptBuild", 0L);
            // When attemptBuild exceeds the installed build, an attempt is still outstanding and
            // its result is kept; with no attempt (0) the result becomes MANUAL_REQUIRED.
            String result = build > build(installed())
                    ? state(app).getString("result", "SUBMITTED_UNKNOWN") : "MANUAL_REQUIRED";
            // stoppedAtBuild lets boot lift the stop once a newer build is installed.
            state(app).edit().putBoolean("automaticStop", true)
                    .putLong("stoppedAtBuild", build(installed()))
                    .putString("result", result).commit();
        } catch (Exception ignored) {
            preferenceEnabled = false;
        }
    }

    /** 重新确认服务端意图，只接受同一应用、同一渠道的固定渠道升级。 */
    private static JSONObject currentOffer() throws Exception {
        // Installed version, build and clientKey go into the query; a null versionName makes
        // URLEncoder throw.
        PackageInfo info = installed();
        String query = "?platform=android&version=" + URLEncoder.encode(info.versionName, "UTF-8")
                + "&buildNumber=" + build(info)
                + "&clientKey=" + URLEncoder.encode(config.getString("clientKey"), "UTF-8");
        // Response bodies are capped at 64000 bytes, and a non-200 status throws inside get.
        JSONObject document = new JSONObject(get(config.getString("apiBase") + "/system/version/check" + query));
        JSONObject data = document.optJSONObject("data");
        // The payload may be wrapped in a data object; if not, the top level is used.
        if (data != null) document = data;
        // A null return makes prepare write IDLE and makes commit throw.
        if (!document.optBoolean("hasUpdate")) return null;
        JSONObject candidate = document.getJSONObject("latest");
        JSONObject scope = document.getJSONObject("scope");
        // Both latest and scope must match the configured applicationId and channelId, and scope
        // must say android; a missing key throws.
        if (!config.getString("applicationId").equals(candidate.getString("applicationId"))
                || !config.getString("channelId").equals(candidate.getString("channelId"))
                || !config.getString("applicationId").equals(scope.getString("applicationId"))
                || !config.getString("channelId").equals(scope.getString("channelId"))
                || !"android".equals(scope.getString("platform"))) {
            throw new SecurityException("升级不属于固定应用渠道");
        }
        if (candidate.optBoolean("forceUpdate")) throw new SecurityException("强制更新保持原有确认入口");
        return candidate;
    }

    /** 下载到应用私有目录，摘要、包名、签名、目标 API 与 buildNumber 全部通过后才暂存。 */
    private static void prepare() throws Exception {
        // Eligibility is checked again after the network round trip.
        JSONObject candidate = currentOffer();
        if (candidate == null || !eligible()) { state(app).edit().putString("result", "IDLE").commit(); return; }
        String checksum = candidate.getString("checksumSha256");
        String source = candidate.getString("downloadUrl");
        long build = Long.parseLong(candidate.getString("buildNumber"));
        // Requires 64 lowercase hex digits and a build strictly above the installed one.
        if (!checksum.matches("[a-f0-9]{64}") || build <= build(installed())) throw new SecurityException("缺少有效安装包摘要或递增构建");
        ApkUpdatePolicy.validateAddress(source, origins);
        File directory = new File(app.getFilesDir(), "rebu-apk-downloads");
        if (!directory.isDirectory() && !directory.mkdirs()) throw new IOException("更新缓存不可写");
        File partial = new File(directory, checksum + ".partial");
        File ready = new File(directory, checksum + ".apk");
        // The canonical-path check rejects a symlinked cache directory. Nothing is staged in this
        // process, so leftover files for this checksum come from an earlier one and are deleted; one
        // that cannot be deleted stops the run rather than being overwritten.
        if (!directory.getCanonicalPath().equals(directory.getAbsolutePath())
                || (ready.exists() && !ready.delete()) || (partial.exists() && !partial.delete())) {
            throw new IOException("更新缓存已有现场，停止而不覆盖");
        }
        HttpURLConnection connection = open(source);
        long started = SystemClock.elapsedRealtime();
        try {
            // An unknown length (-1) passes this cap; the byte count in the loop still enforces
            // 128 MiB.
            long expected = connection.getContentLengthLong();
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK || expected > 128 * 1024 * 1024L
                    || directory.getUsableSpace() < 256 * 1024 * 1024L) throw new IOException("安装包响应或磁盘空间不满足条件");
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            try (InputStream input = connection.getInputStream(); FileOutputStream output = new FileOutputStream(partial)) {
                byte[] buffer = new byte[32 * 1024];
                long written = 0;
                for (int size; (size = input.read(buffer)) != -1;) {
                    written += size;
                    // Checked for each chunk: over 128 MiB, no longer eligible (for example on a
                    // metered network), or more than 120 s since the request started.
                    if (written > 128 * 1024 * 1024L || !eligible()
                            || SystemClock.elapsedRealtime() - started > 120_000L) throw new IOException("更新下载已中止");
                    digest.update(buffer, 0, size);
                    output.write(buffer, 0, size);
                }
                // The file is flushed to disk before it is checked and renamed, so the staged
                // bytes are durable.
                output.getFD().sync();
            }
            StringBuilder downloaded = new StringBuilder();
            for (byte value : digest.digest()) downloaded.append(String.format("%02x", value & 0xff));
            if (!checksum.equals(downloaded.toString())) throw new SecurityException("安装包校验失败");
            PackageInfo archive = app.getPackageManager().getPackageArchiveInfo(partial.getPath(),
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? PackageManager.GET_SIGNING_CERTIFICATES : PackageManager.GET_SIGNATURES);
            if (archive == null) throw new SecurityException("不是可解析的 Android 安装包");
            // The archive's targetSdkVersion must reach the minimum policy level for the running
            // SDK.
            if (archive.applicationInfo == null
                    || archive.applicationInfo.targetSdkVersion
                    < ApkUpdatePolicy.minimumTargetApi(Build.VERSION.SDK_INT)) {
                throw new SecurityException("安装包目标 API 不满足自动更新条件");
            }
            // Compares package names, certificate hashes, and the installed, offered and archive
            // builds through the policy.
            ApkUpdatePolicy.validatePackage(app.getPackageName(), archive.packageName,
                    config.getString("signingCertificateSha256"), certificate(archive),
                    build(installed()), build, build(archive));
            // The rename happens only if no ready file exists, so nothing is overwritten.
            if (ready.exists() || !partial.renameTo(ready)) throw new IOException("原安装包缓存已占用，停止而不覆盖");
            offer = candidate;
            staged = ready;
            state(app).edit().putString("result", "STAGED").commit();
            // Posted to the main thread, where lifecycle callbacks also touch the installation
            // runnable.
            if (!foreground && !nativeForeground && !busy) ui.post(ApkUpdateRuntime::scheduleInstallation);
        } finally {
            connection.disconnect();
            // Runs on every exit; after a successful rename the partial file no longer exists.
            if (partial.isFile()) partial.delete();
        }
    }

    private static void cancelInstallation() {
        // Removing the queued runnable only helps before it runs; a commit already handed to the
        // worker continues.
        if (installation != null) ui.removeCallbacks(installation);
        installation = null;
    }

    private static void scheduleInstallation() {
        cancelInstallation();
        // Installs only after 60 s of uninterrupted background. Any failure in commit() records an
        // automatic stop, as in prepare().
        installation = () -> worker.execute(() -> { try { commit(); } catch (Exception ignored) { stopAutomatic(); } });
        // The runnable only queues commit on the worker, so network and file work stay off the
        // main thread.
        ui.postDelayed(installation, 60_000L);
    }

    /** 重新核对服务端版本与暂存包后，通过 PackageInstaller 会话提交安装。 */
    private static void commit() throws Exception {
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // Either side being in the foreground counts as foreground; if not allowed, commit returns
        // quietly and leaves the staged APK in place.
        if (staged == null || !eligible() || audio == null || !ApkUpdatePolicy.canCommit(foreground || nativeForeground, busy,
                !audio.getActiveRecordingConfigurations().isEmpty(), permission(), unmetered(), userEnabled())) return;
        // A withdrawn offer, or a changed checksum or build, throws, and the caller records an
        // automatic stop.
        JSONObject current = currentOffer();
        if (current == null || !current.getString("checksumSha256").equals(offer.getString("checksumSha256"))
                || !current.getString("buildNumber").equals(offer.getString("buildNumber"))) {
            throw new SecurityException("版本已停发或改动");
        }
        long build = Long.parseLong(offer.getString("buildNumber"));
        MessageDigest stagedDigest = MessageDigest.getInstance("SHA-256");
        // The staged file is hashed again to catch any change since it was staged.
        try (InputStream input = new FileInputStream(staged)) {
            byte[] buffer = new byte[32 * 1024];
            for (int size; (size = input.read(buffer)) != -1;) stagedDigest.update(buffer, 0, size);
        }
        StringBuilder stagedSha256 = new StringBuilder();
        for (byte value : stagedDigest.digest()) stagedSha256.append(String.format("%02x", value & 0xff));
        if (!offer.getString("checksumSha256").equals(stagedSha256.toString())) throw new SecurityException("暂存包体已变化");
        PackageInfo archive = app.getPackageManager().getPackageArchiveInfo(staged.getPath(), PackageManager.GET_SIGNING_CERTIFICATES);
        if (archive == null) throw new SecurityException("暂存包不可解析");
        ApkUpdatePolicy.validatePackage(app.getPackageName(), archive.packageName,
                config.getString("signingCertificateSha256"), certificate(archive),
                build(installed()), build, build(archive));
        PackageInstaller installer = app.getPackageManager().getPackageInstaller();
        PackageInstaller.SessionParams parameters = new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
        parameters.setAppPackageName(app.getPackageName());
        parameters.setSize(staged.length());
        // Asks for an install without a prompt; if the system still wants one, recordResult
        // receives pending user action.
        parameters.setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED);
        int session = installer.createSession(parameters);
        boolean submitted = false;
        try (PackageInstaller.Session active = installer.openSession(session)) {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            try (InputStream input = new FileInputStream(staged);
                 OutputStream output = active.openWrite("base.apk", 0, staged.length())) {
                byte[] buffer = new byte[32 * 1024];
                long written = 0;
                for (int size; (size = input.read(buffer)) != -1;) {
                    written += size;
                    if (written > 128 * 1024 * 1024L || !eligible()) throw new IOException("安装写入已中止");
                    digest.update(buffer, 0, size);
                    output.write(buffer, 0, size);
                }
                active.fsync(output);
            }
            StringBuilder sessionSha256 = new StringBuilder();
            for (byte value : digest.digest()) sessionSha256.append(String.format("%02x", value & 0xff));
            if (!offer.getString("checksumSha256").equals(sessionSha256.toString())) {
                throw new SecurityException("安装会话包体摘要不匹配");
            }
            // Conditions are checked again after the copy; a failure abandons the session and
            // returns without an automatic stop.
            if (!ApkUpdatePolicy.canCommit(foreground || nativeForeground, busy,
                    !audio.getActiveRecordingConfigurations().isEmpty(), permission(), unmetered(), userEnabled())) {
                active.abandon();
                return;
            }
            // Saved before commit so the result callback and a later boot can match the session
            // and build.
            if (!state(app).edit().putLong("attemptBuild", build).putInt("sessionId", session)
                    .putString("result", "SUBMITTED_UNKNOWN").commit()) {
                active.abandon();
                throw new IOException("安装意图未能持久化");
            }
            // 从此处起会话交由系统处理，失败时不再放弃会话
            submitted = true;
            Intent callback = new Intent(app, ApkUpdateReceiver.class);
            callback.setPackage(app.getPackageName());
            // Using the session id as the request code keeps PendingIntents for different sessions
            // apart; mutability lets the installer add its status extras.
            int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE;
            active.commit(PendingIntent.getBroadcast(app, session, callback, flags).getIntentSender());
        } catch (Exception exception) {
            // Abandons only before submission, then rethrows so the scheduled task records an
            // automatic stop.
            if (!submitted) {
                try { installer.abandonSession(session); } catch (Exception ignored) { }
            }
            throw exception;
        }
    }

    /** 记录 PackageInstaller 回传的会话结果；需要用户操作时保留系统确认 Intent。 */
    public static void recordResult(Context context, int session, int status, Intent confirmation) {
        // Ignores results for any other session, or when no attempt build is recorded.
        if (session < 0 || session != state(context).getInt("sessionId", -1)
                || state(context).getLong("attemptBuild", 0L) <= 0) return;
        String result = status == PackageInstaller.STATUS_SUCCESS ? "SYSTEM_REPORTED_SUCCESS"
                : status == PackageInstaller.STATUS_PENDING_USER_ACTION ? "MANUAL_REQUIRED" : "FAILED_NO_RETRY";
        // Keeps the system's intent only for pending user action, for a later confirm; every other
        // status clears it.
        pendingConfirmation = status == PackageInstaller.STATUS_PENDING_USER_ACTION ? confirmation : null;
        state(context).edit().putString("result", result).commit();
    }

    private static HttpURLConnection open(String value) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(value).openConnection();
        // Redirects are not followed, so a 3xx answer fails the 200 check rather than leaving the
        // validated address.
        connection.setInstanceFollowRedirects(false);
        connection.setConnectTimeout(5_000);
        connection.setReadTimeout(10_000);
        return connection;
    }

    private static String get(String address) throws Exception {
        HttpURLConnection connection = open(address);
        try {
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) throw new IOException("更新核对失败");
            return read(connection.getInputStream(), 64_000);
        } finally {
            connection.disconnect();
        }
    }

    private static String read(InputStream input, int limit) throws Exception {
        try (InputStream source = input; ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[4096];
            for (int size; (size = source.read(buffer)) != -1;) {
                // Checked before writing, so output never passes the limit; with 15000 of 16000
                // bytes held, a 4096-byte chunk throws.
                if (output.size() + size > limit) throw new IOException("更新响应超限");
                output.write(buffer, 0, size);
            }
            return output.toString("UTF-8");
        }
    }
}
