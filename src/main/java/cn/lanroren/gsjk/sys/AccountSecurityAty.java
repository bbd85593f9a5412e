/*
 * Shows account security details: the customer id, the bound phone number and the bound ID number.
 * It also gives entry points to PhoneBindAty, ChangePWDAty and IdBindAty. onResume fetches the
 * binding details with request 2071 on each return to the screen, so a change made on a binding
 * screen appears when the user comes back. The fetched phone and ID values are kept in fields and
 * passed on as intent extras when the matching binding screen is opened.
 */
package cn.lanroren.gsjk.sys;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.lanroren.base.net.RequestWorker;
import cn.lanroren.base.net.ResultCallback;
import cn.lanroren.base.view.dialog.LoadingDialog;
import cn.lanroren.gsjk.R;
import cn.lanroren.gsjk.base.BaseActivity;
import cn.lanroren.gsjk.util.ThemeUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 名称：AccountSecurityAty
 * 描述：帐号安全
 *
 */
public class AccountSecurityAty extends BaseActivity {

    /**
     * 顶部标题View
     */
    private TextView titleView;
    /**
     * 顶部返回按钮ImageButton
     */
    private ImageView backButton;
    /**
     * 客户编号
     */
    private TextView customerIdView;
    /**
     * 绑定的手机号码
     */
    private TextView phoneBindStateView;
    /**
     * 绑定的身份证号
     */
    private TextView idBindStateView;
    /**
     * 绑定手机
     */
    private RelativeLayout phoneBindLayout;
    /**
     * 修改密码
     */
    private RelativeLayout editPasswordLayout;
    /**
     * 身份证号
     */
    private RelativeLayout idNumberLayout;
    /**
     * 绑定的手机号码
     */
    private String phoneNumber;
    /**
     * 身份证号码
     */
    private String idNumber;

    /**
     * 点击事件监听器
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            if (v.getId() == R.id.imgBack) {  // 返回按钮
                finish();
            } else if (v.getId() == R.id.relPhoneBind) {  // 绑定手机
                // phoneNumber stays null until request 2071 succeeds, so a tap before then passes
                // a null BindPhoneNum extra.
                Intent i = new Intent(AccountSecurityAty.this.getBaseContext(), PhoneBindAty.class);
                i.putExtra("BindPhoneNum", AccountSecurityAty.this.phoneNumber);
                AccountSecurityAty.this.startActivity(i);
            } else if (v.getId() == R.id.relEditPassWord) {  // 修改密码
                openActivity(ChangePWDAty.class);
            } else if (v.getId() == R.id.relIDNumber) {  // 实名验证
                Intent i = new Intent(AccountSecurityAty.this.getBaseContext(), IdBindAty.class);
                // As with the phone, idNumber stays null until the account request succeeds.
                i.putExtra("BindIdNum", AccountSecurityAty.this.idNumber);
                AccountSecurityAty.this.startActivity(i);
            }
        }
    };

    /**
     * 初始化页面
     */
    private void initViews() {
        // 返回按钮
        backButton = (ImageView) findViewById(R.id.imgBack);
        backButton.setOnClickListener(clickListener);
        // 顶部标题
        titleView = (TextView) findViewById(R.id.txtTitle);
        titleView.setText(R.string.Account_Security);
        // 客户编号
        customerIdView = (TextView) findViewById(R.id.txtKHBH);
        // The customer id comes from the base activity and is turned into text with
        // String.valueOf.
        customerIdView.setText(String.valueOf(getCustomerId()));
        // 绑定的手机号码
        phoneBindStateView = (TextView) findViewById(R.id.txtBindState);
        // 绑定的身份证号
        idBindStateView = (TextView) findViewById(R.id.txtIDBindState);
        // 绑定手机
        phoneBindLayout = (RelativeLayout) findViewById(R.id.relPhoneBind);
        phoneBindLayout.setOnClickListener(clickListener);
        // 修改密码
        editPasswordLayout = (RelativeLayout) findViewById(R.id.relEditPassWord);
        editPasswordLayout.setOnClickListener(clickListener);
        // 修改身份证绑定
        idNumberLayout = (RelativeLayout) findViewById(R.id.relIDNumber);
        idNumberLayout.setOnClickListener(clickListener);
    }

    /**
     * 加载帐号绑定信息
     */
    private void loadAccountInfo() {
        LoadingDialog.showProgressDialog(this, R.drawable.progress_circular,
                getResources().getString(R.string.Loading));
        RequestWorker.getInstance().submitRequest("2071", this, "method=2071",
                null, true, new ResultCallback() {
                    @Override
                    protected void onResult(Object data) {
                        LoadingDialog.dismissDialog(AccountSecurityAty.this);
                        // The cast sits inside the try, but only a JSONException is caught here.
                        try {
                            JSONObject response = (JSONObject) data;
                            // A null response, or a Result of false, shows Load_Error. A missing
                            // Result key throws, and the catch below also shows Load_Error.
                            if (response != null && response.getBoolean("Result")) {
                                // 缺少 sms 字段时按未绑定处理
                                response.optString("sms");
                                // 绑定手机号码
                                AccountSecurityAty.this.phoneNumber = response.optString("sms");
                                // 身份证号
                                AccountSecurityAty.this.idNumber = response.optString("pid");
                                // optString gives an empty string for a missing key. Each label is
                                // only changed when its value is non-empty, and otherwise keeps
                                // the text it already had.
                                if (!TextUtils.isEmpty(AccountSecurityAty.this.phoneNumber)) {
                                    phoneBindStateView.setText(AccountSecurityAty.this.phoneNumber);
                                }
                                if (!TextUtils.isEmpty(AccountSecurityAty.this.idNumber)) {
                                    idBindStateView.setText(AccountSecurityAty.this.idNumber);
                                }
                            } else {
                                showToastRes(R.string.Load_Error);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            showToastRes(R.string.Load_Error);
                        }
                    }

                    @Override
                    protected void onError(String errMsg) {
                        // The base handler runs first, and then the dialog is closed and the
                        // message shown.
                        super.onError(errMsg);
                        LoadingDialog.dismissDialog(AccountSecurityAty.this);
                        showToast(errMsg);
                    }
                });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ThemeUtil.applyTheme(this);
        setContentView(R.layout.aty_accountsecurity);
        initViews();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // This runs on every resume, not only once, so the labels and fields reflect any binding
        // change made on the screen the user left.
        loadAccountInfo();
    }
}
