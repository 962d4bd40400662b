package com.dorvevan.apprebu;

import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * The manifest's Application on a device that Robolectric plays: before boot runs, the installed app gets
 * its signer, the install permissions and an unmetered network.
 */
public class TestApplication extends MainApplication {
    /** The installed app's signing certificate; a test class sets another before its app starts. */
    static byte[] signer = Host.releaseCertificate();

    @Override
    public void onCreate() {
        shadowOf(getPackageManager()).getInternalMutablePackageInfo(getPackageName()).signingInfo = Host.signingInfo(signer);
        shadowOf(getPackageManager()).setCanRequestPackageInstalls(true);
        shadowOf(this).grantPermissions("android.permission.UPDATE_PACKAGES_WITHOUT_USER_ACTION");
        shadowOf(getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        super.onCreate();
    }
}
