/*
 * Stand-in for the Baidu map SDK (not served by a registry): SDKInitializer. The stand-in map
 * needs no key check or native library, so initialize does nothing.
 */
package com.baidu.mapapi;

import android.content.Context;

public class SDKInitializer {

	public static void initialize(Context context) {
	}
}
