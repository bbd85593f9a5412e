/*
 * Stand-in for the Baidu location SDK (not served by a registry): the listener of LocationClient.
 */
package com.baidu.location;

public interface BDLocationListener {
	void onReceiveLocation(BDLocation location);
}
