/*
 * Runs a screen for setting daily goals: step count, exercise minutes, activity level, calorie
 * intake and calorie burn. On creation it fetches the profile (age, height, weight, sex) with
 * request 3021, and only inside that callback fetches stored goals with request 2121. Goal values
 * missing from that reply are filled from a metabolic estimate. Each row opens a wheel picker or a
 * number dialog that writes straight into its TextView, and those TextViews are the state that
 * saveGoals and saveToPreferences read back. Saving posts four values with request 2122, then on
 * success copies them to SharedPreferences and closes.
 */
package cn.lanroren.gsjk.sys;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.lanroren.base.util.DensityUtil;
import cn.lanroren.base.util.DateUtils;
import cn.lanroren.base.net.RequestWorker;
import cn.lanroren.base.net.ResultCallback;
import cn.lanroren.base.view.dialog.LoadingDialog;
import cn.lanroren.base.view.wheel.ArrayWheelAdapter;
import cn.lanroren.base.view.wheel.WheelPickerHelper;
import cn.lanroren.base.view.wheel.WheelView;
import cn.lanroren.gsjk.R;
import cn.lanroren.gsjk.base.BaseActivity;
import cn.lanroren.gsjk.util.ThemeUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 健康目标设置界面
 */
public class SetHealthGoalsAty extends BaseActivity{

	private TextView titleView;
	private TextView stepView;
	private TextView sportView;
	private TextView sportTypeView;
	private TextView adiView;
	private TextView consumptionView;
	private EditText numberInput;
	private Button btnOk;
	private Button btnCancel;
	private Button btnSave;
	private ImageView imgBack;
	private RelativeLayout stepLayout;
	private RelativeLayout sportLayout;
	private RelativeLayout sportTypeLayout;
	private RelativeLayout adiLayout;
	private RelativeLayout consumptionLayout;
	private View wheelLayout;
	private View dialogLayout;
	private SharedPreferences prefs;
	private TextView dialogTitleView;

