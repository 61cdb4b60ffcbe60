/*
 * Mutable progress record for one download, filled in place by ReadFile; it starts at zero
 * progress with 1024 total bytes.
 */
package com.quabemex.traffic.util.speed;

public class NetWorkSpeedInfo {
	 public long speed;
	 public long hadFinishedBytes;
	 public long totalBytes;
	 public int networkType;
	 
	 public NetWorkSpeedInfo() {
		this.speed = 0;
		this.hadFinishedBytes = 0; 
		this.totalBytes = 1024;
		this.networkType = 0;
		this.downloadPercent = 0;
	 }
	 
	 /**
	  * 下载完成的百分比
	  */
	 public int downloadPercent;
	 
}
