/*
 * WebView that lets page script call registered Java handlers and receive replies. Page calls
 * arrive as JSON strings on JsInterface.send, are reposted to the main thread and routed by
 * handler name, with defaultHandler as the fallback. Replies go back by evaluating _handleResponse
 * with the original callbackId. The bridge script is injected again after every page finishes
 * loading, so the page side exists only once loading completes.
 */
package cn.lanroren.base.view.bridgewebview;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * 与js交互的WebView：页面加载完成后注入assets中的WebViewJavascriptBridge.js，
 * 页面用WebViewJavascriptBridge.callHandler(name, data, callback)调用registerHandler注册的处理器，
 * 处理器的结果经CallbackFunction回传给页面的callback
 */
public class BridgeWebView extends WebView {
	/** 页面脚本调用的Java对象名 */
	public static final String JS_INTERFACE = "AndroidBridge";
	/** 注入页面的脚本 */
	public static final String BRIDGE_JS = "WebViewJavascriptBridge.js";

	private final Map<String, BridgeHandler> handlers = new HashMap<String, BridgeHandler>();
	private BridgeHandler defaultHandler;
	private final Handler mainHandler = new Handler(Looper.getMainLooper());

	public BridgeWebView(Context context) {
		super(context);
		init();
	}

	public BridgeWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		getSettings().setJavaScriptEnabled(true);
		// Exposes send under the name AndroidBridge to every page loaded in this view.
		addJavascriptInterface(new JsInterface(), JS_INTERFACE);
		setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				String script = readAsset(BRIDGE_JS);
				if (script != null) {
					// Runs inside the client callback on the main thread, as evaluateJavascript
					// requires.
					evaluateJavascript(script, null);
				}
			}
		});
	}

	/**
	 * 页面调用了未注册的处理器时使用
	 */
	public void setDefaultHandler(BridgeHandler handler) {
		this.defaultHandler = handler;
	}

	/**
	 * 注册页面可调用的处理器
	 */
	public void registerHandler(String handlerName, BridgeHandler handler) {
		if (handler != null) {
			// A null handler is ignored; registering the same name again replaces the earlier
			// handler.
			handlers.put(handlerName, handler);
		}
	}

	/**
	 * 处理页面发来的消息 {handlerName, data, callbackId}
	 */
	private void dispatchMessage(String message) {
		try {
			JSONObject json = new JSONObject(message);
			// A missing handlerName gives an empty string, which matches only a handler registered
			// under "".
			BridgeHandler handler = handlers.get(json.optString("handlerName"));
			if (handler == null) {
				handler = defaultHandler;
			}
			if (handler == null) {
				// With no match and no default, the message is dropped and the page's callback
				// never fires.
				return;
			}
			Object data = json.opt("data");
			final String callbackId = json.optString("callbackId");
			// Absent data and JSON null both reach the handler as null; objects and arrays arrive
			// as their JSON text.
			handler.handle(data == null || data == JSONObject.NULL ? null : data.toString(), new CallbackFunction() {
				@Override
				public void onCallBack(String data) {
					// A call without a callbackId gets no reply, whatever the handler passes back.
					if (callbackId.length() > 0) {
						// JSONObject.quote escapes both values as JavaScript string literals, so
						// quotes or newlines in data stay inside the string.
						evaluateJavascript("WebViewJavascriptBridge._handleResponse(" + JSONObject.quote(callbackId)
								+ "," + JSONObject.quote(data) + ");", null);
					}
				}
			});
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private String readAsset(String name) {
		try {
			InputStream in = getContext().getAssets().open(name);
			try {
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				byte[] buf = new byte[4096];
				int n;
				// Reads until end of stream, where read returns -1.
				while ((n = in.read(buf)) > 0) {
					out.write(buf, 0, n);
				}
				return out.toString("UTF-8");
			} finally {
				in.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * 页面脚本调用的接口，在WebView的后台线程上被调用，转到主线程处理
	 */
	class JsInterface {
		@JavascriptInterface
		public void send(final String message) {
			// Posting to mainHandler moves dispatch onto the UI thread, where evaluateJavascript
			// and the handlers' view work must run.
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					dispatchMessage(message);
				}
			});
		}
	}
}
