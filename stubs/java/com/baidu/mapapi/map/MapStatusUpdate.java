/*
 * Stand-in for the Baidu map SDK (not served by a registry): MapStatusUpdate, a camera change: to a
 * status, to fit bounds, or to a new centre.
 */
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.model.LatLngBounds;

public class MapStatusUpdate {
	final MapStatus status;
	final LatLngBounds bounds;
	final LatLng center;

	MapStatusUpdate(MapStatus status, LatLngBounds bounds, LatLng center) {
		this.status = status;
		this.bounds = bounds;
		this.center = center;
	}
}
