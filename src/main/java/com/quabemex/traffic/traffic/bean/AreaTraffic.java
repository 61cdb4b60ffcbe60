/*
 * Holds one area id string, which starts as empty rather than null.
 */
package com.quabemex.traffic.traffic.bean;

public class AreaTraffic {
	
	public String areaId = "";

	public String getAreaId() {
		return areaId;
	}

	public void setAreaId(String areaId) {
		this.areaId = areaId;
	}

}
