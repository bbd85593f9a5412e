/*
 * Records a walk or run as a GPS track on a map, then saves and uploads it. Location fixes arrive
 * in LocationReceiver, which filters them by time gap and draws each accepted segment. While the
 * state is running it also adds distance, pace and calories through updateDistance, and it stores
 * each accepted point both through DataAccess and in pointList. The OK button starts a 4 s
 * countdown whose finish creates the workout record and switches status to running, and the pause
 * and start buttons toggle status and the chronometer. Stopping asks for confirmation; saveRun
 * then computes ascent and saves the summary, and uploadRun serialises pointList and posts it.
 */
package cn.lanroren.gsjk.walk;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.PowerManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Log;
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
import com.baidu.mapapi.map.MyLocationConfiguration.LocationMode;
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

public class WalkTrackForBaiduAty extends BaseActivity {
	private View popupView;
	private TextView reciprocalText;

	private LinearLayout mapLayout;
	private Button startButton;
	private Button pauseButton;
	private Button stopButton;
	private TextView distanceText;
	private TextView paceText;
	private TextView consumeText;
	private Chronometer runChronometer;
	private LinearLayout locationLayout;
	private LinearLayout runningLayout;
	private TextView gpsStateText;
	private TextView runDescText;
	private ImageView backButton;
	private TextView titleText;
	private Button cancelButton;
	private Button okButton;
	LocationClient mLocClient;
	BDLocationListener myListener = new LocationReceiver();
	private LocationMode mCurrentMode;
	BitmapDescriptor mCurrentMarker;
	private MapView mMapView;
	private BaiduMap mBaiduMap;
	private LocationManager locManager;
	private BDLocation lastLocation;
	/**
	 * Length in meters of the latest segment measured by updateDistance; it is also passed to
	 * saveTrack for every saved point, so a point saved while not running carries the last value
	 * computed.
	 */
	private double lastSegmentDistance = 0;
	private int totalDistance = 0;
	/**
	 * Kept as a double so fractions of a meter are not lost between fixes; totalDistance is its
	 * truncated whole-meter copy, used for display, pace and saving.
	 */
	private double exactDistance = 0;
	/**
	 * Holds one of the STATE_ values: -1 before the countdown ends and after a stop is confirmed,
	 * 3 while running, 1 while paused, and 2 when a fix repeats the previous timestamp. It is also
	 * written into each point's Flag.
	 */
	private int status = -1;
	private final int STATE_RUNNING = 3;
	private final int STATE_PAUSED = 1;
	private final int STATE_STILL = 2;
	private final int STATE_IDLE = -1;
	/**
	 * Average pace in seconds per kilometer, measured from startTime rather than per segment.
	 */
	private int paceSeconds = 0;
	private int fastestPace = 0;
	private int slowestPace = 0;
	/**
	 * Counts seconds from fix timestamps only while running, not from the chronometer, so paused
	 * and still periods are left out.
	 */
	private long elapsedSeconds = 0;
	private int totalAscent = 0;
	private double calories;
	private List<LatLng> routePoints = new ArrayList<LatLng>();
	/**
	 * Chronometer milliseconds frozen at the last pause, used to shift the base on resume.
	 */
	private long pausedElapsed = 0;
	private float heightCm;
	private float weightKg;
	private int workoutId;
	private long startTime;
	private long endTime;
	/**
	 * The first fix only enables the OK button and is never recorded.
	 */
	boolean firstFix = true;
	/**
	 * Result of the time-gap filter; it keeps its previous value for the first recorded fix, when
	 * no gap is computed.
	 */
	boolean pointAccepted = true;
	private String trackData = "";
	/**
	 * Every accepted point as Time, Lat, Long, Alt and Flag strings, read later by saveRun and
	 * buildTrackData.
	 */
	private List<HashMap<String, String>> pointList = new ArrayList<HashMap<String, String>>();
	private HashMap<String, String> currentPoint = null;
	private AlarmManager am = null;
	private PendingIntent operation = null;
	private Context myContext = null;
	private String timerAction = "com.baidu.locSDK.test.timer1";

	private PowerManager.WakeLock mWakelock = null;
	private SharedPreferences prefs;

