/*
 * Carries one list entry's download data: content id, pdic, name and logo for display, the button
 * state, and the download's id, status, byte counts, progress value and reason. Strings start
 * empty and numbers at zero. Each value is stored exactly as a caller passes it. progressValue is
 * not computed from currentBytes and totalBytes here, so whoever sets the byte counts also has to
 * set the progress.
 */
package com.quabemex.traffic.mall.bean;

/**
 * 列表下载按钮的状态: 0正常 1可下载 2已安装 3点击后 4下载中.
 */
public class DownLoadInfo {
	private String contentID = "";
	private String pdic = "";
	private String pname = "";
	private String logo = "";
	/**
	 * The class comment lists codes 0 to 4, but the setter accepts any int without checking.
	 */
	private int state;
	private long downloadID;
	private int status;
	private long currentBytes;
	private long totalBytes;
	private int progressValue;
	private String reason = "";

	public String getContentID() {
		return contentID;
	}

	public void setContentID(String contentID) {
		this.contentID = contentID;
	}

	public String getPdic() {
		return pdic;
	}

	public void setPdic(String pdic) {
		this.pdic = pdic;
	}

	public String getPname() {
		return pname;
	}

	public void setPname(String pname) {
		this.pname = pname;
	}

	public String getLogo() {
		return logo;
	}

	public void setLogo(String logo) {
		this.logo = logo;
	}

	public int getState() {
		return state;
	}

	public void setState(int state) {
		this.state = state;
	}

	public void setDownloadID(long downloadID) {
		this.downloadID = downloadID;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public void setCurrentBytes(long currentBytes) {
		this.currentBytes = currentBytes;
	}

	public void setTotalBytes(long totalBytes) {
		this.totalBytes = totalBytes;
	}

	public int getProgressValue() {
		return progressValue;
	}

	public void setProgressValue(int progressValue) {
		this.progressValue = progressValue;
	}

	public String getReason() {
		return reason;
	}

	public void setReason(String reason) {
		this.reason = reason;
	}
}
