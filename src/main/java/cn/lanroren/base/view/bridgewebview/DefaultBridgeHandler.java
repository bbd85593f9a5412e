/*
 * Answers any bridge call by invoking the given callback at once with an empty string, ignoring
 * the request data.
 */
package cn.lanroren.base.view.bridgewebview;

/**
 * 默认处理器：页面调用了未注册的处理器时回传空结果，页面的回调不会一直等待
 */
public class DefaultBridgeHandler implements BridgeHandler {

	@Override
	public void handle(String data, CallbackFunction function) {
		function.onCallBack("");
	}
}
