/*
 * Builds two lookup maps: one from the first three digits of a mobile number to its carrier name,
 * and one from a service's return codes to their text.
 */
package com.quabemex.traffic.util;

import java.util.HashMap;
import java.util.Map;

/**
 * 常量: 号段对应的运营商, 17沃接口返回码对应的说明
 */
public class Constant {

	private static final String[] UNICOM = { "130", "131", "132", "145", "155", "156", "166", "175", "176", "185", "186" };
	private static final String[] MOBILE = { "134", "135", "136", "137", "138", "139", "147", "150", "151", "152", "157",
			"158", "159", "178", "182", "183", "184", "187", "188", "198" };
	private static final String[] TELECOM = { "133", "149", "153", "173", "177", "180", "181", "189", "199" };

	/** 手机号前三位 -> 运营商 */
	public static Map<String, String> getMobileSPName() {
		// A new map is built on every call, so changes made by one caller never reach another. No
		// prefix appears in two arrays; if one did, the later put would win. A number starting 186
		// maps to 联通, and a prefix that is in no array, such as 170, gets null from get.
		Map<String, String> map = new HashMap<String, String>();
		for (String s : UNICOM) map.put(s, "联通");
		for (String s : MOBILE) map.put(s, "移动");
		for (String s : TELECOM) map.put(s, "电信");
		return map;
	}

	/** 17沃返回码 -> 说明, "00000000" 为成功 */
	public static Map<String, String> get17WoMap() {
		// Keys are eight-digit strings, so a code must be looked up as text with its leading
		// zeros; an int 1 finds no entry.
		Map<String, String> map = new HashMap<String, String>();
		map.put("00000000", "成功");
		map.put("00000001", "参数错误");
		map.put("00000002", "用户不存在");
		map.put("00000003", "今日已签到");
		map.put("99999999", "系统繁忙");
		return map;
	}
}
