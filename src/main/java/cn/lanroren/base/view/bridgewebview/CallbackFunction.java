/*
 * Carries a bridge handler's result string back to the page that made the call.
 */
package cn.lanroren.base.view.bridgewebview;

/**
 * 把结果回传给页面的回调
 */
public interface CallbackFunction {
	void onCallBack(String data);
}
