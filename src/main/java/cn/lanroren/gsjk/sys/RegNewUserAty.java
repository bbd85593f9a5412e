/*
 * Runs new-user registration: a shared text watcher enables the two buttons from the field
 * contents, and one click listener handles the back button, the agreement link, code requests and
 * registration. Getting a code chains request 1000, which returns a loginid, into request 1105
 * with the mobile number; on success it locks the mobile field and starts a 60-second countdown.
 * Registering checks the password and the optional invite code, fetches a new loginid with request
 * 1000, then sends request 1106 with the form and device fields. On success it saves the returned
 * account data to preferences and opens PersonalInfoAty, and onDestroy cancels any running
 * countdown.
 */
package cn.lanroren.gsjk.sys;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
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
import cn.lanroren.base.util.DensityUtil;
import cn.lanroren.base.util.HashUtils;
import cn.lanroren.base.util.IfidChecker;
import cn.lanroren.base.util.UrlHelper;
import cn.lanroren.base.view.dialog.ConfirmDialog;
import cn.lanroren.base.view.dialog.LoadingDialog;
import cn.lanroren.gsjk.R;
import cn.lanroren.gsjk.base.AppKeys;
import cn.lanroren.gsjk.base.BaseActivity;
import cn.lanroren.gsjk.base.Constants;
import cn.lanroren.gsjk.util.ThemeUtil;
import cn.lanroren.gsjk.web.WebViewAty;

import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 用户注册
 *
 */
public class RegNewUserAty extends BaseActivity {

	private TextView titleView; // 标题
	private TextView agreementView;
	private ImageView backImage; // 返回
	private EditText nameEdit; // 姓名
	private EditText mobileEdit; // 手机
	private EditText codeEdit; // 验证码
	private EditText inviteEdit; // 邀请码
	private EditText passwordEdit; // 密码
	private Button registerButton; // 注册
	private Button getCodeButton; // 获取验证码
	/**
	 * Set from request 1000 in the get-code flow and sent with request 1105; registration fetches
	 * its own loginid and does not read this field.
	 */
	private String loginId;
	/**
	 * Null until a code request succeeds, and replaced on each later success.
	 */
	private SendCodeTimer sendCodeTimer;
	// 倒计时类
	class SendCodeTimer extends CountDownTimer {
		
		/**
		 * The only caller passes 60000 and 1000, so the label counts down once per second for
		 * about a minute.
		 */
		public SendCodeTimer(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onFinish() {
			// 倒计时结束后
			getCodeButton.setText(R.string.Send_YZM);
			// Unlocks the number that was locked when the code was sent, so the user can correct
			// it and request again.
			mobileEdit.setEnabled(true);
			getCodeButton.setEnabled(true);
		}

		@Override
		public void onTick(long millisUntilFinished) {
			// 每隔1秒执行
			getCodeButton.setText(getBaseContext().getResources().getString(R.string.Send_YZM) + String.valueOf(millisUntilFinished / 1000));
		}
	}
	
	TextWatcher textWatcher = new TextWatcher() {

		@Override
		public void afterTextChanged(Editable arg0) {
			// 验证手机号
			if (TextUtils.isEmpty(mobileEdit.getText().toString().trim()) || mobileEdit.getText().toString().length() != 11) {
				getCodeButton.setEnabled(false);
				registerButton.setEnabled(false);
			}
			else {
				// While a countdown runs the mobile field is disabled, so typing in other fields
				// cannot re-enable the code button early.
				if (mobileEdit.isEnabled()) {
					getCodeButton.setEnabled(true);
				}
	
				// Only name, code and password are required; the invite code field has no watcher
				// and stays optional.
				if (TextUtils.isEmpty(nameEdit.getText().toString().trim()) || TextUtils.isEmpty(codeEdit.getText().toString().trim()) || TextUtils.isEmpty(passwordEdit.getText().toString().trim())) {
					registerButton.setEnabled(false);
				}
				else {
					registerButton.setEnabled(true);
				}
			}
		}

		@Override
		public void beforeTextChanged(CharSequence arg0, int arg1, int arg2,
				int arg3) {
		}

		@Override
		public void onTextChanged(CharSequence arg0, int arg1, int arg2,
				int arg3) {
		}
	};
	
