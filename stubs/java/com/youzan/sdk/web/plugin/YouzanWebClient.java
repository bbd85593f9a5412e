/*
 * Stand-in for the Youzan shop SDK (not served by a registry): the shop page's WebViewClient, a
 * plain WebViewClient.
 */
package com.youzan.sdk.web.plugin;

import android.webkit.WebViewClient;

public class YouzanWebClient extends WebViewClient {
}