	/**
	 * Distance in meters from the platform, which writes it into results[0].
	 */
	private double distanceMeters(double lat1, double lng1, double lat2,
			double lng2) {
		float[] results = new float[1];
		Location.distanceBetween(lat1, lng1, lat2, lng2, results);
		return results[0];
	}

	/**
	 * Turns epoch seconds into a string in the given pattern using the default time zone;
	 * uploadRun passes startTime and endTime this way.
	 */
	private String formatTimestamp(int time, String pattern) {
		Date date = new Date(((long) time) * 1000);
		SimpleDateFormat sdf = new SimpleDateFormat(pattern);
		return sdf.format(date);
	}

	/**
	 * Parses a fix time of the form yyyy-MM-dd HH:mm:ss into epoch seconds; on a parse error it
	 * prints the trace and returns 0.
	 */
	private int parseTimestamp(String timestamp) {
		long timetemp = 0;
		try {
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			timetemp = sdf.parse(timestamp).getTime();
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return (int) (timetemp / 1000);
	}

	/**
	 * Formats minutes and seconds with ' and " marks: 125 gives 2'5", while 60 or less stays in
	 * seconds, so 60 gives 60".
	 */
	private String formatDuration(int duration) {
		String value = "";
		if (duration <= 60) {
			value = String.valueOf(duration) + "\"";
		} else if (duration > 60) {
			value = String.valueOf(duration / 60) + "'"
					+ String.valueOf(duration % 60) + "\"";
		}
		return value;
	}

	/**
	 * Stores the fix time as epoch seconds and the altitude truncated to whole meters, with the
	 * current status as Flag.
	 */
	private void recordPoint(BDLocation location) {
		currentPoint = new HashMap<String, String>();
		currentPoint.put("Time",
				String.valueOf(parseTimestamp(location.getTime())));
		currentPoint.put("Lat", String.valueOf(location.getLatitude()));
		currentPoint.put("Long", String.valueOf(location.getLongitude()));
		currentPoint.put("Alt", String.valueOf((int) location.getAltitude()));
		currentPoint.put("Flag", String.valueOf(status));
		pointList.add(currentPoint);
	}

	/**
	 * Requires lastLocation to be set. For example, 1500 m reached 600 s after startTime gives a
	 * pace of 600 / 1.5 = 400, shown as 6'40". Calories are meters divided by strideFactor() times
	 * calories(), so they are recomputed from the whole distance on each fix rather than summed.
	 */
	private void updateDistance(BDLocation location) {
		lastSegmentDistance = distanceMeters(lastLocation.getLatitude(),
				lastLocation.getLongitude(), location.getLatitude(),
				location.getLongitude());
		exactDistance += lastSegmentDistance;
		totalDistance = (int) exactDistance;
		distanceText.setText(String.format("%.3f", totalDistance / 1000.0));
		// Skipped while the total is below 1 m, so pace is never divided by zero kilometers.
		if (totalDistance > 0) {
			paceSeconds = (int) (((parseTimestamp(location.getTime())) - startTime) / (totalDistance / 1000.0));
			calories = totalDistance / strideFactor() * calories();
			consumeText.setText(String.format("%.2f", calories));
		}
		// Until a nonzero pace exists, fastestPace takes whatever pace is current. After that only
		// a lower pace replaces it, and only a pace that is not a new fastest can raise
		// slowestPace.
		if (fastestPace == 0) {
			fastestPace = paceSeconds;
		}
		if (paceSeconds < fastestPace) {
			fastestPace = paceSeconds;
		} else if (paceSeconds > slowestPace) {
			slowestPace = paceSeconds;
		}
		paceText.setText(formatDuration(paceSeconds));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ThemeUtil.applyTheme(this);
		// The map SDK is initialised before inflating the layout that contains the MapView.
		SDKInitializer.initialize(getApplicationContext());
		setContentView(R.layout.aty_walktrack);
		myContext = getApplicationContext();
		prefs = getPrefs();
		// Defaults of 170 cm and 65 kg apply when the user never saved values; both feed the
		// stride and calorie factors.
		heightCm = prefs.getFloat("height", 170.0f);
		weightKg = prefs.getFloat("weight", 65.0f);
		PowerManager pm = (PowerManager) myContext
				.getSystemService(Context.POWER_SERVICE);
		// A partial wake lock keeps the CPU on so fixes keep arriving with the screen off; it is
		// held until onDestroy.
		mWakelock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "bright");
		mWakelock.acquire();
		initViews();
	}

