/*
 * Stand-in for the Umeng social share SDK (not served by any registry here), named in the README's stand-ins
 * section. Sharing goes to Android's own share sheet; nothing goes to any network.
 */
package com.umeng.socialize.controller;

public class UMServiceFactory {
	public static UMSocialService getUMSocialService(String descriptor) {
		return new UMSocialService();
	}
}
