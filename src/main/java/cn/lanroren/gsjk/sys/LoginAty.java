/*
 * Login screen offering account-and-password login plus WeChat and QQ authorization. One text
 * watcher keeps the login button enabled only while both fields are non-empty, and one click
 * listener dispatches by view id. Password login chains requests: method 1000 returns an authcode
 * and login id, the password is hashed with them and sent to method 1101, and on success the
 * session and profile are committed to shared preferences, a method 3021 request for height and
 * weight is started, and MainAty opens while this screen finishes. A loading dialog covers the
 * first two requests and is dismissed on each handled outcome.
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
import android.widget.TextView;

import cn.lanroren.base.net.RequestWorker;
import cn.lanroren.base.net.ResultCallback;
import cn.lanroren.base.util.DateUtils;
import cn.lanroren.base.util.DensityUtil;
import cn.lanroren.base.util.HashUtils;
import cn.lanroren.base.view.dialog.LoadingDialog;
import cn.lanroren.gsjk.R;
import cn.lanroren.gsjk.base.AppKeys;
import cn.lanroren.gsjk.base.BaseActivity;
import cn.lanroren.gsjk.base.Constants;
import cn.lanroren.gsjk.util.ThemeUtil;
import cn.lanroren.gsjk.util.ThirdPartyLogin;
import cn.lanroren.share.ShareConstants;
import cn.lanroren.share.ShareUtils;
import cn.lanroren.share.auth.WeChatAuthHelper;

import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 登陆页面
 *
 */
public class LoginAty extends BaseActivity {
    private Button loginButton;
    private EditText userNameEdit, pwdEdit;
    private TextView titleText, findPwdText, newCustomerText;
    private ImageView backImage;

