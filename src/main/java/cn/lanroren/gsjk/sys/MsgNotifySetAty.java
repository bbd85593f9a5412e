/*
 * Keeps the message notification settings in SharedPreferences and shows them as switches and a
 * do-not-disturb time range. onCreate must obtain prefs before initViews runs, because every
 * listener set there reads or writes it. The receive switch shows or hides the other options and,
 * when turned on, reloads them from prefs. The do-not-disturb switch shows the start and end
 * times. Tapping either time row inflates a wheel picker, which writes the chosen time back to its
 * TextView and to its own key.
 */
package cn.lanroren.gsjk.sys;

import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import cn.lanroren.base.util.DateUtils;
import cn.lanroren.base.view.dialog.LoadingDialog;
import cn.lanroren.base.view.wheel.WheelPickerHelper;
import cn.lanroren.base.view.wheel.WheelView;
import cn.lanroren.gsjk.R;
import cn.lanroren.gsjk.base.BaseActivity;
import cn.lanroren.gsjk.util.ThemeUtil;

import java.util.Calendar;

/**
 * 消息提醒设置
 */
public class MsgNotifySetAty extends BaseActivity {
	private ImageView imgBack;//返回按钮
	private TextView txtTitle;
	private LinearLayout llTime;
	private LinearLayout llNotify;
	private TextView txtStartTime;
	private TextView txtEndTime;
	private RelativeLayout relStartTime;
	private RelativeLayout relEndTime;
	private Switch swtReceiveNotifications;
	private Switch swtVoice;
	private Switch swtVibrate;
	private Switch swtNotDisturb;
	private SharedPreferences prefs;
	/**
	 * Shared by all listeners; each one reassigns it from prefs.edit() before writing, so no edit
	 * carries over from an earlier handler.
	 */
	private Editor editor;	
	/**
	 * Replaced on every call to showTimePicker, so it always holds the picker built most recently.
	 */
	private View wheelTimeView;
	
	private OnClickListener clickListener = new OnClickListener() {
		public void onClick(View v) {
			if (v.getId() == R.id.imgBack) {
				finish();
			}else if(v.getId() == R.id.relStartTime) {
				// The picker must be built first, because it assigns the wheelTimeView that the
				// next line shows in the dialog.
				showStartTimePicker();
				LoadingDialog.showViewDialog(wheelTimeView);
			}else if(v.getId() == R.id.relEndTime) {
				showEndTimePicker();
				LoadingDialog.showViewDialog(wheelTimeView);
			}
		}
	};
	
	/**
	 * Builds a fresh hour/minute wheel picker that starts at the time shown in timeView, for
	 * example "23:00" gives hour 23 and minute 0. If timeView is empty it starts at the current
	 * clock time. Confirming writes the chosen time to timeView and commits it under key.
	 */
	private void showTimePicker(final TextView timeView,final String key) {
		Calendar calendar=Calendar.getInstance();
		int hour, minute;
	    if(TextUtils.isEmpty(timeView.getText())){
	       hour=calendar.get(Calendar.HOUR_OF_DAY);
           minute=calendar.get(Calendar.MINUTE);
	    }else{
	       // Expects "H:M" text with digits on both sides of the colon; any other text makes
	       // parseInt or the index access throw.
	       String[] tetimeStr=timeView.getText().toString().trim().split(":");
           hour=Integer.parseInt(tetimeStr[0]);
           minute=Integer.parseInt(tetimeStr[1]);
	    }
	    
		LayoutInflater layoutInflater = LayoutInflater.from(getBaseContext());
		wheelTimeView = layoutInflater.inflate(R.layout.wheel_time, null);
		final WheelView hourWheel = (WheelView) wheelTimeView.findViewById(R.id.wheelHour);
		final WheelView minuteWheel = (WheelView) wheelTimeView.findViewById(R.id.wheelMinitue);
		
		hourWheel.setValueTextColor(-16537491);
	    hourWheel.setCyclic(true);
		minuteWheel.setValueTextColor(-16537491);
	    minuteWheel.setCyclic(true);
	    
	    Button btnOK = (Button) wheelTimeView.findViewById(R.id.btnOK);
		btnOK.setOnClickListener(new android.view.View.OnClickListener() {	
			@Override
			public void onClick(View v) {
				LoadingDialog.dismissDialog(v.getContext());
				// The two wheels' current items are joined with a colon (items 8 and 5 give "8:5")
				// and then passed through the padding helper.
				String timestr=DateUtils.padDateTimeDigits(hourWheel.getCurrentItem()+":"+minuteWheel.getCurrentItem());
				timeView.setText(timestr);
				
				// The chosen time is saved only on OK; cancelling leaves both the TextView and
				// prefs unchanged.
				editor= prefs.edit();
				editor.putString(key, timestr);
				editor.commit();
			}
		});
		Button btnCancel = (Button) wheelTimeView.findViewById(R.id.btnCancel);
		WheelPickerHelper.initTimePicker(getBaseContext(), 20, R.drawable.wheel_select_line, hourWheel, minuteWheel, btnCancel, hour, minute,false);
	}		
	
