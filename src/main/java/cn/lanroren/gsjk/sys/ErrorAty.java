/*
 * Shows the saved error logs in a single text view. The logs are read from the base activity's
 * preferences under four fixed keys, and the back icon closes the screen. All of the work happens
 * in onCreate. No requests are made.
 */
package cn.lanroren.gsjk.sys;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.lanroren.gsjk.R;
import cn.lanroren.gsjk.base.BaseActivity;
import cn.lanroren.gsjk.util.ThemeUtil;

/**
 * 名称：ErrorAty
 * 描述：错误信息显示页面
 *
 */
public class ErrorAty extends BaseActivity {

    /**
     * 错误信息
     */
    private TextView errorView;
    /**
     * 标题
     */
    private TextView titleView;
    /**
     * 返回按钮
     */
    private ImageView backButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ThemeUtil.applyTheme(this);
        setContentView(R.layout.aty_error);
        // 初始化界面
        backButton = (ImageView) findViewById(R.id.imgBack);
        backButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // 标题
        titleView = (TextView) findViewById(R.id.txtTitle);
        // The title is a literal string, not a string resource.
        titleView.setText("系统错误日志");
        // 错误日志
        errorView = (TextView) findViewById(R.id.txtErr);
        // 获取保存的错误日志
        SharedPreferences pref = getPrefs();
        StringBuilder errInfo = new StringBuilder();
        // Each key is added only if it exists, as the key name, a CRLF, the value, then a blank
        // line. The last key ends with a single CRLF. When none of the keys exist, the view shows
        // empty text.
        if (pref.contains("Err_8")) {
            errInfo.append("Err_8").append("\r\n")
                    .append(pref.getString("Err_8", "")).append("\r\n\r\n");
        }
        if (pref.contains("Err_9")) {
            errInfo.append("Err_9").append("\r\n")
                    .append(pref.getString("Err_9", "")).append("\r\n\r\n");
        }
        if (pref.contains("Err_11")) {
            errInfo.append("Err_11").append("\r\n")
                    .append(pref.getString("Err_11", "")).append("\r\n\r\n");
        }
        if (pref.contains("Err_12")) {
            errInfo.append("Err_12").append("\r\n")
                    .append(pref.getString("Err_12", "")).append("\r\n");
        }
        // The text is built once in onCreate, so a log saved while the screen is open is not shown
        // until it is opened again.
        errorView.setText(errInfo.toString());
    }

}
