/*
 * Holds one store app's details in private fields with getters and setters, and is Serializable so
 * an instance can go into an Intent or Bundle extra. Text fields start as "" and numeric fields as
 * 0, so a field that was never set reads "" or 0 rather than null. A setter given null still
 * stores null, so callers reading the strings can't rely on them being non-null after a setter
 * call. Getters and setters touch only their own field, with no checks or conversion.
 */
package com.quabemex.traffic.mall.bean;

import java.io.Serializable;

/**
 * 商城应用信息. 以 "bean" 在页面之间传递, 文本字段默认为 "".
 */
public class AppInfo implements Serializable {
	private String pid = "";
	private String pname = "";
	private String packageName = "";
	private String logo = "";
	private String contentid = "";
	private String pdic = "";
	private String ver = "";
	private String pic_a = "";
	private String pic_b = "";
	private String pic_c = "";
	private String pic_d = "";
	/**
	 * A plain long with no unit given by this class; callers decide how to read it.
	 */
	private long appsize;
	private int minsdk;
	private int commentcount;
	private int downloadcount;
	/**
	 * Kept as text exactly as set; this class doesn't parse it as a time.
	 */
	private String uploadtime = "";
	private String shareURL = "";
	private String tagid = "";
	private String adtype = "";
	private String adimage = "";

	public void setPid(String pid) {
		this.pid = pid;
	}

	public String getPname() {
		return pname;
	}

	public void setPname(String pname) {
		this.pname = pname;
	}

	public String getPackageName() {
		return packageName;
	}

	public void setPackageName(String packageName) {
		this.packageName = packageName;
	}

	public String getLogo() {
		return logo;
	}

	public void setLogo(String logo) {
		this.logo = logo;
	}

	public String getContentid() {
		return contentid;
	}

	public void setContentid(String contentid) {
		this.contentid = contentid;
	}

	public String getPdic() {
		return pdic;
	}

	public void setPdic(String pdic) {
		this.pdic = pdic;
	}

	public String getVer() {
		return ver;
	}

	public void setVer(String ver) {
		this.ver = ver;
	}

	public String getPic_a() {
		return pic_a;
	}

	public void setPic_a(String pic_a) {
		this.pic_a = pic_a;
	}

	public String getPic_b() {
		return pic_b;
	}

	public void setPic_b(String pic_b) {
		this.pic_b = pic_b;
	}

	public String getPic_c() {
		return pic_c;
	}

	public void setPic_c(String pic_c) {
		this.pic_c = pic_c;
	}

	public String getPic_d() {
		return pic_d;
	}

	public void setPic_d(String pic_d) {
		this.pic_d = pic_d;
	}

	public long getAppsize() {
		return appsize;
	}

	public void setAppsize(long appsize) {
		this.appsize = appsize;
	}

	public void setMinsdk(int minsdk) {
		this.minsdk = minsdk;
	}

	public void setCommentcount(int commentcount) {
		this.commentcount = commentcount;
	}

	public void setDownloadcount(int downloadcount) {
		this.downloadcount = downloadcount;
	}

	public String getUploadtime() {
		return uploadtime;
	}

	public void setUploadtime(String uploadtime) {
		this.uploadtime = uploadtime;
	}

	public String getShareURL() {
		return shareURL;
	}

	public void setShareURL(String shareURL) {
		this.shareURL = shareURL;
	}

	public String getTagid() {
		return tagid;
	}

	public void setTagid(String tagid) {
		this.tagid = tagid;
	}

	public String getAdtype() {
		return adtype;
	}

	public void setAdtype(String adtype) {
		this.adtype = adtype;
	}

	public String getAdimage() {
		return adimage;
	}

	public void setAdimage(String adimage) {
		this.adimage = adimage;
	}
}
