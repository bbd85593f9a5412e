/*
 * Stand-in for the Baidu map SDK (not served by a registry): BitmapDescriptorFactory.
 */
package com.baidu.mapapi.map;

public class BitmapDescriptorFactory {

	public static BitmapDescriptor fromResource(int resourceId) {
		return new BitmapDescriptor(resourceId);
	}
}
