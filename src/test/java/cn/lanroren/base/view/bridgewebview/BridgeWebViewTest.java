/*
 * Tests BridgeWebView's JavaScript bridge without running a page. After onPageFinished, the bridge
 * script must have been evaluated. Messages are then pushed straight into the registered
 * JavaScript interface, and each handler's answer is read back as the last evaluated JavaScript: a
 * _handleResponse call with the callbackId and the answer as an escaped string.
 */
package cn.lanroren.base.view.bridgewebview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class BridgeWebViewTest {

	/** What the injected script does for callHandler(name, data, callback): one message through the interface. */
	private static void pageSends(ShadowWebView shadow, String message) {
		((BridgeWebView.JsInterface) shadow.getJavascriptInterface(BridgeWebView.JS_INTERFACE)).send(message);
		// Runs any work that send() posted to the main looper, so the handler and its reply finish
		// before the caller asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void pageCallsRegisteredHandlerAndGetsItsAnswer() {
		BridgeWebView webView = new BridgeWebView(RuntimeEnvironment.getApplication());
		// A default handler is set so that a message naming no registered handler still gets an
		// answer.
		webView.setDefaultHandler(new DefaultBridgeHandler());
		final String[] received = new String[1];
		webView.registerHandler("getORGSN", new BridgeHandler() {
			@Override
			public void handle(String data, CallbackFunction function) {
				received[0] = data;
				// The answer contains quotes to test escaping: ORG-"7" must arrive as "ORG-\"7\""
				// inside the JavaScript string.
				function.onCallBack("ORG-\"7\"");
			}
		});
		ShadowWebView shadow = shadowOf(webView);

		// the page has loaded: the bridge script from the assets is injected
		shadow.getWebViewClient().onPageFinished(webView, "http://127.0.0.1/page.html");
		assertTrue(shadow.getLastEvaluatedJavascript().contains("callHandler: function(handlerName, data, callback)"));

		pageSends(shadow, "{\"handlerName\":\"getORGSN\",\"data\":\"true\",\"callbackId\":\"cb_1\"}");
		// The message's data field is the JSON string "true", handed to the handler as the text
		// true.
		assertEquals("true", received[0]);
		assertEquals("WebViewJavascriptBridge._handleResponse(\"cb_1\",\"ORG-\\\"7\\\"\");",
				shadow.getLastEvaluatedJavascript());

		// a name nothing registered goes to the default handler, which still answers
		pageSends(shadow, "{\"handlerName\":\"unknown\",\"data\":{\"a\":1},\"callbackId\":\"cb_2\"}");
		// The default handler answers with an empty string, even though the data was an object.
		assertEquals("WebViewJavascriptBridge._handleResponse(\"cb_2\",\"\");", shadow.getLastEvaluatedJavascript());
	}
}
