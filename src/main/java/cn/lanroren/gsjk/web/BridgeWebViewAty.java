/*
 * Shows the page named by the "url" intent extra in a BridgeWebView and answers the page's named
 * bridge calls: getGUID, getORGSN and finish. The title bar and progress bar appear only when the
 * intent carries a "PageTitle" extra. When they appear, BridgeChromeClient feeds them load
 * progress and the page title. JavaScript alert and confirm calls are routed to the app's confirm
 * dialog, and the page waits until the user picks an answer.
 */
package cn.lanroren.gsjk.web;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.lanroren.base.view.bridgewebview.BridgeHandler;
import cn.lanroren.base.view.bridgewebview.BridgeWebView;
import cn.lanroren.base.view.bridgewebview.CallbackFunction;
import cn.lanroren.base.view.bridgewebview.DefaultBridgeHandler;
import cn.lanroren.base.view.dialog.ConfirmDialog;
import cn.lanroren.base.view.dialog.LoadingDialog;
import cn.lanroren.gsjk.R;
import cn.lanroren.gsjk.base.AppKeys;
import cn.lanroren.gsjk.base.BaseActivity;
import cn.lanroren.gsjk.util.ThemeUtil;

/**
 * 描述：与js交互的功能页面
 */
public class BridgeWebViewAty extends BaseActivity {
    private RelativeLayout titleLayout;
    private ProgressBar progressBar;
    private TextView titleText;
    private ImageView backButton;
    private BridgeWebView webView;


    /**
     * Steps back through WebView history unless there is no history or the current URL,
     * lower-cased, contains "homepage" or "mycircle". In those cases the activity finishes. For
     * example, ".../MyCircle/list" with history still finishes, because "mycircle" matches after
     * toLowerCase.
     */
    private void goBackOrExit()
    {
        if (webView.canGoBack()&&(webView.getUrl().toLowerCase().indexOf("homepage")==-1)
                &&(webView.getUrl().toLowerCase().indexOf("mycircle")==-1)) {
            webView.goBack();
        } else {
            finish();
        }
    }

    /**
     * Calls back with getGuid() only when it is non-empty. On a null or empty GUID no callback is
     * made, so the page's callback never runs.
     */
    public void replyGuid(boolean hasVoteDetailRight, CallbackFunction function) {
        String guid = getGuid();
        if (!TextUtils.isEmpty(guid))
        {
            function.onCallBack(guid);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ThemeUtil.applyTheme(this);
        setContentView(R.layout.aty_bridgewebview);
        titleLayout=(RelativeLayout)findViewById(R.id.relTitleLay);
        progressBar=(ProgressBar)findViewById(R.id.mWebViewProgressBar);
        // Only the presence of the extra matters; its value is never read, and the shown title
        // comes from the page itself.
        if(getIntent().hasExtra("PageTitle"))
        {
            titleLayout.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.VISIBLE);
            backButton=(ImageView)findViewById(R.id.imgBack);
            backButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    goBackOrExit();
                }
            });


            // titleText is assigned only in this branch. onReceivedTitle checks that the title bar
            // is visible before touching it.
            titleText=(TextView)findViewById(R.id.txtTitle);
            titleText.setText(R.string.Loading);
        }
        else
        {
            titleLayout.setVisibility(View.GONE);
            progressBar.setVisibility(View.GONE);
        }

        webView = (BridgeWebView) findViewById(R.id.webView);
        WebSettings webSettings = webView.getSettings();
        // JavaScript must be on for the bridge handlers below to be reached. Wide viewport plus
        // overview mode fit the page to the screen width.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
        webSettings.setLoadWithOverviewMode(true);// 缩放至屏幕的大小
        webSettings.setSupportZoom(false);//禁用缩放，不显示缩放按钮
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);

        // Lets pages use localStorage and sessionStorage.
        webSettings.setDomStorageEnabled(true);

        webView.setDefaultHandler(new DefaultBridgeHandler());
        BridgeChromeClient chromeClient=new BridgeChromeClient();
        webView.setWebChromeClient(chromeClient);

        String pageUrl=getIntent().getStringExtra("url");
        webView.loadUrl(pageUrl);

        //注册webview与代码交互
        webView.registerHandler("getGUID", new BridgeHandler() {

            @Override
            public void handle(String data, CallbackFunction function) {
                // Boolean.parseBoolean yields true only for "true" in any letter case. Null or any
                // other text gives false.
                replyGuid(Boolean.parseBoolean(data),function);
            }

        });

        webView.registerHandler("getORGSN", new BridgeHandler() {

            @Override
            public void handle(String data, CallbackFunction function) {
                // Replies with the app's fixed key regardless of the data sent.
                function.onCallBack(AppKeys.appKey);

            }

        });

        webView.registerHandler("finish", new BridgeHandler() {

            @Override
            public void handle(String data, CallbackFunction function) {
                finish();

            }

        });



    }


    class BridgeChromeClient extends WebChromeClient
    {

        @Override
        public boolean onJsAlert(final android.webkit.WebView view, java.lang.String url, java.lang.String message, final JsResult result)
        {
            // Returning true tells the WebView the app owns this dialog. The page's alert stays
            // blocked until the listener calls confirm or cancel on result.
            LoadingDialog.showConfirmDialog(BridgeWebViewAty.this, R.drawable.ic_launcher, view.getTitle(), message, true, true, false, new ConfirmDialog.ConfirmListener() {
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
        public boolean onJsConfirm( android.webkit.WebView view, java.lang.String url, java.lang.String message, final JsResult result)
        {
            // confirm() makes the page's confirm() return true, and cancel() makes it return
            // false.
            LoadingDialog.showConfirmDialog(BridgeWebViewAty.this, R.drawable.ic_launcher, view.getTitle(), message, true, true, false, new ConfirmDialog.ConfirmListener() {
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
            // Progress is shown only in the "PageTitle" layout. For example, 40 shows the bar at
            // 40, and 100 hides it again.
            if(titleLayout.getVisibility()==View.VISIBLE) {
                if (newProgress == 100) {
                    progressBar.setVisibility(View.GONE);

                } else {
                    if (progressBar.getVisibility() == View.GONE)
                        progressBar.setVisibility(View.VISIBLE);
                    progressBar.setProgress(newProgress);
                }
            }
            super.onProgressChanged(view, newProgress);
        }

        @Override
        public void onReceivedTitle(WebView view, String title) {
            // Replaces the Loading placeholder with the page title whenever the title bar is in
            // use.
            if(titleLayout.getVisibility()==View.VISIBLE) {
                titleText.setText(title);
            }
        }

    }
}
