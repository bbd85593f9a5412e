package cn.lanroren.gsjk.web;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.lanroren.base.util.StringUtils;
import cn.lanroren.base.view.dialog.ConfirmDialog;
import cn.lanroren.base.view.dialog.LoadingDialog;
import cn.lanroren.gsjk.R;
import cn.lanroren.gsjk.base.BaseActivity;
import cn.lanroren.gsjk.sys.MainAty;
import cn.lanroren.gsjk.util.ThemeUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Hashtable;

/**
 * 名称：YJTWebViewAty.java
 * 用途：显示网址的控制器类
 * 对特定页面的回退进行控制
 */
@SuppressLint("SetJavaScriptEnabled")
public class YJTWebViewAty extends BaseActivity {
    private ImageView backButton;
    private TextView titleView;
    /**
     * Built only in finishWithRefresh, right before finish.
     */
    private Intent resultIntent;
    private WebView webView;
    private ProgressBar progressBar;
    /**
     * When the current URL contains either keyword, back steps two entries instead of one if two
     * exist; see goBackOrFinish.
     */
    private String excludeUrlKeyword = "eqxiu";
    private String formUrlKeyword = "jsform";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ThemeUtil.applyTheme(this);
        setContentView(R.layout.aty_webview);

        getIntent();

        // 后退按钮
        backButton = (ImageView) findViewById(R.id.imgBack);
        // goBackOrFinish checks the history index before a double step. At index 2 on a jsform
        // page, goBackOrForward(-2) lands on entry 0. At index 1 the same page takes a single
        // goBack to entry 0, and at index 0 the activity finishes.
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goBackOrFinish();
            }
        });
        // 标题响应
        titleView = (TextView) findViewById(R.id.txtTitle);
        titleView.setText(R.string.Loading);

        //加载进度条
        progressBar = (ProgressBar) findViewById(R.id.mWebViewProgressBar);
        // 网页视区设置
        webView = (WebView) findViewById(R.id.webMain);
        // JavaScript is enabled for the page's scripts and dialogs; the wide viewport with
        // overview mode fits the page to the screen width, and zoom is off.
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        settings.setSupportZoom(false);
        settings.setCacheMode(WebSettings.LOAD_DEFAULT);
        webView.setWebViewClient(new YJTPageClient());
        // Clients are set before the first load so that load already reports through them.
        webView.setWebChromeClient(new YJTChromeClient());

        // 加载传入的网址
        String tempURL = getIntent().getStringExtra("url");
        // Loaded directly, so this first URL is not seen by shouldOverrideUrlLoading.
        webView.loadUrl(tempURL);

    }

    /**
     * 解析URL参数
     *
     * @return 参数表
     */
    private Hashtable<String, String> parseQuery(String url) {
        // Everything after the first '?' goes to StringUtils.parseQueryString. With no '?' the
        // table is empty and cmd comes back null.
        int quesPos = url.indexOf('?');
        Hashtable<String, String> parms;
        if (quesPos >= 0)
            parms = StringUtils.parseQueryString(url.substring(quesPos + 1));
        else
            parms = new Hashtable<String, String>();

        return parms;
    }

    /**
     * 利用传递值作为关闭页面方式的返回并刷新主界面的处理函数
     *
     * @param iv 刷新标志
     */
    private void finishWithRefresh(int iv) {
        // setResult delivers this intent only to an activity that started this one for a result.
        // Each caller here passes 1 as the flag.
        resultIntent = new Intent(this, MainAty.class);
        resultIntent.putExtra("IsRefresh", iv);
        setResult(RESULT_OK, resultIntent);
        finish();
    }

    /**
     * 后退事件处理
     */
    private void goBackOrFinish() {
        // 如果网页控件能够后退，则向后浏览
        if (webView.canGoBack())
        {
//            网址含有特定关键字时回退两页
            if ((webView.getUrl().contains(excludeUrlKeyword)||webView.getUrl().contains(formUrlKeyword)) && webView.copyBackForwardList().getCurrentIndex() >= 2){
                // Two steps are taken only when at least two earlier entries exist.
                webView.goBackOrForward(-2);
                }
            else{
//                否则只回退一个页面
                webView.goBack();
            }

        } else {
            // 否则结束本界面
            finish();
        }
    }

    /**
     * Back uses the same keyword-aware goBackOrFinish as the header button. True is returned for
     * every key, so other keys reach super but are still reported as handled.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK)
            goBackOrFinish();
        else
            super.onKeyDown(keyCode, event);

        return true;
    }

    /**
     * 页面请求类
     */
    public class YJTPageClient extends WebViewClient {
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // Confirming finishes with IsRefresh 1; cancelling keeps the failed page on screen.
            LoadingDialog.showConfirmDialog(YJTWebViewAty.this, R.drawable.ic_launcher, "错误", description, true, true, false, new ConfirmDialog.ConfirmListener() {
                @Override
                public void onConfirm() {
                    finishWithRefresh(1);
                }

                @Override
                public void onCancel() {
                }
            });
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            // Cancelling stops loading any page whose certificate check fails, with no prompt.
            handler.cancel();
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Returns true for every URL, so WebView never navigates on its own. Each branch
            // decides what the link does, and plain links are loaded again into this view.
            if (url.startsWith("sfmt://")) {
                Hashtable<String, String> parms = parseQuery(url);

                // cmd may be null here; comparing from the constant side avoids a
                // NullPointerException, so a missing or unknown cmd matches no branch and does
                // nothing.
                String cmd = parms.get("cmd");
                String msg = "发生错误";

                if ("error".equals(cmd)) {
                    try {
                        // desc is percent-decoded as UTF-8; if decoding throws, the fixed fallback
                        // message is shown.
                        msg = URLDecoder.decode(parms.get("desc"), "utf-8");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                    LoadingDialog.showConfirmDialog(YJTWebViewAty.this, R.drawable.ic_launcher, "错误", msg, true, true, false, new ConfirmDialog.ConfirmListener() {
                        @Override
                        public void onConfirm() {
                            finishWithRefresh(1);
                        }

                        @Override
                        public void onCancel() {
                        }
                    });
                } else if ("show".equals(cmd)) {
                    try {
                        msg = URLDecoder.decode(parms.get("desc"), "utf-8");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                    // Informational only: both buttons just close the dialog and the page stays.
                    LoadingDialog.showConfirmDialog(YJTWebViewAty.this, R.drawable.ic_launcher, "信息", msg, true, true, false, new ConfirmDialog.ConfirmListener() {
                        @Override
                        public void onConfirm() {

                        }

                        @Override
                        public void onCancel() {
                        }
                    });
                } else if ("exit".equals(cmd)) {
                    // Finishes without calling setResult, unlike error and complete.
                    YJTWebViewAty.this.finish();
                } else if ("complete".equals(cmd)) {
                    try {
                        msg = URLDecoder.decode(parms.get("desc"), "utf-8");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                    // Same as error apart from the dialog title: confirming finishes with
                    // IsRefresh 1.
                    LoadingDialog.showConfirmDialog(YJTWebViewAty.this, R.drawable.ic_launcher, "提示", msg, true, true, false, new ConfirmDialog.ConfirmListener() {
                        @Override
                        public void onConfirm() {
                            finishWithRefresh(1);
                        }

                        @Override
                        public void onCancel() {
                        }
                    });
                }
            }
            // 拨打电话
            else if (url.startsWith("tel:")) {
                // ACTION_DIAL opens the dialer with the number filled in; the user still places
                // the call.
                Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
                startActivity(intent);
            } else {
                view.loadUrl(url);
            }
            return true;
        }
    }

    /**
     * 网页对话框、进度与标题处理
     */
    public class YJTChromeClient extends WebChromeClient {
        @Override
        public boolean onJsAlert(WebView webview, String url, String message, final JsResult jsResult) {
            // Returning true tells WebView that this dialog replaces its own alert; the page's
            // alert is answered through onConfirm or onCancel.
            LoadingDialog.showConfirmDialog(YJTWebViewAty.this, R.drawable.ic_launcher, webview.getTitle(), message, true, true, false, new ConfirmDialog.ConfirmListener() {
                @Override
                public void onConfirm() {
                    jsResult.confirm();
                }

                @Override
                public void onCancel() {
                    jsResult.cancel();
                }
            });
            return true;
        }

        @Override
        public boolean onJsConfirm(WebView webview, String url, String message, final JsResult jsResult) {
            // Confirm answers the page's confirm() with true, and cancel answers it with false.
            LoadingDialog.showConfirmDialog(YJTWebViewAty.this, R.drawable.ic_launcher, webview.getTitle(), message, true, true, false, new ConfirmDialog.ConfirmListener() {
                @Override
                public void onConfirm() {
                    jsResult.confirm();
                }

                @Override
                public void onCancel() {
                    jsResult.cancel();
                }
            });
            return true;
        }

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            // At 100 the bar hides. Otherwise it is shown again if a previous load hid it, then
            // set to the new value.
            if (newProgress == 100)
                progressBar.setVisibility(View.GONE);
            else {
                if (progressBar.getVisibility() == View.GONE)
                    progressBar.setVisibility(View.VISIBLE);
                progressBar.setProgress(newProgress);
            }
            super.onProgressChanged(view, newProgress);
        }

        @Override
        public void onReceivedTitle(WebView view, String title) {

            // Each page title replaces the Loading placeholder set in onCreate.
            titleView.setText(title);


        }
    }
}