	/**
	 * Filled by the first loadGoals callback, with 175 and 70 used only when the keys are absent;
	 * they stay 0 until that callback runs.
	 */
	private int height;
	private int weight;
	private int age;
	private String sex = null;
	/**
	 * Hold the raw MBZ strings from request 2121 until a missing one is replaced by an estimate.
	 */
	private String adiValue = null;
	private String consumptionValue = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		ThemeUtil.applyTheme(this);
		setContentView(R.layout.aty_sethealthgoals);
		// Must be assigned before initViews, which reads the saved sport type from it.
		prefs = getPrefs();
		initViews();
	}

	/**
	 * Parses a decimal string, divides by 500, truncates, then adds one step, so the value always
	 * moves up to the next multiple of 500, even when it is already one. The result is then kept
	 * within 5000..20000 so it matches a step wheel entry. Example: 7618.3 gives (int)15.24 = 15,
	 * plus 1 is 16, and 16 * 500 = 8000. A non-numeric string throws NumberFormatException.
	 */
	private String clampStepGoal(String stepsPerStride) {
		int calculated = ((int) (Double.parseDouble(stepsPerStride) / 500) + 1) * 500;
		if (calculated > 20000) {
			return "20000";
		}
		return calculated < 5000 ? "5000" : String.valueOf(calculated);
	}

	private String estimateCalories(double activityFactor) {
		// The profile sex is set only in the first loadGoals callback. Only an exact match of "男"
		// takes the first formula. Any other value, including none yet loaded, uses the
		// second.
		if ("男".equals(sex)) {
			// Example: weight 70, height 175, age 30 gives 66 + 959 + 875 - 204 = 1696; with
			// factor 1.375 this is 2332.0, and the int cast truncates any fraction.
			double bmr = 66.0 + 13.7 * weight + 5 * height - 6.8 * age;
			return String.valueOf((int) (bmr * activityFactor));
		}
		// Same inputs: 655 + 672 + 315 - 141 = 1501, and 1501 * 1.375 = 2063.875, which truncates
		// to 2063.
		double bmr = 655.0 + 9.6 * weight + 1.8 * height - 4.7 * age;
		return String.valueOf((int) (bmr * activityFactor));
	}

	private String defaultStepGoal() {
		// Stride in metres from height in centimetres. Example: 175 / 2.222 / 100 is about 0.7876.
		// Then 6000 / 0.7876 is about 7618, which clampStepGoal turns into 8000. For the other
		// branch, 5000 / 0.7876 is about 6348, which becomes 6500.
		double stride = (double) height / 2.222 / 100;
		if ("男".equals(sex)) {
			return clampStepGoal(String.valueOf(6000 / stride));
		}
		return clampStepGoal(String.valueOf(5000 / stride));
	}

	/**
	 * Binds the views, routes every row, back and save click to the single clickListener, and ends
	 * by starting the network load.
	 */
	private void initViews(){
		imgBack = (ImageView)findViewById(R.id.imgBack);
		imgBack.setOnClickListener(clickListener);
		titleView = (TextView)findViewById(R.id.txtTitle);
		titleView.setText(R.string.Health_Objectives);
		stepView = (TextView)findViewById(R.id.txtEverydayStep);
		sportView = (TextView)findViewById(R.id.txtEverydaySport);
		sportTypeView = (TextView)findViewById(R.id.txtSportType);
		// This text is later matched against the sport_type array to position the type wheel.
		sportTypeView.setText(prefs.getString("EverydaySportType", "轻度活动（每周运动1到2次）"));
		adiView = (TextView)findViewById(R.id.txtEverydayADI);
		consumptionView = (TextView)findViewById(R.id.txtEverydayConsumption);
		btnSave = (Button)findViewById(R.id.btnSave);
		btnSave.setOnClickListener(clickListener);
		stepLayout = (RelativeLayout)findViewById(R.id.relEverydayStep);
		stepLayout.setOnClickListener(clickListener);
		sportLayout = (RelativeLayout)findViewById(R.id.relEverydaySport);
		sportLayout.setOnClickListener(clickListener);
		sportTypeLayout = (RelativeLayout)findViewById(R.id.relSportType);
		sportTypeLayout.setOnClickListener(clickListener);
		adiLayout = (RelativeLayout)findViewById(R.id.relEverydayADI);
		adiLayout.setOnClickListener(clickListener);
		consumptionLayout = (RelativeLayout)findViewById(R.id.relEverydayConsumption);
		consumptionLayout.setOnClickListener(clickListener);

		loadGoals();
	}

	/**
	 * The two requests are chained so that estimateCalories runs with the profile already loaded.
	 * The loading dialog is dismissed on every exit path of either request.
	 */
	private void loadGoals() {
		LoadingDialog.showProgressDialog(SetHealthGoalsAty.this, R.drawable.progress_circular,
				getResources().getString(R.string.Loading));
		RequestWorker.getInstance().submitRequest("3021", getBaseContext(), "method=3021", null, true,
				new ResultCallback() {
					@Override
					protected void onResult(Object object) {
						try {
							JSONObject json = (JSONObject) object;
							if (json == null || !json.getBoolean("Result")) {
								LoadingDialog.dismissDialog(SetHealthGoalsAty.this);
								showToastRes(R.string.Load_Error);
								return;
							}

							age = DateUtils.getAge(json.optString("birthdate", "1990-01-01"));
							height = json.optInt("height", 175);
							weight = json.optInt("weight", 70);
							sex = json.optString("sex", getString(R.string.Def_KHXB));

							// Asks for goal rows of data types 9, 1001 and 1002 in one call.
							RequestWorker.getInstance().submitRequest("2121", getBaseContext(),
									"method=2121&aiSJLX=9,1001,1002", null, true, new ResultCallback() {
										@Override
										protected void onResult(Object object) {
											LoadingDialog.dismissDialog(SetHealthGoalsAty.this);
											try {
												JSONObject json1 = (JSONObject) object;
												if (json1 == null || !json1.getBoolean("Result")) {
													showToastRes(R.string.Load_Error);
													return;
												}

												JSONArray array = json1.getJSONArray("Value");
												// Rows are identified by the (SJLX, SJXM) pair:
												// (9,1) steps, (9,2) exercise minutes, (1001,1)
												// intake and (1002,1) burn. Other rows are ignored.
												// When a step or minutes row is absent, its view
												// keeps its current text.
												for (int i = 0; i < array.length(); i++) {
													JSONObject item = array.getJSONObject(i);
													if (item.optInt("SJLX") == 9) {
														if (item.optInt("SJXM") == 1) {
															stepView.setText(String.valueOf(item.optInt("MBZ", 10000)));
														} else if (item.optInt("SJXM") == 2) {
															sportView.setText(String.valueOf(item.optInt("MBZ", 30)));
														}
													} else if (item.optInt("SJLX") == 1001) {
														if (item.optInt("SJXM") == 1) {
															adiValue = item.optString("MBZ");
														}
													} else if (item.optInt("SJLX") == 1002) {
														if (item.optInt("SJXM") == 1) {
															consumptionValue = item.optString("MBZ");
														}
													}
												}

												// The fallback uses the factors 1.375 and 0.375, the
												// same pair the sport-type wheel applies for its
												// second entry.
												if (TextUtils.isEmpty(adiValue)) {
													adiValue = estimateCalories(1.375);
												}
												adiView.setText(adiValue);

												if (TextUtils.isEmpty(consumptionValue)) {
													consumptionValue = estimateCalories(0.375);
												}
												consumptionView.setText(consumptionValue);

												// Copies the values just shown, including any
												// estimated ones, into preferences.
												saveToPreferences();
											} catch (JSONException e) {
												showToastRes(R.string.Load_Error);
												e.printStackTrace();
											}
										}

										@Override
										protected void onError(String errorTip) {
											super.onError(errorTip);
											LoadingDialog.dismissDialog(SetHealthGoalsAty.this);
											showToast(errorTip);
										}
									});
						} catch (JSONException e) {
							LoadingDialog.dismissDialog(SetHealthGoalsAty.this);
							showToastRes(R.string.Load_Error);
							e.printStackTrace();
						}
					}

					@Override
					protected void onError(String errorTip) {
						super.onError(errorTip);
						LoadingDialog.dismissDialog(SetHealthGoalsAty.this);
						showToast(errorTip);
					}
				});
	}

	private void saveGoals(){
		// The comma-joined values follow the same order as the aiSJLX/aiSJXM pairs, so position i
		// of adblMBZ belongs to pair i. Example: "8000,30,2332,632". The sport type is not sent;
		// it is stored only locally.
		String value = stepView.getText().toString() + "," + sportView.getText().toString() + "," +
				adiView.getText().toString() + "," + consumptionView.getText().toString();
		String postdata = "method=2122&aiSJLX=9,9,1001,1002&aiSJXM=1,2,1,1&adblMBZ=" + value;
		RequestWorker.getInstance().requestCached("2122", getBaseContext(),  postdata,
				true, new ResultCallback() {
					@Override
					protected void onResult(Object object) {
						try {
							JSONObject json = (JSONObject) object;
							if (json != null && json.getBoolean("Result")) {
								// Preferences are updated only after the server accepts the
								// values, and then the screen closes.
								saveToPreferences();
								showToastRes(R.string.Save_Success);
								finish();
							} else {
								// Appends the server's Message to the error text; a null reply
								// appends nothing.
								showToast(getResources().getString(R.string.Save_Error) + ":" + (json == null ? "" : json.getString("Message")));
							}
						} catch (JSONException e) {
							showToastRes(R.string.Save_Error);
							e.printStackTrace();
						}
					}

					@Override
					protected void onError(String errorTip) {
						super.onError(errorTip);
						showToast(errorTip);
					}
				});
	}

	/**
	 * 显示目标步数 选择器
	 */
	private void showStepWheel() {
		int currentIndex = 0;
		if (!TextUtils.isEmpty(stepView.getText())) {
			// Index 0 holds the smart-setting entry, so 5000 sits at index 1. Example: 8000 gives
			// (3000 / 500) + 1 = 7. A value that is not a multiple of 500 lands on the lower
			// neighbouring entry.
			currentIndex = (Integer.parseInt(stepView.getText().toString()) - 5000)/500 + 1;
		}

		List<String> list = new ArrayList<>();
		list.add("智能设定");
		// 31 numeric entries from 5000 to 20000, after the first entry, for 32 in total.
		for(int i = 5000 ;i<=20000;i=i+500)
		{
			list.add(String.valueOf(i));
		}
		final ArrayWheelAdapter adapter = new ArrayWheelAdapter(list.toArray(new String[0]),list.size());
		wheelLayout = LayoutInflater.from(getBaseContext()).inflate(R.layout.wheel_arraystring, null);
		final WheelView wheelView = (WheelView) wheelLayout.findViewById(R.id.wheelString);
		wheelView.setValueTextColor(0xFF03A86D);
		btnOk = (Button) wheelLayout.findViewById(R.id.btnOK);
		btnOk.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				LoadingDialog.dismissDialog(view.getContext());
				int index = wheelView.getCurrentItem();
				final String value;
				switch (index) {
					case 0:
						// The first entry does not show a number of its own; it computes a goal
						// from height and sex at the moment OK is pressed.
						value = defaultStepGoal();
						break;
					default:
						value = (String) wheelView.getAdapter().getItem(index);
						break;
				}
				stepView.setText(value);
			}
		});
		btnCancel = (Button) wheelLayout.findViewById(R.id.btnCancel);
		WheelPickerHelper.setAdapterWheel(getBaseContext(), adapter,18 ,R.drawable.wheel_select_line, currentIndex, wheelView, btnCancel);
	}

	/**
	 * 显示锻炼时长 选择器
	 */
	private void showSportTimeWheel() {
		int currentIndex = 0;
		if (!TextUtils.isEmpty(sportView.getText())) {
			// Example: 45 minutes gives (45 - 30) / 5 = 3. The list has 13 entries, from 30 to 90.
			currentIndex = (Integer.parseInt(sportView.getText().toString()) - 30)/5;
		}

		List<String> list = new ArrayList<>();
		for(int i = 30 ;i<=90;i=i+5)
		{
			list.add(String.valueOf(i));
		}

		final ArrayWheelAdapter adapter = new ArrayWheelAdapter(list.toArray(new String[0]),list.size());
		showStringWheelDialog(sportView, adapter,currentIndex);
	}

	private void showSportTypeWheel() {
		String[] str = getResources().getStringArray(R.array.sport_type);
		final ArrayWheelAdapter adapter = new ArrayWheelAdapter(str);
		int currentIndex = 0;
		// There is no break, so the last matching entry wins; with no match the wheel starts at 0.
		for (int i = 0; i < str.length; i++) {
			if (sportTypeView.getText().equals(str[i])) {
				currentIndex = i;
			}
		}

		wheelLayout = LayoutInflater.from(getBaseContext()).inflate(R.layout.wheel_arraystring, null);
		final WheelView wheelView = (WheelView) wheelLayout.findViewById(R.id.wheelString);
		wheelView.setValueTextColor(0xFF03A86D);
		btnOk = (Button) wheelLayout.findViewById(R.id.btnOK);
		btnOk.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				LoadingDialog.dismissDialog(view.getContext());
				int index = wheelView.getCurrentItem();
				String value = (String) wheelView.getAdapter().getItem(index);
				sportTypeView.setText(value);

				// The burn factor is always the intake factor minus 1.0, so burn equals the
				// estimate minus one times the metabolic base. An index above 4 changes only the
				// type text and leaves both calorie views as they were.
				switch (index) {
					case 0: {
						adiView.setText(estimateCalories(1.2));
						consumptionView.setText(estimateCalories(0.2));
						break;
					}
					case 1: {
						adiView.setText(estimateCalories(1.375));
						consumptionView.setText(estimateCalories(0.375));
						break;
					}
					case 2: {
						adiView.setText(estimateCalories(1.55));
						consumptionView.setText(estimateCalories(0.55));
						break;
					}
					case 3: {
						adiView.setText(estimateCalories(1.725));
						consumptionView.setText(estimateCalories(0.725));
						break;
					}
					case 4: {
						adiView.setText(estimateCalories(1.9));
						consumptionView.setText(estimateCalories(0.9));
						break;
					}
				}
			}
		});
		btnCancel = (Button) wheelLayout.findViewById(R.id.btnCancel);
		WheelPickerHelper.setAdapterWheel(getBaseContext(), adapter,18, R.drawable.wheel_select_line, currentIndex, wheelView, btnCancel);
	}

	/**
	 * 显示热量 输入框
	 */
	private void showIntInputDialog(int titleRes, final TextView target) {
		dialogLayout = LayoutInflater.from(getBaseContext()).inflate(R.layout.dialog_input_int, null);
		dialogTitleView = (TextView)dialogLayout.findViewById(R.id.txtDialogTitle);
		dialogTitleView.setText(titleRes);
		numberInput = (EditText)dialogLayout.findViewById(R.id.edtNum);
		numberInput.setText(target.getText());
		btnOk = (Button) dialogLayout.findViewById(R.id.btnOK);
		btnOk.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				target.setText(numberInput.getText());
				LoadingDialog.dismissDialog(dialogLayout.getContext());
			}
		});
		btnCancel = (Button) dialogLayout.findViewById(R.id.btnCancel);
		btnCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				LoadingDialog.dismissDialog(dialogLayout.getContext());
			}
		});
		LoadingDialog.showViewDialog(dialogLayout);
		DensityUtil.showSoftInput(getBaseContext());
	}

	/**
	 * Unlike the step and sport-type wheels, this one does not set its own OK handler. It passes
	 * the target view and both buttons to WheelPickerHelper.bindAdapterWheel.
	 */
	private void showStringWheelDialog(TextView target,
									   ArrayWheelAdapter adapter, int selectedPosition) {
		wheelLayout = LayoutInflater.from(getBaseContext()).inflate(
				R.layout.wheel_arraystring, null);
		WheelView wheelView = (WheelView)wheelLayout.findViewById(R.id.wheelString);
		wheelView.setValueTextColor(0xFF03A86D);
		btnOk = (Button) wheelLayout.findViewById(R.id.btnOK);
		btnCancel = (Button) wheelLayout.findViewById(R.id.btnCancel);
		WheelPickerHelper.bindAdapterWheel(getBaseContext(),adapter,target,18,R.drawable.wheel_select_line, selectedPosition,wheelView, btnOk, btnCancel);
	}

	/**
	 * Stores goals under fixed keys. The four numeric views are parsed with Integer.parseInt, so
	 * each must hold an integer. commit writes synchronously.
	 */
	private void saveToPreferences() {
		SharedPreferences.Editor edit = prefs.edit();
		edit.putInt("EverydayStep", Integer.parseInt(stepView.getText().toString()));
		edit.putInt("EverydaySportTime", Integer.parseInt(sportView.getText().toString()));
		edit.putString("EverydaySportType", sportTypeView.getText().toString());
		edit.putInt("EverydayADI", Integer.parseInt(adiView.getText().toString()));
		edit.putInt("EverydayConsumption", Integer.parseInt(consumptionView.getText().toString()));
		edit.commit();
	}

	/**
	 * For each wheel row, the show method only builds wheelLayout and this listener then displays
	 * it, so the call order matters. The input dialogs display themselves.
	 */
	private View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			if (view.getId() == R.id.imgBack) {
				finish();
			} else if (view.getId() == R.id.relEverydayStep) {
				showStepWheel();
				LoadingDialog.showViewDialog(wheelLayout);
			} else if(view.getId() == R.id.relEverydaySport) {
				showSportTimeWheel();
				LoadingDialog.showViewDialog(wheelLayout);
			} else if (view.getId() == R.id.relSportType) {
				showSportTypeWheel();
				LoadingDialog.showViewDialog(wheelLayout);
			} else if (view.getId() == R.id.relEverydayADI) {
				showIntInputDialog(R.string.Edt_Calories_ADI, adiView);
			} else if(view.getId() == R.id.relEverydayConsumption) {
				showIntInputDialog(R.string.Edt_Calories_Consumption, consumptionView);
			} else if(view.getId() == R.id.btnSave) {
				saveGoals();
			}
		}
	};
}
