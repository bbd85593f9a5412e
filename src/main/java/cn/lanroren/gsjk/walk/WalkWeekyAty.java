/*
 * Displays a weekly walking report fetched from the server, with the user's photo and nickname,
 * totals and averages, two scores drawn as five-star rows and advice, and lets the user pick
 * another date or share the page as one image. A single click listener serves back, share, the
 * date button and the picker's OK button, dispatching on the view id. Every onResume reloads the
 * report, using the intent's dtTime extra when it is present and an empty date otherwise.
 * loadWeekly shows a progress dialog, refreshes the photo and greeting, and submits request 3141,
 * whose callback dismisses the dialog and fills the views. showDatePicker stores the wheel views
 * in fields that the OK branch later reads.
 */
package cn.lanroren.gsjk.walk;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import cn.lanroren.base.util.ImageUtil;
import cn.lanroren.base.util.StringUtils;
import cn.lanroren.base.net.RequestWorker;
import cn.lanroren.base.net.ResultCallback;
import cn.lanroren.base.view.dialog.ConfirmDialog.ConfirmListener;
import cn.lanroren.base.view.dialog.LoadingDialog;
import cn.lanroren.base.view.wheel.WheelView;
import cn.lanroren.base.view.wheel.WheelPickerHelper;
import cn.lanroren.gsjk.R;
import cn.lanroren.gsjk.base.BaseActivity;
import cn.lanroren.gsjk.base.Constants;
import cn.lanroren.gsjk.util.ThemeUtil;
import cn.lanroren.a.share.SharePopup;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 运动周报
 */
public class WalkWeekyAty extends BaseActivity {
	private RelativeLayout titleLayout;
	private ScrollView weeklyScroll;
	private ImageView backButton;
	private TextView titleView;
	private ImageView shareButton;
	private ImageView photoView;
	private TextView nickNameView;
	private ImageView dateButton;
	private String reportDate;
	private SharePopup shareDialog;
	private TextView bgmcView;
	private TextView totalStepsView;
	private TextView totalEffectTimeView;
	private TextView totalTimeView;
	private TextView avgStepsView;
	private TextView avgTimeView;
	private TextView targetDaysView;
	private TextView amountPointView;
	private TextView effectPointView;
	private ImageView amountStar1;
	private ImageView amountStar2;
	private ImageView amountStar3;
	private ImageView amountStar4;
	private ImageView amountStar5;
	private ImageView effectStar1;
	private ImageView effectStar2;
	private ImageView effectStar3;
	private ImageView effectStar4;
	private ImageView effectStar5;
	private TextView adviceView;
	/**
	 * Rebuilt each time the date button is clicked; the three wheel fields point into the newest
	 * copy.
	 */
	private View datePickerView;
	private WheelView yearWheel;
	private WheelView monthWheel;
	private WheelView dayWheel;

