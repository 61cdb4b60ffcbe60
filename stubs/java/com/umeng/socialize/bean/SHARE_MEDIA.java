/*
 * Stand-in for the Umeng social share SDK (not served by any registry here), named in the README's stand-ins
 * section. Sharing goes to Android's own share sheet; nothing goes to any network.
 */
package com.umeng.socialize.bean;

/** Share platforms; GENERIC is the device's share sheet. */
public enum SHARE_MEDIA {
	GENERIC, FACEBOOK, TWITTER, LAIWANG, LAIWANG_DYNAMIC, YIXIN, YIXIN_CIRCLE, INSTAGRAM, RENREN, DOUBAN, TENCENT
}
