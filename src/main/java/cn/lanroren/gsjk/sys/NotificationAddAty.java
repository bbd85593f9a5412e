/*
 * Shows a form to create a notification, or shows an existing one read-only, with its content,
 * type, repeat pattern, date and time. onCreate binds the views and listeners. onResume fills them
 * either from intent extras (when a TXID extra is present) or from defaults on the first resume of
 * a new notification. The repeat pattern lives in repeatCode and in weekItems/monthItems, whose
 * maps are shared with the grid's dayItems list, so taps on the grid write straight into them.
 * Saving turns the grid back into repeatCode, posts request 2132, then on success sets an alarm
 * through AlarmUtil and finishes with an IsRefresh result. Delete asks for confirmation, sends
 * request 2132 with iTXBZ=3, and cancels the alarm.
 */
package cn.lanroren.gsjk.sys;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import cn.lanroren.base.net.RequestWorker;
import cn.lanroren.base.net.ResultCallback;
import cn.lanroren.base.util.StringUtils;
import cn.lanroren.base.view.SFGridView;
import cn.lanroren.base.view.dialog.ConfirmDialog;
import cn.lanroren.base.view.dialog.LoadingDialog;
import cn.lanroren.base.view.wheel.WheelPickerHelper;
import cn.lanroren.base.view.wheel.WheelView;
import cn.lanroren.gsjk.R;
import cn.lanroren.gsjk.adapter.ContactAdapter;
import cn.lanroren.gsjk.adapter.RepeatTypeAdapter;
import cn.lanroren.gsjk.base.BaseActivity;
import cn.lanroren.gsjk.util.AlarmUtil;
import cn.lanroren.gsjk.util.ThemeUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 通知详情Activity
 */
public class NotificationAddAty extends BaseActivity {
	private ImageView imgBack; // 返回按钮
	private TextView txtTitle; // 标题
	private ImageView imgOk; // 确定按钮
	private EditText etContent; // 通知内容
	private TextView txtBeginDate; // 日期
	private TextView txtBeginTime; // 时间
	private Button btnDelete; // 删除按钮
	private SharedPreferences preferences;

	/**
	 * Each type map holds Key (the numeric type value as text), Value (its label) and Check ("1"
	 * for the selected type, "0" otherwise).
	 */
	private ContactAdapter typeAdapter; // 通知类型
	private List<HashMap<String, String>> typeItems; // 通知类型集合
	/**
	 * dayItems never owns maps of its own; it holds the same HashMap objects as weekItems or
	 * monthItems, depending on the selected radio button.
	 */
	private RepeatTypeAdapter dayAdapter; // 重复周期
	private List<HashMap<String, String>> dayItems; // 重复周期

	private RadioButton rbOne, rbWeek, rbMonth;
	private RadioGroup rdoRepeatType;

	/**
	 * Only set in edit mode; it is then sent as iTXID and used to update or delete the
	 * notification and its alarm.
	 */
	private int notificationId; // 通知ID
	private int notificationType; // 通知类型

	/**
	 * A saved code is "O", "D" (every weekday), "W" plus seven 0/1 digits starting with Sunday, or
	 * "M" plus 31 digits for days 01 to 31. While the form is open it may hold only the bare
	 * letter until save appends the digits.
	 */
	private String repeatCode = "O"; // 重复代码 O 仅限一次 W 周循环重复 M 月循环重复 D 每天

	private String savedContent;
	private String originalContent; // 通知内容
	private String sendTime; // 推送时间

	/**
	 * Chooses between the add request (no iTXID) and the update request when saving.
	 */
	private Boolean isEditMode = false; // 是否为编辑模式

	/**
	 * Order matters: index 0 pairs with the first digit after "W" in repeatCode.
	 */
	private String[] weekdayNames = new String[] { "周日", "周一", "周二", "周三", "周四", "周五", "周六" };

	private List<HashMap<String, String>> weekItems;
	private List<HashMap<String, String>> monthItems;

	private GridView gvDay, gvType;

	/**
	 * Written by showDatePicker/showTimePicker and then shown by the click handler, so a picker
	 * method must run before the dialog is shown.
	 */
	private View wheelView;

