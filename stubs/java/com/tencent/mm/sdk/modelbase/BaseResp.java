/*
 * Stand-in for the WeChat SDK: the WeChat app's answer to a request, delivered to the app's
 * wxapi.WXEntryActivity through IWXAPI.handleIntent.
 */
package com.tencent.mm.sdk.modelbase;

public abstract class BaseResp {
	public interface ErrCode {
		int ERR_OK = 0;
		int ERR_USER_CANCEL = -2;
		int ERR_AUTH_DENIED = -4;
	}

	public int errCode;
	/** The request's transaction. */
	public String transaction;
}
