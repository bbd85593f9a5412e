/*
 * Stand-in for the Youzan shop SDK (not served by a registry): the bridge that sets up the shop's
 * WebView, only what YouZhanWebViewAty calls. It hands the page clients to the WebView and turns
 * JavaScript on; no shop JavaScript interface is added.
 */
package com.youzan.sdk;

import android.app.Activity;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class YouzanBridge {
	private final WebView webView;
	private boolean topbarHidden;

	private YouzanBridge(WebView webView) {
		this.webView = webView;
	}

	public static YouzanBridge build(Activity activity, WebView webView) {
		return new YouzanBridge(webView);
	}

	public YouzanBridge setWebClient(WebViewClient client) {
		webView.setWebViewClient(client);
		return this;
	}

	public YouzanBridge setChromeClient(WebChromeClient client) {
		webView.setWebChromeClient(client);
		return this;
	}

	public YouzanBridge create() {
		webView.getSettings().setJavaScriptEnabled(true);
		return this;
	}

	public void hideTopbar(boolean hide) {
		topbarHidden = hide;
	}
}
