/*
 * Runs a timed download speed test and shows the result on a dial, a tier message and four 流畅/较卡
 * labels. onCreate picks a download URL by Wi-Fi state and, when connected, posts BEGIN_SPEED
 * after two seconds. The main-thread handler then starts one thread that downloads into a shared
 * NetWorkSpeedInfo and another that posts UPDATE_SPEED every 500 ms. Each update reads that shared
 * speed, averages all samples of the run and redraws the views. END_SPEED sets the final dial and
 * re-enables both buttons, and sharing builds its text from the tier and average the last update
 * stored.
 */
package com.quabemex.traffic.traffic.action;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.quabemex.traffic.R;
import com.quabemex.traffic.util.AndroidTools;
import com.quabemex.traffic.util.MyLog;
import com.quabemex.traffic.util.speed.NetWorkSpeedInfo;
import com.quabemex.traffic.util.speed.ReadFile;
import com.quabemex.traffic.view.self.SpeedRoundProgressBar;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeEntity;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;
import com.umeng.socialize.controller.listener.SocializeListeners;
import com.umeng.socialize.sso.SinaSsoHandler;
import com.umeng.socialize.sso.SmsHandler;
import com.umeng.socialize.weixin.controller.UMWXHandler;
import com.umeng.socialize.weixin.media.CircleShareContent;
import com.umeng.socialize.weixin.media.WeiXinShareContent;

import java.util.ArrayList;
import java.util.List;

public class SpeedActivity extends Activity {

	private static final String TAG = SpeedActivity.class.getSimpleName();
	//测速下载地址
	private String url = "";
	//开始测速
	private final int BEGIN_SPEED = 0; 
	//更新速度
	private final int UPDATE_SPEED = 1;
	//结束测速
	private final int END_SPEED = 2;
	//测速的实体类
	NetWorkSpeedInfo netWorkSpeedInfo = null;
	//测速圆形进度条控件
    SpeedRoundProgressBar roundBar;
	/**
	 * Start angle in degrees of the next dial rotation in startAnimation, which sets it to that
	 * call's end angle so consecutive rotations chain.
	 */
	private long begin = 0;
	//下载的数据
	byte[] imageData = null;
	
	TextView wyTV;
	TextView dhTV;
	TextView yyTV;
	TextView yxTV;
	TextView netStateTV;
	TextView tipsTV;
	TextView avgTV;
	//返回按钮
	Button backBtn;
	//分享按钮
	Button shareBtn;
	//测速按钮
	Button speedBtn;
	//分享用的控制器
    UMSocialService mController;
    //是否是wifi
    private boolean isWifi = false;
	
	/**返回*/
	private void exit(){
        // overridePendingTransition must come right after finish() so the custom exit animation
        // applies to this closing transition.
        finish();
		overridePendingTransition(R.anim.push_top_in, R.anim.push_top_out);
	}
	
