/*
 * Holds a number's total, used and remaining traffic as doubles, plus the mobile number and a row
 * id. The three amounts are independent: remain is stored as given, not computed as total minus
 * used.
 */
package com.quabemex.traffic.traffic.bean;

/**
 * 服务端查询到的号码流量(MB), remain 存于 lave 列.
 */
public class RemoteTraffic {
	private int id;
	private double total;
	private double used;
	private double remain;
	private String mobile = "";

	public void setId(int id) {
		this.id = id;
	}

	public double getTotal() {
		return total;
	}

	public void setTotal(double total) {
		this.total = total;
	}

	public double getUsed() {
		return used;
	}

	public void setUsed(double used) {
		this.used = used;
	}

	public double getRemain() {
		return remain;
	}

	public void setRemain(double remain) {
		this.remain = remain;
	}

	public String getMobile() {
		return mobile;
	}

	public void setMobile(String mobile) {
		this.mobile = mobile;
	}
}
