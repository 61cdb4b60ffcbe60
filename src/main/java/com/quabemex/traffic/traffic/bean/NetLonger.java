/*
 * Holds one network session: an int id and string start time, end time, network and date. Unlike
 * most beans here, the strings have no defaults, so each getter may return null until it is set.
 */
package com.quabemex.traffic.traffic.bean;

/**
 * 一次联网时段: 开始, 结束(未结束为 null), 网络("1" wifi, "0" 其他), 日期.
 */
public class NetLonger {
	private int id;
	private String fromTime;
	private String endTime;
	private String net;
	private String date;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getFromTime() {
		return fromTime;
	}

	public void setFromTime(String fromTime) {
		this.fromTime = fromTime;
	}

	public String getEndTime() {
		return endTime;
	}

	public void setEndTime(String endTime) {
		this.endTime = endTime;
	}

	public String getNet() {
		return net;
	}

	public void setNet(String net) {
		this.net = net;
	}

	public String getDate() {
		return date;
	}

	public void setDate(String date) {
		this.date = date;
	}
}
