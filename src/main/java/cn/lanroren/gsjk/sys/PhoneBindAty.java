/*
 * Lets the user bind a phone number to the account or remove the current binding. onCreate reads
 * BindPhoneNum from the launching intent before initViews, which uses it to decide whether the
 * unbind button shows. Requesting a code checks the number, sends request 2004 and, on success,
 * locks the phone field and the code button while a 60-second CodeCountDownTimer runs. The text
 * watcher enables the buttons only while the phone field holds 11 characters. Binding sends
 * request 2005 with the number and the code, and both binding and unbinding open
 * AccountSecurityAty on success.
 */
package cn.lanroren.gsjk.sys;

import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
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
import cn.lanroren.base.view.dialog.ConfirmDialog;
import cn.lanroren.base.view.dialog.LoadingDialog;
import cn.lanroren.gsjk.R;
import cn.lanroren.gsjk.base.BaseActivity;
import cn.lanroren.gsjk.util.ThemeUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 点击绑定手机时，实现绑定手机的功能
 * 
 */

public class PhoneBindAty extends BaseActivity {

	private ImageView backButton;		//标题栏返回按钮
	private ImageView unbindButton;		//解除绑定按钮
	private TextView titleText;			//标题栏文本(Header)
	private TextView bindDescText;		//绑定手机文本描述
	private TextView customerIdText;	//客户编号文本框
	private EditText phoneEdit;			//电话号码编辑框
	private EditText codeEdit;			//验证码编辑框
	private Button bindButton;			//绑定按钮
	private Button getCodeButton;		//获取验证码按钮

	private Intent intent;
	/**
	 * This is read once in onCreate, before initViews. A non-empty number shows the unbind button
	 * and the bound description; null or "" (no phone bound) does not.
	 */
	private String bindPhoneNum=null;	//判断是否已绑定手机号码

	/**
	 * A fresh timer is created on each successful code request; because the button and the phone
	 * field stay disabled while it runs, a second one cannot start before the first finishes.
	 */
	private CodeCountDownTimer countDownTimer;//发送短信时间控制器
	
	/* 点击事件 */
	private View.OnClickListener clickListener=new View.OnClickListener(){
		
		@Override
		public void onClick(View v) {
			
			//返回按钮
			if(v.getId()==R.id.imgBack){
				finish();
			}
			//解除绑定按钮
			else if(v.getId()==R.id.imgOpe){

				// Only onConfirm acts; cancelling leaves the binding unchanged.
				LoadingDialog.showConfirmDialog(PhoneBindAty.this, R.drawable.ic_launcher, "提示",
						"是否确定解除手机绑定？", false, true, true, new ConfirmDialog.ConfirmListener() {

					@Override
					public void onConfirm() {
						unbindPhone();
					}

					@Override
					public void onCancel() {

					}
				});
			}
			//发送短信验证码按钮
			else if(v.getId()==R.id.btnGetYZM){

				String phoneNum=String.valueOf(phoneEdit.getText());

				// Only the code request checks the number with IfidChecker.isMobileNo; a failing
				// number shows Message_Mobile and sends nothing.
				if(IfidChecker.isMobileNo(phoneNum)){
					
					String sparameter="method=2004&&sNewMobileNo="+phoneEdit.getText().toString();					
					RequestWorker.getInstance().submitRequest("2004", getBaseContext(), sparameter, null, true, new ResultCallback() {

                        @Override
                        protected void onResult(Object result) {

                            try {
								
								JSONObject json=(JSONObject) result;
								
								// A null result falls to the last branch with only the error text,
								// while a false Result appends the server's Message after a colon;
								// the bind and unbind callbacks follow the same pattern.
								if(json!=null && json.getBoolean("Result")){	
									
									getCodeButton.setEnabled(false);//发送短信，验证码按钮转灰
									phoneEdit.setEnabled(false);	//电话号码输入框不可编辑
									
							        // 60000 ms with a 1000 ms step gives about one onTick per
							        // second, each rewriting the button label with the seconds
							        // left, until onFinish restores it.
							        countDownTimer =new CodeCountDownTimer(60000, 1000);//60 秒
							        countDownTimer.start();

								} else if(json!=null){
									showToast(getResources().getString(R.string.Obtain_Error)+":"+json.optString("Message"));
								} else {
									showToast(getResources().getString(R.string.Obtain_Error));
								}
							} catch (JSONException e) {
								e.printStackTrace();
								showToast(getResources().getString(R.string.Obtain_Error));
							}
						}
						
						@Override
						protected void onError(String error) {
							super.onError(error);

							showToast(error);
						}
					});
					
				} else {
					showToastRes(R.string.Message_Mobile);
				}
			}
			//绑定手机按钮
			else if(v.getId()==R.id.btnBind){

				// The two fields are sent as they are, without isMobileNo; what enables this
				// button is the text watcher, which requires an 11-character number and a
				// non-empty code.
				String sparameter="method=2005&&sNewMobileNo="+phoneEdit.getText().toString()+"&sCheckCode="+codeEdit.getText().toString();
				RequestWorker.getInstance().submitRequest("2005", getBaseContext(), sparameter, null, true, new ResultCallback() {

                    @Override
                    protected void onResult(Object result) {
                        try {
							
							JSONObject json=(JSONObject) result;
							
							if(json!=null && json.getBoolean("Result")){

								showToast(getResources().getString(R.string.Bind_Success));
								openActivity(AccountSecurityAty.class);

							} else if(json!=null){
								showToast(getResources().getString(R.string.Bind_Error)+":"+json.optString("Message"));
							} else {
								showToast(getResources().getString(R.string.Bind_Error));
							}
						} catch (JSONException e) {
							e.printStackTrace();
							showToast(getResources().getString(R.string.Bind_Error));
						}
					}

					@Override
					protected void onError(String error) {
						super.onError(error);

						showToast(error);
					}
				});
			}
		}
	};


