/*
 * Stand-in for the Baidu location SDK (not served by a registry): the options of a LocationClient.
 * openGps picks Android's GPS provider (else the network provider), scanSpan is the update interval
 * in ms, isNeedAddress asks for the street address; the coordinate type and the cache switch change
 * nothing here.
 */
package com.baidu.location;

public class LocationClientOption {
	boolean openGps;
	boolean isNeedAddress;
	int scanSpan;
	String coorType;
	boolean disableCache;

	public void setOpenGps(boolean openGps) {
		this.openGps = openGps;
	}

	public void setIsNeedAddress(boolean isNeedAddress) {
		this.isNeedAddress = isNeedAddress;
	}

	public void setScanSpan(int scanSpan) {
		this.scanSpan = scanSpan;
	}

	public void setCoorType(String coorType) {
		this.coorType = coorType;
	}

	public void disableCache(boolean disableCache) {
		this.disableCache = disableCache;
	}
}