	View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (v.getId() == R.id.imgBack) {
				// 返回
				finish();
			} else if (v.getId() == R.id.imgOpe) {
				// 分享
				String fileName = StringUtils.createFileName();
				shareDialog = new SharePopup(WalkWeekyAty.this, Constants.wxAppId, Constants.qqAppId, 2);
				List<Bitmap> imgs = new ArrayList<>();
				// 分享时，加上标题
				Bitmap bmpTitle = ImageUtil.captureView(titleLayout);
				imgs.add(bmpTitle);
				// 分享除标题外的，滚动部分
				Bitmap bmpTotal = ImageUtil.captureView(weeklyScroll);
				imgs.add(bmpTotal);
				Bitmap resultBitmap = ImageUtil.mergeBitmaps(imgs, WalkWeekyAty.this, 0xffe9e9e9);
				ImageUtil.saveBitmap(resultBitmap, Constants.imageDir, fileName + ".png");
				shareDialog.bindSimpleShare(Constants.imageDir + fileName + ".png");
			} else if (v.getId() == R.id.imgDate) {
				// The picker is recreated from today's date before it is shown, so an earlier
				// selection is not kept.
				showDatePicker();	
				LoadingDialog.showViewDialog(datePickerView);
			} else if (v.getId() == R.id.btnOK) {
				String year = yearWheel.getAdapter().getItem(yearWheel.getCurrentItem());
				String month = monthWheel.getAdapter().getItem(monthWheel.getCurrentItem());
				String day = dayWheel.getAdapter().getItem(dayWheel.getCurrentItem());
				// Each wheel value is padded and joined as year-month-day, then the report is
				// reloaded with get type 6, the same type onResume uses.
				loadWeekly(StringUtils.padDigits(year)+"-"+StringUtils.padDigits(month)+"-"+StringUtils.padDigits(day),6);
			}
		}
	};

	/**
	 * 显示星星
	 * 
	 * @param points
	 * @param stars
	 */
	private void showStars(int points, ImageView[] stars) {
		// All five stars are reset to dark first so that a lower score after a higher one leaves
		// no lit stars behind; the array must hold at least five views.
		for (int i = 0; i < 5; i++) {
			stars[i].setImageResource(R.drawable.darkstar);
		}
		// Each full 20 points lights one star, and a remainder of 10 or more adds a half star: 75
		// gives 3 full stars plus a half (remainder 15), while 69 gives 3 full stars (remainder
		// 9).
		int wholeStarCount = points / 20;
		for (int i = 0; i < wholeStarCount; i++) {
			stars[i].setImageResource(R.drawable.star);
		}

		if (points - wholeStarCount * 20 >= 10) {
			stars[wholeStarCount].setImageResource(R.drawable.halfdarkstar);
		}
	}

	/**
	 * 读取运动周
	 * 
	 * @param reportTime
	 * @param getType
	 */
	private void loadWeekly(String reportTime, int getType) {
		LoadingDialog.showProgressDialog(WalkWeekyAty.this, R.drawable.progress_circular, getResources().getString(R.string.Loading));
		loadPhoto();
		nickNameView.setText("@" + getNickname() + "，您好！");
		String parameter = "";
		// An empty date leaves the dtTime parameter out of the request entirely.
		if (TextUtils.isEmpty(reportTime)) {
			parameter = "method=3141&iGetType=" + getType;
		} else {
			parameter = "method=3141&iGetType=" + getType + "&dtTime=" + reportTime;
		}
		RequestWorker.getInstance().submitRequest("3141", WalkWeekyAty.this, parameter, null, true, new ResultCallback() {
			@Override
			protected void onResult(Object result) {
				// Both onResult and onError dismiss the progress dialog before doing anything
				// else.
				LoadingDialog.dismissDialog(WalkWeekyAty.this);
				if (result != null) {
					JSONObject jo = (JSONObject) result;
					try {// 结果正确
						// A false Result shows the server's Message in a confirm dialog whose
						// buttons only close it.
						if (jo.getBoolean("Result")) {
							reportDate = jo.getString("BGRQ");
							String sportDetail = jo.getString("YDSJ");
							// 设置界面
							if (sportDetail != null) {
								// YDSJ is split on semicolons into key/value pairs that fill the
								// totals and averages; the two scores, YDPG and XGPG, also drive
								// the two star rows.
								Hashtable<String, String> sportInfo = StringUtils.parseKeyValues(sportDetail, ";");
								bgmcView.setText(jo.getString("BGMC"));
								totalStepsView.setText(sportInfo.get("ZSJBS"));
								totalEffectTimeView.setText(sportInfo.get("ZYXSJ"));
								totalTimeView.setText(sportInfo.get("ZHDSJ"));
								avgStepsView.setText(sportInfo.get("RJBS"));
								avgTimeView.setText(sportInfo.get("RJYX"));
								targetDaysView.setText(sportInfo.get("DBTS"));
								amountPointView.setText(sportInfo.get("YDPG"));
								effectPointView.setText(sportInfo.get("XGPG"));
								showStars(Integer.parseInt(sportInfo.get("YDPG")), new ImageView[] { amountStar1, amountStar2, amountStar3, amountStar4,
										amountStar5 });
								showStars(Integer.parseInt(sportInfo.get("XGPG")), new ImageView[] { effectStar1, effectStar2, effectStar3, effectStar4,
										effectStar5 });
							}
							// Advice is set outside the YDSJ block, after the detail fields.
							adviceView.setText(jo.getString("YDJY"));
						} else {
							LoadingDialog.showConfirmDialog(WalkWeekyAty.this, R.drawable.ic_launcher, "提示", jo.getString("Message"), true, true, false,
									new ConfirmListener() {
										@Override
										public void onConfirm() {
										}

										@Override
										public void onCancel() {
										}
									});
						}
					} catch (JSONException e) {
						// Reached when a key read with getBoolean or getString is missing or has
						// the wrong type.
						showToastRes(R.string.Load_Error);
					}
				} else {
					showToastRes(R.string.Load_Error);
				}
			}

			@Override
			protected void onError(String error) {
				LoadingDialog.dismissDialog(WalkWeekyAty.this);
				showToast(error);
			}
		});
	}
	
	private void showDatePicker(){
		// Calendar.MONTH counts from 0, hence the +1 for the month wheel.
		Calendar calendar = Calendar.getInstance();
		int currentYear = calendar.get(Calendar.YEAR);
		int currentMonth = calendar.get(Calendar.MONTH) + 1;
		int currentDay = calendar.get(Calendar.DAY_OF_MONTH);
		// A new view is inflated on every call, and the wheel fields are repointed to its
		// children.
		datePickerView = LayoutInflater.from(getBaseContext()).inflate(R.layout.wheel_date, null);
		yearWheel = (WheelView) datePickerView.findViewById(R.id.wheelDateYear);
		monthWheel = (WheelView) datePickerView.findViewById(R.id.wheelDateMonth);
		dayWheel = (WheelView) datePickerView.findViewById(R.id.wheelDateDay);
		dayWheel.setValueTextColor(0xff03a86d);
		monthWheel.setValueTextColor(0xff03a86d);
		yearWheel.setValueTextColor(0xff03a86d);
		Button okButton = (Button) datePickerView.findViewById(R.id.btnOK);
		Button cancelButton = (Button) datePickerView.findViewById(R.id.btnCancel);
		WheelPickerHelper.initDatePicker(WalkWeekyAty.this, 18, R.drawable.wheel_select_line, yearWheel, monthWheel, dayWheel,cancelButton, 
				currentYear, currentMonth, currentDay,1900, currentYear-1900, false);		
		// Only OK goes to the shared listener, whose btnOK branch reads the wheels; the cancel
		// button is handed to the helper instead.
		okButton.setOnClickListener(clickListener);
	}
	
	/**
	 * 读取头像
	 */
	private void loadPhoto() {
		final SharedPreferences prefs = getPrefs();
		// The stored photo id is used both as the request key and in the parameters, and the image
		// is requested base64-coded. A non-null result is shown directly.
		RequestWorker.getInstance().enqueueRequest(2, prefs.getString("photo", ""), WalkWeekyAty.this, ".image",
				"method=2019&sPhotoId=" + prefs.getString("photo", "") + "&sCode=base64", true, true, new ResultCallback() {
					@Override
					protected void onResult(Object result) {
						if (result != null) {
							photoView.setImageBitmap((Bitmap) result);
						} else {
							// Without an image, khxb equal to 1 selects photo1; any other value,
							// including the default 0, selects photo2.
							if (prefs.getInt("khxb", 0) == 1) {
								photoView.setImageResource(R.drawable.photo1);
							} else {
								photoView.setImageResource(R.drawable.photo2);
							}
						}
					}

					@Override
					protected void onError(String error) {
						// 设置默认头像
						if (prefs.getInt("khxb", 0) == 1) {
							photoView.setImageResource(R.drawable.photo1);
						} else {
							photoView.setImageResource(R.drawable.photo2);
						}
					}
				});
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The theme is applied before setContentView so that the inflated views use it.
		ThemeUtil.applyTheme(this);
		setContentView(R.layout.aty_walkweeky);
		// titleLayout and weeklyScroll are the two views captured when sharing.
		titleLayout = (RelativeLayout) findViewById(R.id.relTitleLay);
		backButton = (ImageView) findViewById(R.id.imgBack);
		backButton.setOnClickListener(clickListener);
		titleView = (TextView) findViewById(R.id.txtTitle);
		titleView.setText(R.string.WalkWeekly);
		shareButton = (ImageView) findViewById(R.id.imgOpe);
		shareButton.setBackgroundResource(R.drawable.bg_selector_share);
		shareButton.setOnClickListener(clickListener);
		photoView = (ImageView) findViewById(R.id.imgPhoto);
		dateButton = (ImageView) findViewById(R.id.imgDate);
		dateButton.setOnClickListener(clickListener);
		nickNameView = (TextView) findViewById(R.id.txtNickName);
		bgmcView = (TextView) findViewById(R.id.txtBGMC);
		weeklyScroll = (ScrollView) findViewById(R.id.scWalkWeekly);
		totalStepsView = (TextView) findViewById(R.id.txtTotalSteps);
		totalEffectTimeView = (TextView) findViewById(R.id.txtTotal_EffectTime);
		totalTimeView = (TextView) findViewById(R.id.txtTotaltime);
		avgStepsView = (TextView) findViewById(R.id.txtAVGSteps);
		avgTimeView = (TextView) findViewById(R.id.txtAVGTime);
		targetDaysView = (TextView) findViewById(R.id.txtTargetDays);
		amountPointView = (TextView) findViewById(R.id.txtWalk_AmountPoint);
		effectPointView = (TextView) findViewById(R.id.txtWalk_EffectPoint);
		adviceView = (TextView) findViewById(R.id.txtAdvice);
		amountStar1 = (ImageView) findViewById(R.id.imgWalk_Amount1);
		amountStar2 = (ImageView) findViewById(R.id.imgWalk_Amount2);
		amountStar3 = (ImageView) findViewById(R.id.imgWalk_Amount3);
		amountStar4 = (ImageView) findViewById(R.id.imgWalk_Amount4);
		amountStar5 = (ImageView) findViewById(R.id.imgWalk_Amount5);
		effectStar1 = (ImageView) findViewById(R.id.imgWalk_Effect1);
		effectStar2 = (ImageView) findViewById(R.id.imgWalk_Effect2);
		effectStar3 = (ImageView) findViewById(R.id.imgWalk_Effect3);
		effectStar4 = (ImageView) findViewById(R.id.imgWalk_Effect4);
		effectStar5 = (ImageView) findViewById(R.id.imgWalk_Effect5);
	}

	@Override
	protected void onResume() {
		super.onResume();
		Intent intent = getIntent();	
		// Reloading here rather than in onCreate refreshes the report every time the screen
		// returns to the foreground.
		if(intent.hasExtra("dtTime")){
			loadWeekly(intent.getStringExtra("dtTime"), 6);	
		}else{
			loadWeekly("", 6);	
		}
		
	}
}
