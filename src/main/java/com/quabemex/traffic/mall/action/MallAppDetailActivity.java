/*
 * Shows one app's details from the AppInfo passed under the launching intent's "bean" extra: logo,
 * name, version, size, upload date, description and a horizontal strip of up to four screenshots.
 * The download control is not built here; onCreate starts MyDownLoadButtonActivity through a
 * LocalActivityManager with the same extras and inserts its window into detailDownLay. Each
 * lifecycle callback forwards to that manager, so the embedded activity resumes, pauses, stops and
 * is destroyed with this one. The share button builds a message from the app's tag and share URL
 * and opens the social share panel, and onActivityResult hands sign-on results back to that
 * panel's handler.
 */
package com.quabemex.traffic.mall.action;

import android.app.Activity;
import android.app.LocalActivityManager;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.text.format.Formatter;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.Gallery;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.jallemex.providers.DownloadManager;
import com.quabemex.traffic.R;
import com.quabemex.traffic.mall.bean.AppInfo;
import com.quabemex.traffic.util.AndroidTools;
import com.quabemex.traffic.util.MyLog;
import com.quabemex.traffic.util.MySharedPreferences;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeEntity;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;
import com.umeng.socialize.controller.listener.SocializeListeners;
import com.umeng.socialize.sso.SinaSsoHandler;
import com.umeng.socialize.sso.SmsHandler;
import com.umeng.socialize.sso.UMSsoHandler;
import com.umeng.socialize.weixin.controller.UMWXHandler;
import com.umeng.socialize.weixin.media.CircleShareContent;
import com.umeng.socialize.weixin.media.WeiXinShareContent;

import java.util.ArrayList;

public class MallAppDetailActivity extends Activity {

	private static final String TAG = MallAppDetailActivity.class.getSimpleName();

	MySharedPreferences sp = null;
	DownloadManager mDownloadManager;

	// 获取实例
	UMSocialService mController;

	LinearLayout detailDownLay;
	/**
	 * Hosts the embedded download-button activity; dispatchCreate runs in onCreate before
	 * startActivity, and the lifecycle overrides below keep it in step.
	 */
	LocalActivityManager mLocalActivityManager;

	Button backBtn, shareBtn;
	TextView titleTv, appName, appVer, appSize, appTime, appDesc;
	ImageView appPic;
	HorizontalScrollView adContainer;
	LinearLayout adLayout;
	Gallery gallery;
	LayoutInflater inflater;
	AQuery aq;

	/**
	 * Screenshot addresses gathered by initImagesData; showAd reads them, so onCreate must call
	 * initImagesData first.
	 */
	ArrayList<String> urls;
	AppInfo bean;
	int displayW = 0;

	View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (v.getId() == R.id.backBtn) {
				exit();
			} else if (v.getId() == R.id.shareBtn) {
				// Tagid "1" gets the app wording and "2" the game wording; any other tag leaves
				// the text empty, and the share panel still opens with it.
				String shareContent = "";
				if (bean.getTagid().equals("1")) {
					shareContent = "hi，这款应用超好用，广东联通2G/3G用户还可以免流量下载，还等什么？一起来使用吧！下载地址"
							+ bean.getShareURL();
				} else if (bean.getTagid().equals("2")) {
					shareContent = "hi，这款游戏超好玩，广东联通2G/3G用户还可以免流量下载，还等什么？一起来玩吧！下载地址"
							+ bean.getShareURL();
				}
				share(shareContent);
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		MyLog.e(TAG, "onCreate");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mall_app_detail);

		sp = new MySharedPreferences(this);
		mDownloadManager = new DownloadManager(getContentResolver(), getPackageName());

		// Single mode lets only one embedded activity be resumed at a time; saved state reaches it
		// through dispatchCreate before any child is started.
		mLocalActivityManager = new LocalActivityManager(this, true);
		mLocalActivityManager.dispatchCreate(savedInstanceState);

		aq = new AQuery(this);
		urls = new ArrayList<String>();
		inflater = getLayoutInflater();
		Bundle bd = getIntent().getExtras();
		// The caller must put a serializable AppInfo under "bean"; initImagesData and the view
		// setup below read it with no null check.
		bean = (AppInfo) bd.getSerializable("bean");
		initImagesData();
		// Screen width in pixels, read before showAd, which sizes each screenshot from it.
		displayW = getWindowManager().getDefaultDisplay().getWidth();

