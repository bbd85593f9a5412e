/*
 * Stand-in for the QQ SDK: the signed-in QQ user's profile, answered at once as QQ does. The head
 * image (figureurl, figureurl_qq_2) is at the setting "qq.figureUrl" (tests: a media of the
 * backend stand-in); without the setting the profile has none.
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
			JSONObject info = new JSONObject().put("ret", 0).put("nickname", "QQ用户").put("gender", "男");
			String figure = System.getProperty("qq.figureUrl");
			if (figure != null)
				info.put("figureurl", figure).put("figureurl_qq_2", figure);
			listener.onComplete(info);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}
