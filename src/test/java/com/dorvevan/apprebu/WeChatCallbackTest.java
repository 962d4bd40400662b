/*
 * Runs the two WeChat callback activities under Robolectric and checks that each asks to finish
 * while being created, and that the payment one also reports a cancelled result code.
 */
package com.dorvevan.apprebu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.dorvevan.apprebu.wxapi.WXEntryActivity;
import com.dorvevan.apprebu.wxapi.WXPayEntryActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WeChatCallbackTest {
    @Test
    public void signInCallbackOpensAndFinishes() {
        // Only create() is driven, so isFinishing() holds only if finish() ran during onCreate.
        assertTrue(Robolectric.buildActivity(WXEntryActivity.class).create().get().isFinishing());
    }

    @Test
    public void payCallbackAnswersUnpaidAndFinishes() {
        Activity activity = Robolectric.buildActivity(WXPayEntryActivity.class).create().get();
        assertTrue(activity.isFinishing());
        // shadowOf exposes the result code that the activity set for its caller.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    }
}
