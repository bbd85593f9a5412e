/*
 * Stand-in for the Baidu map SDK (not served by a registry): CoordinateConverter. The stand-in map
 * draws no tiles and has no datum of its own, so a GPS coordinate converts to itself.
 */
package com.baidu.mapapi.utils;

import com.baidu.mapapi.model.LatLng;

public class CoordinateConverter {

	public enum CoordType {
		GPS
	}

	private LatLng coord;

	public CoordinateConverter from(CoordType type) {
		return this;
	}

	public CoordinateConverter coord(LatLng coord) {
		this.coord = coord;
		return this;
	}

	public LatLng convert() {
		return coord;
	}
}
