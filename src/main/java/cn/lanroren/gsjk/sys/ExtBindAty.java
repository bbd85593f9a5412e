/*
 * Links an external account to an existing username and password. The external account is
 * described by token and user-info JSON passed in the launching intent. Pressing bind runs three
 * chained requests. Request 1000 returns an authcode and loginid, request 1101 logs in with a
 * salted password hash and returns the guid and profile, and request 2002 submits the external
 * token fields under that guid. Each request is started only from the success branch of the one
 * before it, under one loading dialog shown at the start. On final success the profile is saved to
 * preferences, push starts and the main screen opens.
 */
package cn.lanroren.gsjk.sys;

import android.content.Intent;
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
import cn.lanroren.base.notification.bd.PushController;
import cn.lanroren.base.util.HashUtils;
import cn.lanroren.base.util.DensityUtil;
import cn.lanroren.base.view.dialog.LoadingDialog;
import cn.lanroren.gsjk.R;
import cn.lanroren.gsjk.base.AppKeys;
import cn.lanroren.gsjk.base.BaseActivity;
import cn.lanroren.gsjk.base.Constants;
import cn.lanroren.gsjk.util.ThemeUtil;

import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 第三方帐号绑定
 */
public class ExtBindAty extends BaseActivity {

	private ImageView backImage;
	private TextView titleView;
	private Button bindButton;
	private EditText userNameEdit;
	private EditText passwordEdit;
	/**
	 * Read from the YZLB extra, defaulting to 0; it selects which field set submitExtBind sends,
	 * and only 8 and 9 build a body.
	 */
	private int loginType;
	private Intent intent;
	/**
	 * Parsed from the TokenJson and UserInfoJson extras in onCreate and read only in
	 * submitExtBind.
	 */
	private JSONObject tokenJson,userInfoJson;
	
