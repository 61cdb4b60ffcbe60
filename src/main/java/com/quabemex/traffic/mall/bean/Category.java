/*
 * Holds an app category's id, name and description; name and description start as empty strings,
 * so they read non-null until a setter stores null.
 */
package com.quabemex.traffic.mall.bean;

/**
 * 应用分类.
 */
public class Category {
	private int cid;
	private String cname = "";
	private String desc = "";

	public int getCid() {
		return cid;
	}

	public void setCid(int cid) {
		this.cid = cid;
	}

	public String getCname() {
		return cname;
	}

	public void setCname(String cname) {
		this.cname = cname;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}
}
