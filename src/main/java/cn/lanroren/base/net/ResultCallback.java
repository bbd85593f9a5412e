/*
 * Receives a delivered result object or an error message; errors are ignored unless onError is
 * overridden.
 */
package cn.lanroren.base.net;

/**
 * 回调令牌基类
 * 
 * 
 */

public abstract class ResultCallback {
	protected abstract void onResult(Object data);

	protected void onError(String errorMsg) {
	};
}
