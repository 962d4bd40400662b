/*
 * Forwards each PackageInstaller session result broadcast to ApkUpdateRuntime.recordResult with
 * the session id, the status and any follow-up intent the installer attached.
 */
package cn.dorvevan.resource;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;

/**
 * 接收 PackageInstaller 会话结果，交给 ApkUpdateRuntime 记录。
 */
public final class ApkUpdateReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // Missing extras fall back to session id -1 and STATUS_FAILURE, and a missing EXTRA_INTENT
        // arrives as null.
        ApkUpdateRuntime.recordResult(context, intent.getIntExtra(PackageInstaller.EXTRA_SESSION_ID, -1),
                intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE),
                intent.getParcelableExtra(Intent.EXTRA_INTENT));
    }
}
