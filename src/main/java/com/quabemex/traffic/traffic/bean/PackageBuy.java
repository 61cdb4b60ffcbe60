/*
 * Holds one monthly package (name, rates, URL, id, hotlevel and order count) and also the paging
 * fields code, msg and total, so one type serves both a list response and its items. Numeric
 * fields default to 0 and strings to empty.
 */
package com.quabemex.traffic.traffic.bean;

/**
 * 包月套餐, 也用作分页返回(code, msg, total).
 */
public class PackageBuy {
	private int code;
	private String msg = "";
	private int total;
	private String name = "";
	private String rates = "";
	private String url = "";
	private String id = "";
	private String hotlevel = "";
	/**
	 * ordercount is an int while hotlevel is text, so only ordercount compares numerically without
	 * parsing.
	 */
	private int ordercount;

	public int getCode() {
		return code;
	}

	public void setCode(int code) {
		this.code = code;
	}

	public void setMsg(String msg) {
		this.msg = msg;
	}

	public int getTotal() {
		return total;
	}

	public void setTotal(int total) {
		this.total = total;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getRates() {
		return rates;
	}

	public void setRates(String rates) {
		this.rates = rates;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getHotlevel() {
		return hotlevel;
	}

	public void setHotlevel(String hotlevel) {
		this.hotlevel = hotlevel;
	}

	public int getOrdercount() {
		return ordercount;
	}

	public void setOrdercount(int ordercount) {
		this.ordercount = ordercount;
	}
}
