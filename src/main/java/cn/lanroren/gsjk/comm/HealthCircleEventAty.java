/*
 * Runs the screen for creating an activity inside a health circle: it reads the circle id, name
 * and default head count from the launching intent, fills a form, and posts it to the server as
 * request 3084. The event name is edited in a text dialog, the metering standard in a one-column
 * wheel, and the start and end times in date-time wheels. The award comes back from a separate
 * activity. Before a picker opens, the date picker methods set the shared year, month, day, hour
 * and minute fields and the shared wheelContainerView, and the helpers then read them. Submission
 * first asks for confirmation and keeps the create button disabled while the request is in flight.
 */
package cn.lanroren.gsjk.comm;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import cn.lanroren.base.net.RequestWorker;
import cn.lanroren.base.net.ResultCallback;
import cn.lanroren.base.util.DateUtils;
import cn.lanroren.base.util.DensityUtil;
import cn.lanroren.base.util.IfidChecker;
import cn.lanroren.base.view.dialog.ConfirmDialog;
import cn.lanroren.base.view.dialog.LoadingDialog;
import cn.lanroren.base.view.wheel.ArrayWheelAdapter;
import cn.lanroren.base.view.wheel.WheelPickerHelper;
import cn.lanroren.base.view.wheel.WheelView;
import cn.lanroren.gsjk.R;
import cn.lanroren.gsjk.base.BaseActivity;
import cn.lanroren.gsjk.util.ThemeUtil;

import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 创建圈内活动
 * 
 */
public class HealthCircleEventAty extends BaseActivity {
	// 返回按钮
	private ImageView backButton;
	// 事件名称布局
	private RelativeLayout eventNameLayout;
	// 计量标准布局
	private RelativeLayout eventRulerLayout;
	// 活动奖励布局
	private RelativeLayout eventAwardLayout;
	// 开始时间布局
	private RelativeLayout startTimeLayout;
	// 结束时间布局
	private RelativeLayout endTimeLayout;
	// 显示型开关
	private Switch modelSwitch;
	// 创建按钮
	private Button createButton;
	// 滚轮选择视图
	private View wheelContainerView;
	// 输入文本框
	private View dialogView;
	// 输入标题
	private TextView dialogTitleText;
	// 输入文本框
	private EditText dialogInput;
	// 计量人数
	private EditText numberInput;
	// 活动目标
	private EditText targetInput;

	// 确定按钮
	private Button wheelOkButton;
	// 取消按钮
	private Button wheelCancelButton;
	// 计量标准名称
	private String[] rulerNames;
	// 计量标准值
	private int[] rulerValues;
	// 计量标准单位
	private String[] rulerUnits;

	// 标题
	private TextView titleText;
	// 圈子名称显示
	private TextView circleNameText;
	// 上传事件名称
	private TextView eventNameText;
	// 计量标准
	private TextView rulerText;
	// 活动目标单位
	private TextView targetUnitText;
	// 开始时间
	private TextView startTimeText;
	// 结束时间
	private TextView endTimeText;
	// 奖励界面标记
	private final int awardRequestCode = 1;
	// 奖励界面标记
	private final int awardResultCode = 2;
	// 奖励规则
	private String awardComment = "";
	// 奖励字符串
	private String award = "";
	// 圈子标识
	private int circleId = 0;
	// 圈子名称
	private String circleName = "";