	/**
	 * 创建重复周期项
	 */
	private void buildRepeatItems() {
		// Each week map has Key (weekday label) and Value ("1" selected, "0" not); the digits come
		// from repeatCode when it carries them.
		weekItems = new ArrayList<HashMap<String, String>>();
		for (int i = 0; i < 7; i++) {
			HashMap<String, String> map = new HashMap<String, String>();
			map.put("Key", weekdayNames[i]);
			// A weekly code needs more than seven characters to hold digits, e.g. "W0100010" marks
			// indexes 1 and 5 (the second and sixth names); "D" marks all seven; anything else
			// leaves every day unselected.
			if (null != repeatCode && repeatCode.indexOf("W") != -1 && repeatCode.length() > 7)
				map.put("Value", String.valueOf(repeatCode.charAt(i + 1)));
			else if (null != repeatCode && repeatCode.indexOf("D") != -1)
				map.put("Value", "1");
			else
				map.put("Value", "0");

			weekItems.add(map);
		}

		monthItems = new ArrayList<HashMap<String, String>>();
		for (int i = 1; i <= 31; i++) {
			HashMap<String, String> map = new HashMap<String, String>();
			map.put("Key", String.format("%02d", i));
			// The loop starts at 1, so charAt(i) skips the leading "M": in "M1" followed by thirty
			// "0"s only day 01 is set. Codes of 31 characters or fewer leave every day at "0".
			if (null != repeatCode && repeatCode.indexOf("M") != -1 && repeatCode.length() > 31)
				map.put("Value", String.valueOf(repeatCode.charAt(i)));
			else
				map.put("Value", "0");

			monthItems.add(map);
		}
	}

    /**
     * 创建类型项
     */
    private void buildTypeItems() {
        // Cleared first because onResume calls this on every resume; without it the types would be
        // appended again each time.
        typeItems.clear();
        String[] keys = getResources().getStringArray(R.array.notification_type);
        int[] values = getResources().getIntArray(R.array.notification_type_val);
        // The loop runs over the value array and reads keys at the same index, so the label array
        // must be at least as long as the value array.
        for (int i = 0; i < values.length; i++) {
            HashMap<String, String> map = new HashMap<String, String>();
            map.put("Key", String.valueOf(values[i]));
            map.put("Value", keys[i]);
            // Only the entry whose value equals notificationType gets Check "1"; if none match, no
            // type shows as selected.
            if (notificationType == values[i]) {
                map.put("Check", "1");
            } else {
                map.put("Check", "0");
            }

            typeItems.add(map);
        }
    }

	/**
	 * 显示日期选择器
	 */
	private void showDatePicker() {
		int y = 0, m = 0, d = 0;
		Calendar calendar = Calendar.getInstance();
		if (TextUtils.isEmpty(txtBeginDate.getText())) {
			y = calendar.get(Calendar.YEAR); // 获取年
			m = calendar.get(Calendar.MONTH) + 1; // 获取月
			d = calendar.get(Calendar.DAY_OF_MONTH); // 获取日
		} else {
			// Expects the "yyyy-MM-dd" text written by onResume or the picker; a field without
			// three numeric parts would throw here.
			String[] array = txtBeginDate.getText().toString().split("-");
			y = Integer.parseInt(array[0]);
			m = Integer.parseInt(array[1]);
			d = Integer.parseInt(array[2]);
		}

		// Inflated fresh on each call, so every tap on the date shows a new picker seeded from the
		// current text.
		wheelView = LayoutInflater.from(getBaseContext()).inflate(R.layout.wheel_date, null);
		WheelView wheelDateYear = (WheelView) wheelView.findViewById(R.id.wheelDateYear);
		WheelView wheelDateMonth = (WheelView) wheelView.findViewById(R.id.wheelDateMonth);
		WheelView wheelDateDay = (WheelView) wheelView.findViewById(R.id.wheelDateDay);
		// All three wheels use the same value text colour; the time picker uses it too.
		wheelDateDay.setValueTextColor(-16537491);
		wheelDateMonth.setValueTextColor(-16537491);
		wheelDateYear.setValueTextColor(-16537491);
		Button btnOk = (Button) wheelView.findViewById(R.id.btnOK);
		Button btnCancel = (Button) wheelView.findViewById(R.id.btnCancel);

		WheelPickerHelper.initDatePickerToText(this, txtBeginDate, 18, R.drawable.wheel_select_line, wheelDateYear,
				wheelDateMonth, wheelDateDay, btnOk, btnCancel, y, m, d, calendar.get(Calendar.YEAR) - 10, 20, false);
	}

