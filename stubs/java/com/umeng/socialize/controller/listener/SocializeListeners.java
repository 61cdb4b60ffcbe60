/*
 * Stand-in for the Umeng social share SDK (not served by any registry here), named in the README's stand-ins
 * section. Sharing goes to Android's own share sheet; nothing goes to any network.
 */
package com.umeng.socialize.controller.listener;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeEntity;

public class SocializeListeners {
	public interface SnsPostListener {
		void onStart();

		void onComplete(SHARE_MEDIA platform, int eCode, SocializeEntity entity);
	}
}
