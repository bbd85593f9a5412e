/*
 * Stand-in for the Baidu push SDK's PushMessageReceiver (not served by a registry): only the bind
 * callback that cn.lanroren.base.notification.bd.PushController overrides. The stand-in PushManager
 * sends ACTION_BIND to the app's receiver registered for it in the manifest.
 */
package com.baidu.android.pushservice;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public abstract class PushMessageReceiver extends BroadcastReceiver {

	public static final String ACTION_BIND = "com.baidu.android.pushservice.action.RECEIVE";

	@Override
	public void onReceive(Context context, Intent intent) {
		if (ACTION_BIND.equals(intent.getAction())) {
			onBind(context, 0, intent.getStringExtra("appid"), intent.getStringExtra("userId"),
					intent.getStringExtra("channelId"), null);
		}
	}

	/** errorCode 0: bound; userId and channelId address this device */
	public abstract void onBind(Context context, int errorCode, String appid, String userId,
			String channelId, String requestId);
}
