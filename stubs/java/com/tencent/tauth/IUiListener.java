/*
 * Stand-in for the QQ SDK: the callback of a QQ call (share, user info).
 */
package com.tencent.tauth;

public interface IUiListener {
	void onComplete(Object response);

	void onError(UiError e);

	void onCancel();
}
