/*
 * Carries one stored traffic record: received and sent byte counts for the uid and for the whole
 * phone, the date and time it was set, a state flag and its database id. Byte counts are held as
 * strings, so callers must convert them to numbers themselves.
 */
package com.quabemex.traffic.traffic.bean;

public class LocalTraffic {
	
	/**数据库流量id */
	public int id;
	/**uid接收流量*/
	public String mobileRxBytes;
	/**uid发送流量*/
	public String mobileTxBytes;
	/**手机总接收流量*/
	public String totalRxBytes;
	/**手机总发送流量*/
	public String totalTxBytes;
	/**设置日期*/
	public String date;
	/**设置时间*/
	public String time;
	/**0-未停止1-以停止*/
	public String state;
	
	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
	}
	public String getMobileRxBytes() {
		return mobileRxBytes;
	}
	public void setMobileRxBytes(String mobileRxBytes) {
		this.mobileRxBytes = mobileRxBytes;
	}
	public String getMobileTxBytes() {
		return mobileTxBytes;
	}
	public void setMobileTxBytes(String mobileTxBytes) {
		this.mobileTxBytes = mobileTxBytes;
	}
	public String getTotalRxBytes() {
		return totalRxBytes;
	}
	public void setTotalRxBytes(String totalRxBytes) {
		this.totalRxBytes = totalRxBytes;
	}
	public String getTotalTxBytes() {
		return totalTxBytes;
	}
	public void setTotalTxBytes(String totalTxBytes) {
		this.totalTxBytes = totalTxBytes;
	}
	public String getDate() {
		return date;
	}
	public void setDate(String date) {
		this.date = date;
	}
	public String getTime() {
		return time;
	}
	public void setTime(String time) {
		this.time = time;
	}
	public String getState() {
		return state;
	}
	public void setState(String state) {
		this.state = state;
	}
	
	/**
	 * Builds a string of getter-name=value pairs, each ending in a semicolon. The id is left out,
	 * and unset fields appear as "null", for example "getDate=null;".
	 */
	@Override
	public String toString() {
		String s = "";
		s += "getMobileRxBytes="+getMobileRxBytes()+";";
		s += "getMobileTxBytes="+getMobileTxBytes()+";";
		s += "getTotalRxBytes="+getTotalRxBytes()+";";
		s += "getTotalTxBytes="+getTotalTxBytes()+";";
		s += "getDate="+getDate()+";";
		s += "getTime="+getTime()+";";
		s += "getState="+getState()+";";
		return s;
	}
	
}
