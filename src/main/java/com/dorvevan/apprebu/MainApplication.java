/*
 * Boots the update runtime once per process, from the application's onCreate after the framework's
 * own setup.
 */
package com.dorvevan.apprebu;

import android.app.Application;

import cn.dorvevan.resource.ApkUpdateRuntime;

public class MainApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        ApkUpdateRuntime.boot(this);
    }
}