    /**
     * 登录信息的输入框watcher，如果满足条件，登陆按钮高亮
     */
    TextWatcher inputWatcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                                  int count) {

        }

        @Override
        public void beforeTextChanged(CharSequence s, int start,
                                      int count, int after) {

        }

        @Override
        public void afterTextChanged(Editable s) {

            // Both fields are checked whatever changed, since one watcher is attached to both; a
            // name "a" with an empty password keeps the button disabled. Only length is tested, so
            // spaces count as input.
            if (userNameEdit.getText().toString().length() > 0 && pwdEdit.getText().length() > 0) {
                loginButton.setEnabled(true);
            } else {
                loginButton.setEnabled(false);
            }

        }
    };
    /**
     * 点击监听事件：
     * 1.登陆按钮调用登陆接口
     * 2.忘记登陆密码按钮进入找回密码页面
     * 3.进入新用户注册
     * 4.微信、QQ登录
     */
    View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {

            // One listener serves five views, so the id decides the action; a click from any other
            // view does nothing.
            if (view.getId() == R.id.btnlogin) {
                final String userName = userNameEdit.getText().toString();
                final String password = pwdEdit.getText().toString();
                // The same Empty_Username toast is shown whether the name, the password or both
                // are empty.
                if (!TextUtils.isEmpty(userName) && !TextUtils.isEmpty(password)) {
                    //显示loading
                    LoadingDialog.showProgressDialog(LoginAty.this, R.drawable.progress_circular, getResources().getString(R.string.Logining));
                    //调用登录接口，获得authcode等登录密钥
                    RequestWorker.getInstance().submitRequest("1000", LoginAty.this,
                            "method=1000&sOrgSN=" + AppKeys.appKey + "&format=" + Constants.format, null, true, new ResultCallback() {
                                @Override
                                protected void onResult(Object result) {

                                    try {

                                        if (result != null) {
                                            JSONObject jsonObject = (JSONObject) result;
                                            boolean bResult = jsonObject.getBoolean("Result");
                                            if (bResult) {

                                                // Both values come from this step-one response and
                                                // feed the hash and request of step two.
                                                final String authCode = jsonObject.getString("authcode");
                                                final String loginID = jsonObject.getString("loginid");
                                                // The plain password never enters the request: pwd1
                                                // is its SHA-1 hex, then pwd is the SHA-1 hex of
                                                // authCode + appSecret + pwd1, with any "-" removed
                                                // from both. For an authcode "A1" the hashed input
                                                // is "A1", then the secret, then pwd1, so the sent
                                                // value changes whenever the authcode does.
                                                final String pwd1 = HashUtils.sha1Hex(password);
                                                final String pwd = HashUtils.sha1Hex(authCode + AppKeys.appSecret + pwd1.replace("-", "")).replace("-", "");
                                                //调用登陆接口
                                                RequestWorker.getInstance().submitRequest("1101", LoginAty.this, "method=1101"
                                                        + "&sLoginID=" + loginID
                                                        + "&iVer=2"
                                                        + "&sSBXH=" + DensityUtil.getDeviceModel()
                                                        + "&sSBTZ=" + HashUtils.sha1Hex(DensityUtil.getDeviceId(LoginAty.this))
                                                        + "&sUserName=" + Uri.encode(userName)
                                                        + "&sPassword=" + pwd
                                                        + "&format=" + Constants.format, null, true, new ResultCallback() {

                                                    @Override
                                                    protected void onResult(Object result) {
                                                        //取消loading
                                                        LoadingDialog.dismissDialog(LoginAty.this);
                                                        // A null result or a JSON error shows Error_Deal and
                                                        // leaves the user on this screen to retry.
                                                        try {

                                                            if (result != null) {
                                                                JSONObject jsonObject = (JSONObject) result;
                                                                boolean bResult = jsonObject.getBoolean("Result");
                                                                if (bResult) {
                                                                    SharedPreferences prefs = getPrefs();
                                                                    final SharedPreferences.Editor editor = prefs.edit();

                                                                    editor.putString("guid", jsonObject.getString("guid"));//保存guid（登陆密钥）
                                                                    editor.putString("name", jsonObject.getString("name"));//保存用户名称
                                                                    editor.putString("nickname", jsonObject.getString("nickname"));
                                                                    editor.putInt("khbh", jsonObject.getInt("customerid"));//保存客户编号
                                                                    editor.putInt("khxb", jsonObject.getInt("sex"));//保存客户性别
                                                                    editor.putInt("age", DateUtils.getAge(jsonObject.getString("birthdate")));//保存客户年龄
                                                                    editor.putString("photo", jsonObject.getString("photo"));//保存用户图像

                                                                    // The server's "exptime" is a number of seconds from
                                                                    // now, stored as an absolute time; 3600 returned at
                                                                    // 10:00:00 stores the milliseconds for 11:00:00,
                                                                    // which LoadingAty compares with the current time.
                                                                    Calendar calendar = Calendar.getInstance();
                                                                    calendar.add(Calendar.SECOND, jsonObject.getInt("exptime"));
                                                                    editor.putLong("exptime", calendar.getTimeInMillis());//保存guid过期时间
                                                                    // commit writes synchronously, so the guid and
                                                                    // expiry are on disk before MainAty opens.
                                                                    editor.commit();


                                                                    // Clearing the fields also fires the watcher, which
                                                                    // disables the login button.
                                                                    userNameEdit.setText("");
                                                                    pwdEdit.setText("");

                                                                    // Nothing waits on this request, and it defines no
                                                                    // onError of its own. On success its callback reuses
                                                                    // the editor from above and commits height and
                                                                    // weight as a second write, after navigation may
                                                                    // already have happened; a JSON error is only
                                                                    // logged.
                                                                    RequestWorker.getInstance().submitRequest("3021", LoginAty.this, "method=3021", null, true, new ResultCallback() {
                                                                        @Override
                                                                        protected void onResult(Object result) {
                                                                            try {

                                                                                JSONObject jsonObject = (JSONObject) result;

                                                                                if (jsonObject != null && jsonObject.getBoolean("Result")) {

                                                                                    editor.putFloat("height", (float) jsonObject.getDouble("height"));
                                                                                    editor.putFloat("weight", (float) jsonObject.getDouble("weight"));

                                                                                    editor.commit();

                                                                                }

                                                                            } catch (JSONException e) {
                                                                                e.printStackTrace();
                                                                            }
                                                                        }
                                                                    });

                                                                    // Navigation does not wait for the 3021 response.
                                                                    LoginAty.this.openActivity(MainAty.class);
                                                                    LoginAty.this.finish();
                                                                } else {
                                                                    // A rejected login shows the server's Message text
                                                                    // and keeps the entered values so the user can
                                                                    // correct them.
                                                                    showToast(jsonObject.getString("Message"));
                                                                }
                                                            } else {
                                                                showToastRes(R.string.Error_Deal);
                                                            }
                                                        } catch (JSONException e) {
                                                            showToastRes(R.string.Error_Deal);
                                                        }
                                                    }


                                                    @Override
                                                    protected void onError(String errorMsg) {
                                                        // The dialog is dismissed before the error text is
                                                        // shown, matching every other exit of this chain.
                                                        LoadingDialog.dismissDialog(LoginAty.this);
                                                        showToast(errorMsg);
                                                    }
                                                });
                                            } else {
                                                // Step one was rejected; the loading dialog shown
                                                // before step one must be closed here because step
                                                // two never starts.
                                                LoadingDialog.dismissDialog(LoginAty.this);
                                                showToast(jsonObject.getString("Message"));
                                            }
                                        } else {
                                            LoadingDialog.dismissDialog(LoginAty.this);
                                            showToastRes(R.string.Error_Deal);
                                        }

                                    } catch (JSONException e) {
                                        LoadingDialog.dismissDialog(LoginAty.this);
                                        showToastRes(R.string.Error_Deal);
                                    }
                                }

                                @Override
                                protected void onError(String errorMsg) {
                                    LoadingDialog.dismissDialog(LoginAty.this);
                                    showToast(errorMsg);
                                }
                            });
                } else {
                    showToastRes(R.string.Empty_Username);
                }
            } else if (view.getId() == R.id.txtFindPWD) {
                // Opened without finishing, so back returns to this login screen.
                LoginAty.this.openActivity(FindPwd1Aty.class);
            } else if (view.getId() == R.id.txtNewCustomer) {
                LoginAty.this.openActivity(RegNewUserAty.class);

            } else if (view.getId() == R.id.txtWXLogin) {
                //微信授权，授权码由WXEntryActivity接收后登录
                SendAuth.Req req = new SendAuth.Req();
                // The transaction value is built from ShareConstants.wxLoginTag through
                // ShareUtils.appendTimestamp, so the reply that arrives elsewhere can be matched
                // to this login request.
                req.scope = "snsapi_userinfo";
                req.transaction = ShareUtils.appendTimestamp(ShareConstants.wxLoginTag);
                new WeChatAuthHelper(LoginAty.this, Constants.wxAppId).wxApi.sendReq(req);
            } else if (view.getId() == R.id.txtQQLogin) {
                //QQ授权，取得token后登录
                Tencent.createInstance(Constants.qqAppId, LoginAty.this).login(LoginAty.this, "all", new IUiListener() {
                    @Override
                    public void onComplete(Object response) {
                        new ThirdPartyLogin(LoginAty.this).startThirdPartyLogin((JSONObject) response, 9);
                    }

                    @Override
                    public void onError(UiError e) {
                        showToast(e.errorDetail);
                    }

                    @Override
                    public void onCancel() {
                    }
                });
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Applied before setContentView so the theme is in place when the layout is inflated.
        ThemeUtil.applyTheme(this);
        setContentView(R.layout.aty_login);

        backImage = (ImageView) findViewById(R.id.imgBack);
        backImage.setVisibility(View.GONE);
        titleText = (TextView) findViewById(R.id.txtTitle);
        titleText.setText(R.string.Login_Title);

        // The button's initial enabled state comes from the layout; the watcher only changes it
        // after a field is edited.
        loginButton = (Button) findViewById(R.id.btnlogin);
        userNameEdit = (EditText) findViewById(R.id.etUserName);
        userNameEdit.addTextChangedListener(inputWatcher);

        pwdEdit = (EditText) findViewById(R.id.etPWD);
        pwdEdit.addTextChangedListener(inputWatcher);

        findPwdText = (TextView) findViewById(R.id.txtFindPWD);
        newCustomerText = (TextView) findViewById(R.id.txtNewCustomer);


        // The WeChat and QQ views are looked up only to attach the listener, because nothing else
        // here uses them.
        loginButton.setOnClickListener(clickListener);
        findPwdText.setOnClickListener(clickListener);
        newCustomerText.setOnClickListener(clickListener);
        findViewById(R.id.txtWXLogin).setOnClickListener(clickListener);
        findViewById(R.id.txtQQLogin).setOnClickListener(clickListener);
    }

}
