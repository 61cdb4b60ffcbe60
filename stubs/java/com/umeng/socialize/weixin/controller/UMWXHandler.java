/*
 * Stand-in for the Umeng social share SDK (not served by any registry here), named in the README's stand-ins
 * section. Sharing goes to Android's own share sheet; nothing goes to any network.
 */
package com.umeng.socialize.weixin.controller;

import android.content.Context;

/** WeChat is one of the share sheet's own targets when installed; nothing to register. */
public class UMWXHandler {
	public UMWXHandler(Context context, String appId) {
	}

	public void addToSocialSDK() {
	}

	public void setToCircle(boolean toCircle) {
	}
}
