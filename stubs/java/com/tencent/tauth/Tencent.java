/*
 * Stand-in for the QQ SDK: the QQ client of one app id (one instance per app id, as createInstance
 * keeps it). login stands in for the QQ app: the user signs in at once, the listener gets the
 * session (openid, access_token, expires_in) and the session stays valid until logout.
 */
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;

import com.tencent.connect.auth.QQToken;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

public class Tencent {
	/** The openid of the QQ user the stand-in signs in. */
	public static final String OPENID = "oQQ0001";

	private static final Map<String, Tencent> instances = new HashMap<String, Tencent>();

	private final QQToken token = new QQToken();
	private String accessToken;

	public static synchronized Tencent createInstance(String appId, Context context) {
		if (!instances.containsKey(appId))
			instances.put(appId, new Tencent());
		return instances.get(appId);
	}

	public int login(Activity activity, String scope, IUiListener listener) {
		accessToken = UUID.randomUUID().toString().replace("-", "");
		try {
			listener.onComplete(new JSONObject().put("ret", 0).put("openid", OPENID)
					.put("access_token", accessToken).put("expires_in", 7776000));
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		return 0;
	}

	public QQToken getQQToken() {
		return token;
	}

	public boolean isSessionValid() {
		return accessToken != null;
	}

	public void logout(Context context) {
		accessToken = null;
	}
}