	TextWatcher textWatcher = new TextWatcher(){		
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,int after) {
		}
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {						
		}
		@SuppressWarnings("deprecation")
		@Override
		public void afterTextChanged(Editable s) {
			// Bind is enabled only while both fields are non-empty; the same watcher sits on both
			// fields, so editing either one re-evaluates it.
			if (userNameEdit.getText().toString().length() > 0 &&passwordEdit.getText().length() > 0)  {		
				bindButton.setEnabled(true);
			} else {
				bindButton.setEnabled(false);
			}			
		}		
    };
    
	private View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if(v.getId()==R.id.btnBind){
				//绑定账户				
				String username = userNameEdit.getText().toString();
				String passWord = passwordEdit.getText().toString();
				// Checks again at click time, independent of the watcher, because the button's
				// state before any edit comes from the layout.
				if (TextUtils.isEmpty(username) || TextUtils.isEmpty(passWord)) {					
					showToastRes(R.string.Empty_Username);
					return;
				}
				startBinding();
			}else if(v.getId()==R.id.imgBack){			
				finish();					
			}
		}			
	};
	
	//启动绑定
	private void startBinding(){
		// This dialog stays up across all three requests; later callbacks decide when to dismiss
		// it.
		LoadingDialog.showProgressDialog(this, R.drawable.progress_circular, "正在绑定。。。");
		String body = "method=1000&sOrgSN="+ AppKeys.appKey+"&format=" + Constants.format;
        RequestWorker.getInstance().submitRequest("1000", this, body, null, true, new ResultCallback() {
            @Override
            protected void onResult(Object result) {
            	// A null result only closes the dialog, with no message shown.
            	if(result == null){
            		LoadingDialog.dismissDialog(ExtBindAty.this);
            	}
            	if(result != null){
                	try {
						JSONObject json = (JSONObject) result;				
						if(json.getBoolean("Result")){
							String authcode =json.getString("authcode");
							String loginid=json.getString("loginid");
						    // The password hash is built in steps: SHA-1 of the typed password,
						    // then SHA-1 of authcode + appSecret + that hash with any '-' removed,
						    // then any '-' removed again. Only this result goes into sPassword.
						    String pwd = HashUtils.sha1Hex(passwordEdit.getText().toString());
		                    pwd = HashUtils.sha1Hex(authcode+ AppKeys.appSecret + pwd.replace("-", ""));
		                    pwd =pwd.replace("-", "");
		                    // The username goes through Uri.encode so characters such as & or =
		                    // cannot split the form body; the device id is sent only as its SHA-1.
		                    String body = "method=1101&sLoginID="+loginid+"&iVer=2&sSBXH="+DensityUtil.getDeviceModel()+"&sSBTZ="+
		                       HashUtils.sha1Hex(DensityUtil.getDeviceId(ExtBindAty.this))+"&sUserName="+Uri.encode(userNameEdit.getText().toString())+
		                       "&sPassword="+pwd+"&format="+ Constants.format;
		                    postBindRequest(body);
						}else{
							LoadingDialog.dismissDialog(ExtBindAty.this);
						}
					} catch (JSONException e) {					
						e.printStackTrace();
					}                    
            	}
            }
            @Override
            protected void onError(String err) {
            	LoadingDialog.dismissDialog(ExtBindAty.this);
            	showToast(err);
            }
        });
	}
	
	private void postBindRequest(String body){        
        RequestWorker.getInstance().submitRequest("1101", this, body, null, true, new ResultCallback() {
            @Override
            protected void onResult(Object result) {
            	if(result != null){
                	try {
						JSONObject json = (JSONObject) result;		
						// The whole login response is passed on because submitExtBind needs its
						// guid and later stores its profile fields.
						if(json.getBoolean("Result")){
							submitExtBind(json);
						}else{
							//绑定失败
							LoadingDialog.dismissDialog(ExtBindAty.this);
							showToast(json.getString("Message"));
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
                }
            }
            @Override
            protected void onError(String err) {
            	LoadingDialog.dismissDialog(ExtBindAty.this);
            	showToast(err);
            }
        });
	}
	//提交第三方帐号绑定  
	private void submitExtBind(final JSONObject json) throws JSONException{
		String body ="";
		switch(loginType){
        case 8:
        	body = "guid="+json.getString("guid")+"&method=2002&iYZLB="+loginType+
                "&nickname="+Uri.encode(userInfoJson.getString("nickname"))+
                "&openid="+this.tokenJson.getString("openid")+
                "&access_token="+this.tokenJson.getString("access_token")+
                "&scope="+this.tokenJson.getString("scope") +
                "&expires_in="+this.tokenJson.getString("expires_in")+
                "&refresh_token="+this.tokenJson.getString("refresh_token")+
                "&unionid="+userInfoJson.getString("unionid");                     
            break;
        case 9:
            body = "guid="+json.getString("guid")+"&method=2002&iYZLB="+loginType+
                "&nickname="+Uri.encode(userInfoJson.getString("nickname"))+
                "&openid="+this.tokenJson.getString("openid")+
                "&access_token="+this.tokenJson.getString("access_token")+                	
                "&expires_in="+this.tokenJson.getString("expires_in");                     
             break;
        }
		RequestWorker.getInstance().submitRequest("2002", this, body, null, true, new ResultCallback() {
            @Override
            protected void onResult(Object result) {
            	// Dismissed before the result is inspected, so the dialog closes whatever the
            	// response.
            	LoadingDialog.dismissDialog(ExtBindAty.this);            
            	if(result != null){
                	try {
						JSONObject response = (JSONObject) result;					
						if(response.getBoolean("Result")){
							SharedPreferences.Editor editor = getPrefs().edit();
							editor.putString("guid", json.getString("guid"));
		                    editor.putString("name", json.getString("name"));
		                    editor.putString("nickname", json.getString("nickname"));
		                    editor.putInt("khbh",  json.getInt("customerid"));
		                    editor.putString("password", passwordEdit.getText().toString());
		                    editor.putInt("khxb", json.getInt("sex"));
		                    editor.putString("photo", json.getString("photo"));
		                    // exptime is a lifetime in seconds converted to an absolute time: if
		                    // it is 3600, the stored value is the current time in milliseconds
		                    // plus 3,600,000.
		                    Calendar calendar = Calendar.getInstance();
		                    calendar.add(Calendar.SECOND, json.getInt("exptime"));
		                    editor.putLong("exptime",calendar.getTimeInMillis());		                    
		                    // commit writes synchronously, so the values are persisted before push
		                    // starts and the main screen opens.
		                    editor.commit();
		                    PushController.startPush(ExtBindAty.this);
		                    openActivity(MainAty.class);
		                    // Finishing removes the bind screen, so going back from the main
		                    // screen does not return here.
		                    finish();
						}else{
							//绑定失败
							showToast(response.getString("Message"));
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
                }
            }
            @Override
            protected void onError(String err) {
            	LoadingDialog.dismissDialog(ExtBindAty.this);
            	showToast(err);
            }
        });
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ThemeUtil.applyTheme(this);
		setContentView(R.layout.aty_extbind);				
		intent = this.getIntent();
		if(intent != null){
			this.loginType = intent.getIntExtra("YZLB", 0);
			// A JSONException from either parse skips the rest of the block, so if tokenJson
			// fails, userInfoJson is never parsed and stays null.
			try {
				this.tokenJson = new JSONObject(intent.getStringExtra("TokenJson"));
				this.userInfoJson = new JSONObject(intent.getStringExtra("UserInfoJson"));
			} catch (JSONException e) {
				e.printStackTrace();
			}					
		}
		backImage = (ImageView)findViewById(R.id.imgBack);
		backImage.setOnClickListener(clickListener);
		titleView = (TextView)findViewById(R.id.txtTitle);
		titleView.setText(R.string.Bind_Account);
		bindButton = (Button)findViewById(R.id.btnBind);
		bindButton.setOnClickListener(clickListener);
		userNameEdit=(EditText)findViewById(R.id.etUserName);
		// Both edits share one watcher, so the bind button tracks their combined state.
		userNameEdit.addTextChangedListener(textWatcher);
		passwordEdit=(EditText)findViewById(R.id.etPWD);
		passwordEdit.addTextChangedListener(textWatcher);
	}
	
}
