/*
 * Stand-in for the QQ SDK: the QQ client of one app id. The app never signs in to QQ (it has no
 * login call), so there is no session.
 */
package com.tencent.tauth;

import android.content.Context;

import com.tencent.connect.auth.QQToken;

public class Tencent {
	private final QQToken token = new QQToken();

	public static Tencent createInstance(String appId, Context context) {
		return new Tencent();
	}

	public QQToken getQQToken() {
		return token;
	}

	public boolean isSessionValid() {
		return false;
	}

	public void logout(Context context) {
	}
}
