package cn.lanroren.gsjk.web;

import android.annotation.SuppressLint;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.net.http.SslError;
import android.os.Bundle;
import android.text.TextUtils;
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
import cn.lanroren.gsjk.util.ThemeUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Hashtable;

/**
 * Silences Android lint's warning about calling setJavaScriptEnabled, which the store page needs.
 */
@SuppressLint("SetJavaScriptEnabled")
public class StoreWebViewAty extends BaseActivity {
    private ImageView backButton;

    private TextView titleText;


    private WebView webView;
    private ProgressBar progressBar;
    /**
     * Rebuilt on every "goto" command; it holds only the most recent intent.
     */
    private Intent resultIntent;
    //解析url中?后面的参数
    private Hashtable<String,String> parseQuery(String url)
    {
        int p=url.indexOf('?');
        Hashtable<String, String> params;
        if(p>=0)
        {
            String query=url.substring(p+1);
            params= StringUtils.parseQueryString(query);
        }
        else
            params=new Hashtable<String, String>();
        return params;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ThemeUtil.applyTheme(this);
        setContentView(R.layout.aty_webview);
        backButton = (ImageView) findViewById(R.id.imgBack);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Mirrors the hardware back key: history first, then close.
                if (webView.canGoBack()) {
                    webView.goBack();
                } else {
                    finish();
                }
            }
        });
        titleText = (TextView) findViewById(R.id.txtTitle);
        titleText.setText("加载中...");
        progressBar=(ProgressBar) findViewById(R.id.mWebViewProgressBar);
        webView=(WebView)findViewById(R.id.webMain);
        WebSettings webSettings=webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setUseWideViewPort(true);//设置布局宽度，与屏幕宽度一致
        webSettings.setLoadWithOverviewMode(true);//按照设定的宽度加载页面
        webSettings.setSupportZoom(false);//禁用缩放，不显示缩放按钮
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);

        // Clients are attached before the first load so its title, progress and navigation
        // callbacks reach them.
        webView.setWebViewClient(new StoreWebClient());
        webView.setWebChromeClient(new StoreChromeClient());
        String url=getIntent().getStringExtra("url");
        webView.loadUrl(url);
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // The method returns true for every key code. Non-back keys are still passed to super
        // first.
        if (keyCode == KeyEvent.KEYCODE_BACK)//按返回键，返回到网页
        {
            if (webView.canGoBack()) {//如果加载显示有返回上一页，就返回上一页
                webView.goBack();
            } else {
                finish();
            }
        } else {
            super.onKeyDown(keyCode, event);
        }

        return true;
    }


    public class StoreChromeClient extends WebChromeClient
    {

        @Override
        public boolean onJsAlert( WebView view, String url, String message, final JsResult result)
        {
            // Returning true keeps the page's alert pending until the dialog's listener resolves
            // result.
            LoadingDialog.showConfirmDialog(StoreWebViewAty.this, R.drawable.ic_launcher, view.getTitle(), message, true, true, false, new ConfirmDialog.ConfirmListener() {
                @Override
                public void onConfirm() {
                    result.confirm();
                }

                @Override
                public void onCancel() {
                    result.cancel();


                }
            });
            return true;
        }


        @Override
        public boolean onJsConfirm( WebView view, String url, String message, final JsResult result)
        {
            // Same as onJsAlert except that the last boolean passed to showConfirmDialog is true
            // here.
            LoadingDialog.showConfirmDialog(StoreWebViewAty.this, R.drawable.ic_launcher, view.getTitle(), message, true, true, true, new ConfirmDialog.ConfirmListener() {
                @Override
                public void onConfirm() {
                    result.confirm();
                }

                @Override
                public void onCancel() {
                    result.cancel();


                }
            });
            return true;

        }


        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            // For example, 55 makes the bar visible at 55, and 100 hides it.
            if (newProgress == 100) {
                progressBar.setVisibility(View.GONE);

            } else {
                if (progressBar.getVisibility() == View.GONE)
                    progressBar.setVisibility(View.VISIBLE);
                progressBar.setProgress(newProgress);
            }
            super.onProgressChanged(view, newProgress);
        }



        @Override
        public void onReceivedTitle(WebView view, String title) {
            titleText.setText(title);
        }

    }
    public class StoreWebClient extends WebViewClient {

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // Confirming the dialog closes the activity; cancelling keeps the user on the failed
            // page.
            LoadingDialog.showConfirmDialog(StoreWebViewAty.this, R.drawable.ic_launcher, "错误", description, true, true, false, new ConfirmDialog.ConfirmListener() {
                @Override
                public void onConfirm() {
                    finish();
                }

                @Override
                public void onCancel() {

                }
            });

        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            // Cancelling stops any page with a certificate error from loading.
            handler.cancel();
        }
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            //sfmt://为页面发给客户端的命令
            if (url.startsWith("sfmt://")) {

                String msg="发生错误";
                Hashtable<String,String> params=parseQuery(url);
                String cmd=params.containsKey("cmd") ? params.get("cmd") : "";

                // The "error" command uses the dialog title "提示", not the "错误" title used for load
                // errors. Confirming goes back one page if possible and otherwise finishes;
                // cancelling leaves the page as is.
                if(cmd.equals("error"))
                {
                    try {
                        msg= URLDecoder.decode(params.get("desc"),"utf-8");

                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                    LoadingDialog.showConfirmDialog(StoreWebViewAty.this, R.drawable.ic_launcher, "提示", msg, true, true, false, new ConfirmDialog.ConfirmListener() {
                        @Override
                        public void onConfirm() {
                            if (webView.canGoBack()) {
                                webView.goBack();
                            } else {
                                finish();
                            }
                        }

                        @Override
                        public void onCancel() {

                        }
                    });
                }
                else if(cmd.equals("complete"))
                {
                    // "complete" is handled exactly like "error": desc is decoded into msg, and on
                    // confirm the user steps back one page or the activity finishes.
                    try {
                        msg= URLDecoder.decode(params.get("desc"),"utf-8");

                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                    LoadingDialog.showConfirmDialog(StoreWebViewAty.this, R.drawable.ic_launcher, "提示", msg, true, true, false, new ConfirmDialog.ConfirmListener() {
                        @Override
                        public void onConfirm() {
                            if (webView.canGoBack()) {
                                webView.goBack();
                            } else {
                                finish();
                            }
                        }

                        @Override
                        public void onCancel() {

                        }
                    });
                }
                else if(cmd.equals("goto"))
                {
                    resultIntent=new Intent();
                    try {
                        if (!TextUtils.isEmpty(params.get("points")))
                        {
                            resultIntent.putExtra("points",URLDecoder.decode(params.get("points"), "utf-8"));
                        }

                        resultIntent.setAction(URLDecoder.decode(params.get("action"), "utf-8"));
                        // Binding the intent to this app's package means only this app's own
                        // components can receive it.
                        resultIntent.setPackage(getPackageName());

                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }

                    // The new screen opens on top; this activity stays open underneath.
                    startActivity(resultIntent);


                }
                else if(cmd.equals("copy"))
                {
                    // Copies only when copyText is non-empty, using the value as parseQuery
                    // returned it. A toast then confirms the copy.
                    if(!TextUtils.isEmpty(params.get("copyText")))
                    {
                        ClipboardManager myclip = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                        ClipData myclipData = ClipData.newPlainText("simple text",params.get("copyText"));
                        myclip.setPrimaryClip(myclipData);
                        showToast("兑换码复制成功");
                    }
                }
            } else {
                // Keeps ordinary store links inside this WebView.
                view.loadUrl(url);
            }
            return true;
        }
    }
}
