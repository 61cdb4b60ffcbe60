package com.quabemex.traffic.traffic.bean;

/**
 * Holds one area id, which starts as an empty string rather than null.
 */
public class AreaTraffic {
	
	public String arreaId = "";

	public String getArreaId() {
		return arreaId;
	}

	public void setArreaId(String arreaId) {
		this.arreaId = arreaId;
	}

}