	View.OnClickListener clickListener = new View.OnClickListener() {

		@Override
		public void onClick(View arg0) {
			// One listener serves all four clickable views and branches on the view id.
			if (arg0.getId() == R.id.imgBack) {
				finish();
			}
			else if (arg0.getId() == R.id.txtAgreement) {
				Intent intentAgreement = new Intent(RegNewUserAty.this, WebViewAty.class);
				// The agreement page URL is built from a fixed path and the current guid.
				intentAgreement.putExtra("url", UrlHelper.buildUrl("ORG/ZGRS/ServiceAndPrivacy.html", getGuid()));
				RegNewUserAty.this.startActivity(intentAgreement);
			}
			else if (arg0.getId() == R.id.btnGetYZM) {
				// Empty input returns early; invalid input shows the same message and skips the
				// request through the else branch.
				if (TextUtils.isEmpty(mobileEdit.getText().toString())) {
					showToastRes(R.string.Message_Mobile);
					return;
				}
				if (!IfidChecker.isMobileNo(mobileEdit.getText().toString())) {
					showToastRes(R.string.Message_Mobile);
				}
				else {
					// 获取loginid
					RequestWorker.getInstance().submitRequest("1000", RegNewUserAty.this, "method=1000&sOrgSN=" + AppKeys.appKey + "&format=" + Constants.format, null, true, new ResultCallback() {

						@Override
						protected void onResult(Object result) {
							try {
								if (result != null) {
									JSONObject jsonObject = (JSONObject) result;
									if (jsonObject.getBoolean("Result")) {
										loginId = jsonObject.getString("loginid");
										// Sent only when request 1000 reports Result true; its
										// callback closes any loading dialog before reading the
										// reply.
										RequestWorker.getInstance().submitRequest("1105", RegNewUserAty.this, "method=1105&sLoginID=" + loginId + "&sMobileNo=" + mobileEdit.getText().toString(), null, true, new ResultCallback() {

											@Override
											protected void onResult(Object result2) {
												LoadingDialog.dismissDialog(RegNewUserAty.this);
												try {
												    if (result2 != null) {
												        JSONObject jsonObjectYzm = (JSONObject) result2;
												        if (jsonObjectYzm.getBoolean("Result")) {
												            // 成功后禁用手机号输入
												            mobileEdit.setEnabled(false);
												            getCodeButton.setEnabled(false);
												            //获取验证码成功后启动定时器
												            sendCodeTimer = new SendCodeTimer(60000, 1000);
												            sendCodeTimer.start();
												        }
												        else {
												            // 弹出提示
												            LoadingDialog.showConfirmDialog(RegNewUserAty.this, R.drawable.ic_launcher, "提示", jsonObjectYzm.getString("Message"), true, true, false, new ConfirmDialog.ConfirmListener() {

												                @Override
												                public void onConfirm() {
												                    LoadingDialog.dismissDialog(RegNewUserAty.this);
												                }

												                @Override
												                public void onCancel() {
												                    LoadingDialog.dismissDialog(RegNewUserAty.this);
												                }
												            });
												        }
												    }
												    else {
												        showToastRes(R.string.Deal_Error);
												    }
												} catch (JSONException e) {
												    // A malformed reply here is only logged, and the
												    // user sees no message.
												    e.printStackTrace();
												}
											}

											@Override
											protected void onError(String error) {
												LoadingDialog.dismissDialog(RegNewUserAty.this);
												// After closing the dialog, the error is passed to
												// the base ResultCallback handling.
												super.onError(error);
											}
										});

									}
									else {
										// 弹出提示
										showToast(jsonObject.getString("Message"));
									}
								}
								else {
									showToastRes(R.string.Deal_Error);
								}
							} catch (JSONException e) {
								showToastRes(R.string.Deal_Error);
							}
						}

						@Override
						protected void onError(String error) {
							LoadingDialog.dismissDialog(RegNewUserAty.this);
							showToast(error);
						}
					});
				}
			}
			else if (arg0.getId() == R.id.btnReg) {
				// 验证密码长度
				if (passwordEdit.getText().toString().length() < 6 || passwordEdit.getText().toString().length() >= 17) {
					showToastRes(R.string.Passwordinfo);
					return;
				}
				// 判断邀请码
				if (!TextUtils.isEmpty((inviteEdit.getText().toString())) && !IfidChecker.isMobileNo(inviteEdit.getText().toString())) {
					showToastRes(R.string.YQMInfo);
					return;
				}
				// 显示加载提示
				LoadingDialog.showProgressDialog(RegNewUserAty.this, R.drawable.progress_circular, getResources().getString(R.string.Saving));
				
				// 获取loginid
				RequestWorker.getInstance().submitRequest("1000", RegNewUserAty.this, "method=1000&sOrgSN=" + AppKeys.appKey + "&format=" + Constants.format, null, true, new ResultCallback() {

					@Override
					protected void onResult(Object result) {
						if (result != null) {
							JSONObject jsonObject = (JSONObject) result;
							try {
								if (jsonObject.getBoolean("Result")) {
									String strParam = "method=1106"
											+ "&sLoginID=" + jsonObject.getString("loginid")
											+ "&sMobileNo=" + mobileEdit.getText().toString()
											+ "&sCheckCode=" + codeEdit.getText().toString()
											+ "&sSBXH=" + DensityUtil.getDeviceModel()
											+ "&sSBTZ=" + HashUtils.sha1Hex(DensityUtil.getDeviceId(RegNewUserAty.this))
											+ "&sName=" + Uri.encode(nameEdit.getText().toString())
											+ "&sPassword=" + Uri.encode(passwordEdit.getText().toString());
									if (!TextUtils.isEmpty(inviteEdit.getText().toString())) {
										strParam += "&sInviting=" + inviteEdit.getText().toString();
									}
									// Registration goes through requestCached, while the other
									// requests use submitRequest.
									RequestWorker.getInstance().requestCached("1106", RegNewUserAty.this, strParam, true, new ResultCallback() {

										@Override
										protected void onResult(Object resultInfo) {
											LoadingDialog.dismissDialog(RegNewUserAty.this);
											
											if (resultInfo != null) {
												JSONObject jsonObject = (JSONObject) resultInfo;
												try {
													if (jsonObject.getBoolean("Result")) {
														// 保存登录信息
														SharedPreferences.Editor editor = getPrefs().edit();
														try {
															editor.putString("appname", "SFUBI");
															editor.putString("guid", jsonObject.getString("guid"));
															editor.putString("name", jsonObject.getString("name"));
															editor.putInt("khbh", jsonObject.getInt("customerid"));
															editor.putString("password", passwordEdit.getText().toString());
															editor.putInt("khxb", jsonObject.getInt("sex"));
															editor.putString("photo", jsonObject.getString("photo"));
															// 取过期时间（从当前算起）秒
															Calendar calendar = Calendar.getInstance();
															// The server gives a lifetime in seconds, stored as
															// an absolute time in milliseconds: exptime 3600
															// saves now plus one hour.
															calendar.add(Calendar.SECOND, jsonObject.getInt("exptime"));
															editor.putLong("exptime", calendar.getTimeInMillis());
															// The commit happens before the next screen opens,
															// so it can read the saved values.
															editor.commit();

															showToastRes(R.string.Register_Success);
															Intent intent = new Intent(RegNewUserAty.this, PersonalInfoAty.class);
															intent.putExtra("from", "RegNewUserAty");
															intent.putExtra("name", jsonObject.getString("name"));
															RegNewUserAty.this.startActivity(intent);
															// Finishing removes the registration screen, so Back
															// from PersonalInfoAty does not return here.
															finish();
														} catch (JSONException e) {
															e.printStackTrace();
															// If a field is missing before the commit, the
															// pending edits are never committed and nothing is
															// saved.
															showToastRes(R.string.Save_Error);
														}
													}
													else {
														showToast(jsonObject.getString("Message"));
													}
												} catch (JSONException e) {
													e.printStackTrace();
													showToastRes(R.string.Save_Error);
												}
											}
											else {
												showToastRes(R.string.Save_Error);
											}
										}

										@Override
										protected void onError(String error) {
											LoadingDialog.dismissDialog(RegNewUserAty.this);
											showToast(error);
										}
									});
								}
								else {
									// The progress dialog is still showing on this branch, so it
									// must be closed here as well.
									LoadingDialog.dismissDialog(RegNewUserAty.this);
									showToast(jsonObject.getString("Message"));
								}
							} catch (JSONException e) {
								e.printStackTrace();
								LoadingDialog.dismissDialog(RegNewUserAty.this);
								showToastRes(R.string.Save_Error);
							}
						}
						else {
							LoadingDialog.dismissDialog(RegNewUserAty.this);
							showToastRes(R.string.Save_Error);
						}
					}

					@Override
					protected void onError(String error) {
						LoadingDialog.dismissDialog(RegNewUserAty.this);
						showToast(error);
					}
				});
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ThemeUtil.applyTheme(this);
		setContentView(R.layout.aty_regnewuser);
		// 标题
		titleView = (TextView) this.findViewById(R.id.txtTitle);
		titleView.setText(R.string.New_User);
		// 返回
		backImage = (ImageView) this.findViewById(R.id.imgBack);
		backImage.setOnClickListener(clickListener);
		// 姓名
		nameEdit = (EditText) this.findViewById(R.id.etName);
		nameEdit.addTextChangedListener(textWatcher);
		// 手机号码
		mobileEdit = (EditText) this.findViewById(R.id.etMobile);
		mobileEdit.addTextChangedListener(textWatcher);
		// 验证码
		codeEdit = (EditText) this.findViewById(R.id.etYZM);
		codeEdit.addTextChangedListener(textWatcher);
		// 邀请码
		inviteEdit = (EditText) this.findViewById(R.id.etYQM);
		// 密码
		passwordEdit = (EditText) this.findViewById(R.id.etPWD);
		passwordEdit.addTextChangedListener(textWatcher);

		// 注册按钮
		registerButton = (Button) this.findViewById(R.id.btnReg);
		registerButton.setOnClickListener(clickListener);

		// 获取验证码按钮
		getCodeButton = (Button) this.findViewById(R.id.btnGetYZM);
		getCodeButton.setOnClickListener(clickListener);
		
		// 用户协议
		agreementView = (TextView) this.findViewById(R.id.txtAgreement);
		agreementView.setOnClickListener(clickListener);
	}

	@Override
	protected void onDestroy() {
		// Cancelling stops the ticks and onFinish from updating views after the activity is gone.
		if (sendCodeTimer != null) {
			sendCodeTimer.cancel();
		}
		super.onDestroy();
	}

	
}
