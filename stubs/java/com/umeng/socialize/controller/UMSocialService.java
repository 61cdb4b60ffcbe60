/*
 * Stand-in for the Umeng social share SDK (not served by any registry here), named in the README's stand-ins
 * section. Sharing goes to Android's own share sheet; nothing goes to any network.
 */
package com.umeng.socialize.controller;

import android.app.Activity;
import android.content.Intent;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeEntity;
import com.umeng.socialize.controller.listener.SocializeListeners;
import com.umeng.socialize.sso.UMSsoHandler;
import com.umeng.socialize.weixin.media.WeiXinShareContent;

/** Holds what is to be shared and hands it to the share sheet (an ACTION_SEND chooser). */
public class UMSocialService {

	private String shareContent = "";
	private WeiXinShareContent media;
	private final Config config = new Config();

	public static class Config {
		private UMSsoHandler ssoHandler;

		/** The share sheet lists the device's own targets, so there is no board to trim. */
		public void removePlatform(SHARE_MEDIA... platforms) {
		}

		public void setSsoHandler(UMSsoHandler handler) {
			ssoHandler = handler;
		}

		public UMSsoHandler getSsoHandler(int requestCode) {
			return ssoHandler;
		}
	}

	public void setShareContent(String content) {
		shareContent = content;
	}

	public void setShareMedia(WeiXinShareContent media) {
		this.media = media;
	}

	public Config getConfig() {
		return config;
	}

	public void openShare(Activity activity, SocializeListeners.SnsPostListener listener) {
		listener.onStart();
		String text = media != null && media.getShareContent() != null ? media.getShareContent() : shareContent;
		if (media != null && media.getTargetUrl() != null && !text.contains(media.getTargetUrl())) {
			text += " " + media.getTargetUrl();
		}
		Intent send = new Intent(Intent.ACTION_SEND);
		send.setType("text/plain");
		send.putExtra(Intent.EXTRA_TEXT, text);
		if (media != null) send.putExtra(Intent.EXTRA_SUBJECT, media.getTitle());
		activity.startActivity(Intent.createChooser(send, media != null ? media.getTitle() : null));
		listener.onComplete(SHARE_MEDIA.GENERIC, 200, new SocializeEntity());
	}
}
