/*
 * Holds an SMS-code response's message and code as strings, both starting empty.
 */
package com.quabemex.traffic.traffic.bean;

/**
 * 短信验证码接口的返回: 提示信息和验证码
 */
public class MessageCode {
	private String msg = "";
	private String sms = "";

	public void setMsg(String msg) {
		this.msg = msg;
	}

	public String getSms() {
		return sms;
	}

	public void setSms(String sms) {
		this.sms = sms;
	}
}
