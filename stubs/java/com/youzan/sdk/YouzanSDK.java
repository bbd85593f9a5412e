/*
 * Stand-in for the Youzan shop SDK (not served by a registry): only what the app calls. No shop
 * server is reached: registering keeps the user in memory and then calls back on the main thread,
 * as the SDK does after its request; logging out forgets the user.
 */
package com.youzan.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class YouzanSDK {
	private static YouzanUser currentUser;

	public static void asyncRegisterUser(YouzanUser user, final Callback callback) {
		currentUser = user;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				callback.onCallback();
			}
		});
	}

	public static void userLogout(Context context) {
		currentUser = null;
	}
}
