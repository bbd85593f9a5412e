/*
 * The second step of password recovery. It reads the loginid and mobile passed by the first step
 * and collects the new password twice plus the dynamic code. These are submitted as request 1104.
 * The confirm button is enabled only while all three fields have non-blank text. On click, length
 * and match are checked before any request is sent. Success opens the login screen; failure shows
 * the server Message or a generic error.
 */
package cn.lanroren.gsjk.sys;

import android.content.Intent;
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
import cn.lanroren.base.view.dialog.LoadingDialog;
import cn.lanroren.gsjk.R;
import cn.lanroren.gsjk.base.BaseActivity;
import cn.lanroren.gsjk.base.Constants;
import cn.lanroren.gsjk.util.ThemeUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 输入新密码和验证码
 *
 */
public class FindPwd2Aty extends BaseActivity {

	private ImageView backImage;
	private TextView titleView;
	private EditText newPasswordEdit;
	private EditText confirmPasswordEdit;
	private EditText dynamicCodeEdit;
	private Button confirmButton;
	
	/**
	 * Set from the intent in onCreate and sent unchanged as sLoginID and sUserName.
	 */
	private String loginId,mobile;
	
	View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if(v.getId()==R.id.imgBack){
				//返回
				finish();				
			}else if(v.getId()==R.id.btnQD){
				//重置密码
				if(newPasswordEdit.getText().toString().trim().length()>=6 && newPasswordEdit.getText().toString().trim().length()<17){
					// Reached only when the trimmed new password is 6 to 16 characters: 5 fails,
					// 16 passes, 17 fails. The match test compares the untrimmed texts, so a
					// trailing space in only one field makes it fail.
					if(newPasswordEdit.getText().toString().equals(confirmPasswordEdit.getText().toString())){
						LoadingDialog.showProgressDialog(FindPwd2Aty.this, R.drawable.progress_circular, getResources().getString(R.string.Dealing));
						// URL-encoding keeps characters such as & or = inside their values. The
						// new password is taken from the confirm field, which equals the new one
						// at this point.
						String body = "method=1104&sLoginID="+loginId+
								"&sUserName="+mobile+
								"&sDynamicPassword="+Uri.encode(dynamicCodeEdit.getText().toString())+		
								"&sNewPassword="+Uri.encode(confirmPasswordEdit.getText().toString())+		
								"&format="+ Constants.format;				
						RequestWorker.getInstance().submitRequest("1104", FindPwd2Aty.this, body, null, true, new ResultCallback() {
							@Override
							protected void onResult(Object result) {
								try {
									// Dismissed before anything else, so the dialog closes on
									// every branch, including a JSON error.
									LoadingDialog.dismissDialog(FindPwd2Aty.this);
									JSONObject json= (JSONObject) result;
									if(json!=null){						
										if(json.getBoolean("Result")){														
											// The login screen opens on top; this screen is not
											// finished here.
											openActivity(LoginAty.class);									
										}else{
											showToast(json.getString("Message"));
										}
									}else{						
										showToastRes(R.string.Deal_Error);
									}										
								} catch (JSONException e) {
									showToastRes(R.string.Deal_Error);
								}
							}										
							@Override
							protected void onError(String err) {
								LoadingDialog.dismissDialog(FindPwd2Aty.this);
								showToast(err);
							}
						});								
					}else{
						showToastRes(R.string.Message_Password);
					}
				}
				else{
					// Shown when the trimmed length falls outside 6 to 16.
					showToastRes(R.string.Passwordtip1);
				}
			}
		}			
	};
	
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
			// All three fields must contain non-space text; this one watcher instance is attached
			// to each of them in onCreate.
			if (!TextUtils.isEmpty(newPasswordEdit.getText().toString().trim())&&
				!TextUtils.isEmpty(confirmPasswordEdit.getText().toString().trim())&&	
				!TextUtils.isEmpty(dynamicCodeEdit.getText().toString().trim()))  {			
				confirmButton.setEnabled(true);
			} else {
				confirmButton.setEnabled(false);
			}			
		}		
    };
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ThemeUtil.applyTheme(this);
		setContentView(R.layout.aty_findpwd2);
		//获取参数
		Intent intent=this.getIntent();	
		// Keys match those FindPwd1Aty puts in its intent; a missing extra yields null.
		this.loginId =intent.getStringExtra("loginid");
		this.mobile=intent.getStringExtra("mobile");
		backImage = (ImageView)findViewById(R.id.imgBack);
		backImage.setOnClickListener(clickListener);
		titleView = (TextView)findViewById(R.id.txtTitle);
		titleView.setText(R.string.FindPWD);
		newPasswordEdit = (EditText) findViewById(R.id.etPassword1);
		newPasswordEdit.addTextChangedListener(textWatcher);
		confirmPasswordEdit = (EditText) findViewById(R.id.etPassword2);
		confirmPasswordEdit.addTextChangedListener(textWatcher);
		dynamicCodeEdit = (EditText) findViewById(R.id.etYZM);
		dynamicCodeEdit.addTextChangedListener(textWatcher);
		confirmButton = (Button) findViewById(R.id.btnQD);
		confirmButton.setOnClickListener(clickListener);
		
	}
	
}
