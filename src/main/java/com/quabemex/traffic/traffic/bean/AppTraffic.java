/*
 * Holds one app's icon, label, and the received and sent byte counts of its uid, filled in by
 * TrafficTopActivity, whose sort adds the two counts together.
 */
package com.quabemex.traffic.traffic.bean;

import android.graphics.drawable.Drawable;

/**
 * 一个应用及其收发的字节数.
 */
public class AppTraffic {
	private Drawable appIcon;
	/**
	 * Keeps the label as loaded from ApplicationInfo, a CharSequence rather than a String.
	 */
	private CharSequence appName;
	private long uidRxBytes;
	private long uidTxBytes;

	public Drawable getAppIcon() {
		return appIcon;
	}

	public void setAppIcon(Drawable appIcon) {
		this.appIcon = appIcon;
	}

	public CharSequence getAppName() {
		return appName;
	}

	public void setAppName(CharSequence appName) {
		this.appName = appName;
	}

	public long getUidRxBytes() {
		return uidRxBytes;
	}

	public void setUidRxBytes(long uidRxBytes) {
		this.uidRxBytes = uidRxBytes;
	}

	public long getUidTxBytes() {
		return uidTxBytes;
	}

	public void setUidTxBytes(long uidTxBytes) {
		this.uidTxBytes = uidTxBytes;
	}
}