	private void initViews(){
		imgBack = (ImageView)findViewById(R.id.imgBack);
		imgBack.setOnClickListener(clickListener);
		txtTitle = (TextView)findViewById(R.id.txtTitle);
		txtTitle.setText(R.string.Notify);
		txtStartTime = (TextView)findViewById(R.id.txtStartTime);
		txtEndTime = (TextView)findViewById(R.id.txtEndTime);
		llTime = (LinearLayout)findViewById(R.id.llTime);
		llNotify = (LinearLayout)findViewById(R.id.llNotify);
		relStartTime = (RelativeLayout)findViewById(R.id.relStartTime);
		relStartTime.setOnClickListener(clickListener);
		relEndTime = (RelativeLayout)findViewById(R.id.relEndTime);
		relEndTime.setOnClickListener(clickListener);
		findViewById(R.id.relNotification).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				openActivity(NotificationSettingAty.class);
			}
		});
		swtReceiveNotifications = (Switch)findViewById(R.id.swtReceiveNotifications);
		// Turning this on commits the flag first and then restores the child switches from prefs,
		// with defaults bell on, vibration on and do-not-disturb off. Those setChecked calls fire
		// the child listeners whenever a state changes, and those listeners write the same values
		// back.
		swtReceiveNotifications.setOnCheckedChangeListener(new OnCheckedChangeListener() {		
			@Override
			public void onCheckedChanged(CompoundButton button, boolean checked) {
				editor= prefs.edit();
				if (checked){
					llNotify.setVisibility(View.VISIBLE);
					editor.putBoolean("receive_switch", true);
					editor.commit();
					//重新加载已设置数据
					swtVoice.setChecked(prefs.getBoolean("receive_bell", true));
				    swtVibrate.setChecked(prefs.getBoolean("receive_virbration", true));
				    swtNotDisturb.setChecked(prefs.getBoolean("disturb_switch", false));
				}else{
					llNotify.setVisibility(View.GONE);
					editor.putBoolean("receive_switch", false);
					editor.commit();
				}
			}
		});	
		swtVoice = (Switch)findViewById(R.id.swtVoice);
		swtVoice.setOnCheckedChangeListener(new OnCheckedChangeListener() {		
			@Override
			public void onCheckedChanged(CompoundButton button, boolean checked) {
				editor= prefs.edit();
				if (checked){
					editor.putBoolean("receive_bell", true);
				}else{
					editor.putBoolean("receive_bell", false);
				}
				editor.commit();
			}
		});
		swtVibrate = (Switch)findViewById(R.id.swtVibrate);
		swtVibrate.setOnCheckedChangeListener(new OnCheckedChangeListener() {		
			@Override
			public void onCheckedChanged(CompoundButton button, boolean checked) {
				editor= prefs.edit();
				if (checked){
					editor.putBoolean("receive_virbration", true);
				}else{
					editor.putBoolean("receive_virbration", false);
				}
				editor.commit();
			}
		});
		swtNotDisturb = (Switch)findViewById(R.id.swtNotDisturb);
		// When enabled, fills in any missing start or end time with 23:00 and 08:00 and stores
		// those defaults in the same commit as the flag, so later pickers start from a stored
		// value.
		swtNotDisturb.setOnCheckedChangeListener(new OnCheckedChangeListener() {		
			@Override
			public void onCheckedChanged(CompoundButton paramCompoundButton, boolean paramBoolean) {
				editor= prefs.edit();
				if (paramBoolean){
					editor.putBoolean("disturb_switch", true);
					if(prefs.contains("disturb_start")){
						txtStartTime.setText(prefs.getString("disturb_start", "23:00"));
					}else{
						txtStartTime.setText("23:00");
						editor.putString("disturb_start", "23:00");	
					}
					if(prefs.contains("disturb_end")){
						txtEndTime.setText(prefs.getString("disturb_end", "08:00"));
					}
					else{
						txtEndTime.setText("08:00");
						editor.putString("disturb_end", "08:00");	
					}
					llTime.setVisibility(View.VISIBLE);
				}else{
					editor.putBoolean("disturb_switch", false);
					llTime.setVisibility(View.GONE);
				}
				editor.commit();
			}
		});
	}
	
	/**
	 * 显示免打扰开始时间选择器
	 */
	private void showStartTimePicker(){
		showTimePicker(txtStartTime, "disturb_start");
	}
	/**
	 * 显示免打扰结束时间选择器
	 */
	private void showEndTimePicker(){
		showTimePicker(txtEndTime, "disturb_end");
	}

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ThemeUtil.applyTheme(this);
		setContentView(R.layout.aty_msgnotifyset);
		// Must be set before initViews and the setChecked call below, since every switch listener
		// reads and writes prefs.
		prefs = getPrefs();
		initViews();
		// Both the visibility and the switch state default to on when "receive_switch" has never
		// been stored.
		if(prefs.getBoolean("receive_switch", true)){
			llNotify.setVisibility(View.VISIBLE);
		}else{
			llNotify.setVisibility(View.GONE);
		}
		// setChecked calls the listener only when the state changes, so a stored true runs the
		// reload path above.
		swtReceiveNotifications.setChecked(prefs.getBoolean("receive_switch", true));
	}
}
