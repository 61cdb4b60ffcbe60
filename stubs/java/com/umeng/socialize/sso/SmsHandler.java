/*
 * Stand-in for the Umeng social share SDK (not served by any registry here), named in the README's stand-ins
 * section. Sharing goes to Android's own share sheet; nothing goes to any network.
 */
package com.umeng.socialize.sso;

/** SMS is one of the share sheet's own targets; nothing to register. */
public class SmsHandler {
	public void addToSocialSDK() {
	}
}
