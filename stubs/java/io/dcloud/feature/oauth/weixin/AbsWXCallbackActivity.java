/*
 * Stand-in for the hybrid runtime SDK's WeChat sign-in callback base, which no registry serves. Sign-in is
 * not rebuilt here: the activity finishes once WeChat's callback Intent opens it.
 */
package io.dcloud.feature.oauth.weixin;

import android.app.Activity;
import android.os.Bundle;

public class AbsWXCallbackActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        finish();
    }
}
