/*
 * Holds one entry of a push message, made up of id, type, name, description, content id, app size,
 * icon, URL and net. All of these are strings that start empty, so callers must parse any numeric
 * value themselves.
 */
package com.quabemex.traffic.me.bean;

/**
 * 推送消息中的一个条目.
 */
public class PushDetailBean {
	private String id = "";
	private String type = "";
	private String name = "";
	private String desc = "";
	private String contentid = "";
	/**
	 * Kept as text; no unit or number format is checked when it is set.
	 */
	private String appSize = "";
	private String icon = "";
	private String url = "";
	private String net = "";

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDesc() {
		return desc;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	public void setContentid(String contentid) {
		this.contentid = contentid;
	}

	public String getAppSize() {
		return appSize;
	}

	public void setAppSize(String appSize) {
		this.appSize = appSize;
	}

	public String getIcon() {
		return icon;
	}

	public void setIcon(String icon) {
		this.icon = icon;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getNet() {
		return net;
	}

	public void setNet(String net) {
		this.net = net;
	}
}
