/*
 * Records a walk or run on a map. A location client reports a fix every 5 seconds. Each accepted
 * fix is stored through DataAccess and kept in memory, and fixes after the first are drawn as a
 * segment from the previous one while distance, pace and calories update on screen. Control passes
 * from the first successful fix, which unlocks the confirm button, through a four-second countdown
 * that inserts an empty record and starts tracking, then pause and resume clicks that toggle the
 * chronometer, and finally a confirmation dialog that stops updates, saves the summary and uploads
 * it with the serialized points. The shared trackState gates the location callback: after the
 * first fix, fixes are ignored while STATE_IDLE, saved but not counted while STATE_PAUSED, and
 * counted while STATE_TRACKING. lastLocation links consecutive saved fixes, so time spans,
 * segments and stats all measure from it.
 */
package cn.lanroren.gsjk.walk;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.lanroren.base.net.RequestWorker;
import cn.lanroren.base.net.ResultCallback;
import cn.lanroren.base.view.dialog.ConfirmDialog;
import cn.lanroren.base.view.dialog.LoadingDialog;
import cn.lanroren.gsjk.R;
import cn.lanroren.gsjk.base.BaseActivity;
import cn.lanroren.gsjk.data.DataAccess;
import cn.lanroren.gsjk.util.ThemeUtil;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.SDKInitializer;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MyLocationConfiguration;
import com.baidu.mapapi.map.MyLocationData;
import com.baidu.mapapi.map.OverlayOptions;
import com.baidu.mapapi.map.PolylineOptions;
import com.baidu.mapapi.model.LatLng;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class WalkTrackAty extends BaseActivity {
	// 窗口相关
	private ImageView backImage;
	private TextView titleText;
	private Button startButton;
	private Button pauseButton;
	private Button stopButton;
	private TextView distanceText;
	private TextView paceText;
	private TextView consumeText;
	private Chronometer chronometer;
	private MapView mapView;
	private LinearLayout mapLayout;
	private LinearLayout locatingLayout;
	private LinearLayout runningLayout;
	private Button cancelRunButton;
	private Button confirmRunButton;
	private TextView runDescText;
	private TextView gpsStateText;
	private View countdownPopup;
	private TextView countdownText;
	// Baidu定位相关
	private BaiduMap baiduMap;
	LocationClient locationClient;
	private BDLocation lastLocation;
	private MyLocationConfiguration.LocationMode locationMode;
	BitmapDescriptor locationIcon;
	/**
	 * Scratch list reused by drawTrackSegment, cleared and refilled with exactly two points for
	 * each segment.
	 */
	private List<LatLng> trackPoints = new ArrayList<LatLng>();
	BDLocationListener locationListener = new LocationReceiver();
	// 轨迹相关
	private int totalDistance = 0; // 全程总距离（米）
	/**
	 * Length of the most recent segment computed by updateStats; saveTrack receives whatever value
	 * it last held, so it is only refreshed while tracking.
	 */
	private double segmentDistance = 0; // 两点之间距离（米）
	/**
	 * Starts idle until the countdown finishes and returns to idle when the user confirms
	 * stopping; the location callback branches on it.
	 */
	private int trackState = -1;
	private final int STATE_TRACKING = 3;
	private final int STATE_PAUSED = 1;
	/**
	 * Set by the location callback when a valid fix has the same timestamp as the previous one, so
	 * no time is added.
	 */
	private final int STATE_FIRST_FIX = 2;
	private final int STATE_IDLE = -1;
	// 统计相关
	private int pacePerKm = 0; // 配速（秒/Km）
	private int minPace = 0; // 最小配速（秒/Km）
	private int maxPace = 0; // 最大配速（秒/Km）
	/**
	 * Summed from the timestamp differences between counted fixes, independent of the chronometer
	 * display.
	 */
	private long elapsedSeconds = 0; // 跑步时间（秒）
	private int climbHeight = 0; // 累计爬升（米）
	/**
	 * Milliseconds the chronometer showed when last paused; startTimer subtracts it from the
	 * current clock so the display continues rather than restarting.
	 */
	private long pausedElapsed = 0; // 两次暂停的间隔时间
	private double calories; // 消耗的卡路里
	// 其他
	private float height;
	private float weight;
	private long startTime;
	private long endTime;
	private int recordId;
	private SharedPreferences prefs;
	/**
	 * One map per saved fix, with string values under the keys Time, Lat, Long, Alt and Flag;
	 * saveRecord and buildTrackData read them back in order.
	 */
	private List<HashMap<String, String>> trackRecords = new ArrayList<HashMap<String, String>>();
	private HashMap<String, String> lastRecord;
	private String trackData = "";
    // 点对象相关
	private LocationManager locationManager;
    /**
     * True until the first accepted GPS or network fix, which only enables the confirm button and
     * records nothing.
     */
    boolean firstFix = true;
    /**
     * Result of the timestamp and altitude check for the latest fix; it only changes once a
     * previous fix exists, so the first fix after tracking starts is always saved.
     */
    boolean pointValid = true;
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ThemeUtil.applyTheme(this);
		// The map SDK is initialized before setContentView so the layout's MapView can be created.
		SDKInitializer.initialize(getApplicationContext());
		setContentView(R.layout.aty_walktrack);

		// 读取登录用户的身高和体重
		prefs = getPrefs();
		// Height in centimetres and weight in kilograms feed getStrideRatio and getCalorieFactor;
		// 170 and 65 apply when nothing is stored.
		height = prefs.getFloat("height", 170);
		weight = prefs.getFloat("weight", 65);

		this.initViews();
	}

	// 初始化控件
	private void initViews() {
		titleText = (TextView) findViewById(R.id.txtTitle);
		titleText.setText(R.string.Track);

		backImage = (ImageView) findViewById(R.id.imgBack);
		backImage.setOnClickListener(clickListener);
		startButton = (Button) findViewById(R.id.btnStart);
		startButton.setOnClickListener(clickListener);
		pauseButton = (Button) findViewById(R.id.btnPause);
		pauseButton.setOnClickListener(clickListener);
		stopButton = (Button) findViewById(R.id.btnStop);
		stopButton.setOnClickListener(clickListener);

		distanceText = (TextView) findViewById(R.id.txtDistance);
		paceText = (TextView) findViewById(R.id.txtPace);
		consumeText = (TextView) findViewById(R.id.txtConsume);
		chronometer = (Chronometer) findViewById(R.id.chronometer);

		mapLayout = (LinearLayout) findViewById(R.id.llGPSTrackMap);
		locatingLayout = (LinearLayout) findViewById(R.id.lLayoutLocation);
		runningLayout = (LinearLayout) findViewById(R.id.lLayoutRuning);
		runDescText = (TextView) findViewById(R.id.txtRunDes);
		gpsStateText = (TextView) findViewById(R.id.txtGPSState);
		cancelRunButton = (Button) findViewById(R.id.btnRunCancle);
		confirmRunButton = (Button) findViewById(R.id.btnRunOK);
		cancelRunButton.setOnClickListener(clickListener);
		confirmRunButton.setOnClickListener(clickListener);
		
		// 初始化倒数时窗口相关对象
		countdownPopup = LayoutInflater.from(getBaseContext()).inflate(R.layout.popupwindow_reciprocal, null);
		countdownText = (TextView) countdownPopup.findViewById(R.id.txtReciprocal);

		// 创建地图对象
		mapView = (MapView) findViewById(R.id.bmapView);
		mapView.showZoomControls(false);
		baiduMap = mapView.getMap();
		// 开启允许定位图层
		baiduMap.setMyLocationEnabled(true);
		// 设置定位图层配置信息
		locationIcon = null;
		locationMode = MyLocationConfiguration.LocationMode.NORMAL;
		baiduMap.setMyLocationConfigeration(new MyLocationConfiguration(locationMode, true, locationIcon));

		// 创建百度定位对象
		locationClient = new LocationClient(this);
		locationClient.registerLocationListener(locationListener);
		LocationClientOption option = new LocationClientOption();
		option.setIsNeedAddress(true);
		option.setOpenGps(true);
		option.setCoorType("bd09ll");
		// The callback rejects fixes 1 to 4 seconds apart, so this 5000 ms interval keeps regular
		// fixes at or above that threshold.
		option.setScanSpan(5000);
		locationClient.setLocOption(option);
	}

	@Override
	protected void onDestroy() {
		// mapView is cleared after destroy so any late location callback takes the early-return
		// branch instead of touching the map.
		locationClient.stop();
		baiduMap.setMyLocationEnabled(false);
		mapView.onDestroy();
		mapView = null;
		super.onDestroy();
	}

	// 点击事件监听
	private View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (v.getId() == R.id.imgBack) {
				confirmStop();
			} else if (v.getId() == R.id.btnRunCancle) {
				WalkTrackAty.this.finish();
			} else if (v.getId() == R.id.btnRunOK) {
				// Only the layouts and countdown change here; the tracking state changes when
				// StartCountdown finishes.
				locatingLayout.setVisibility(View.GONE);
				runningLayout.setVisibility(View.VISIBLE);
				// 显示倒计时窗口
				LoadingDialog.showViewDialog(countdownPopup);
				// 开启倒计时，时长为4秒，每隔1秒运行一个计时
				new StartCountdown(4 * 1000, 1000).start();
			} else if (v.getId() == R.id.btnPause) {
				// Paused fixes are still drawn and saved with flag 1 but add no time or distance.
				trackState = STATE_PAUSED;
				startButton.setVisibility(View.VISIBLE);
				pauseButton.setVisibility(View.GONE);
				pauseTimer();
			} else if (v.getId() == R.id.btnStop) {
				confirmStop();
			} else if (v.getId() == R.id.btnStart) {
				startButton.setVisibility(View.GONE);
				pauseButton.setVisibility(View.VISIBLE);
				// startTimer resumes from pausedElapsed, so the chronometer continues from the
				// paused value.
				startTimer();
				trackState = STATE_TRACKING;
			}
		}
	};

	// 继承BDLocationListener监听Baidu位置对象
	public class LocationReceiver implements BDLocationListener {
		@Override
		public void onReceiveLocation(BDLocation location) {
			// 非法位置
			if (location == null || mapView == null) {
				// Reached for a null fix or after onDestroy has cleared mapView.
				gpsStateText.setText("定位失败");
				return;
			}
			// 合法的位置
			if (location.getLocType() == BDLocation.TypeGpsLocation || location.getLocType() == BDLocation.TypeNetWorkLocation) {
				// 获取当前位置的方向等信息，设置显示圆圈的方向信息，半径，经纬度信息
				MyLocationData locData = new MyLocationData.Builder().accuracy(50).direction(location.getDirection()).latitude(location.getLatitude()).longitude(location.getLongitude()).build();
				// 将显示信息传入地图对象
				baiduMap.setMyLocationData(locData);
				// 以当前位置为中心，以18层地图进行缩放并显示
				LatLng latLng = new LatLng(location.getLatitude(), location.getLongitude());
				// Every accepted GPS or network fix recentres the map at zoom 18, in any tracking
				// state.
				MapStatus.Builder builder = new MapStatus.Builder();
				builder.target(latLng).zoom(18.0f);
				baiduMap.animateMapStatus(MapStatusUpdateFactory.newMapStatus(builder.build()));

				if (firstFix)// 第一次成功定位
				{
					// The first fix is not stored; later fixes take the tracking branch once
					// trackState leaves idle.
					firstFix = false;
					gpsStateText.setText("定位成功");
					runDescText.setVisibility(View.VISIBLE);
					confirmRunButton.setEnabled(true);
				} else if (trackState != STATE_IDLE) {// 记录跑步轨迹
					// 非首次定位，在地图上画轨迹点
					if (lastLocation != null) {
						// Seconds between this fix and the previous saved fix, from their
						// timestamps; a timestamp that fails to parse counts as 0.
						int timeSpan = parseTimeSeconds(location.getTime()) - parseTimeSeconds(lastLocation.getTime());
						// && binds tighter than ||, so a fix is rejected when it comes 1 to 4
						// seconds (or a negative span) after the previous one, or has no altitude;
						// spans of 3 are rejected while 0 and 5 pass if altitude is present.
						if (timeSpan != 0 && timeSpan < 5 || !location.hasAltitude()) // 不合法的点
						{
							pointValid = false;
						} else { // 有效的点
							pointValid = true;
						}
						if (pointValid) {
							drawTrackSegment(location);// 画轨迹段
							// A paused state is kept; otherwise a zero span marks the fix
							// STATE_FIRST_FIX, drawn and saved but not counted, and any other span
							// restores tracking.
							if (trackState != STATE_PAUSED) {
								// 非暂停状态由时间间隔来判断
								if (timeSpan == 0) {
									trackState = STATE_FIRST_FIX;
								} else {
									trackState = STATE_TRACKING;
								}
							}
							// Only counted fixes add their span to elapsedSeconds and update
							// distance, pace and calories.
							if (trackState == STATE_TRACKING) {// 有效跑步
								// 更新统计信息
								elapsedSeconds += timeSpan;
								updateStats(location);
							}
						}
					} else { // 首次有效定位
						// The first fix saved after tracking starts sets startTime; no segment is
						// drawn for it since there is no previous point.
						startTime = parseTimeSeconds(location.getTime());
					}
					// Each accepted fix is persisted with the current state as its flag and
					// becomes lastLocation, so rejected fixes never become the comparison point.
					if (pointValid) {
						DataAccess.saveTrack(WalkTrackAty.this, recordId, location.getLatitude(), location.getLongitude(), parseTimeSeconds(location.getTime()), segmentDistance, (int) location.getAltitude(), trackState);
						recordLocation(location);
						lastLocation = location;
					}
				}
			}
		}
	}

	// 创建个人轨迹时插入一条空记录，获取记录ID
	class StartCountdown extends CountDownTimer {
		public StartCountdown(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onTick(long millisUntilFinished) {
			// Shows the remaining whole seconds, rounded down by integer division.
			countdownText.setText(String.valueOf(millisUntilFinished / 1000));
		}

		@Override
		public void onFinish() {
			LoadingDialog.dismissDialog(countdownPopup.getContext());
			// The empty insert returns the id that saveTrack and saveSportRecord later use for
			// this run.
			recordId = (int) DataAccess.insertRecord(WalkTrackAty.this, 0L, 0L, 0L, 0, 0, 0, 0, 0.0, "");
			// Tracking starts only for a positive id; otherwise the state stays idle and fixes are
			// ignored.
			if (recordId > 0) {
				startTimer();
				trackState = STATE_TRACKING;
			}
			// 只保存100条记录
			if (recordId > 100) {
				// The record exactly 100 ids older is marked and removed; for id 150 that is id
				// 50.
				DataAccess.markAsRead(WalkTrackAty.this, recordId - 100);
				DataAccess.removeItem(WalkTrackAty.this, recordId - 100);
			}
		}
	}

	// 打开手机GPS设置界面
	private void checkGpsEnabled() {
		locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		// With GPS off, location updates are not started here; the dialog opens the location
		// settings and the next onResume checks again.
		if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
			LoadingDialog.showConfirmDialog(
				WalkTrackAty.this, 
				R.drawable.ic_launcher, 
				"提示", 
				"此功能需要开启GPS并在户外使用！", 
				true, 
				true, 
				true, 
				new ConfirmDialog.ConfirmListener() {
					@Override
					public void onConfirm() {
						Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
						startActivityForResult(intent, 0);
					}

					@Override
					public void onCancel() {
					}
				});
		} else {
			locationClient.start();
		}
	}

	// 确认退出
	private void confirmStop() {
		// Before the countdown finishes nothing is recorded, so the screen closes directly.
		if (trackState == STATE_IDLE) {// 关闭界面
			WalkTrackAty.this.finish();
		} else if (trackState != STATE_IDLE) {// 跑步中
			LoadingDialog.showConfirmDialog(WalkTrackAty.this, R.drawable.ic_launcher, "提示", "确定结束本次运动？", false, true, true, new ConfirmDialog.ConfirmListener() {
				@Override
				public void onConfirm() {
					// Setting idle and unregistering the listener first keep further fixes from
					// being saved while the record is written.
					trackState = STATE_IDLE;
					locationClient.stop();
					locationClient.unRegisterLocationListener(locationListener);
					pauseTimer();
					// saveRecord must run before uploadRecord, since it sets endTime and
					// climbHeight that the upload sends.
					saveRecord();
					uploadRecord();
				}

				@Override
				public void onCancel() {
				}
			});
		}
	}

	private void startTimer() {
		// Example: after 90 s shown and a pause, pausedElapsed is 90000, so resuming at clock T
		// sets the base to T - 90000 and the display continues at 1:30.
		chronometer.setBase(SystemClock.elapsedRealtime() - pausedElapsed);
		chronometer.start();
	}

	private void pauseTimer() {
		chronometer.stop();
		pausedElapsed = SystemClock.elapsedRealtime() - chronometer.getBase();
	}

	// 在地图上画轨迹点
	public void drawTrackSegment(BDLocation location) {
		// Requires lastLocation to be set; each call adds one two-point polyline overlay from the
		// previous saved fix to this one.
		trackPoints.clear();
		trackPoints.add(new LatLng(lastLocation.getLatitude(), lastLocation.getLongitude()));
		trackPoints.add(new LatLng(location.getLatitude(), location.getLongitude()));
		OverlayOptions polyLineOption = new PolylineOptions().width(10).color(0xFF0793F5).points(trackPoints);
		baiduMap.addOverlay(polyLineOption);
	}

	// 记录轨迹点
	private void recordLocation(BDLocation location) {
		lastRecord = new HashMap<String, String>();
		lastRecord.put("Time", String.valueOf(parseTimeSeconds(location.getTime())));
		lastRecord.put("Lat", String.valueOf(location.getLatitude()));
		lastRecord.put("Long", String.valueOf(location.getLongitude()));
		// Altitude is truncated to whole metres; saveRecord treats 0 as missing when summing
		// climb.
		lastRecord.put("Alt", String.valueOf((int) location.getAltitude()));
		// The flag is the state at save time: 3 tracking, 1 paused, 2 zero-span fix.
		lastRecord.put("Flag", String.valueOf(trackState));
		trackRecords.add(lastRecord);
	}

	// 保存跑步记录
	private void saveRecord() {
		// Without any saved fix there is no end time or address, and no summary is written.
		if (lastLocation != null) {
			endTime = parseTimeSeconds(lastLocation.getTime());
			// 累计爬升
			for (int i = 1; i < trackRecords.size(); i++) {
				// Pairs where either altitude is 0 are skipped and only rises are added; for
				// altitudes 10, 0, 15, 20 the climb is 5, from the last pair only.
				if (Integer.parseInt(trackRecords.get(i - 1).get("Alt")) != 0 && Integer.parseInt(trackRecords.get(i).get("Alt")) != 0) {
					if (Integer.parseInt(trackRecords.get(i - 1).get("Alt")) < Integer.parseInt(trackRecords.get(i).get("Alt"))) {
						climbHeight += Integer.parseInt(trackRecords.get(i).get("Alt")) - Integer.parseInt(trackRecords.get(i - 1).get("Alt"));
					}
				}
			}
			// Fills the record created by the countdown with the run totals.
			DataAccess.saveSportRecord(WalkTrackAty.this, recordId, startTime, endTime, elapsedSeconds, totalDistance, minPace, maxPace, climbHeight, calories, lastLocation.getAddrStr());
		}
	}

	// 上传跑步记录
	private void uploadRecord() {
		// 尚无有效轨迹点时无可上传的数据
		if (lastLocation == null) {
			return;
		}
		buildTrackData();
		// Start and end seconds are narrowed to int and formatted in the device's default time
		// zone before being joined into the query string.
		String params = "method=3072"
				+ "&iSBLX=50" 
				+ "&dtCLSJ=" + formatTime((int) startTime, "yyyy-MM-dd HH:mm:ss") 
				+ "&dtJSSJ=" + formatTime((int) endTime, "yyyy-MM-dd HH:mm:ss") 
				+ "&sYDDZ=" + lastLocation.getAddrStr() 
				+ "&iYDSJ=" + elapsedSeconds 
				+ "&iYDJL=" + totalDistance 
				+ "&iLJPS=" + climbHeight 
				+ "&dblRLXH=" + calories 
				+ "&iZKPS=" + minPace 
				+ "&iZMPS=" + maxPace + "&asDATA=" + trackData;
		RequestWorker.getInstance().submitRequest("3072", this, params, null, true, new ResultCallback() {
			@Override
			protected void onResult(Object result) {
				if (result != null) {
					JSONObject json = (JSONObject) result;
					try {
						// Only a true Result finishes the screen; a false Result or error shows a
						// toast, and a null result shows nothing, leaving the screen open.
						if (json.getBoolean("Result")) {
							showToast("上传成功！");
							WalkTrackAty.this.finish();
						} else {
							showToast(json.optString("Message"));
						}
					} catch (JSONException ex) {
						showToastRes(R.string.Load_Error);
					}
				}
			}

			@Override
			protected void onError(String error) {
				showToast(error);
			}
		});
	}

	// 构造轨迹数据
	private void buildTrackData() {
		for (int i = 0; i < trackRecords.size(); i++) {
			// Each point becomes flag, seconds since startTime, lat, long and alt, ending in a
			// semicolon; a tracking fix 10 s after start begins with 3,10 followed by its
			// coordinates and altitude.
			trackData += trackRecords.get(i).get("Flag") + "," 
					+ String.valueOf(Long.parseLong(trackRecords.get(i).get("Time")) - startTime) + "," 
					+ trackRecords.get(i).get("Lat") + "," 
					+ trackRecords.get(i).get("Long") + "," 
					+ trackRecords.get(i).get("Alt") + ";";
		}
	}

	// 计算两点之间的距离
	private double computeDistance(double lat1, double lon1, double lat2, double lon2) {
		float[] distance = new float[1];
		// distanceBetween writes the distance in metres into element 0.
		Location.distanceBetween(lat1, lon1, lat2, lon2, distance);
		return distance[0];
	}

	// 用格式化码处理时间码
	private String formatTime(int timeInSecond, String formatter) {
		// Seconds are widened to long before multiplying by 1000, so the product cannot overflow
		// int.
		Date date = new Date(timeInSecond * 1000L);
		SimpleDateFormat format = new SimpleDateFormat(formatter);
		return format.format(date);
	}

	// 格式化代码为分秒
	private String formatPace(int seconds) {
		String formatTime = "";
		// For example 45 gives 45", 330 gives 5'30", and 65 gives 1'5" since seconds are not
		// zero-padded.
		if (seconds <= 60) {
			return formatTime = String.valueOf(seconds) + "\"";
		} else if (seconds > 60) {
			return formatTime = String.valueOf(seconds / 60) + "'" + String.valueOf(seconds % 60) + "\"";
		}
		return formatTime;
	}

	// 更新跑步统计信息
	private void updateStats(BDLocation location) {
		// 总跑步距离
		segmentDistance = computeDistance(lastLocation.getLatitude(), lastLocation.getLongitude(), location.getLatitude(), location.getLongitude());
		// Compound assignment to the int total truncates the running sum to whole metres after
		// each segment.
		totalDistance += segmentDistance;
		distanceText.setText(String.format("%.3f", (double) totalDistance / 1000));

		// 平均配速
		if (totalDistance > 0) {
			// Average pace over the whole run: 600 s over 2000 m gives 300 s/km, shown as 5'0";
			// while the total is 0, pacePerKm keeps its previous value.
			pacePerKm = (int) (elapsedSeconds / ((double) totalDistance / 1000));
			// At 170 cm and 65 kg, 1000 m gives about 1000 / 0.71 × 0.0474 ≈ 66.8.
			calories = totalDistance / getStrideRatio() * getCalorieFactor();
			consumeText.setText(String.format("%.2f", calories));

		}
		// 最小配速
		if (minPace == 0) {
			// The first computed pace seeds the minimum, and since the branches below are
			// exclusive it then also sets the maximum.
			minPace = pacePerKm;
		}
		if (pacePerKm < minPace) {// 小于最小配速
			minPace = pacePerKm;
		} else if (pacePerKm > maxPace) {// 大于最大配速
			maxPace = pacePerKm;
		}
		paceText.setText(formatPace(pacePerKm));
	}

	/**
	 * Parses the fix's yyyy-MM-dd HH:mm:ss timestamp in the default time zone into epoch seconds;
	 * an unparsable string yields 0.
	 */
	private int parseTimeSeconds(String time) {
		long x = 0;
		try {
			SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			Date date = df.parse(time);
			x = date.getTime();
		} catch (ParseException pe) {
			pe.printStackTrace();
		}
		return (int) (x / 1000);
	}

	// 根据身高估算步幅系数
	public float getStrideRatio() {
		// Maps height in centimetres to a stride factor, e.g. 170 gives 0.71; the final 0.7 is
		// reached only when height is NaN.
		return (height < 150) ? 0.59f : (height < 165) ? 0.64f : (height < 180) ? 0.71f : (height < 195) ? 0.77f : (height >= 195) ? 0.83f : 0.7F;
	}

	// 每米消耗卡路里系数（米换算为英里，千克换算为磅）
	public double getCalorieFactor() {
		float strideRatio = 0.75f * getStrideRatio();
		// Multiplies 0.75 of the stride factor by 0.0006213712 miles per metre and the weight in
		// pounds; at 170 cm and 65 kg this is about 0.0474.
		return strideRatio * 0.0006213712f * weight * 2.2046225f;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first back event of a press is handled, and it is consumed so leaving always
		// goes through confirmStop.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			confirmStop();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// GPS is rechecked on every resume, including the return from the settings screen.
		checkGpsEnabled();
	}

}
