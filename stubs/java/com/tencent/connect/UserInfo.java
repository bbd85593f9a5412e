/*
 * Stand-in for the QQ SDK: the signed-in QQ user's profile, answered at once as QQ does.
 */
package com.tencent.connect;

import android.content.Context;

import com.tencent.connect.auth.QQToken;
import com.tencent.tauth.IUiListener;

import org.json.JSONObject;

public class UserInfo {
	public UserInfo(Context context, QQToken token) {
	}

	public void getUserInfo(IUiListener listener) {
		try {
			listener.onComplete(new JSONObject().put("ret", 0).put("nickname", "QQ用户").put("gender", "男"));
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}