		// view
		backBtn = (Button) findViewById(R.id.backBtn);
		titleTv = (TextView) findViewById(R.id.titleTv);
		detailDownLay = (LinearLayout) findViewById(R.id.detailDownLay);
		backBtn.setOnClickListener(clickListener);

		appPic = (ImageView) findViewById(R.id.appPic);
		appName = (TextView) findViewById(R.id.appName);
		appVer = (TextView) findViewById(R.id.appVer);
		appSize = (TextView) findViewById(R.id.appSize);
		appTime = (TextView) findViewById(R.id.appTime);
		appDesc = (TextView) findViewById(R.id.appDesc);

		aq.id(appPic).image(bean.getLogo(), true, true, 0, R.drawable.ic_launcher, null, AQuery.FADE_IN_NETWORK,
				1.0f);
		appName.setText(bean.getPname());
		appVer.setText(bean.getVer());
		// appsize is taken as kilobytes: 2048 becomes 2097152 bytes before formatFileSize turns it
		// into a readable size.
		appSize.setText(Formatter.formatFileSize(this, bean.getAppsize() * 1024));
		// Replaces the paint flags so the size is drawn struck through, with anti-aliasing kept.
		appSize.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
		// Keeps the text before the first space, so a date followed by a time shows just the date;
		// an empty value gives an empty label.
		appTime.setText(bean.getUploadtime().split(" ")[0]);
		appDesc.setText(bean.getPdic());

		adContainer = (HorizontalScrollView) findViewById(R.id.adContainer);
		adLayout = (LinearLayout) findViewById(R.id.adLayout);
		showAd();

		shareBtn = (Button) findViewById(R.id.shareBtn);
		shareBtn.setOnClickListener(clickListener);

		Intent ittDown = new Intent(MallAppDetailActivity.this, MyDownLoadButtonActivity.class);
		// The same bundle is passed on so the embedded activity receives the same "bean" extra.
		ittDown.putExtras(bd);
		// Starts the child under the id "mydownloadact" and returns its window; its decor view is
		// added with match-parent width (-1) and wrap-content height (-2).
		Window subActivity = mLocalActivityManager.startActivity("mydownloadact", ittDown);
		detailDownLay.addView(subActivity.getDecorView(), new ViewGroup.LayoutParams(-1, -2));