	private void initViews() {
		titleText = (TextView) findViewById(R.id.txtTitle);
		titleText.setText(R.string.Track);
		backButton = (ImageView) findViewById(R.id.imgBack);
		backButton.setOnClickListener(this.clickListener);
		startButton = (Button) findViewById(R.id.btnStart);
		startButton.setOnClickListener(this.clickListener);
		pauseButton = (Button) findViewById(R.id.btnPause);
		pauseButton.setOnClickListener(this.clickListener);
		stopButton = (Button) findViewById(R.id.btnStop);
		stopButton.setOnClickListener(this.clickListener);
		distanceText = (TextView) findViewById(R.id.txtDistance);
		paceText = (TextView) findViewById(R.id.txtPace);
		consumeText = (TextView) findViewById(R.id.txtConsume);
		runChronometer = (Chronometer) findViewById(R.id.chronometer);
		mapLayout = (LinearLayout) findViewById(R.id.llGPSTrackMap);
		locationLayout = (LinearLayout) findViewById(R.id.lLayoutLocation);
		runningLayout = (LinearLayout) findViewById(R.id.lLayoutRuning);
		runDescText = (TextView) findViewById(R.id.txtRunDes);
		gpsStateText = (TextView) findViewById(R.id.txtGPSState);
		cancelButton = (Button) findViewById(R.id.btnRunCancle);
		okButton = (Button) findViewById(R.id.btnRunOK);
		cancelButton.setOnClickListener(this.clickListener);
		okButton.setOnClickListener(this.clickListener);
		popupView = LayoutInflater.from(getBaseContext()).inflate(
				R.layout.popupwindow_reciprocal, null);
		reciprocalText = (TextView) popupView.findViewById(R.id.txtReciprocal);
		mMapView = (MapView) findViewById(R.id.bmapView);
		mMapView.showZoomControls(false);
		mBaiduMap = mMapView.getMap();
		mBaiduMap.setMyLocationEnabled(true);
		mCurrentMarker = null;
		mCurrentMode = LocationMode.NORMAL;
		mBaiduMap.setMyLocationConfigeration(new MyLocationConfiguration(
				mCurrentMode, true, mCurrentMarker));
		// The listener is registered here, but the client starts only in checkGps once GPS is on.
		mLocClient = new LocationClient(this);
		mLocClient.registerLocationListener(myListener);
		LocationClientOption option = new LocationClientOption();
		option.setIsNeedAddress(true);
		option.disableCache(true);
		option.setOpenGps(true);
		// bd09ll coordinates match the map, so points are drawn without conversion.
		option.setCoorType("bd09ll");
		// Asks for a fix every 5000 ms. The 5 s filter in LocationReceiver relies on this
		// interval.
		option.setScanSpan(5000);
		mLocClient.setLocOption(option);
	}

	// Stride length factor chosen by body height
	public float strideFactor() {
		// For example, 170 cm falls in the 165 to 180 band and gives 0.71.
		if (heightCm < 150)
			return (float) 0.59;
		else {
			if (heightCm < 165)
				return (float) 0.64;
			else {
				if (heightCm < 180)
					return (float) 0.71;
				else {
					if (heightCm < 195)
						return (float) 0.77;
					else {
						if (heightCm >= 195)
							return (float) 0.83;
					}
				}
			}
		}
		return (float) 0.7;
	}

	// Calorie factor per stride, from stride length and body weight
	public double calories() {
		// Grows linearly with weightKg and strideFactor(); updateDistance multiplies it by meters
		// divided by strideFactor().
		return 0.75f * strideFactor() * 0.0006213712f * weightKg
				* 2.2046225f;
	}

