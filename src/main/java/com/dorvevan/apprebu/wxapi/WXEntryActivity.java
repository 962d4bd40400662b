/*
 * Weixin OAuth callback activity; its empty body means all behaviour comes from the inherited base
 * class.
 */
package com.dorvevan.apprebu.wxapi;

import io.dcloud.feature.oauth.weixin.AbsWXCallbackActivity;

public class WXEntryActivity extends AbsWXCallbackActivity {}
