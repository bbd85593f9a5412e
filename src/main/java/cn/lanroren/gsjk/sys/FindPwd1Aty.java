/*
 * The first step of password recovery. It validates a mobile number, then chains request 1000,
 * which returns a loginid, into request 1103 with that loginid and the number. When 1103 succeeds,
 * FindPwd2Aty opens with the loginid and mobile as extras; otherwise the server Message or a
 * generic error toast is shown. A loading dialog covers both requests. It is closed on the failure
 * branches of request 1000 and when the 1103 result arrives.
 */
package cn.lanroren.gsjk.sys;

import android.content.Intent;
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
import cn.lanroren.base.util.IfidChecker;
import cn.lanroren.base.view.dialog.LoadingDialog;
import cn.lanroren.gsjk.R;
import cn.lanroren.gsjk.base.AppKeys;
import cn.lanroren.gsjk.base.BaseActivity;
import cn.lanroren.gsjk.base.Constants;
import cn.lanroren.gsjk.util.ThemeUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 查找密码页面
 *
 */
public class FindPwd1Aty extends BaseActivity {

	ImageView backImage;
	TextView titleView;
	EditText mobileEdit;
	Button yzmButton;
	
	View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if(v.getId()==R.id.imgBack){
				//返回
				finish();
			}else if(v.getId()==R.id.btnYZM){			
				//判断是否为手机号码
				if(!IfidChecker.isMobileNo(mobileEdit.getText().toString())){
					showToastRes(R.string.Message_Mobile);
					return;
				}
				//获取loginid
				LoadingDialog.showProgressDialog(FindPwd1Aty.this, R.drawable.progress_circular, getResources().getString(R.string.Dealing));
				// Same handshake request as the bind screen; its loginid is captured as final so
				// the nested 1103 callback and the next screen can use it.
				String body = "method=1000&sOrgSN="+ AppKeys.appKey+"&format=" + Constants.format;				        
				RequestWorker.getInstance().submitRequest("1000", FindPwd1Aty.this, body, null, true, new ResultCallback() {
					@Override
					protected void onResult(Object result) {
						try {
							JSONObject json= (JSONObject) result;
							// A null result and a Result of false both fall to the else branch,
							// which closes the dialog and shows Deal_Error.
							if(json!=null&&json.getBoolean("Result")){								
								final String loginid=json.getString("loginid");
								// Here the format is written as the literal json rather than taken
								// from Constants.format.
								String body = "method=1103&sLoginID="+loginid+"&sUserName="+ mobileEdit.getText().toString()+ "&format=json";
								//请求发送修改密码的动态口令
								RequestWorker.getInstance().submitRequest("1103", FindPwd1Aty.this, body, null, true, new ResultCallback() {
									@Override
									protected void onResult(Object result) {
										// Closed before any branch, so the dialog ends whether
										// 1103 succeeds, fails or returns null.
										LoadingDialog.dismissDialog(FindPwd1Aty.this);
										try {
											JSONObject json= (JSONObject) result;
											if(json!=null){	
												if(json.getBoolean("Result")){
													// FindPwd2Aty reads these extras by the keys loginid
													// and mobile; this screen is not finished and stays
													// beneath it.
													Intent intent=new Intent(FindPwd1Aty.this,FindPwd2Aty.class);
													intent.putExtra("loginid", loginid);
													intent.putExtra("mobile", mobileEdit.getText().toString());
													startActivity(intent);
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
								});		
							}else{
								LoadingDialog.dismissDialog(FindPwd1Aty.this);
								showToastRes(R.string.Deal_Error);
							}
						} catch (JSONException e) {
							e.printStackTrace();
							LoadingDialog.dismissDialog(FindPwd1Aty.this);
							showToastRes(R.string.Deal_Error);
						}
					}
					@Override
					protected void onError(String err) {
						LoadingDialog.dismissDialog(FindPwd1Aty.this);
						showToast(err);
					}
				});
			} 
		}			
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ThemeUtil.applyTheme(this);
		setContentView(R.layout.aty_findpwd1);
		backImage = (ImageView)findViewById(R.id.imgBack);
		backImage.setOnClickListener(clickListener);
		titleView = (TextView)findViewById(R.id.txtTitle);
		titleView.setText(R.string.FindPWD);
		yzmButton = (Button)findViewById(R.id.btnYZM);
		yzmButton.setOnClickListener(clickListener);
		mobileEdit = (EditText) findViewById(R.id.etMobile);
		mobileEdit.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				// Trimmed, so input made only of spaces keeps the button disabled; whether the
				// text is a valid mobile number is checked only on click.
				if (TextUtils.isEmpty(s.toString().trim())) {
					yzmButton.setEnabled(false);						
				} else {
					yzmButton.setEnabled(true);						
				}
			}
		});
	}
	
}
