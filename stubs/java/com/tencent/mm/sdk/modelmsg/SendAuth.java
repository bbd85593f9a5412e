/*
 * Stand-in for the WeChat SDK: a sign-in request; the answer carries the auth code that the app
 * exchanges for an access token.
 */
package com.tencent.mm.sdk.modelmsg;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;

public class SendAuth {
	public static class Req extends BaseReq {
		/** The access asked for, e.g. "snsapi_userinfo". */
		public String scope;
	}

	public static class Resp extends BaseResp {
		public String code;
	}
}
