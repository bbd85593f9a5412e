/*
 * Contract for one named page-to-Java call made through BridgeWebView.
 */
package cn.lanroren.base.view.bridgewebview;

/**
 * 页面调用的处理器：data为页面传来的数据，function把结果回传给页面
 */
public interface BridgeHandler {
	void handle(String data, CallbackFunction function);
}
