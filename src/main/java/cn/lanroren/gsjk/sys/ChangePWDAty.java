/*
 * Lets the user change the password. The form is checked on the client, the request is sent as
 * method 2001 with the old and new passwords URI-encoded, and on success the new password is saved
 * in preferences and the screen closes. The visibility of messageLayout does two jobs: it shows
 * the current validation message, and the submit path uses it as the pass or fail flag. A
 * TextWatcher on the new-password field also shows or hides that same message bar while the user
 * types.
 */
package cn.lanroren.gsjk.sys;

import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.lanroren.base.net.RequestWorker;
import cn.lanroren.base.net.ResultCallback;
import cn.lanroren.gsjk.R;
import cn.lanroren.gsjk.base.BaseActivity;
import cn.lanroren.gsjk.util.ThemeUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 名称：ChangePWDAty
 * 描述：修改密码
 *
 */
public class ChangePWDAty extends BaseActivity {

    /**
     * 提示信息条
     */
    private LinearLayout messageLayout;
    /**
     * 顶部返回按钮ImageButton
     */
    private ImageView backButton;
    /**
     * 顶部标题View
     */
    private TextView titleView;
    /**
     * 客户编号
     */
    private TextView customerIdView;
    /**
     * 提示信息
     */
    private TextView messageView;
    /**
     * 原密码
     */
    private EditText oldPasswordEdit;
    /**
     * 新密码
     */
    private EditText newPasswordEdit;
    /**
     * 确认密码
     */
    private EditText confirmPasswordEdit;
    /**
     * 提交按钮
     */
    private Button okButton;

    /**
     * 点击事件监听器
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The checks run in a fixed order: old password empty (Passwordtip3), new password
            // empty (Passwordtip4), confirmation mismatch (Passwordtip2), then length
            // (Passwordtip1). Only the first failure is shown.
            if (v.getId() == R.id.imgBack) {  // 返回按钮
                finish();
            } else if (v.getId() == R.id.btnOK) {  // 提交
                if (TextUtils.isEmpty(oldPasswordEdit.getText().toString())) {
                    messageView.setText(R.string.Passwordtip3);
                    messageLayout.setVisibility(View.VISIBLE);
                } else {
                    // Hiding the bar after each passed check clears any message left from an
                    // earlier attempt.
                    messageLayout.setVisibility(View.GONE);
                    if (TextUtils.isEmpty(newPasswordEdit.getText().toString())) {
                        messageView.setText(R.string.Passwordtip4);
                        messageLayout.setVisibility(View.VISIBLE);
                    } else {
                        messageLayout.setVisibility(View.GONE);
                        if (!newPasswordEdit.getText().toString().equals(confirmPasswordEdit.getText().toString())) {
                            messageView.setText(R.string.Passwordtip2);
                            messageLayout.setVisibility(View.VISIBLE);
                        } else {
                            messageLayout.setVisibility(View.GONE);
                            // The allowed length is 6 to 16 characters inclusive. A 5-character
                            // password fails, and both 6 and 16 characters pass.
                            if (newPasswordEdit.getText().toString().length() < 6
                                    || newPasswordEdit.getText().toString().length() > 16) {
                                messageView.setText(R.string.Passwordtip1);
                                messageLayout.setVisibility(View.VISIBLE);
                            } else {
                                messageLayout.setVisibility(View.GONE);
                            }
                            // The code only reaches here once the passwords match. The bar is GONE
                            // only if the length check also passed, so visibility alone decides
                            // whether the request is sent.
                            if (messageLayout.getVisibility() == View.GONE) {
                                // Encoding keeps characters such as & or = in a password from
                                // breaking the parameter string. For example, a&b is sent as
                                // a%26b.
                                String params = "method=2001&sOldPassword="
                                        + Uri.encode(oldPasswordEdit.getText().toString()) + "&sNewPassword="
                                        + Uri.encode(newPasswordEdit.getText().toString());
                                // This screen calls requestCached with the base context, not
                                // submitRequest. No loading dialog is shown while it runs.
                                RequestWorker.getInstance().requestCached("2001", ChangePWDAty.this.getBaseContext(),
                                        params, true, new ResultCallback() {

                                            @Override
                                            protected void onResult(Object data) {
                                                try {
                                                    JSONObject response = (JSONObject) data;
                                                    // A null response, or a Result of false, shows
                                                    // Save_Error, with ":" and the server Message added
                                                    // when a response exists. A missing Message key
                                                    // throws, and then only Save_Error is shown.
                                                    if (response != null && response.getBoolean("Result")) {
                                                        // 保存新密码
                                                        SharedPreferences.Editor editor = ChangePWDAty.this.getPrefs().edit();
                                                        // The saved password is read from the input field
                                                        // when the response arrives and is stored under the
                                                        // "password" key in the base activity's preferences.
                                                        editor.putString("password", newPasswordEdit.getText().toString());
                                                        // commit writes the value synchronously, so it is
                                                        // stored before finish closes the screen.
                                                        editor.commit();
                                                        showToastRes(R.string.Save_Success);
                                                        finish();
                                                    } else {
                                                        showToast(getResources().getString(R.string.Save_Error)
                                                                + (response != null ? ":" + response.getString("Message") : ""));
                                                    }
                                                } catch (JSONException e) {
                                                    e.printStackTrace();
                                                    showToast(getResources().getString(R.string.Save_Error));
                                                }
                                            }

                                            @Override
                                            protected void onError(String errMsg) {
                                                super.onError(errMsg);
                                                showToast(errMsg);
                                            }
                                        });
                            }
                        }
                    }
                }
            }
        }
    };

    /**
     * 初始化页面
     */
    private void initViews() {
        // 提交按钮
        okButton = (Button) findViewById(R.id.btnOK);
        okButton.setOnClickListener(clickListener);
        // 返回按妞
        backButton = (ImageView) findViewById(R.id.imgBack);
        backButton.setOnClickListener(clickListener);
        // 顶部标题
        titleView = (TextView) findViewById(R.id.txtTitle);
        titleView.setText(R.string.Editpassword);
        customerIdView = (TextView) findViewById(R.id.txtKHBH);
        // 设置客户编号
        customerIdView.setText(String.valueOf(getCustomerId()));
        // 提示信息
        messageView = (TextView) findViewById(R.id.txtMSG);
        // 提示信息条
        messageLayout = (LinearLayout) findViewById(R.id.lineMSG);
        // 旧密码输入框
        oldPasswordEdit = (EditText) findViewById(R.id.edtoldpassword);
        // 新密码输入框
        newPasswordEdit = (EditText) findViewById(R.id.edtnewpassword);
        // 确认密码输入框
        confirmPasswordEdit = (EditText) findViewById(R.id.edtsurenewpassword);
        newPasswordEdit.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void afterTextChanged(Editable s) {
                // This uses the same 6 to 16 range as the submit check. A length in range hides
                // the bar, which also clears any other message on it, such as a mismatch.
                if (s.toString().length() < 6 || s.toString().length() > 16) {
                    messageView.setText(R.string.Passwordtip1);
                    messageLayout.setVisibility(View.VISIBLE);
                } else {
                    messageLayout.setVisibility(View.GONE);
                }
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ThemeUtil.applyTheme(this);
        setContentView(R.layout.aty_changepwd);
        initViews();
    }

}