		AndroidTools.sendStaticsPoint(this, 8010, null);
		// mController is set only here, at the end of onCreate; the share click and
		// onActivityResult both rely on it.
		initShare();
	}

	/**
	 * Skips any picture field that is an empty string, so urls holds zero to four addresses in a,
	 * b, c, d order.
	 */
	private void initImagesData() {
		if (!bean.getPic_a().equals("")) {
			urls.add(bean.getPic_a());
		}
		if (!bean.getPic_b().equals("")) {
			urls.add(bean.getPic_b());
		}
		if (!bean.getPic_c().equals("")) {
			urls.add(bean.getPic_c());
		}
		if (!bean.getPic_d().equals("")) {
			urls.add(bean.getPic_d());
		}
	}

	int imageW = 0;
	int imageH = 0;

	private void showAd() {
		if (urls != null && urls.size() > 0) {
			// Each screenshot is a third of the screen wide in a 3:4 width-to-height box: a
			// 1080-pixel display gives 360 by 480, and integer division drops remainders, so 1000
			// gives 333 by 444.
			imageW = displayW / 3;
			imageH = imageW * 4 / 3;
			for (String url : urls) {
				MyLog.e(TAG, "url=" + url);

				View convertView = inflater.inflate(R.layout.mall_guide_item, null);
				ImageView iv = (ImageView) convertView.findViewById(R.id.icon);
				ProgressBar pb = (ProgressBar) convertView.findViewById(R.id.progress);

				ViewGroup.LayoutParams lp = iv.getLayoutParams();
				lp.height = imageH;
				lp.width = imageW;
				// The ratio 1.3333334f matches the 4/3 height of the box; the progress bar shows
				// while loading, and the AQuery.INVISIBLE fallback hides the view if no image
				// arrives.
				aq.id(iv).progress(pb).image(url, true, true, 0, AQuery.INVISIBLE, null, AQuery.FADE_IN_NETWORK,
						1.3333334f);
				adLayout.addView(convertView);
			}
		}
	}

	// 第三方分享
	private void initShare() {
		mController = UMServiceFactory.getUMSocialService("com.umeng.share");
	}

	/**
	 * Registers the two chat handlers and the SMS handler, sets the same text and title for both
	 * chat targets, hides the listed platforms, sets the microblog sign-on handler and opens the
	 * panel; all of this is redone on every click.
	 */
	private void share(String content) {

		// 设置分享内容
		mController.setShareContent(content);

		String appID = "YOUR_WEIXIN_APP_ID";
		/* 微信 */
		// 添加微信平台
		UMWXHandler wxHandler = new UMWXHandler(this, appID);
		wxHandler.addToSocialSDK();

		// 设置分享内容
		WeiXinShareContent weixinContent = new WeiXinShareContent();
		weixinContent.setShareContent(content);
		weixinContent.setTitle("沃流量管家");
		weixinContent.setTargetUrl("http://traffic.example/wo?cen");
		// 设置分享媒体
		mController.setShareMedia(weixinContent);

		/* 微信朋友圈 */
		// 添加微信朋友圈
		UMWXHandler wxCircleHandler = new UMWXHandler(this, appID);
		wxCircleHandler.setToCircle(true);
		wxCircleHandler.addToSocialSDK();

		// 设置朋友圈分享内容
		CircleShareContent circleMedia = new CircleShareContent();
		circleMedia.setShareContent(content);
		circleMedia.setTitle("沃流量管家");
		circleMedia.setTargetUrl("http://traffic.example/wo?cen");
		// 设置朋友圈分享的内容
		mController.setShareMedia(circleMedia);

		/* 短信 */
		// 添加短信
		SmsHandler smsHandler = new SmsHandler();
		smsHandler.addToSocialSDK();

		// Hides these platforms from the share panel.
		mController.getConfig().removePlatform(SHARE_MEDIA.FACEBOOK, SHARE_MEDIA.TWITTER, SHARE_MEDIA.LAIWANG,
				SHARE_MEDIA.LAIWANG_DYNAMIC, SHARE_MEDIA.YIXIN, SHARE_MEDIA.YIXIN_CIRCLE, SHARE_MEDIA.INSTAGRAM,
				SHARE_MEDIA.RENREN, SHARE_MEDIA.DOUBAN, SHARE_MEDIA.TENCENT);

		/* 新浪微博 */
		// 添加新浪微博SSO授权
		mController.getConfig().setSsoHandler(new SinaSsoHandler());

		// 打开分享
		mController.openShare(this, new SocializeListeners.SnsPostListener() {

			@Override
			public void onStart() {

			}

			@Override
			public void onComplete(SHARE_MEDIA platform, int eCode, SocializeEntity entity) {
				// Only a code of 200 counts as success; any other code shows the failure toast.
				if (eCode == 200) {
					showToast("分享成功");
				} else {
					showToast("分享失败");
				}

			}
		});
	}

	private void showToast(String msg) {
		Toast.makeText(MallAppDetailActivity.this, msg, Toast.LENGTH_SHORT).show();
	}

	private void exit() {
		finish();
		// Runs right after finish so the closing uses the push-top animations instead of the
		// default.
		overridePendingTransition(R.anim.push_top_in, R.anim.push_top_out);
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		boolean result;
		// Handles only the first press of Back; returning true consumes it, so the default back
		// handling does not also run.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN
				&& event.getRepeatCount() == 0) {
			exit();
			result = true;
		} else {
			result = super.dispatchKeyEvent(event);
		}
		return result;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Looks up the sign-on handler registered for this request code; results from other
		// requests find none and are ignored.
		UMSsoHandler ssoHandler = mController.getConfig().getSsoHandler(requestCode);
		if (ssoHandler != null) {
			ssoHandler.authorizeCallBack(requestCode, resultCode, data);
		}
	}

	@Override
	public void onStart() {
		MyLog.e(TAG, "onStart");
		super.onStart();
	}

	@Override
	protected void onResume() {
		MyLog.e(TAG, "onResume");
		super.onResume();
		mLocalActivityManager.dispatchResume();
	}

	@Override
	protected void onPause() {
		MyLog.e(TAG, "onPause");
		super.onPause();
		// isFinishing is passed so the embedded activity is told whether this pause is part of
		// finishing.
		mLocalActivityManager.dispatchPause(isFinishing());
	}

	@Override
	public void onStop() {
		MyLog.e(TAG, "onStop");
		super.onStop();
		mLocalActivityManager.dispatchStop();
	}

	@Override
	protected void onDestroy() {
		MyLog.e(TAG, "onDestroy");
		super.onDestroy();
		// Destroys the embedded activity along with this one, again passing whether this one is
		// finishing.
		mLocalActivityManager.dispatchDestroy(isFinishing());
	}
}
