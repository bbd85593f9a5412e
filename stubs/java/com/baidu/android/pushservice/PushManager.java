/*
 * Stand-in for the Baidu push SDK's PushManager (not served by a registry): only what
 * cn.lanroren.base.notification.bd.PushController calls. No push server is reached: startWork binds
 * at once and hands this device's ids to the app's PushMessageReceiver by a broadcast inside the app.
 */
package com.baidu.android.pushservice;

import android.content.Context;
import android.content.Intent;

public class PushManager {

	public static void startWork(Context context, int loginType, String apiKey) {
		String seed = apiKey + "/" + context.getPackageName();
		Intent intent = new Intent(PushMessageReceiver.ACTION_BIND).setPackage(context.getPackageName());
		intent.putExtra("appid", String.valueOf(Math.abs(String.valueOf(apiKey).hashCode())));
		intent.putExtra("userId", String.valueOf(Math.abs(seed.hashCode())));
		intent.putExtra("channelId", String.valueOf(Math.abs((seed + "/channel").hashCode())));
		context.sendBroadcast(intent);
	}

	public static void stopWork(Context context) {
		// nothing runs in the stand-in, so there is nothing to stop
	}
}
