/*
 * Stand-in for the Baidu map SDK (not served by a registry): BitmapDescriptor, the image of a
 * marker, here the drawable resource it was made from.
 */
package com.baidu.mapapi.map;

public class BitmapDescriptor {
	final int resourceId;

	BitmapDescriptor(int resourceId) {
		this.resourceId = resourceId;
	}
}
