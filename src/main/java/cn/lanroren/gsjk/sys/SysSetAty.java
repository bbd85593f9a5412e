/*
 * Builds the settings screen: rows open other settings screens, two switches write boolean
 * preferences, one row runs an update check and another logs the user out after a server call. The
 * update flow runs from a click to UpdateChecker to the updateListener callbacks, which show a
 * confirm dialog, drive progressDialog while downloading, and then install the file or offer a
 * retry. Update state is shared through preferences under versionKey, a per-day key set in
 * onResume, and refreshUpdateState redraws the update row from it. The logout flow clears stored
 * user data, stops push and the step service, clears the cache, then closes the app and opens the
 * login screen.
 */
package cn.lanroren.gsjk.sys;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import cn.lanroren.base.cache.CacheUtils;
import cn.lanroren.base.net.RequestWorker;
import cn.lanroren.base.net.ResultCallback;
import cn.lanroren.base.notification.bd.PushController;
import cn.lanroren.base.update.UpdateCallback;
import cn.lanroren.base.update.UpdateChecker;
import cn.lanroren.base.util.DateUtils;
import cn.lanroren.base.util.DensityUtil;
import cn.lanroren.base.view.dialog.ConfirmDialog;
import cn.lanroren.base.view.dialog.LoadingDialog;
import cn.lanroren.gsjk.R;
import cn.lanroren.gsjk.base.BaseActivity;
import cn.lanroren.gsjk.util.ThemeUtil;
import cn.lanroren.pedometer.NotifyService;

import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 系统设置
 */
public class SysSetAty extends BaseActivity {
	
	// 头部
	private ImageView backImage;
	private TextView titleText;
	
	// 消息通知设置
	private RelativeLayout notifyLayout;
	// 账户安全
	private RelativeLayout accountSecurityLayout;
	// 主题切换
	private RelativeLayout themeLayout;
	// 意见反馈
	private RelativeLayout feedbackLayout;
	// 应用更新
	private TextView checkNewText;
	/**
	 * Update row widgets redrawn by refreshUpdateState: label, new-version marker and version
	 * name.
	 */
	private TextView newFlagText;
	private TextView versionText;
	private RelativeLayout checkUpdateLayout;
	private RelativeLayout aboutLayout;
	private RelativeLayout mobileInfoLayout;
	// 自动启动
	private Switch autoStartSwitch;
	// 状态栏通知
	private Switch statusBarSwitch;
	// 注销
	private RelativeLayout exitLayout;
	
	// 更新相关变量
	UpdateChecker updater;
	/**
	 * Today's date as yyyyMMdd, set in each onResume and used as the preference key for the update
	 * flag, so a flag written on one day is not read on a later day and the row falls back to the
	 * plain check label.
	 */
	private String versionKey;
	/**
	 * Created only when the user accepts a download and null before that, which is why each
	 * callback checks it before use.
	 */
	ProgressDialog progressDialog;
	
	// 应用程序更新监听函数
	UpdateCallback updateListener = new UpdateCallback() {

		@Override
		public void onDownloadResult(Boolean result, CharSequence fileName) {
			// Called when a download ends: the progress dialog is closed first, then success
			// installs the file and failure offers a retry.
			if (progressDialog != null && progressDialog.isShowing())
				progressDialog.dismiss();
			// 判断返回结果
			if (result) {
				updater.installApk();
			} else {
				LoadingDialog.showConfirmDialog(SysSetAty.this, R.drawable.ic_launcher,
						(String) getText(R.string.dialog_error_title),
						(String) getText(R.string.dialog_downfailed_msg), true, true,
						true, new ConfirmDialog.ConfirmListener() {
							@Override
							public void onConfirm() {
								// Retrying restarts the download on the same updater instance.
								updater.downloadApk();
							}
							@Override
							public void onCancel() {
								// 取消安装
							}
						});
			}
		}

		@Override
		public void onProgress(int value) {
			// 更新下载进度
			if (progressDialog != null && progressDialog.isShowing())
				progressDialog.setProgress(value);
		}

		@Override
		public void onInstall() {
			showToastRes(R.string.Net_message);
		}

		@Override
		public void onDownloadCancelled() {
		}

		@Override
		public void onVersionChecked(Boolean result, String newVerName,
				String changeLog) {
			// 检查新版本结果
			final SharedPreferences.Editor editor = getPrefs().edit();
			// True means a newer version exists; the dialog body is the change log, if any, then a
			// blank line, then a fixed prompt.
			if (result) {
				// 显示新版本提示信息
				StringBuilder strBuilder = new StringBuilder();
				if (!TextUtils.isEmpty(changeLog))
					strBuilder.append(changeLog).append("\n\n");
				strBuilder.append(getText(R.string.dialog_update_msg2)
						.toString());

				LoadingDialog.showConfirmDialog(SysSetAty.this, R.drawable.ic_launcher,
						(String) getText(R.string.dialog_update_msg) + newVerName, strBuilder.toString(),
						true, true, true, new ConfirmDialog.ConfirmListener() {
							@Override
							public void onConfirm() {
								// 下载文件
								progressDialog = new ProgressDialog(
										SysSetAty.this,
										R.style.DefaultDialog_style);
								progressDialog.setMessage(getText(R.string.dialog_downloading_msg));
								progressDialog.setIndeterminate(false);
								progressDialog
										.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
								// A horizontal bar from 0 to 100 that cannot be cancelled, so the
								// user cannot dismiss it mid-download; onProgress feeds it.
								progressDialog.setMax(100);
								progressDialog.setProgress(0);
								progressDialog.setCancelable(false);
								progressDialog.show();
								updater.downloadApk();
								
								// Whether the user downloads or declines, today's flag becomes "1"
								// and the new version name is stored, so refreshUpdateState shows
								// the new-version marker for the rest of the day.
								editor.putString(versionKey, "1");
								editor.putString("newversion", newVerName);
								editor.commit();
							}

							@Override
							public void onCancel() {
								// 不更新
								editor.putString(versionKey, "1");
								editor.putString("newversion", newVerName);
								editor.commit();
								refreshUpdateState();
							}
						});
			} else {
				// 当前已经是最新的
				editor.putString(versionKey, "0");
				editor.commit();
				showToastRes(R.string.LastVersion);
				refreshUpdateState();
			}
		}

		@Override
		public void onCheckFailed() {
			// 检查更新 失败
		}
	};
	