	/**
	 * Adds a separate two-point polyline from lastLocation to the new fix, so the route builds up
	 * one overlay per accepted segment; routePoints is only scratch space.
	 */
	public void drawSegment(BDLocation location) {
		routePoints.clear();
		routePoints.add(new LatLng(lastLocation.getLatitude(), lastLocation
				.getLongitude()));
		routePoints.add(new LatLng(location.getLatitude(), location
				.getLongitude()));
		OverlayOptions mOverlayOptions = new PolylineOptions().width(10)
				.color(0xFF0793F5).points(routePoints);
		mBaiduMap.addOverlay(mOverlayOptions);
	}

	/**
	 * Appends one "Flag,offset,Lat,Long,Alt;" entry per point, where offset is seconds since
	 * startTime; a point flagged 3 at startTime + 30 becomes "3,30,lat,lng,alt;".
	 */
	private void buildTrackData() {
		for (int i = 0; i < pointList.size(); i++) {
			trackData += pointList.get(i).get("Flag")
					+ ","
					+ (String.valueOf(Long.parseLong(pointList.get(i).get(
							"Time") )- startTime)
					 + ","
							+ pointList.get(i).get("Lat") + ","
							+ pointList.get(i).get("Long") + ","
							+ pointList.get(i).get("Alt") + ";");
		}
	}

	/**
	 * Before the countdown has finished, status is idle, so the screen simply closes.
	 */
	private void confirmStop() {
		if (status == STATE_IDLE)
			finish();
		else {
			if (status != STATE_IDLE) {
				LoadingDialog.showConfirmDialog(WalkTrackForBaiduAty.this,
						R.drawable.ic_launcher, "提示", "确定结束本次运动？", false, true,
						true, new ConfirmDialog.ConfirmListener() {

							@Override
							public void onCancel() {

							}

							@Override
							public void onConfirm() {
								status = STATE_IDLE;
								// With no recorded fix there is no track to save, so the empty
								// workout record is only marked.
								if (lastLocation != null) {
									// saveRun must run first because it sets endTime and
									// totalAscent, which uploadRun sends.
									saveRun();
									uploadRun();
								} else {
									DataAccess.markAsRead(
											WalkTrackForBaiduAty.this, workoutId);
									finish();
								}
							}
						});
			}
		}
	}

	/**
	 * Sums only rises in altitude between consecutive points and skips any pair with a zero
	 * altitude: altitudes 10, 0, 15, 20 add only 20 − 15 = 5.
	 */
	private void saveRun() {
		endTime = parseTimestamp(lastLocation.getTime());
		for (int i = 1; i < pointList.size(); i++) {
			if (Integer.parseInt(pointList.get(i - 1).get("Alt")) != 0
					&& Integer.parseInt(pointList.get(i).get("Alt")) != 0) {
				if (Integer.parseInt(pointList.get(i - 1).get("Alt")) < Integer
						.parseInt(pointList.get(i).get("Alt"))) {
					totalAscent += Integer.parseInt(pointList.get(i).get("Alt"))
							- Integer.parseInt(pointList.get(i - 1).get("Alt"));
				}
			}
		}
		DataAccess.saveSportRecord(WalkTrackForBaiduAty.this, workoutId,
				startTime, endTime, elapsedSeconds, totalDistance, fastestPace,
				slowestPace, totalAscent, calories, lastLocation.getAddrStr());
	}

