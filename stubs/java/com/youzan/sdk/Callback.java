/*
 * Stand-in for the Youzan shop SDK (not served by a registry): what YouzanSDK.asyncRegisterUser
 * calls once the user is registered.
 */
package com.youzan.sdk;

public interface Callback {
	void onCallback();
}