	 @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.traffic_speed1);
        roundBar = (SpeedRoundProgressBar) findViewById(R.id.roundBar);
        netWorkSpeedInfo = new NetWorkSpeedInfo();
        isWifi = AndroidTools.isWifi(this);
        backBtn = (Button) findViewById(R.id.backBtn);
        backBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				exit();
			}
		});
        netStateTV = (TextView) findViewById(R.id.netStateTV1);
        tipsTV = (TextView) findViewById(R.id.tipsTV);
        avgTV = (TextView) findViewById(R.id.avgTV);
        wyTV = (TextView) findViewById(R.id.wyTV);
        dhTV = (TextView) findViewById(R.id.dhTV);
        yyTV = (TextView) findViewById(R.id.yyTV);
        yxTV = (TextView) findViewById(R.id.yxTV);
        speedBtn = (Button) findViewById(R.id.speedBtn);
        speedBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// A manual restart posts BEGIN_SPEED with no delay; the automatic first run waits
				// two seconds instead.
				handler.sendEmptyMessage(BEGIN_SPEED);
			}
		});
        speedBtn.setBackgroundColor(Color.parseColor("#a9a9a9"));
        speedBtn.setText("测速中...");
        // Both buttons stay disabled until END_SPEED. Without a network at start the test
        // button is offered again at once.
        speedBtn.setEnabled(false);
        // The URL is chosen once here, so every later run of this activity downloads the same file
        // even if the connection type changes.
        if(isWifi){
        	netStateTV.setText("WI-FI");
        	url = "http://files.example/api/test.apk";
        }else{
        	netStateTV.setText("2G/3G");
        	url = "http://files.example/api/p1.apk";
        }
        
        if(AndroidTools.isNetworkConnected(this)){
        	handler.sendEmptyMessageDelayed(BEGIN_SPEED,2 * 1000);
        }else{
        	showToast("请先连接你的网络.测速需要在有网络的环境下进行.");
        	speedBtn.setBackgroundColor(Color.parseColor("#2095E7"));
        	speedBtn.setText("测一测");
        	speedBtn.setEnabled(true);
        }
        
        shareBtn = (Button) findViewById(R.id.shareBtn);
        shareBtn.setEnabled(false);
        shareBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				String content;
				// tip is set by bindView on each UPDATE_SPEED, and the ticker thread posts
				// UPDATE_SPEED before END_SPEED, the only message that enables this button, so tip
				// is filled here.
				if(tip.toString().equals("man")){
					content = "您的网速有点慢喔~低于全国90%的用户！";
				}else{
					// With an average of 150, bindView stored speed "150" and tip "80%", which go
					// into this text.
					content = "嘿~我用沃流量管家测试平均网速为"+speed+"KB/S，击败了"+tip+"的用户！你也来测一下吧！";
				}
				share(content);
			}
		});
        initShare();
	}
	
	 @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
		boolean b;
		// Only the first ACTION_DOWN of a back press is taken and closes the screen with the
		// custom animation; repeats and all other keys go to the default dispatch.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0) {
			exit();
			b = true;
		}else{
			b = super.dispatchKeyEvent(event);
		}
		return b;
	}
	 
	//处理测速数据显示
	private void bindView(long speed){
		this.speed = speed+"";
		mSpeed = speed;
		avgTV.setText(speed+"");
		if(speed >= 100){
			tip = "80%";
			tipsTV.setText("恭喜您,超过了全国80%的用户!");
		}else if(speed >= 80){
			tip = "60%";
			tipsTV.setText("恭喜您,超过了全国60%的用户!");
		}else if(speed >= 50){
			tip = "40%";
			tipsTV.setText("恭喜您,超过了全国40%的用户!");
		}else if(speed >= 30){
			tip = "30%";
			tipsTV.setText("恭喜您,超过了全国30%的用户!");
		}else if(speed >= 5){
			tip = "10%";
			tipsTV.setText("恭喜您,超过了全国10%的用户!");
		}else{
			tip = "man";
			tipsTV.setText("您的网速有点慢喔~低于全国90%的用户");
		}
		if(speed > 40){
			yxTV.setText("流畅");
			yyTV.setText("流畅");
			dhTV.setText("流畅");
			wyTV.setText("流畅");
			yxTV.setTextColor(Color.parseColor("#abcd03"));
			yyTV.setTextColor(Color.parseColor("#abcd03"));
			dhTV.setTextColor(Color.parseColor("#abcd03"));
			wyTV.setTextColor(Color.parseColor("#abcd03"));
		}else if(speed > 30){
			yxTV.setText("较卡");
			yyTV.setText("流畅");
			dhTV.setText("流畅");
			wyTV.setText("流畅");
			yxTV.setTextColor(Color.parseColor("#b6b6b6"));
			yyTV.setTextColor(Color.parseColor("#abcd03"));
			dhTV.setTextColor(Color.parseColor("#abcd03"));
			wyTV.setTextColor(Color.parseColor("#abcd03"));
		}else if(speed > 20){
			yxTV.setText("较卡");
			yyTV.setText("较卡");
			dhTV.setText("流畅");
			wyTV.setText("流畅");
			yxTV.setTextColor(Color.parseColor("#b6b6b6"));
			yyTV.setTextColor(Color.parseColor("#b6b6b6"));
			dhTV.setTextColor(Color.parseColor("#abcd03"));
			wyTV.setTextColor(Color.parseColor("#abcd03"));
		}else if(speed > 10){
			yxTV.setText("较卡");
			yyTV.setText("较卡");
			dhTV.setText("较卡");
			wyTV.setText("流畅");
			yxTV.setTextColor(Color.parseColor("#b6b6b6"));
			yyTV.setTextColor(Color.parseColor("#b6b6b6"));
			dhTV.setTextColor(Color.parseColor("#b6b6b6"));
			wyTV.setTextColor(Color.parseColor("#abcd03"));
		}else{
			yxTV.setText("较卡");
			yyTV.setText("较卡");
			dhTV.setText("较卡");
			wyTV.setText("较卡");
			yxTV.setTextColor(Color.parseColor("#b6b6b6"));
			yyTV.setTextColor(Color.parseColor("#b6b6b6"));
			dhTV.setTextColor(Color.parseColor("#b6b6b6"));
			wyTV.setTextColor(Color.parseColor("#b6b6b6"));
		}
	}
	
	 /**
	  * Per-run state touched only on the main thread: list holds each tick's sample, speed and
	  * mSpeed keep the latest average, and numberTotal is scratch for the sum.
	  */
	 List<Long> list = new ArrayList<Long>();
	 String speed;
	 String tip;
	 long mSpeed;
	 long currentSpeed = 0;
	 long averageSpeed = 0;
	 long numberTotal = 0;
	 
	/**
	 * Created on the main thread without a Looper argument, so it runs there, and the worker
	 * threads update views only by posting messages to it.
	 */
	private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			int what = msg.what;
			switch (what) {
			case BEGIN_SPEED:
				speedBtn.setBackgroundColor(Color.parseColor("#a9a9a9"));
				speedBtn.setText("测速中...");
				speedBtn.setEnabled(false);
				shareBtn.setBackgroundColor(Color.parseColor("#a9a9a9"));
				shareBtn.setEnabled(false);
				startSpeedTest();
				break;
			case UPDATE_SPEED:
				// Integer division by 1024; a reading of 153600 gives a sample of 150, shown as
				// KB/S.
				currentSpeed = netWorkSpeedInfo.speed/1024;
				list.add(currentSpeed);
				MyLog.e(TAG, "currentSpeed****"+currentSpeed);
				// 计算本次测速的平均速度
				for (Long number : list) {
					numberTotal += number;
				}
				// list cannot be empty here because a sample was just added. Samples 100, 200 and
				// 300 total 600 and average 200; numberTotal is then reset so the next tick sums
				// from zero.
				averageSpeed = numberTotal/list.size();
				numberTotal = 0;
				bindView(averageSpeed);
				setRoundBarLay(currentSpeed);
				break;
			case END_SPEED:
				// mSpeed is the average from the UPDATE_SPEED posted just before END_SPEED, so the
				// dial ends on the run's average rather than the last sample.
				setFinalRoundBarLay(mSpeed);
				speedBtn.setBackgroundColor(Color.parseColor("#2095E7"));
				speedBtn.setText("测一测");
				speedBtn.setEnabled(true);
				shareBtn.setBackgroundColor(Color.parseColor("#fc9c2c"));
				shareBtn.setEnabled(true);
				break;
			default:
				break;
			}
		}
	};
	private int curProgress ;
	//显示百分比
    private int percentage = 0;
	/**
	 * 开始测速
	 */
	private void startSpeedTest(){
		// Clears the previous run's samples, counters and speed info so its average does not
		// carry into this one.
		list.clear();
		currentSpeed = 0;
		averageSpeed = 0;
		numberTotal = 0;
		netWorkSpeedInfo = new NetWorkSpeedInfo();
		netWorkSpeedInfo.hadFinishedBytes = 0;
		netWorkSpeedInfo.speed = 0;
		// The download thread and the ticker thread share netWorkSpeedInfo without locking; the
		// main thread reads speed from it on each UPDATE_SPEED.
		new Thread(){
			public void run() {
				MyLog.e(TAG, "**********开始  ReadFile******url*="+url);
				imageData = ReadFile.getFileFromUrl(url, netWorkSpeedInfo);
			};
		}.start();
		new Thread(){
			public void run() {
				MyLog.e(TAG, "**********开始  netWorkSpeedInfo*******");
				long i = 0;
				// 每500毫秒更新一次速度，共16次
				while (i < 16) {
					try {
						// An interrupted sleep leaves i unchanged but still posts an update, so an
						// interruption adds an extra tick to the roughly eight-second run.
						sleep(500);
						i++;
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					MyLog.e(TAG, "**********while*******");
					handler.sendEmptyMessage(UPDATE_SPEED);
				}
				MyLog.e(TAG, "hadFinishedBytes="+netWorkSpeedInfo.hadFinishedBytes);
				MyLog.e(TAG, "totalBytes="+netWorkSpeedInfo.totalBytes);
				// The loop only ends once i reaches 16, because an interrupted sleep does not
				// increment it. So this branch always runs: one last sample, then END_SPEED. The
				// next run starts from a fresh NetWorkSpeedInfo, so this last sample still reads
				// this run's speed.
				if(i == 16){
					MyLog.e(TAG, "**********hadFinishedBytes*******");
						handler.sendEmptyMessage(UPDATE_SPEED);
						handler.sendEmptyMessage(END_SPEED);
				}
			};
		}.start();
	}
	
	protected void startAnimation(double number){
		// Rotates from begin to the angle for number over one second, pivoting on the bottom-right
		// corner of the view because both pivots are 1.0 relative to self.
		AnimationSet animationSet = new AnimationSet(true);
		int end = getDuShu(number);
		MyLog.e(TAG, "********************begin:"+begin+"***end:"+end);
		 RotateAnimation rotateAnimation = new RotateAnimation(begin,end,Animation.RELATIVE_TO_SELF ,1.0f,Animation.RELATIVE_TO_SELF,1.0f);
         rotateAnimation.setDuration(1000);//设置动画的过渡时间
		animationSet.addAnimation(rotateAnimation);
		 begin = end;
	} 
	
	/** 获取仪表盘读数 */
	public int getDuShu(double number){
        // Each branch starts where the previous one ends (90 at 128, 135 at 256, 180 at 512, 225
        // at 1024), so the angle rises continuously up to 10240 and then jumps to 360.
        double a;
        // Piecewise map from KB/s to a dial angle in degrees, truncated to int. For example, 64
        // gives 45, 128 gives 90, 200 gives 115, 512 gives 180, 1024 gives 225 and 10240 gives
        // 270. Negative input lands in the last branch and gives 360.
        if(0 <= number && number <= 128){
                a = (number / 32.0) * 22.5; 
               
        }
        else if(128 < number && number <= 256){
                a = (number/128)*45+45;
        }
        else if(256 < number && number <= 512){
                a = (number/256)*45+90;
        }
        else if(512 < number && number <= 1024){
                a = (number/512)*45+135;
        }
        else if(1024 < number && number <= 10240){
                a = (number/1024)*5+220;
        }
        else{
                a = 360;
        }
        return (int) a ;
}
	
	/**提示*/
	private void showToast(String msg){
		Toast.makeText(SpeedActivity.this, msg, Toast.LENGTH_SHORT).show();
	}

	/**初始化分享*/
	private void initShare(){
		// mController is used only by share, and share is reached only after this call in
		// onCreate.
		mController = UMServiceFactory.getUMSocialService("com.umeng.share");
	}
	
	/**
	 * Each call registers new WeChat chat, WeChat moments and SMS handlers, gives both WeChat
	 * forms the same text, title and target link, removes the listed platforms, sets Sina SSO, and
	 * then opens the share panel.
	 */
	private void share(String content){
		mController.setShareContent(content);
		String appID="WECHAT_APP_ID";
		UMWXHandler wxHandler = new UMWXHandler(this, appID);
		wxHandler.addToSocialSDK();
		 // 设置微信图文消息
		WeiXinShareContent weixinContent = new WeiXinShareContent();
		weixinContent.setShareContent(content);
		weixinContent.setTitle("沃流量管家");
		weixinContent.setTargetUrl("http://share.example/wo?cen");
		mController.setShareMedia(weixinContent);
		 
		
		// 设置微信朋友圈分享内容
		UMWXHandler wxCircleHandler = new UMWXHandler(this,appID);
		wxCircleHandler.setToCircle(true);
		wxCircleHandler.addToSocialSDK();
		
		CircleShareContent circleMedia = new CircleShareContent();
		circleMedia.setShareContent(content);
		circleMedia.setTitle("沃流量管家");
		circleMedia.setTargetUrl("http://share.example/wo?cen");
		mController.setShareMedia(circleMedia);
		
		 //添加短信
		SmsHandler smsHandler = new SmsHandler();
		smsHandler.addToSocialSDK();
		
		 //移除不需要的分享平台
	    mController.getConfig().removePlatform( SHARE_MEDIA.FACEBOOK,SHARE_MEDIA.TWITTER,SHARE_MEDIA.LAIWANG,SHARE_MEDIA.LAIWANG_DYNAMIC,SHARE_MEDIA.YIXIN,SHARE_MEDIA.YIXIN_CIRCLE,SHARE_MEDIA.INSTAGRAM,SHARE_MEDIA.RENREN,SHARE_MEDIA.DOUBAN,SHARE_MEDIA.TENCENT);
	    //设置新浪微博SSO
	    mController.getConfig().setSsoHandler(new SinaSsoHandler());
	    
		mController.openShare(this, new SocializeListeners.SnsPostListener() {
			
			@Override
			public void onStart() {
				
			}
			
			@Override
			public void onComplete(SHARE_MEDIA platform, int eCode, SocializeEntity entity) {
				 // Only code 200 counts as success; any other code shows the failure toast.
				 if (eCode == 200) {
		                showToast("分享成功");
		            } else {
		                showToast("分享失败");
		            }
			}
		});
	}
	
	/**
	 * roundBarHandler is the one removeRun clears runnableSetRoundBarLay from.
	 */
	Handler roundBarHandler = new Handler();
	/**
	 * The value is truncated to int and converted to an angle; dividing by 3.6 and then by 0.75
	 * maps 270 degrees to 100. For example, 512 gives 180, so 66; 1024 gives 225, so 83; 10240
	 * gives 270, so 100.
	 */
	private void setRoundBarLay(double value){
		percentage = (int) value;
		int end = (int) (getDuShu(percentage) / 3.6 / 0.75);
		if(curProgress > 0.5){
			removeRun();
		}else{
			roundBar.setProgress(end);
		}
	}
	
	/**
	 * Sets the bar from mSpeed with the same angle scaling as setRoundBarLay.
	 */
	private void setFinalRoundBarLay(double value){
        if(curProgress > 0.5){
        	removeRun();
		}else{
			roundBar.setProgress((int)(getDuShu(mSpeed) / 3.6 / 0.75));
		}
	}
	
	/**
	 * When run, it redraws the bar from currentSpeed, the latest sample, through setRoundBarLay.
	 */
	Runnable runnableSetRoundBarLay = new Runnable() {

        @Override
        public void run() {
        	setRoundBarLay(currentSpeed);
        }
    };
	 /**
	  * Clears curProgress and removes any pending runnableSetRoundBarLay from roundBarHandler.
	  */
	 private void removeRun() {
	        curProgress = 0;
	        roundBarHandler.removeCallbacks(runnableSetRoundBarLay);
	    }
}