	/**
	 * 显示时间选择器
	 */
	private void showTimePicker() {
		int h = 0, m = 0;
		Calendar calendar = Calendar.getInstance();
		if (TextUtils.isEmpty(txtBeginTime.getText())) {
			// This only applies when the time field is empty.
			h = calendar.get(Calendar.HOUR_OF_DAY); // 获取时
			m = calendar.get(Calendar.MINUTE); // 获取分
		} else {
			// Trimmed before splitting on ':' so text such as "08:30" parses to hour 8 and minute
			// 30.
			String[] array = txtBeginTime.getText().toString().trim().split(":");
			h = Integer.parseInt(array[0]);
			m = Integer.parseInt(array[1]);
		}

		wheelView = LayoutInflater.from(getBaseContext()).inflate(R.layout.wheel_time, null);
		WheelView wheelHour = (WheelView) wheelView.findViewById(R.id.wheelHour);
		WheelView wheelMinitue = (WheelView) wheelView.findViewById(R.id.wheelMinitue);
		wheelHour.setValueTextColor(-16537491);
		wheelMinitue.setValueTextColor(-16537491);
		Button btnOk = (Button) wheelView.findViewById(R.id.btnOK);
		Button btnCancel = (Button) wheelView.findViewById(R.id.btnCancel);

		WheelPickerHelper.initTimePickerToText(this, txtBeginTime, 18, R.drawable.wheel_select_line, wheelHour,
				wheelMinitue, btnOk, btnCancel, h, m, false);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        ThemeUtil.applyTheme(this);
		// 2.加载视图内容
		setContentView(R.layout.aty_notificationadd);
        // Keeps the soft keyboard closed when the screen opens, even though the content field can
        // take focus.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		// 3.视图内容加载完毕后初始化各控件
        imgBack = (ImageView) findViewById(R.id.imgBack);
        imgBack.setOnClickListener(clickListener);
        txtTitle = (TextView) findViewById(R.id.txtTitle);
		txtTitle.setText(R.string.Notification_Add);
		imgOk = (ImageView) findViewById(R.id.imgOpe);
		imgOk.setBackgroundResource(R.drawable.button_selector_ok);
		imgOk.setOnClickListener(clickListener);

		// 通知内容
		etContent = (EditText) findViewById(R.id.etTXNR);

		// 通知重复周期
        gvDay = (SFGridView) findViewById(R.id.gvDay);
        dayItems = new ArrayList<HashMap<String, String>>();
        dayAdapter = new RepeatTypeAdapter(this, dayItems);
		gvDay.setAdapter(dayAdapter);
		gvDay.setVisibility(View.GONE);
		gvDay.setOnItemClickListener(itemClickListener);
		// A transparent selector, so the selection state shows only through each item's own
		// layout.
		gvDay.setSelector(new ColorDrawable(0));

        // 通知类型
        gvType = (SFGridView) findViewById(R.id.gvType);
        typeItems = new ArrayList<HashMap<String, String>>();
        typeAdapter = new ContactAdapter(this, typeItems);
        gvType.setAdapter(typeAdapter);
        gvType.setOnItemClickListener(itemClickListener);
        gvType.setSelector(new ColorDrawable(0));

        // 重复单选框
		rdoRepeatType = (RadioGroup) findViewById(R.id.rdoRepeatType);

		rbOne = (RadioButton) findViewById(R.id.rb_one);
		rbWeek = (RadioButton) findViewById(R.id.rb_week);
		rbMonth = (RadioButton) findViewById(R.id.rb_month);

		// Each branch sets only the bare letter and refills dayItems with the shared maps from
		// weekItems or monthItems. It needs buildRepeatItems to have run first, or
		// weekItems/monthItems would be null here.
		rdoRepeatType.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				if (checkedId == R.id.rb_one) {
					repeatCode = "O";
					gvDay.setVisibility(View.GONE);
				} else if (checkedId == R.id.rb_week) {
					repeatCode = "W";
					gvDay.setVisibility(View.VISIBLE);
					// Clearing removes only the references in dayItems; the maps in
					// weekItems/monthItems keep their values, so switching between week and month
					// keeps each choice.
					dayItems.clear();
					for (int i = 0; i < weekItems.size(); i++) {
						dayItems.add(weekItems.get(i));
					}
					dayAdapter.notifyDataSetChanged();
				} else {
					repeatCode = "M";
					gvDay.setVisibility(View.VISIBLE);
					dayItems.clear();
					for (int i = 0; i < monthItems.size(); i++) {
						dayItems.add(monthItems.get(i));
					}
					dayAdapter.notifyDataSetChanged();
				}
			}
		});

		// 通知日期
		txtBeginDate = (TextView) findViewById(R.id.txtBeginDate);
		txtBeginDate.setOnClickListener(clickListener);

		// 通知时间
		txtBeginTime = (TextView) findViewById(R.id.txtBeginTime);
		txtBeginTime.setOnClickListener(clickListener);
		btnDelete = (Button) findViewById(R.id.btnDelNotifi);
	}

	/**
	 * 有通知ID时显示已有通知（只读），否则初始化新增通知界面
	 */
	@Override
	protected void onResume() {
		preferences = getSharedPreferences("SFAnyhealth", 0);
		Intent intent = getIntent();
		// A TXID extra switches the screen into read-only edit mode; without it the screen adds a
		// new notification.
		if (intent.hasExtra("TXID")) {
			txtTitle.setText(R.string.Notification_View);
			isEditMode = true;
            notificationId = intent.getIntExtra("TXID", 0);
            notificationType = intent.getIntExtra("TXLX", 0);
			originalContent = intent.getStringExtra("TXNR");
			savedContent = originalContent;
			// TXZQ must be present, since repeatCode.equals runs on it below.
			repeatCode = intent.getStringExtra("TXZQ");
			sendTime = intent.getStringExtra("TXSJ");
			etContent.setText(originalContent);
			// Built before the radio check, because the check fires the listener, which copies the
			// lists and overwrites repeatCode with the bare letter (e.g. "W0100010" becomes "W").
			// The digits survive only in weekItems/monthItems.
			buildRepeatItems();
			if (repeatCode.equals("O")) {
				rdoRepeatType.check(R.id.rb_one);
			} else if (repeatCode.indexOf("W") != -1 || repeatCode.indexOf("D") != -1) {
				rdoRepeatType.check(R.id.rb_week);
				gvDay.setVisibility(View.VISIBLE);
			} else if (repeatCode.indexOf("M") != -1) {
				rdoRepeatType.check(R.id.rb_month);
				gvDay.setVisibility(View.VISIBLE);
			}

			// sendTime must have at least 16 characters: the first 11, trimmed, give the date, and
			// characters 11 to 15 give the time. For "yyyy-MM-dd HH:mm:ss" that yields
			// "yyyy-MM-dd" and "HH:mm".
			txtBeginDate.setText(sendTime.substring(0, 11).trim());
			txtBeginTime.setText(sendTime.substring(11, 16).trim());

			btnDelete.setVisibility(View.VISIBLE);
			btnDelete.setOnClickListener(clickListener);
			dayAdapter.notifyDataSetChanged();

			// Hiding the OK button and disabling every input makes the existing notification
			// view-only; delete stays available.
			imgOk.setVisibility(View.INVISIBLE);
			gvType.setEnabled(false);
			etContent.setEnabled(false);
			rdoRepeatType.setEnabled(false);
			rbOne.setEnabled(false);
			rbWeek.setEnabled(false);
			rbMonth.setEnabled(false);
			gvDay.setEnabled(false);
			txtBeginDate.setEnabled(false);
			txtBeginTime.setEnabled(false);
		} else if (txtBeginDate.getText().length() == 0) {
			// A new notification gets its defaults on the first resume only; later resumes keep
			// what the user chose.
			txtTitle.setText(R.string.Notification_Add);
			buildRepeatItems();
			rdoRepeatType.check(R.id.rb_one);
			btnDelete.setVisibility(View.GONE);
			// Preselects the type whose value is 6 when buildTypeItems marks the Check flags.
			notificationType = 6;

			Calendar calendar = Calendar.getInstance();
			txtBeginDate.setText(new SimpleDateFormat("yyyy-MM-dd").format(calendar.getTime()));
			txtBeginTime.setText(new SimpleDateFormat("HH:mm").format(calendar.getTime()));
		}

        // Rebuilt on every resume so the Check flags follow the current notificationType.
        buildTypeItems();

		super.onResume();
	}

	/**
	 * 项点击事件 通知周期 通知类型
	 */
	AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		@Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The two grids share this listener and are told apart by the id of the clicked item's
            // view, not by the parent grid.
            if (view.getId() == R.id.lineRepeatType) {
                // Flips one day between "0" and "1"; the same map sits in weekItems or monthItems,
                // so that list changes too.
                if (dayItems.get(position).get("Value").equals("1")) {
                    dayItems.get(position).put("Value", "0");
                } else {
                    dayItems.get(position).put("Value", "1");
                }
                dayAdapter.notifyDataSetInvalidated();
            } else if (view.getId() == R.id.lineTXLB) {
                // Clears every Check before setting the tapped one, which keeps exactly one type
                // selected.
                for (int i = 0; i < typeItems.size(); i++) {
                    typeItems.get(i).put("Check", "0");
                }

                notificationType = Integer.parseInt(typeItems.get(position).get("Key"));
                typeItems.get(position).put("Check", "1");
                typeAdapter.notifyDataSetInvalidated();
            }
        }
    };

	View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (v.getId() == R.id.imgBack) {
				// 点击返回
				Intent intent = new Intent(NotificationAddAty.this, NotificationSettingAty.class);
				// The back path reports IsRefresh 0, while a successful save or delete reports 1.
				intent.putExtra("IsRefresh", 0);
				setResult(Activity.RESULT_OK, intent);
				finish();
			} else if (v.getId() == R.id.txtBeginDate) {
				// 点击日期
				showDatePicker();
				// showDatePicker must run first, because it replaces wheelView with the newly
				// inflated picker.
				LoadingDialog.showViewDialog(wheelView);
			} else if (v.getId() == R.id.txtBeginTime) {
				// 点击时间
				showTimePicker();
				LoadingDialog.showViewDialog(wheelView);
			} else if (v.getId() == R.id.imgOpe) {
				if (TextUtils.isEmpty(etContent.getText().toString())) {
					showToastRes(R.string.Notification_Content_Empty);
				} else {
					// repeatCode may still hold digits from an earlier failed save, e.g.
					// "W0100010", so it is reset to the bare letter before the digits are rebuilt
					// from the grid. An "O" code passes through unchanged.
					if (repeatCode.startsWith("W") || repeatCode.equals("D")) {
						repeatCode = "W";
						// 是否每一天都是被选中的
						boolean isAllSelected = true;
						// Checks weekItems rather than dayItems; in week mode both hold the same
						// maps.
						for (int i = 0; i < weekItems.size(); i++) {
							if (weekItems.get(i).get("Value").equals("0")) {
								isAllSelected = false;
								break;
							}
						}

						// If all seven days are "1" the code becomes "D"; otherwise the digits are
						// appended, e.g. Monday and Friday only give "W0100010".
						if (isAllSelected)
							repeatCode = "D";
						else {
							for (int i = 0; i < dayItems.size(); i++) {
								repeatCode += dayItems.get(i).get("Value");
							}
						}
					} else if (repeatCode.startsWith("M")) {
						// Monthly codes always carry all 31 digits, e.g. "M" followed by "1" and
						// thirty "0"s for day 01 alone.
						repeatCode = "M";
						for (int i = 0; i < dayItems.size(); i++) {
							repeatCode += dayItems.get(i).get("Value");
						}
					}

					if (!isEditMode) {
						LoadingDialog.showProgressDialog(NotificationAddAty.this, R.drawable.progress_circular, getResources()
								.getString(R.string.Saving));
						// The content is URI-encoded, while the repeat code and the date and time
						// joined by a space are sent as plain text; iTXBZ=1 goes with both add and
						// update.
						RequestWorker.getInstance().requestCached(
								"2132",
								NotificationAddAty.this,
								"method=2132&iTXLX=" + notificationType + "&iTXBZ=1&sTXNR=" + Uri.encode(etContent.getText().toString())
										+ "&sTXZQ=" + repeatCode + "&dtTXSJ=" + txtBeginDate.getText().toString().trim() + " "
										+ txtBeginTime.getText().toString().trim(), true, new ResultCallback() {
									@Override
									protected void onResult(Object sender) {
										LoadingDialog.dismissDialog(NotificationAddAty.this);
										if (null != sender) {
											JSONObject jsonObject = (JSONObject) sender;
											try {
												// A false Result shows the server's Message and
												// leaves the form open; a missing or malformed reply
												// shows Save_Error.
												if (jsonObject.getBoolean("Result")) {
													// A new notification takes its id from the
													// response's Value field. The alarm time adds
													// seconds, so "HH:mm" becomes "HH:mm:00".
													AlarmUtil.setAlarm(NotificationAddAty.this, jsonObject.getInt("Value"),
                                                            notificationType, etContent.getText().toString(), repeatCode,
															txtBeginDate.getText().toString().trim() + " "
																	+ txtBeginTime.getText().toString().trim() + ":00");

													Intent intent = new Intent(NotificationAddAty.this, NotificationSettingAty.class);
													intent.putExtra("IsRefresh", 1);
													setResult(Activity.RESULT_OK, intent);
													finish();
												} else {
													showToast(jsonObject.getString("Message"));
												}
											} catch (JSONException e) {
												e.printStackTrace();
												showToastRes(R.string.Save_Error);
											}
										} else {
											showToastRes(R.string.Save_Error);
										}
									}

									@Override
									protected void onError(String error) {
										LoadingDialog.dismissDialog(NotificationAddAty.this);
										showToast(error);
									}

								});
					} else {
						LoadingDialog.showProgressDialog(NotificationAddAty.this, R.drawable.progress_circular, getResources()
								.getString(R.string.Saving));
						RequestWorker.getInstance().requestCached(
								"2132",
								NotificationAddAty.this,
								"method=2132&iTXID=" + notificationId + "&iTXLX=" + notificationType + "&iTXBZ=1&sTXNR="
										+ Uri.encode(etContent.getText().toString()) + "&sTXZQ=" + repeatCode + "&dtTXSJ="
										+ txtBeginDate.getText().toString().trim() + " "
										+ txtBeginTime.getText().toString().trim(), true, new ResultCallback() {
									@Override
									protected void onResult(Object sender) {
										LoadingDialog.dismissDialog(NotificationAddAty.this);
										if (null != sender) {
											JSONObject jsonObject = (JSONObject) sender;
											try {
												if (jsonObject.getBoolean("Result")) {
													// An update keeps the existing notificationId for
													// the alarm, unlike the add path, which uses the id
													// the server returns.
													AlarmUtil.setAlarm(NotificationAddAty.this, notificationId, notificationType,
															etContent.getText().toString(), repeatCode,
															txtBeginDate.getText().toString().trim() + " "
																	+ txtBeginTime.getText().toString().trim() + ":00");

													Intent intent = new Intent(NotificationAddAty.this, NotificationSettingAty.class);
													intent.putExtra("IsRefresh", 1);
													setResult(Activity.RESULT_OK, intent);
													finish();
												} else {
													showToast(jsonObject.getString("Message"));
												}
											} catch (JSONException e) {
												showToastRes(R.string.Save_Error);
											}
										} else {
											showToastRes(R.string.Save_Error);
										}
									}

									@Override
									protected void onError(String error) {
										LoadingDialog.dismissDialog(NotificationAddAty.this);
										showToast(error);
									}

								});
					}

				}
			} else if (v.getId() == R.id.btnDelNotifi) {
				// Nothing is sent until the user confirms; onCancel does nothing.
				LoadingDialog.showConfirmDialog(NotificationAddAty.this, R.drawable.ic_launcher, getResources().getString(
						R.string.app_name), getResources().getString(R.string.Delete_Confirm),
						false, true, true, new ConfirmDialog.ConfirmListener() {
							@Override
							public void onConfirm() {
								// 点击删除
								LoadingDialog.showProgressDialog(NotificationAddAty.this, R.drawable.progress_circular, getResources()
										.getString(R.string.Deleting));
								// Only the id and iTXBZ=3 are sent; content, type and repeat
								// fields are omitted.
								RequestWorker.getInstance().requestCached("2132", NotificationAddAty.this,
										"method=2132&iTXID=" + notificationId + "&iTXBZ=3", true,
										new ResultCallback() {
											@Override
											protected void onResult(Object sender) {
												LoadingDialog.dismissDialog(NotificationAddAty.this);
												if (null != sender) {
													JSONObject jsonObject = (JSONObject) sender;
													try {
														if (jsonObject.getBoolean("Result")) {
															// The alarm key hashes the id joined to the original
															// content as text, e.g. id 12 and content "abc" hash
															// "12abc".
															AlarmUtil.cancelAlarm(NotificationAddAty.this,
																	StringUtils.hash(notificationId + originalContent));

															Intent intent = new Intent(NotificationAddAty.this, NotificationSettingAty.class);
															intent.putExtra("IsRefresh", 1);
															setResult(Activity.RESULT_OK, intent);
															finish();
														} else {
															showToast(jsonObject.getString("Message"));
														}
													} catch (JSONException e) {
														showToastRes(R.string.Delete_Error);
													}
												} else {
													showToastRes(R.string.Delete_Error);
												}
											}

											@Override
											protected void onError(String error) {
												LoadingDialog.dismissDialog(NotificationAddAty.this);
												showToast(error);
											}

										});
							}

							@Override
							public void onCancel() {
							}
						});
			}
		}
	};
}