	// 当前年
	private int currentYear = 2014;
	// 开始时间年
	private int year = 1900;
	// 开始时间月
	private int month = 1;
	// 开始时间日
	private int day = 1;
	// 开始时间时
	private int hour = 0;
	// 开始时间分钟
	private int minute = 0;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a reply from the award screen with result code 2 is taken. The submit handler later
		// splits award on "&" and reads four parts, so the returned string must hold at least four
		// of them.
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == awardRequestCode && resultCode == awardResultCode) {
			awardComment = data.getStringExtra("AwardComment");
			award = data.getStringExtra("AWard");
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 应用主题配色
		ThemeUtil.applyTheme(this);
		setContentView(R.layout.aty_healthcircleevent);
		// The three resource arrays are parallel: the same wheel position picks a name, its
		// numeric value and its unit. They must therefore have equal lengths.
		rulerNames = this.getResources().getStringArray(R.array.Event_Ruler);
		rulerValues = this.getResources().getIntArray(R.array.Event_Ruler_Value);
		rulerUnits = this.getResources().getStringArray(R.array.Event_Ruler_Unit);
		
		// This must run after the arrays are loaded, because initViews reads rulerNames[0] and
		// rulerValues[0].
		initViews();

		// This must run after initViews, which looks up the start and end time views that this
		// method writes to.
		initDefaultTimes();
	}

	// 初始化默认时间
	private void initDefaultTimes() {
		Calendar cl = Calendar.getInstance();
		// 初始开始时间增加3天
		cl.add(Calendar.DATE, 3);

		// 开始时间
		year = cl.get(Calendar.YEAR);
		// Calendar months are zero-based, so 1 is added to store 1 to 12.
		month = cl.get(Calendar.MONTH) + 1;
		day = cl.get(Calendar.DATE);
		// The shown text uses a pattern with a fixed 00:00, and the pickers re-parse hour and
		// minute from that text before each use. The clock time stored here is therefore replaced
		// before any picker reads it.
		hour = cl.get(Calendar.HOUR_OF_DAY);
		minute = cl.get(Calendar.MINUTE);

		startTimeText.setText(DateUtils.formatDate(cl.getTime(), "yyyy-MM-dd 00:00"));

		// 结束时间增加6天
		cl.add(Calendar.DAY_OF_YEAR, 6);
		// The calendar already holds now plus 3 days, so the end lands 9 days after now. add()
		// carries past month and year ends.
		endTimeText.setText(DateUtils.formatDate(cl.getTime(), "yyyy-MM-dd 00:00"));
	}

	/**
	 * 初始化视图
	 */
	private void initViews() {

		Intent intent = getIntent();
		// 接收圈子标识
		circleId = intent.getIntExtra("GPID", 0);
		circleName = intent.getStringExtra("GNAME");

		// 返回按钮
		backButton = (ImageView) findViewById(R.id.imgBack);
		backButton.setOnClickListener(clickListener);

		// 标题
		titleText = (TextView) findViewById(R.id.txtTitle);
		titleText.setText(R.string.Create_Circle_Event);

		// 圈子名称显示
		circleNameText = (TextView) findViewById(R.id.txtCircleName);
		circleNameText.setText(circleName);

		// 上传事件名称
		eventNameText = (TextView) findViewById(R.id.txtEventName);
		eventNameText.setText(circleName + "的圈内活动");

		// 显示型开关
		modelSwitch = (Switch) findViewById(R.id.swtModel);

		// 计量标准
		rulerText = (TextView) findViewById(R.id.txtEventRuler);
		rulerText.setText(rulerNames[0]);
		// The tag holds the selected standard's numeric value as a string, and submit sends it as
		// iCJGZ. The ruler picker updates the text and the tag together, so they stay in step.
		rulerText.setTag(String.valueOf(rulerValues[0]));

		// 活动目标
		targetInput = (EditText) findViewById(R.id.etEventTarget);
		// 活动目标单位
		targetUnitText = (TextView) findViewById(R.id.txtTargetUnit);
		// The initial unit comes from a string resource, not from rulerUnits[0]. After the first
		// pick in the ruler wheel, the unit follows rulerUnits.
		targetUnitText.setText(R.string.Circle_Event_Step);

		// 开始时间
		startTimeText = (TextView) findViewById(R.id.txtStartTime);

		// 结束时间
		endTimeText = (TextView) findViewById(R.id.txtEndTime);

		// 计量人数
		numberInput = (EditText) findViewById(R.id.etEventMumber);
		// The head count defaults to 10 when the intent has no Number extra.
		numberInput.setText(String.valueOf(intent.getIntExtra("Number", 10)));
		// 事件名称布局
		eventNameLayout = (RelativeLayout) findViewById(R.id.relEventName);
		eventNameLayout.setOnClickListener(clickListener);

		// 计量标准布局
		eventRulerLayout = (RelativeLayout) findViewById(R.id.relEventRuler);
		eventRulerLayout.setOnClickListener(clickListener);

		// 活动奖励布局
		eventAwardLayout = (RelativeLayout) findViewById(R.id.relEventAWard);
		eventAwardLayout.setOnClickListener(clickListener);

		// 开始时间布局
		startTimeLayout = (RelativeLayout) findViewById(R.id.relStartTime);
		startTimeLayout.setOnClickListener(clickListener);

		// 结束时间布局
		endTimeLayout = (RelativeLayout) findViewById(R.id.relEndTime);
		endTimeLayout.setOnClickListener(clickListener);

		createButton = (Button) findViewById(R.id.btnCreatCircleEvent);
		createButton.setOnClickListener(clickListener);
	}

	/**
	 * 按钮点击事件
	 */
	View.OnClickListener clickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// One listener serves all clickable views, and the branch is chosen by view id.
			if (v.getId() == R.id.imgBack) {
				// 退出
				finish();
			} else if (v.getId() == R.id.relEventName) {
				// 输入事件名称
				showInputDialog(R.string.Event_Name, eventNameText, 50);
			} else if (v.getId() == R.id.relEventRuler) {
				// 计量尺度
				showRulerPicker();
			} else if (v.getId() == R.id.relStartTime) {
				// 开始时间选择
				showStartTimePicker();
			} else if (v.getId() == R.id.relEndTime) {
				// 结束时间选择
				showEndTimePicker();
			} else if (v.getId() == R.id.relEventAWard) {
				// 圈子活动奖励
				Intent intent = new Intent(HealthCircleEventAty.this, CircleEventAwardAty.class);
				intent.putExtra("AwardComment", awardComment);
				intent.putExtra("AWard", award);
				// The current comment and award are passed in so the award screen can show them.
				// The reply arrives in onActivityResult under awardRequestCode.
				startActivityForResult(intent, awardRequestCode);
			} else if (v.getId() == R.id.btnCreatCircleEvent) {
				// All four values must be non-empty before the numeric check runs, so a blank
				// field shows the empty-info message, not the format message. An empty award means
				// the award screen has not yet returned a result.
				if (!TextUtils.isEmpty(eventNameText.getText().toString())
						&& !TextUtils.isEmpty(targetInput.getText().toString())
						&& !TextUtils.isEmpty(numberInput.getText().toString()) 
						&& !TextUtils.isEmpty(award)) {
					if (IfidChecker.isNumeric(targetInput.getText().toString()) 
							&& IfidChecker.isNumeric(numberInput.getText().toString())) {
						// 提交数据
						LoadingDialog.showConfirmDialog(HealthCircleEventAty.this, R.drawable.ic_launcher,
								getResources().getString(R.string.app_name),
								getResources().getString(R.string.Create_Event_Confirm), false, true, true,
								new ConfirmDialog.ConfirmListener() {

									@Override
									public void onConfirm() {

										// The button stays disabled until the request ends. Every
										// error or failure path below re-enables it, while success
										// closes the screen.
										createButton.setEnabled(false);

										// 提交数据
										StringBuilder requestSb = new StringBuilder();
										// Only the free-text event name and award comment go
										// through Uri.encode. The ruler value, target, times,
										// switch state, head count and circle id are appended as
										// they are, and the switch gives "true" or "false".
										requestSb.append("method=3084&sHDMC=")
												.append(Uri.encode(eventNameText.getText().toString())).append("&iCJGZ=")
												.append(rulerText.getTag().toString()).append("&iGZSZ=")
												.append(targetInput.getText().toString()).append("&dtKSSJ=")
												.append(startTimeText.getText().toString()).append("&dtJSSJ=")
												.append(endTimeText.getText().toString()).append("&bXSHD=")
												.append(modelSwitch.isChecked()).append("&sHDGZ=").append(Uri.encode(awardComment))
												.append("&iYGRC=").append(numberInput.getText().toString())
												.append("&iXZGP=").append(circleId);

										// The award string is split on "&" into four positional
										// parts that fill aiCJMC, asJPZP, asJPBZ and aiJPSL in
										// that order.
										String[] awards = award.split("&");
										requestSb.append("&aiCJMC=").append(awards[0])
												.append("&asJPZP=").append(awards[1])
												.append("&asJPBZ=").append(awards[2])
												.append("&aiJPSL=").append(awards[3]);

										// The method code passed here matches the method=3084 at
										// the start of the query.
										RequestWorker.getInstance().submitRequest("3084", HealthCircleEventAty.this,
												requestSb.toString(), null, true, new ResultCallback() {

													@Override
													protected void onError(String errMsg) {
														showToast(errMsg);
														createButton.setEnabled(true);
													}

													@Override
													protected void onResult(Object result) {
														// A null result re-enables the button without
														// showing a message.
														if (result != null) {
															JSONObject jsonObj = (JSONObject) result;
															try {
																// getBoolean throws JSONException if Result is
																// missing or not a boolean, which sends control to
																// the generic failure toast.
																if (jsonObj.getBoolean("Result")) {
																	LoadingDialog.showConfirmDialog(HealthCircleEventAty.this,
																			R.drawable.ic_launcher,
																			getResources()
																					.getString(R.string.app_name),
																			getResources()
																					.getString(R.string.Create_Event_Success),
																			false, true, false,
																			new ConfirmDialog.ConfirmListener() {

																				// Both buttons of the success dialog close this
																				// screen.
																				@Override
																				public void onCancel() {
																					finish();
																				}

																				@Override
																				public void onConfirm() {
																					finish();
																				}
																			});
																} else {
																	// optString returns an empty string when Message is
																	// absent, so a toast may show no text.
																	showToast(jsonObj.optString("Message"));
																	createButton.setEnabled(true);
																}
															} catch (JSONException jsonex) {
																showToastRes(R.string.Create_Event_Failed);
																createButton.setEnabled(true);
															}

														} else {
															createButton.setEnabled(true);
														}
													}
												});
									}

									@Override
									public void onCancel() {

									}

								});

					} else {
						showToastRes(R.string.Create_Format_Info);
					}
				} else {
					showToastRes(R.string.Create_Empty_Info);
				}
			}
		}
	};

	// 弹出输入窗口
	private void showInputDialog(int dialogTitle, TextView showControl, int maxLength) {

		// A new view is inflated on every call, and it replaces dialogView, which the button
		// handlers below dismiss through.
		dialogView = LayoutInflater.from(getBaseContext()).inflate(R.layout.dialog_input, null);

		dialogTitleText = (TextView) dialogView.findViewById(R.id.txtDialogTitle);
		dialogTitleText.setText(dialogTitle);

		// 输入文本框
		dialogInput = (EditText) dialogView.findViewById(R.id.edtString);
		// The dialog is pre-filled with the target view's current text, so cancelling leaves it
		// unchanged.
		dialogInput.setText(showControl.getText());

		// 对编辑框限制字数
		dialogInput.setFilters((new InputFilter[] { new InputFilter.LengthFilter(maxLength) }));
		// 确定按钮
		Button okButton = (Button) dialogView.findViewById(R.id.btnOK);
		okButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The edited text is copied back to the target view only on OK.
				showControl.setText(dialogInput.getText());
				LoadingDialog.dismissDialog(dialogView.getContext());
			}
		});
		Button cancelButton = (Button) dialogView.findViewById(R.id.btnCancel);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				LoadingDialog.dismissDialog(dialogView.getContext());
			}
		});
		LoadingDialog.showViewDialog(dialogView);

		DensityUtil.getScreenWidth(getBaseContext());
	}

	/**
	 * 显示日期时间选择避免重用代码
	 * 
	 * @param showControl
	 */
	private void showDateTimePicker(TextView showControl, boolean isStart) {
		// This inflates the wheels into the shared wheelContainerView but does not show them. Each
		// caller shows the view after this returns.
		wheelContainerView = LayoutInflater.from(getBaseContext()).inflate(R.layout.wheel_datetime, null);
		final WheelView wheelYear = (WheelView) wheelContainerView.findViewById(R.id.wheelDateYear);
		final WheelView wheelMonth = (WheelView) wheelContainerView.findViewById(R.id.wheelDateMonth);
		final WheelView wheelDay = (WheelView) wheelContainerView.findViewById(R.id.wheelDateDay);
		final WheelView wheelHH = (WheelView) wheelContainerView.findViewById(R.id.wheelHH);
		final WheelView wheelMM = (WheelView) wheelContainerView.findViewById(R.id.wheelMM);

		// 0xFF03A86D is an opaque ARGB colour used for the value text of all five wheels.
		wheelYear.setValueTextColor(0xFF03A86D);
		wheelDay.setValueTextColor(0xFF03A86D);
		wheelMonth.setValueTextColor(0xFF03A86D);
		wheelHH.setValueTextColor(0xFF03A86D);
		wheelMM.setValueTextColor(0xFF03A86D);

		// The helper gets the target text view, all five wheels, both buttons of this layout, and
		// the year to minute fields that the caller has just parsed from the shown text, along
		// with currentYear.
		WheelPickerHelper.initDateTimePickerToText(this, showControl, 16, R.drawable.wheel_select_line, wheelYear,
				wheelMonth, wheelDay, wheelHH, wheelMM,
				(Button) wheelContainerView.findViewById(R.id.btnOK),
				(Button) wheelContainerView.findViewById(R.id.btnCancel), year, month, day, hour, minute, currentYear,
				year - 1900, false);
	}

	/**
	 * 计量标准选择
	 */
	private void showRulerPicker() {
		ArrayWheelAdapter<String> boyAdapter = new ArrayWheelAdapter<String>(rulerNames);
		// If no name matches the shown text, the wheel starts at index 0. The loop does not stop
		// early, so with duplicate names the last match wins.
		int selectedIndex = 0;
		for (int i = 0; i < rulerNames.length; i++) {
			if (rulerText.getText().equals(rulerNames[i]))
				selectedIndex = i;
		}
		// 显示计量标准选择
		wheelContainerView = LayoutInflater.from(getBaseContext()).inflate(R.layout.wheel_arraystring, null);
		final WheelView wheel = (WheelView) wheelContainerView.findViewById(R.id.wheelString);
		wheel.setValueTextColor(0xFF03A86D);
		wheelOkButton = (Button) wheelContainerView.findViewById(R.id.btnOK);
		wheelOkButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				LoadingDialog.dismissDialog(v.getContext());
				// The same current index picks the name, the value kept in the tag, and the unit.
				// The text, tag and unit therefore always come from one row of the parallel
				// arrays.
				rulerText.setText(wheel.getAdapter().getItem(wheel.getCurrentItem()));
				rulerText.setTag(String.valueOf(rulerValues[wheel.getCurrentItem()]));
				// 设置显示不同的单位
				targetUnitText.setText(rulerUnits[wheel.getCurrentItem()]);
			}
		});
		wheelCancelButton = (Button) wheelContainerView.findViewById(R.id.btnCancel);
		// The cancel button is handed to the helper along with the adapter and the starting index.
		WheelPickerHelper.setAdapterWheel(getBaseContext(), boyAdapter, 18, R.drawable.wheel_select_line,
				selectedIndex, wheel, wheelCancelButton);
		LoadingDialog.showViewDialog(wheelContainerView);
	}

	/**
	 * 选择开始时间
	 */
	private void showStartTimePicker() {
		Calendar cl = Calendar.getInstance();
		// currentYear is refreshed to this year each time, before the helper receives it.
		currentYear = cl.get(Calendar.YEAR);
		String tag = startTimeText.getText().toString();
		// 设置时间初始值
		String[] values = tag.split("[- :]");
		year = Integer.parseInt(values[0]);
		month = Integer.parseInt(values[1]);
		day = Integer.parseInt(values[2]);
		hour = Integer.parseInt(values[3]);
		minute = Integer.parseInt(values[4]);
		showDateTimePicker(startTimeText, false);
		// showDateTimePicker has just set wheelContainerView, so this shows the wheels built for
		// the start time.
		LoadingDialog.showViewDialog(wheelContainerView);
	}

	/**
	 * 选择结束时间
	 */
	private void showEndTimePicker() {
		Calendar cl = Calendar.getInstance();
		currentYear = cl.get(Calendar.YEAR);
		String tag = endTimeText.getText().toString();
		// The parsing works the same way as for the start time, but reads the end-time text, so
		// the picker opens at the current end value.
		String[] values = tag.split("[- :]");
		year = Integer.parseInt(values[0]);
		month = Integer.parseInt(values[1]);
		day = Integer.parseInt(values[2]);
		hour = Integer.parseInt(values[3]);
		minute = Integer.parseInt(values[4]);
		// The end picker writes to endTimeText and passes the same false flag as the start picker.
		showDateTimePicker(endTimeText, false);
		LoadingDialog.showViewDialog(wheelContainerView);
	}
}
