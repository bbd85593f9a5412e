/*
 * Stand-in for the WeChat SDK: IWXAPI without the WeChat app. sendReq records the request in
 * `sent` (tests read it) and answers as the WeChat app does: it starts the app's
 * <package>.wxapi.WXEntryActivity, whose IWXAPI.handleIntent then calls onResp with ERR_OK and
 * the request's transaction; a SendAuth.Req's answer carries a new auth code.
 */
package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.content.Intent;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

public class WXAPIFactory {
	/** Every request sent to the stand-in WeChat app, in order. */
	public static final List<BaseReq> sent = Collections.synchronizedList(new ArrayList<BaseReq>());

	private static final String TRANSACTION = "wx_transaction";
	private static final String CODE = "wx_code";

	public static IWXAPI createWXAPI(Context context, String appId) {
		return createWXAPI(context, appId, true);
	}

	public static IWXAPI createWXAPI(final Context context, String appId, boolean checkSignature) {
		return new IWXAPI() {
			public boolean registerApp(String appId) {
				return true;
			}

			public boolean sendReq(BaseReq req) {
				sent.add(req);
				Intent answer = new Intent().setClassName(context.getPackageName(),
						context.getPackageName() + ".wxapi.WXEntryActivity");
				answer.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				answer.putExtra(TRANSACTION, req.transaction == null ? "" : req.transaction);
				if (req instanceof SendAuth.Req)
					answer.putExtra(CODE, UUID.randomUUID().toString().replace("-", ""));
				context.startActivity(answer);
				return true;
			}

			public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
				if (intent == null || !intent.hasExtra(TRANSACTION))
					return false;
				BaseResp resp;
				if (intent.hasExtra(CODE)) {
					SendAuth.Resp auth = new SendAuth.Resp();
					auth.code = intent.getStringExtra(CODE);
					resp = auth;
				} else {
					resp = new SendMessageToWX.Resp();
				}
				resp.errCode = BaseResp.ErrCode.ERR_OK;
				resp.transaction = intent.getStringExtra(TRANSACTION);
				handler.onResp(resp);
				return true;
			}
		};
	}
}
