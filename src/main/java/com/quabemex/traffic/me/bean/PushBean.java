/*
 * Holds one push message: id, mobile number, title, description, time and URL as strings, plus a
 * JSONArray of detail entries. Every field starts non-null, as empty strings or an empty array.
 */
package com.quabemex.traffic.me.bean;

import org.json.JSONArray;

/**
 * 推送消息, data 为消息详情条目.
 */
public class PushBean {
	private String pushID = "";
	private String mobile = "";
	private String title = "";
	private String desc = "";
	private String ptime = "";
	private String url = "";
	/**
	 * getData returns this same array object, so changes made through the getter alter the bean
	 * itself.
	 */
	private JSONArray data = new JSONArray();

	public String getPushID() {
		return pushID;
	}

	public void setPushID(String pushID) {
		this.pushID = pushID;
	}

	public String getMobile() {
		return mobile;
	}

	public void setMobile(String mobile) {
		this.mobile = mobile;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getDesc() {
		return desc;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	public String getPtime() {
		return ptime;
	}

	public void setPtime(String ptime) {
		this.ptime = ptime;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public JSONArray getData() {
		return data;
	}

	public void setData(JSONArray data) {
		this.data = data;
	}
}
