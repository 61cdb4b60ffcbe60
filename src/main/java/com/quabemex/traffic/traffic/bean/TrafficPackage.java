/*
 * Holds one package's name and its used, remaining and total amounts as doubles starting at 0.
 * remain is stored as given, so total 100 and used 30 do not become remain 70 here.
 */
package com.quabemex.traffic.traffic.bean;

/**
 * 流量包(叠加包), 单位 MB.
 */
public class TrafficPackage {
	private String name = "";
	private double used;
	private double remain;
	private double total;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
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

	public double getTotal() {
		return total;
	}

	public void setTotal(double total) {
		this.total = total;
	}
}
