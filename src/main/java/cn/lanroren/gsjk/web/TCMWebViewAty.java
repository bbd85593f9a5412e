package cn.lanroren.gsjk.web;

import android.content.Intent;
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
import cn.lanroren.base.util.UrlHelper;
import cn.lanroren.base.view.dialog.ConfirmDialog;
import cn.lanroren.base.view.dialog.LoadingDialog;
import cn.lanroren.gsjk.R;
import cn.lanroren.gsjk.base.BaseActivity;
import cn.lanroren.gsjk.util.ThemeUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Hashtable;

/**
 * 名称：TCMWebViewAty.java  中医(TCM)报告页面
 */
public class TCMWebViewAty extends BaseActivity {
    private ImageView backButton;
    private TextView titleView;
    private WebView webView;
    private LinearLayout operationBar;
    private LinearLayout historyLine;
    private LinearLayout repeatAssessmentLine;
    private ProgressBar progressBar;
    private String pageUrl;
    /**
     * Both start null and change only when a non-sfmt link is followed, plus currentUrl after a
     * header back step. The first loaded URL is never stored, so previousUrl stays null until a
     * second link is followed.
     */
    private String previousUrl;
    private String currentUrl;

    /**
     * Shared by both operation-bar rows: it tells them apart by view id and runs a global
     * JavaScript function in the current page, so that page has to define go_AssessmentHistory and
     * repeat_Assessment.
     */
    View.OnClickListener lineClickListener = new View.OnClickListener(){

        @Override
        public void onClick(View v) {
            if(v.getId() == R.id.lineHistory){
                webView.loadUrl("javascript:go_AssessmentHistory()");
            }
            else if(v.getId() == R.id.lineRepeatAssessment){
                webView.loadUrl("javascript:repeat_Assessment()");
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ThemeUtil.applyTheme(this);
        setContentView(R.layout.aty_tcmwebview);

        progressBar = (ProgressBar) findViewById(R.id.mWebViewProgressBar);

        // 后退按钮
        backButton = (ImageView)findViewById(R.id.imgBack);
        // Chooses by substrings of the WebView's current URL; TCMHistory is tested first, so a URL
        // holding both keywords finishes. On a TCMReport page it steps back only if previousUrl
        // holds TCMHistory. For example, after following links to a TCMHistory page and then to a
        // report, previousUrl is the history URL and goBack runs, while a report opened straight
        // from the intent has a null previousUrl and finishes.
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(webView.getUrl().indexOf("TCMHistory")!= -1){
                    TCMWebViewAty.this.finish();
                }
                else if(webView.getUrl().indexOf("TCMReport")!= -1){
                    if(previousUrl ==null||previousUrl.equals("")){
                        TCMWebViewAty.this.finish();
                    }
                    else{
                        if(previousUrl.indexOf("TCMHistory")!=-1){
                            webView.goBack();
                            // Only currentUrl is reread from the WebView; previousUrl keeps its
                            // old value.
                            currentUrl=webView.getUrl();
                        }
                        else{
                            TCMWebViewAty.this.finish();
                        }

                    }

                }
                else{
                    TCMWebViewAty.this.finish();
                }

            }
        });
        // 标题响应
        titleView = (TextView)findViewById(R.id.txtTitle);
        titleView.setText(R.string.Loading);

        // 网页视区设置
        webView = (WebView) findViewById(R.id.webMain);
        // JavaScript must stay enabled for the operation-bar calls and the page's dialogs; the
        // wide viewport with overview mode fits the page to the screen width, and zoom is off.
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        settings.setSupportZoom(false);
        settings.setCacheMode(WebSettings.LOAD_DEFAULT);
        // Both clients are set before the first loadUrl so that load already reports progress,
        // title and finish to them.
        webView.setWebViewClient(new TCMPageClient());
        webView.setWebChromeClient(new TCMChromeClient());

        // 加载页面地址
        Intent mIntent = getIntent();
        // An explicit "url" extra takes precedence. Otherwise the report URL is built from PGID
        // and the stored khbh, which is 0 when none is stored. For example, PGID "12" and khbh 5
        // give "url=~/MT/HE/TCMReport.aspx&param=CSID=12&KHBH=5", which is passed to buildUrl with
        // the guid.
        if (mIntent.hasExtra("url"))
            pageUrl = mIntent.getStringExtra("url");
        else
            pageUrl = UrlHelper.buildUrl("url=~/MT/HE/TCMReport.aspx&param=CSID=" + mIntent.getStringExtra("PGID") + "&KHBH=" + getPrefs().getInt("khbh", 0),getGuid());

        // Loaded directly, so this first URL bypasses shouldOverrideUrlLoading and is never
        // recorded in currentUrl.
        webView.loadUrl(pageUrl);

        // onPageFinished reads operationBar; it is assigned here, still inside onCreate on the
        // main thread, before that callback can run.
        operationBar = (LinearLayout) findViewById(R.id.lineOpe);
        historyLine = (LinearLayout) findViewById(R.id.lineHistory);
        repeatAssessmentLine = (LinearLayout) findViewById(R.id.lineRepeatAssessment);

