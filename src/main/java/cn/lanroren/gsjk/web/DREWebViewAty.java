package cn.lanroren.gsjk.web;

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
import android.widget.LinearLayout;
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

public class DREWebViewAty extends BaseActivity{
    private ImageView backButton;

    private TextView titleText;


    private WebView webView;
    private ProgressBar progressBar;

    /**
     * Visibility is switched by DreWebClient.onPageFinished according to the finished URL.
     */
    private LinearLayout opeLayout;
    private LinearLayout historyLayout;
    private LinearLayout repeatLayout;

    /**
     * One listener serves both buttons and tells them apart by view id. Loading a javascript: URL
     * runs that function inside the currently shown page.
     */
    View.OnClickListener actionClickListener=new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if(v.getId()==R.id.lineHistory)
                webView.loadUrl("javascript:go_AssessmentHistory()");
            else if(v.getId()==R.id.lineRepeatAssessment)
                webView.loadUrl("javascript:repeat_Assessment()");
        }
    };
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
        setContentView(R.layout.aty_drewebview);
        progressBar=(ProgressBar) findViewById(R.id.mWebViewProgressBar);
        backButton = (ImageView) findViewById(R.id.imgBack);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The title-bar back button closes the activity on any URL containing "DREList"
                // (case-sensitive). Otherwise it steps back one page.
                if (webView.getUrl().indexOf("DREList")!=-1) {
                    finish();
                } else {
                    webView.goBack();
                }
            }
        });
        titleText = (TextView) findViewById(R.id.txtTitle);
        titleText.setText(R.string.Loading);
        webView=(WebView)findViewById(R.id.webMain);
        WebSettings webSettings=webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setUseWideViewPort(true);//设置布局宽度，与屏幕宽度一致
        webSettings.setLoadWithOverviewMode(true);//按照设定的宽度加载页面
        webSettings.setSupportZoom(false);//禁用缩放，不显示缩放按钮
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);

        // Both clients are attached before loadUrl so the first page's progress, title and finish
        // events reach them.
        webView.setWebViewClient(new DreWebClient());
        webView.setWebChromeClient(new DreChromeClient());
        String url=getIntent().getStringExtra("url");
        webView.loadUrl(url);


        // These views are looked up after loadUrl. WebView callbacks are delivered later on the UI
        // thread, after onCreate has returned, so opeLayout is set by the time onPageFinished uses
        // it.
        opeLayout=(LinearLayout)findViewById(R.id.lineOpe);
        historyLayout=(LinearLayout)findViewById(R.id.lineHistory);
        repeatLayout=(LinearLayout)findViewById(R.id.lineRepeatAssessment);

        historyLayout.setOnClickListener(actionClickListener);
        repeatLayout.setOnClickListener(actionClickListener);
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // The back key walks web history first and closes the activity only when no history is
        // left. The method returns true for every key code.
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


    public class DreChromeClient extends WebChromeClient
    {

        @Override
        public boolean onJsAlert( WebView view, String url, String message, final JsResult result)
        {
            // Returning true keeps the page's alert waiting until the dialog's confirm or cancel
            // resolves result.
            LoadingDialog.showConfirmDialog(DREWebViewAty.this, R.drawable.ic_launcher, view.getTitle(), message, true, true, false, new ConfirmDialog.ConfirmListener() {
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
            LoadingDialog.showConfirmDialog(DREWebViewAty.this, R.drawable.ic_launcher, view.getTitle(), message, true, true, false, new ConfirmDialog.ConfirmListener() {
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

                // For example, 30 shows the bar at 30, and 100 hides it until the next load
                // reports less.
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
    public class DreWebClient extends WebViewClient {

        @Override
        public void onPageFinished( WebView view, String url) {
            super.onPageFinished(view, url);
            // Runs for each finished page. For example, ".../DREReport?id=3" shows the bar, and
            // going back to a page without "DREReport" hides it again.
            if(url.indexOf("DREReport")!=-1) {
                opeLayout.setVisibility(View.VISIBLE);
            }
            else
            {
                opeLayout.setVisibility(View.GONE);
            }
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // Confirming the error dialog closes the activity; cancelling leaves the failed page
            // in place.
            LoadingDialog.showConfirmDialog(DREWebViewAty.this, R.drawable.ic_launcher, "错误", description, true, true, false, new ConfirmDialog.ConfirmListener() {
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
            // Cancelling means pages with certificate errors are not shown.
            handler.cancel();
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            //sfmt://为页面发给客户端的命令
            if (url.startsWith("sfmt://")) {

                String msg="发生错误";
                Hashtable<String,String> params=parseQuery(url);
                // A missing cmd becomes "", so the equals checks below need no null test.
                String cmd=params.containsKey("cmd") ? params.get("cmd") : "";

                if(cmd.equals("error"))
                {
                    // UTF-8 is a charset every Java runtime must support, so the catch leaves msg
                    // at its default only in theory.
                    try {
                        msg= URLDecoder.decode(params.get("desc"),"utf-8");

                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                    LoadingDialog.showConfirmDialog(DREWebViewAty.this, R.drawable.ic_launcher, "错误", msg, true, true, false, new ConfirmDialog.ConfirmListener() {
                        @Override
                        public void onConfirm() {
                            finish();
                        }

                        @Override
                        public void onCancel() {

                        }
                    });

                }
                else if(cmd.equals("exit"))
                {
                    finish();

                }
            } else {
                // Keeps ordinary links inside this WebView instead of an external browser.
                view.loadUrl(url);
            }
            return true;
        }
    }
}
