/*
 * Weixin payment callback activity; its empty body means all behaviour comes from the inherited
 * base class.
 */
package com.dorvevan.apprebu.wxapi;

import io.dcloud.feature.payment.weixin.AbsWXPayCallbackActivity;

public class WXPayEntryActivity extends AbsWXPayCallbackActivity {}