        historyLine.setOnClickListener(lineClickListener);
        repeatAssessmentLine.setOnClickListener(lineClickListener);
    }

    /**
     * 解析URL参数
     *
     * @return 参数表
     */
    private Hashtable<String, String> parseQuery(String url) {
        int quesPos = url.indexOf('?');
        Hashtable<String, String> parms;
        if (quesPos >= 0)
            parms = StringUtils.parseQueryString(url.substring(quesPos + 1));
        else
            parms = new Hashtable<String, String>();

        return parms;
    }

    /**
     * 后退事件处理
     */
    private void goBackOrFinish() {
        // 如果网页控件能够后退，则向后浏览
        if (webView.canGoBack())
            webView.goBack();
        else
            // 否则结束本界面
            finish();
    }

    /**
     * Back always goes through goBackOrFinish here, not the header button's URL rules. True is
     * returned for every key, so other keys reach super but are still reported as handled.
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
    public class TCMPageClient extends WebViewClient {
        @Override
        public void onPageFinished(WebView view, String url) {

            super.onPageFinished(view, url);

            // Any URL containing TCMReport shows the bar; each other finished page hides it.
            if(url.indexOf("TCMReport")!= -1){
                operationBar.setVisibility(View.VISIBLE);
            }
            else{
                operationBar.setVisibility(View.GONE);
            }

        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // Confirming the error dialog finishes the activity; cancelling leaves the failed page
            // on screen.
            LoadingDialog.showConfirmDialog(TCMWebViewAty.this, R.drawable.ic_launcher, "错误", description, true, true, false, new ConfirmDialog.ConfirmListener() {
                @Override
                public void onConfirm() {
                    TCMWebViewAty.this.finish();
                }

                @Override
                public void onCancel() {
                }
            });
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            // Cancelling stops the load of any page whose certificate check fails, and no dialog
            // is shown.
            handler.cancel();
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if(url.startsWith("sfmt://")){
                Hashtable<String, String> parms = parseQuery(url);

                // A missing cmd becomes the empty string so the equals checks never meet null;
                // unknown commands are dropped without notice.
                String cmd = parms.containsKey("cmd") ? parms.get("cmd") : "";
                String msg = "发生错误";

                if(cmd.equals("error")){
                    try {
                        // desc is percent-decoded as UTF-8; if decoding throws, the fixed message
                        // stays.
                        msg = URLDecoder.decode(parms.get("desc"), "utf-8");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                    LoadingDialog.showConfirmDialog(TCMWebViewAty.this, R.drawable.ic_launcher, "错误", msg, true, true, false, new ConfirmDialog.ConfirmListener() {
                        @Override
                        public void onConfirm() {
                            TCMWebViewAty.this.finish();
                        }

                        @Override
                        public void onCancel() {
                        }
                    });
                }
                else if(cmd.equals("exit")){
                    TCMWebViewAty.this.finish();
                }
            }
            else{
                // Shifts the navigation record used by the header back button before loading.
                previousUrl=currentUrl;
                currentUrl=url;
                view.loadUrl(url);
            }
            return true;
        }
    }

    /**
     * Replaces page alerts and confirms with app dialogs, and mirrors load progress and page title
     * in the native header.
     */
    public class TCMChromeClient extends WebChromeClient {
        @Override
        public boolean onJsAlert(WebView webview, String url, String message, final JsResult jsResult) {
            // Returning true tells WebView that this dialog replaces its own alert; the page's
            // alert is answered whether the dialog is confirmed or dismissed.
            LoadingDialog.showConfirmDialog(TCMWebViewAty.this, R.drawable.ic_launcher, webview.getTitle(), message, true, true, false, new ConfirmDialog.ConfirmListener() {
                @Override
                public void onConfirm() {
                    jsResult.confirm();
                }

                @Override
                public void onCancel() {
                    jsResult.confirm();
                }
            });
            return true;
        }

        @Override
        public boolean onJsConfirm(WebView webview, String url, String message, final JsResult jsResult) {
            // Confirm answers the page's confirm() with true, and cancel answers it with false.
            LoadingDialog.showConfirmDialog(TCMWebViewAty.this, R.drawable.ic_launcher, webview.getTitle(), message, true, true, false, new ConfirmDialog.ConfirmListener() {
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
            // At 100 the bar hides. Below that it is shown again if hidden and its value is
            // updated, so each new load brings it back.
            if (newProgress == 100)
                progressBar.setVisibility(View.GONE);
            else {
                if(progressBar.getVisibility()== View.GONE)
                    progressBar.setVisibility(View.VISIBLE);
                progressBar.setProgress(newProgress);
            }
            super.onProgressChanged(view, newProgress);
        }

        @Override
        public void onReceivedTitle(WebView view, String title) {
            // Each title received replaces the Loading placeholder set in onCreate.
            titleView.setText(title);
        }
    }
}