	private void uploadRun() {
		buildTrackData();
		LoadingDialog.showProgressDialog(WalkTrackForBaiduAty.this,
				R.drawable.progress_circular, "");
		// Carries the run summary plus trackData; the start and end seconds are cast to int for
		// formatTimestamp.
		String param = "method=3072&iSBLX=50&dtCLSJ="
				+ formatTimestamp((int) startTime, "yyyy-MM-dd HH:mm:ss")
				+ "&dtJSSJ="
				+ formatTimestamp((int) endTime, "yyyy-MM-dd HH:mm:ss")
				+ "&sYDDZ=" + lastLocation.getAddrStr() + "&iYDSJ="
				+ elapsedSeconds + "&iYDJL=" + totalDistance + "&iLJPS="
				+ totalAscent + "&dblRLXH=" + calories + "&iZKPS=" + fastestPace
				+ "&iZMPS=" + slowestPace + "&asDATA=" + trackData;
		RequestWorker.getInstance().submitRequest("3072",
				WalkTrackForBaiduAty.this, param, null, true,
				new ResultCallback() {

					@Override
					protected void onResult(Object jsonObject) {
						// The dialog is dismissed on both outcomes; a null reply leaves the screen
						// open with no message.
						LoadingDialog.dismissDialog(WalkTrackForBaiduAty.this);
						if (jsonObject == null)
							return;
						JSONObject jo = (JSONObject) jsonObject;
						try {
							if (jo.getBoolean("Result")) {
								showToast("上传成功！");
								// The screen closes only when the server reports Result true;
								// otherwise its Message is shown and the user stays here.
								finish();
							} else {
								showToast(jo.optString("Message"));
							}
						} catch (JSONException e) {
							showToastRes(R.string.Load_Error);
						}
					}

					@Override
					protected void onError(String msg) {
						LoadingDialog.dismissDialog(WalkTrackForBaiduAty.this);
						showToast(msg);
					}
				});
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key goes through the same stop confirmation as the stop button; repeats while
		// the key is held are ignored.
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getRepeatCount() == 0) {
			confirmStop();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every resume, so returning from the location settings screen re-checks GPS and
		// starts the client once it is on.
		checkGps();
	}

	private void checkGps() {
		locManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		if (!locManager.isProviderEnabled(android.location.LocationManager.GPS_PROVIDER)) {
			LoadingDialog.showConfirmDialog(WalkTrackForBaiduAty.this,
					R.drawable.ic_launcher, "提示", "此功能需要开启GPS并在户外使用！", true, true,
					true, new ConfirmDialog.ConfirmListener() {

						@Override
						public void onCancel() {

						}

						@Override
						public void onConfirm() {
							Intent intent = new Intent(
									Settings.ACTION_LOCATION_SOURCE_SETTINGS);
							startActivityForResult(intent, 0);
						}
					});
		} else {
			mLocClient.start();
		}

	}

	private void startTimer() {
		// Shifting the base back by pausedElapsed makes the display continue from the paused
		// value: 90 s shown before a pause shows 90 s again on resume.
		runChronometer.setBase(SystemClock.elapsedRealtime() - pausedElapsed);
		runChronometer.start();
	}

	private void pauseTimer() {
		runChronometer.stop();
		pausedElapsed = SystemClock.elapsedRealtime()
				- runChronometer.getBase();
	}

	private void releaseWakeLock() {
		if (mWakelock != null && mWakelock.isHeld()) {
			mWakelock.release();
		}
	}

