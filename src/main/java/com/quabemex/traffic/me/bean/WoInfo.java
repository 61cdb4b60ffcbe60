/*
 * Holds a user's profile values: telephoneExpenses, presentNum, usericon, coin, userid, flow,
 * integral, level, growup, isMark, continuousCheckin and note. Every value is kept as a string and
 * starts empty, numeric-looking ones included, so callers must parse counts and amounts before
 * doing arithmetic on them.
 */
package com.quabemex.traffic.me.bean;

/**
 * 17沃用户信息.
 */
public class WoInfo {
	private String telephoneExpenses = "";
	private String presentNum = "";
	private String usericon = "";
	private String coin = "";
	private String userid = "";
	private String flow = "";
	private String integral = "";
	private String level = "";
	private String growup = "";
	/**
	 * A string flag; nothing here fixes which text means set, so callers compare it against
	 * whatever the service sends.
	 */
	private String isMark = "";
	private String continuousCheckin = "";
	private String note = "";

	public void setTelephoneExpenses(String telephoneExpenses) {
		this.telephoneExpenses = telephoneExpenses;
	}

	public void setPresentNum(String presentNum) {
		this.presentNum = presentNum;
	}

	public String getUsericon() {
		return usericon;
	}

	public void setUsericon(String usericon) {
		this.usericon = usericon;
	}

	public String getCoin() {
		return coin;
	}

	public void setCoin(String coin) {
		this.coin = coin;
	}

	public void setUserid(String userid) {
		this.userid = userid;
	}

	public String getFlow() {
		return flow;
	}

	public void setFlow(String flow) {
		this.flow = flow;
	}

	public String getIntegral() {
		return integral;
	}

	public void setIntegral(String integral) {
		this.integral = integral;
	}

	public String getLevel() {
		return level;
	}

	public void setLevel(String level) {
		this.level = level;
	}

	public void setGrowup(String growup) {
		this.growup = growup;
	}

	public String getIsMark() {
		return isMark;
	}

	public void setIsMark(String isMark) {
		this.isMark = isMark;
	}

	public void setContinuousCheckin(String continuousCheckin) {
		this.continuousCheckin = continuousCheckin;
	}

	public String getNote() {
		return note;
	}

	public void setNote(String note) {
		this.note = note;
	}
}
