/*
 * Stand-in for the WeChat SDK: a request sent to the WeChat app through IWXAPI.sendReq.
 */
package com.tencent.mm.sdk.modelbase;

public abstract class BaseReq {
	/** Handed back in the response's transaction. */
	public String transaction;
}
