/*
 * Stand-in for the QQ SDK: sharing through the QQ app. shareToQQ records the share's Bundle in
 * `shared` (tests read it) and reports success to the listener, as QQ does on its return.
 */
package com.tencent.connect.share;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.tencent.connect.auth.QQToken;
import com.tencent.tauth.IUiListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;

public class QQShare {
	/** Every share sent to the stand-in QQ app, in order. */
	public static final List<Bundle> shared = Collections.synchronizedList(new ArrayList<Bundle>());

	public QQShare(Context context, QQToken token) {
	}

	public void shareToQQ(Activity activity, Bundle params, IUiListener listener) {
		shared.add(params);
		if (listener != null) {
			try {
				listener.onComplete(new JSONObject().put("ret", 0));
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}
	}
}
