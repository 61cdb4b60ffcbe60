/*
 * Holds a list response's return code, message and total count; code and total default to 0 and
 * msg to an empty string.
 */
package com.quabemex.traffic.mall.bean;

/**
 * 列表接口的返回: 返回码, 信息, 总数.
 */
public class MallBean {
	private int code;
	private String msg = "";
	private int total;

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
}
