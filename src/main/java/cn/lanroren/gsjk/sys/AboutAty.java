/*
 * Shows the about screen with the app version, read from the installed package and prefixed with
 * "V". The back icon closes the screen. The agreement text opens WebViewAty with a URL built from
 * a relative page path and the value from getGuid. The about icon opens ViewLoadingAty. Every
 * click comes through the one listener, which tells views apart by id.
 */
package cn.lanroren.gsjk.sys;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.lanroren.base.util.DensityUtil;
import cn.lanroren.base.util.UrlHelper;
import cn.lanroren.gsjk.R;
import cn.lanroren.gsjk.base.BaseActivity;
import cn.lanroren.gsjk.util.ThemeUtil;
import cn.lanroren.gsjk.web.WebViewAty;

/**
 * 名称：AboutAty
 * 描述：关于页面
 *
 */
public class AboutAty extends BaseActivity {

    // 顶部标题
    private TextView titleView;
    // 返回按钮
    private ImageView backButton;
    // 关于按钮
    private ImageView aboutButton;
    // 使用协议
    private TextView agreementView;
    // 版本信息
    private TextView versionView;

    /**
     * 页面监听器
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // 返回按钮
            if (v.getId() == R.id.imgBack) {
                // The back icon closes the screen.
                finish();
            } else if (v.getId() == R.id.txtGSJK) {  // 关于
            } else if (v.getId() == R.id.txtAgreement) {  // 使用协议
                Intent i = new Intent(AboutAty.this, WebViewAty.class);
                // The agreement page URL goes into the "url" extra. It is built from the fixed
                // page path together with getGuid() from the base activity.
                i.putExtra("url", UrlHelper.buildUrl("ORG/ZGRS/ServiceAndPrivacy.html", AboutAty.this.getGuid()));
                AboutAty.this.startActivity(i);
            } else if (v.getId() == R.id.imgAbout) {
                // 加载启动页面
                openActivity(ViewLoadingAty.class);
            }
        }
    };

    /**
     * 初始化界面
     */
    private void initViews() {
        // 返回按钮
        backButton = (ImageView) findViewById(R.id.imgBack);
        backButton.setOnClickListener(clickListener);
        // 关于按钮
        aboutButton = (ImageView) findViewById(R.id.imgAbout);
        aboutButton.setOnClickListener(clickListener);
        // 顶部标题
        titleView = (TextView) findViewById(R.id.txtTitle);
        titleView.setText(R.string.About);
        // 使用协议
        agreementView = (TextView) findViewById(R.id.txtAgreement);
        agreementView.setOnClickListener(clickListener);
        // 版本信息，获取当前版本信息并显示
        versionView = (TextView) findViewById(R.id.txtVersion);
        // The version name is shown with a "V" in front, so a version name of 1.2 is displayed as
        // V1.2.
        versionView.setText("V" + DensityUtil.getVersionName(getBaseContext()));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The theme is applied before the layout is set so that the views pick it up.
        ThemeUtil.applyTheme(this);
        setContentView(R.layout.aty_about);
        initViews();
    }

}
