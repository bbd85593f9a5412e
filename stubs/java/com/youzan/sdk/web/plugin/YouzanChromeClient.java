/*
 * Stand-in for the Youzan shop SDK (not served by a registry): the shop page's WebChromeClient, a
 * plain WebChromeClient.
 */
package com.youzan.sdk.web.plugin;

import android.webkit.WebChromeClient;

public class YouzanChromeClient extends WebChromeClient {
}
