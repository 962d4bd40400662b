/*
 * Stand-in for the hybrid runtime SDK's WeChat Pay callback base, which no registry serves. Billing is not
 * rebuilt here: the activity answers unpaid (RESULT_CANCELED) and finishes once WeChat's callback opens it.
 */
package io.dcloud.feature.payment.weixin;

import android.app.Activity;
import android.os.Bundle;

public class AbsWXPayCallbackActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_CANCELED);
        finish();
    }
}