	// 状态选中监听
	CompoundButton.OnCheckedChangeListener checkedListener = new CompoundButton.OnCheckedChangeListener() {

		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			// Both switches share this listener and are told apart by view id; each writes its own
			// boolean key, which initViews reads back under the same spelling.
			if (buttonView.getId() == R.id.swtAutoStart) {
				final SharedPreferences.Editor editor = getPrefs().edit();
				editor.putBoolean("auto_start", isChecked);
				editor.commit();
			} else if (buttonView.getId() == R.id.swtStatusBar) {
				final SharedPreferences.Editor editor = getPrefs().edit();
				editor.putBoolean("status_Bar", isChecked);
				editor.commit();
			}
		}
	};
	// 事件监听
	private View.OnClickListener clickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if (v.getId() == R.id.imgBack) {
				finish();
			} else if (v.getId() == R.id.relNotify) {
				// 消息提醒设置
				openActivity(MsgNotifySetAty.class);
			} else if (v.getId() == R.id.relAccountSecurity) {
				// 账户安全
				openActivity(AccountSecurityAty.class);
			}else if (v.getId() == R.id.relChgeTheme) {
				// 主题切换
				openActivity(ThemeAty.class);
			}else if (v.getId() == R.id.relFeedback) {
				// 意见反馈
				openActivity(FeedBackAty.class);
			} else if (v.getId() == R.id.relChkNew) {
				// Without a network the tap does nothing. Otherwise a new checker is built on each
				// tap, and the callbacks use the updater field, which refers to the checker from
				// the latest tap.
				if (DensityUtil.isNetworkAvailable(SysSetAty.this)) {
					// 检查更新
					updater = new UpdateChecker(SysSetAty.this, updateListener, "CLAnyHealth2.0.apk");
					updater.checkUpdate("16");
				}
			} else if (v.getId() == R.id.relAbout) {
				openActivity(AboutAty.class);
			} else if (v.getId() == R.id.relMobileInfo) {
				// 手机信息
				openActivity(MobileInfoAty.class);
			} else if (v.getId() == R.id.relExit) {
				LoadingDialog.showConfirmDialog(SysSetAty.this, R.drawable.ic_launcher,
						getResources().getString(R.string.app_name),
						getResources().getString(R.string.Waring_ChgAccount),
						false, true, true, new ConfirmDialog.ConfirmListener() {

							@Override
							public void onConfirm() {
								// The logout request is sent only after the user confirms; an
								// exception thrown while submitting is caught here and nothing is
								// shown.
								try{
									// 注销程序
									RequestWorker
											.getInstance()
											.submitRequest(
													"2009",
													getBaseContext(),
													"method=2009",
													null,
													true,
													new ResultCallback(){

														@Override
														protected void onResult(Object result) {
															try{
																JSONObject obj = (JSONObject)result;
																// Only a response with Result true clears local
																// state; a null or false result leaves the user
																// logged in, and a missing Result key throws
																// JSONException, which is only printed.
																if(obj!=null && obj.getBoolean("Result")){
																	// 清除数据
																	final SharedPreferences.Editor editor = getPrefs().edit();
																	// The user number and id are reset to blank values
																	// rather than removed, while guid and guide_activity
																	// are removed so they read as absent.
																	editor.putInt("khbh", 0);
																	editor.putString("userId", "");
																	editor.putString("iswalk", "off");
																	editor.remove("guid");
																	editor.remove("guide_activity");
																	editor.commit();
																	
																	// 停止推送
																	PushController.stopPush(getBaseContext());
	
																	// 计步器服务停止服务
																	Intent intent = new Intent(SysSetAty.this,NotifyService.class);
									    							stopService(intent);
									    							
									    							// 清除缓存
									    							CacheUtils.clearCache(SysSetAty.this);
									    							
									    							// The whole teardown runs before exitApp(true), and
									    							// LoginAty is opened only after it.
									    							com.youzan.sdk.YouzanSDK.userLogout(SysSetAty.this);
																	
																	exitApp(true);
																	
																	openActivity(LoginAty.class);
																}
															}catch(JSONException e){
																e.printStackTrace();
															}
														}

														@Override
														protected void onError(
																String msg) {
															super.onError(msg);
															// Request errors are shown as a toast after the base
															// class handles them.
															showToast(msg);
														}
													});
								}catch(Exception e){
								}
							}

							@Override
							public void onCancel() {
							}
						});
			}
		}
	};
	
	/**
	 * Redraws the update row from preferences: flag "1" under today's key shows the update label,
	 * the marker and the stored version name; any other value, including no value yet today, shows
	 * the check label with no marker. versionKey must be set first, so this runs from onResume and
	 * the update callbacks.
	 */
	private void refreshUpdateState(){
		SharedPreferences prefs = getPrefs();
		if(prefs.getString(versionKey, "").equals("1")){
			checkNewText.setText(R.string.UpdateNew);
			newFlagText.setVisibility(View.VISIBLE);
			versionText.setText(prefs.getString("newversion", ""));
		}
		else{
			checkNewText.setText(R.string.CheckNew);
			newFlagText.setVisibility(View.GONE);
			versionText.setText("");
		}
	}
	
	// 初始化界面
	private void initViews(){
		
		backImage = (ImageView)findViewById(R.id.imgBack);
		backImage.setOnClickListener(clickListener);
		
		titleText = (TextView)findViewById(R.id.txtTitle);
		titleText.setText(R.string.Setting);

		notifyLayout = (RelativeLayout)findViewById(R.id.relNotify);
		notifyLayout.setOnClickListener(clickListener);
		
		accountSecurityLayout = (RelativeLayout)findViewById(R.id.relAccountSecurity);
		accountSecurityLayout.setOnClickListener(clickListener);
		
		themeLayout = (RelativeLayout)findViewById(R.id.relChgeTheme);
		themeLayout.setOnClickListener(clickListener);
		
		feedbackLayout = (RelativeLayout)findViewById(R.id.relFeedback);
		feedbackLayout.setOnClickListener(clickListener);
		
		checkUpdateLayout = (RelativeLayout)findViewById(R.id.relChkNew);
		checkUpdateLayout.setOnClickListener(clickListener);
		checkNewText = (TextView)findViewById(R.id.txtChkNew);
		newFlagText = (TextView)findViewById(R.id.txtNewFlag);
		versionText = (TextView)findViewById(R.id.txtVersion);

		aboutLayout = (RelativeLayout)findViewById(R.id.relAbout);
		aboutLayout.setOnClickListener(clickListener);
		
		mobileInfoLayout = (RelativeLayout)findViewById(R.id.relMobileInfo);
		mobileInfoLayout.setOnClickListener(clickListener);
		
		exitLayout = (RelativeLayout)findViewById(R.id.relExit);
		exitLayout.setOnClickListener(clickListener);
		
		// Each switch is set from preferences before its listener is attached, so loading the
		// saved state does not write it back. The defaults are auto start on and status bar off.
		autoStartSwitch = (Switch)findViewById(R.id.swtAutoStart);
		autoStartSwitch.setChecked(getPrefs().getBoolean("auto_start", true));
		autoStartSwitch.setOnCheckedChangeListener(checkedListener);
		
		statusBarSwitch = (Switch)findViewById(R.id.swtStatusBar);
		statusBarSwitch.setChecked(getPrefs().getBoolean("status_Bar", false));
		statusBarSwitch.setOnCheckedChangeListener(checkedListener);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// On RESULT_OK the returned intent must carry a "result" string extra, which is shown as a
		// toast.
		if (resultCode == RESULT_OK) {
			showToast(data.getExtras().getString("result"));
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The theme step comes before setContentView, so the layout is inflated after it.
		ThemeUtil.applyTheme(this);
		
		setContentView(R.layout.aty_sysset);
		
		// 初始化
		initViews();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// Recomputed on every resume, so coming back to this screen on a new day switches to that
		// day's key before the row is redrawn.
		versionKey = DateUtils.formatDate(Calendar.getInstance().getTime(), "yyyyMMdd");
		
		refreshUpdateState();
	}
}