	private View.OnClickListener clickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if (v.getId() == R.id.imgBack) {
				confirmStop();
			}
			else if (v.getId() == R.id.btnRunCancle) {
				finish();
			}
			else if (v.getId() == R.id.btnRunOK) {
				locationLayout.setVisibility(View.GONE);
				runningLayout.setVisibility(View.VISIBLE);
				LoadingDialog.showViewDialog(popupView);
				// 4000 ms counted in 1000 ms ticks drives the number in the popup.
				new RunCountdown(4000, 1000).start();
			}
			else if (v.getId() == R.id.btnPause) {
				// A paused status stops distance and elapsedSeconds, but accepted fixes are still
				// drawn and saved with flag 1.
				status = STATE_PAUSED;
				startButton.setVisibility(View.VISIBLE);
				pauseButton.setVisibility(View.GONE);
				pauseTimer();
			}
			else if (v.getId() == R.id.btnStop) {
				confirmStop();
			}
			else if (v.getId() == R.id.btnStart) {
				startButton.setVisibility(View.GONE);
				pauseButton.setVisibility(View.VISIBLE);
				startTimer();
				status = STATE_RUNNING;
			}
		}
	};

	/**
	 * Shows the seconds left in the popup, then creates the workout record and begins timing.
	 */
	class RunCountdown extends CountDownTimer {

		public RunCountdown(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onFinish() {
			LoadingDialog.dismissDialog(popupView.getContext());
			// Starts a record with the current epoch seconds and zeroed figures; the returned id
			// is used for every later saveTrack call.
			workoutId = (int) DataAccess.insertRecord(
					WalkTrackForBaiduAty.this,
					System.currentTimeMillis() / 1000, 0, 0, 0, 0, 0, 0, 0, "");
			// A non-positive id leaves status idle, so no fix is ever recorded.
			if (workoutId > 0) {
				startTimer();
				status = STATE_RUNNING;
			}
			// For ids above 100, the record whose id is 100 lower is marked read and removed.
			if (workoutId > 100) {
				DataAccess.markAsRead(WalkTrackForBaiduAty.this,
						workoutId - 100);
				DataAccess.removeItem(WalkTrackForBaiduAty.this,
						workoutId - 100);
			}
		}

		@Override
		public void onTick(long millisUntilFinished) {
			reciprocalText.setText(String.valueOf(millisUntilFinished / 1000));
		}
	}

	public class LocationReceiver implements BDLocationListener {
		@Override
		public void onReceiveLocation(BDLocation location) {
			// Once onDestroy nulls mMapView, late callbacks stop here.
			if (location == null || mMapView == null) {
				gpsStateText.setText("定位失败");
				return;
			}
			Log.e("gps", "定位成功");
			// Other location types are ignored entirely, for recording as well as display.
			if (location.getLocType() == BDLocation.TypeGpsLocation
					|| location.getLocType() == BDLocation.TypeNetWorkLocation) {
				MyLocationData locData = new MyLocationData.Builder()
						.accuracy(50)
						.direction(location.getDirection())
						.latitude(location.getLatitude())
						.longitude(location.getLongitude()).build();
				mBaiduMap.setMyLocationData(locData);
				LatLng ll = new LatLng(location.getLatitude(),
						location.getLongitude());
				MapStatus.Builder builder = new MapStatus.Builder();
				builder.target(ll).zoom(18.0f);
				mBaiduMap.animateMapStatus(MapStatusUpdateFactory
						.newMapStatus(builder.build()));
				if (firstFix) {
					firstFix = false;
					gpsStateText.setText("定位成功");
					runDescText.setVisibility(View.VISIBLE);
					okButton.setEnabled(true);
				} else {
					if (status != STATE_IDLE) {
						if (lastLocation != null) {
							// Ignore fixes arriving less than 5 seconds after the previous one
							int timeContrast = parseTimestamp(location.getTime())
									- parseTimestamp(lastLocation.getTime());
							// A gap of 1 to 4 s, or a negative gap, rejects the fix. A gap of 0 is
							// accepted and marks the user still, and 5 s or more is a normal move;
							// fixes 3 s apart give 3 and are dropped.
							if (timeContrast != 0 && (timeContrast < 5)) {
								pointAccepted = false;
							} else {
								pointAccepted = true;
							}
							if (pointAccepted) {
								drawSegment(location);
								// A paused status is kept, so only the start button resumes
								// running.
								if (status != STATE_PAUSED) {
									if (timeContrast == 0) {
										status = STATE_STILL;
									} else {
										status = STATE_RUNNING;
									}
								}
								// Only a running status adds distance and time; a still fix adds
								// nothing even though it is drawn.
								if (status == STATE_RUNNING) {
									updateDistance(location);
									elapsedSeconds += timeContrast;
								}
							}

						} else {
							// The first fix after the countdown defines startTime, against which
							// pace and track offsets are measured.
							startTime = parseTimestamp(location.getTime());
						}
						// A fix becomes lastLocation only if accepted, so after a rejected fix the
						// next gap is measured from the last accepted point.
						if (pointAccepted) {
							DataAccess.saveTrack(WalkTrackForBaiduAty.this,
									workoutId, location.getLatitude(),
									location.getLongitude(),
									parseTimestamp(location.getTime()),
									lastSegmentDistance,
									(int) location.getAltitude(), status);
							recordPoint(location);
							lastLocation = location;
						}
					}
				}
			}
		}
	}

	@Override
	protected void onDestroy() {
		// The client is stopped before the map goes away, and nulling mMapView makes any later fix
		// return early.
		mLocClient.stop();
		mBaiduMap.setMyLocationEnabled(false);
		mMapView.onDestroy();
		mMapView = null;
		releaseWakeLock();
		super.onDestroy();
	}
}
