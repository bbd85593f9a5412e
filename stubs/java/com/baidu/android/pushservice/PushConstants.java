/*
 * Stand-in for the Baidu push SDK's PushConstants (not served by a registry): only what
 * cn.lanroren.base.notification.bd.PushController uses.
 */
package com.baidu.android.pushservice;

public class PushConstants {

	/** startWork with an API key */
	public static final int LOGIN_TYPE_API_KEY = 0;
}
