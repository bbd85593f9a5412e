/*
 * Registers the current customer as a shop user, then shows the page whose URL came with the
 * launching intent in a WebView wrapped by the Youzan bridge, and reports an exit to the server
 * when the user leaves. onCreate runs its steps in a fixed order: theme, layout, preferences,
 * views, bridge, then page load. That order matters because the bridge needs the WebView and
 * loadPage reads prefs. Both the title-bar back icon and the hardware back key go through
 * goBackOrExit.
 */
package cn.lanroren.gsjk.web;

import android.content.SharedPreferences;
import android.net.http.SslError;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.lanroren.base.net.RequestWorker;
import cn.lanroren.base.net.ResultCallback;
import cn.lanroren.base.view.dialog.LoadingDialog;
import cn.lanroren.gsjk.R;
import cn.lanroren.gsjk.base.BaseActivity;
import cn.lanroren.gsjk.util.ThemeUtil;

import com.youzan.sdk.Callback;
import com.youzan.sdk.YouzanBridge;
import com.youzan.sdk.YouzanSDK;
import com.youzan.sdk.YouzanUser;

public class YouZhanWebViewAty extends BaseActivity {

    private ImageView backButton;
    private TextView titleView;

    private WebView webView;

    private ProgressBar progressBar;

    private YouzanBridge jsBridge;

    private SharedPreferences prefs;

    private void initViews() {
        backButton = (ImageView) findViewById(R.id.imgBack);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goBackOrExit();
            }
        });

        titleView = (TextView) findViewById(R.id.txtTitle);
        // Placeholder title, replaced by the page's own title once
        // ProgressChromeClient.onReceivedTitle fires.
        titleView.setText(R.string.Loading);

        progressBar = (ProgressBar) findViewById(R.id.mWebViewProgressBar);

        webView = (WebView) findViewById(R.id.webMain);
    }

    private void initJsBridge() {
        // The two clients installed here receive progress, title, SSL and navigation events.
        // hideTopbar(true) hides the bridge's own top bar, leaving the activity's title and back
        // button as the only header.
        jsBridge = YouzanBridge.build(this, webView)
                .setWebClient(new BridgeWebViewClient())
                .setChromeClient(new ProgressChromeClient())
                .create();
        jsBridge.hideTopbar(true);
    }

    private void loadPage() {
        YouzanUser youzanParam = new YouzanUser();
        // User id and nickname both carry the "sf" prefix. Gender falls back to 1 and avatar to an
        // empty string when the preferences hold no value.
        youzanParam.setUserId("sf" + getCustomerId());
        youzanParam.setGender(prefs.getInt("khxb", 1));
        youzanParam.setNickName("sf" + getNickname());
        youzanParam.setUserName(getUserName());
        youzanParam.setAvatar(prefs.getString("photo", ""));
        YouzanSDK.asyncRegisterUser(youzanParam, new Callback() {
            @Override
            public void onCallback() {
                // The URL is read inside the registration callback, so the page starts loading
                // only after registration reports back.
                String url = getIntent().getStringExtra("url");
                webView.loadUrl(url);
            }
        });
    }

    /**
     * 向服务器提交退出请求（3603），成功后关闭页面
     */
    private void reportExit() {
        String methodParamStr = "method=3603&guid=" + getGuid();
        // Request "3603" carries only the guid. On success the dialog is dismissed and the
        // activity finishes; on error only the dialog is dismissed, so the user stays on the page
        // and can press back again.
        RequestWorker.getInstance().submitRequest("3603", this, methodParamStr, null, true, new ResultCallback() {
            @Override
            protected void onResult(Object result) {
                LoadingDialog.dismissDialog(YouZhanWebViewAty.this);
                finish();
            }

            @Override
            protected void onError(String errMsg) {
                super.onError(errMsg);
                LoadingDialog.dismissDialog(YouZhanWebViewAty.this);
            }
        });
    }

    private void goBackOrExit() {
        // History is walked first, so the exit request is sent only from the first page in the
        // WebView's history.
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            reportExit();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ThemeUtil.applyTheme(this);
        setContentView(R.layout.aty_webview);
        prefs = getPrefs();
        initViews();
        initJsBridge();
        loadPage();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed here, so the default finish never runs and closing depends on
        // reportExit succeeding.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            goBackOrExit();
        } else {
            super.onKeyDown(keyCode, event);
        }
        return true;
    }

    class ProgressChromeClient extends com.youzan.sdk.web.plugin.YouzanChromeClient {

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            // At 100 the bar is hidden. Below that it is shown again if hidden, so a later
            // navigation from 0 to 100 reappears and advances the same bar.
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
            titleView.setText(title);
        }
    }

    class BridgeWebViewClient extends com.youzan.sdk.web.plugin.YouzanWebClient {
        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
        }

        @Override
        public void onReceivedSslError(
                WebView view, SslErrorHandler handler, SslError error) {
            // Any SSL certificate error cancels the load instead of proceeding.
            handler.cancel();
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            return super.shouldOverrideUrlLoading(view, url);
        }
    }

}
