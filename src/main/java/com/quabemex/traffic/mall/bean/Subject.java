/*
 * Holds one topic's id, title, brief text and image reference as strings, each starting empty so
 * its getter returns non-null until a setter stores null.
 */
package com.quabemex.traffic.mall.bean;

/**
 * 专题.
 */
public class Subject {
	private String tid = "";
	private String title = "";
	private String brief = "";
	private String img = "";

	public String getTid() {
		return tid;
	}

	public void setTid(String tid) {
		this.tid = tid;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getBrief() {
		return brief;
	}

	public void setBrief(String brief) {
		this.brief = brief;
	}

	public String getImg() {
		return img;
	}

	public void setImg(String img) {
		this.img = img;
	}
}
