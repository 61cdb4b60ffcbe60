/*
 * Wraps one private SharedPreferences file with typed getters and setters, one key per value. Each
 * setter opens a new Editor and calls commit, which writes synchronously, so the value is stored
 * when the call returns. Getters return a default when the key is absent: "" for strings, true for
 * the two first-install flags, false for the other flags, and the current time for the validity
 * timestamp.
 */
package com.quabemex.traffic.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

public class MySharedPreferences {
	SharedPreferences prefs = null;

	public MySharedPreferences(Context context) {
		// The file name is fixed, so every instance, whatever context it gets, reads and writes
		// the same data; LoginDialog's writes are visible to other instances.
		prefs = context.getSharedPreferences(
				"com.quabemex.trafficmanager_sp",
				Context.MODE_PRIVATE);
	}

	// 用户ID
	public String getUserID() {
		return prefs.getString("userID", "");
	}

	public void setUserID(String userID) {
		Editor editor = prefs.edit();
		editor.putString("userID", userID);
		// commit blocks until written; each setter writes a single key.
		editor.commit();
	}

	// 手机号
	public String getMobile() {
		return prefs.getString("mobile", "");
	}

	public void setMobile(String mobile) {
		Editor editor = prefs.edit();
		editor.putString("mobile", mobile);
		editor.commit();
	}

	// 动态密码
	public String getPassCode() {
		return prefs.getString("passcode", "");
	}

	public void setPassCode(String passCode) {
		Editor editor = prefs.edit();
		editor.putString("passcode", passCode);
		editor.commit();
	}

	// 有效期
	public long getValid() {
		// With no saved time the default is the call time, so a caller computing elapsed time gets
		// about zero.
		return prefs.getLong("valid", System.currentTimeMillis());
	}

	public void setValid(long valid) {
		Editor editor = prefs.edit();
		editor.putLong("valid", valid);
		editor.commit();
	}

	// 是否已验证
	public Boolean getAlreadyValid() {
		return prefs.getBoolean("already", false);
	}

	public void setAlreadyValid(boolean already) {
		Editor editor = prefs.edit();
		editor.putBoolean("already", already);
		editor.commit();
	}

	// 是否第一次安装
	public Boolean getIsFirst() {
		// Defaults to true until setIsFirst(false) is stored.
		return prefs.getBoolean("isfirst", true);
	}

	public void setIsFirst(boolean isfirst) {
		Editor editor = prefs.edit();
		editor.putBoolean("isfirst", isfirst);
		editor.commit();
	}

	// 是否第一次安装mall
	public Boolean getIsFirstMall() {
		return prefs.getBoolean("isfirstmall", true);
	}

	public void setIsFirstMall(boolean isfirst) {
		Editor editor = prefs.edit();
		editor.putBoolean("isfirstmall", isfirst);
		editor.commit();
	}

	// 运营商信息
	public String getOperator() {
		return prefs.getString("operator", "");
	}

	public void setOperator(String operator) {
		Editor editor = prefs.edit();
		editor.putString("operator", operator);
		editor.commit();
	}

	// 监控类型
	public String getType() {
		return prefs.getString("type", "");
	}

	public void setType(String type) {
		Editor editor = prefs.edit();
		editor.putString("type", type);
		editor.commit();
	}

	// 用户地区
	public String getAreaID() {
		return prefs.getString("areaID", "");
	}

	public void setAreaID(String areaID) {
		Editor editor = prefs.edit();
		editor.putString("areaID", areaID);
		editor.commit();
	}

	// 总流量信息
	public String getTotalFlow() {
		return prefs.getString("totalFlow", "");
	}

	public void setTotalFlow(String totalFlow) {
		Editor editor = prefs.edit();
		editor.putString("totalFlow", totalFlow);
		editor.commit();
	}

	// 使用流量信息
	public String getUseFlow() {
		// These accessors use the key "userFlow", not "useFlow".
		return prefs.getString("userFlow", "");
	}

	public void setUseFlow(String useFlow) {
		Editor editor = prefs.edit();
		editor.putString("userFlow", useFlow);
		editor.commit();
	}

	// 上一次检测的日期
	public String getDay() {
		return prefs.getString("day", "");
	}

	public void setDay(String day) {
		Editor editor = prefs.edit();
		editor.putString("day", day);
		editor.commit();
	}

	// 设置开关的状态
	public String getIsSwitchOn() {
		// The switch state is kept as a string, not a boolean, with "" when unset.
		return prefs.getString("isSwitchOn", "");
	}

	public void setIsSwitchOn(String switchFlag) {
		Editor editor = prefs.edit();
		editor.putString("isSwitchOn", switchFlag);
		editor.commit();
	}

	// 是否已登录
	public Boolean getLogin() {

		// Set to true by LoginDialog after a successful registration.
		return prefs.getBoolean("login", false);
	}

	public void setLogin(boolean login) {
		Editor editor = prefs.edit();
		editor.putBoolean("login", login);
		editor.commit();

	}

	/**
	 * 存储edit中的上网累计
	 */
	public String getTotal() {
		return prefs.getString("total", "");
	}

	public void setTotal(String total) {
		Editor editor = prefs.edit();
		editor.putString("total", total);
		editor.commit();
	}

	/**
	 * 存储edit中的已使用
	 */
	public String getUsed() {
		return prefs.getString("used", "");
	}

	public void setUsed(String used) {
		Editor editor = prefs.edit();
		editor.putString("used", used);
		editor.commit();
	}
}