    /**初始化视图界面*/
    private void initViews(){

    	backButton=(ImageView) findViewById(R.id.imgBack);
    	backButton.setOnClickListener(clickListener);

		unbindButton=(ImageView) findViewById(R.id.imgOpe);
		unbindButton.setBackgroundResource(R.drawable.img_selector_unbind);
		unbindButton.setOnClickListener(clickListener);
    	
    	titleText=(TextView) findViewById(R.id.txtTitle);
    	titleText.setText(R.string.Phonebind);
    	
    	bindDescText=(TextView) findViewById(R.id.txtIsBindDes);
		// Only the bound case changes the description; otherwise the layout's own text stays.
		if(!TextUtils.isEmpty(bindPhoneNum)){
			bindDescText.setText(R.string.Binddes);
			unbindButton.setVisibility(View.VISIBLE);
		}else{
			unbindButton.setVisibility(View.GONE);
		}

    	customerIdText=(TextView) findViewById(R.id.txtKHBH);
		customerIdText.setText(String.valueOf(getCustomerId()));
    	
    	phoneEdit=(EditText) findViewById(R.id.edtPhoneNum);
    	phoneEdit.addTextChangedListener(textWatcher);
    	
    	codeEdit=(EditText) findViewById(R.id.edtYZM);
    	codeEdit.addTextChangedListener(textWatcher);
    	
    	bindButton=(Button) findViewById(R.id.btnBind);
    	bindButton.setOnClickListener(clickListener);

    	getCodeButton=(Button) findViewById(R.id.btnGetYZM);
    	getCodeButton.setOnClickListener(clickListener);
    }

	/**
	 * 解绑手机号码
     */
	private void unbindPhone(){

		// Reuses method 2004, the same one that sends a code, with the literal text null as the
		// number and no check code.
		String sparameter="method=2004&&sNewMobileNo=null";
		RequestWorker.getInstance().submitRequest("2004", getBaseContext(), sparameter, null, true, new ResultCallback() {

			@Override
			protected void onResult(Object result) {

				try {

					JSONObject json=(JSONObject) result;

					if(json!=null && json.getBoolean("Result")){
						showToastRes(R.string.Unbind_Success);
						openActivity(AccountSecurityAty.class);
					} else if(json!=null){
						showToast(getResources().getString(R.string.Unbind_Error)+":"+json.optString("Message"));
					} else {
						showToast(getResources().getString(R.string.Unbind_Error));
					}
				} catch (JSONException e) {
					e.printStackTrace();
					showToast(getResources().getString(R.string.Unbind_Error));
				}
			}

			@Override
			protected void onError(String error) {
				super.onError(error);

				showToast(error);
			}
		});
	}
    
    /**文本变化侦听器*/
    TextWatcher textWatcher = new TextWatcher() {

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {			
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {						
		}

		@Override
		public void afterTextChanged(Editable s) {
								
			// A phone field that is empty after trimming or not exactly 11 characters long
			// disables both buttons; typing the tenth digit keeps them off, and the eleventh lets
			// the checks below run.
			if(TextUtils.isEmpty(phoneEdit.getText().toString().trim())
					|| phoneEdit.getText().toString().length()!=11){
				
				bindButton.setEnabled(false);
				getCodeButton.setEnabled(false);

			}else{
				
				// The code button comes back only when its label is exactly 5 characters; during a
				// countdown the label is the Send_YZM text followed by the seconds left, so typing
				// a code while it runs does not re-enable the button early.
				if(getCodeButton.getText().toString().length()==5)
					getCodeButton.setEnabled(true);
				// The bind button also needs a code that is not empty after trimming.
				if(!TextUtils.isEmpty(codeEdit.getText().toString().trim()))
					bindButton.setEnabled(true);
			}			
		}
	};
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
		ThemeUtil.applyTheme(this);
        setContentView(R.layout.aty_phonebind);

		intent = this.getIntent();
		bindPhoneNum = intent.getStringExtra("BindPhoneNum");
        initViews();
    }

    /**点击发送短信验证码后的倒计时*/
    class CodeCountDownTimer extends CountDownTimer {  
  
        public CodeCountDownTimer(long millisInFuture, long countDownInterval) {       
            super(millisInFuture, countDownInterval);  
        }  
  
        @Override  
        public void onFinish() {  							
        	
        	// Restores the plain label and unlocks the phone field so the user can request another
        	// code.
        	getCodeButton.setText(R.string.Send_YZM);
        	getCodeButton.setEnabled(true);
        	phoneEdit.setEnabled(true);
        }

		@Override
		public void onTick(long millisUntilFinished) {

			// Integer division drops the remainder, so 59500 ms left shows as the label followed
			// by 59.
			getCodeButton.setText(getBaseContext().getResources().getString(R.string.Send_YZM)
					+ String.valueOf(millisUntilFinished / 1000));
		}
    }    
}
