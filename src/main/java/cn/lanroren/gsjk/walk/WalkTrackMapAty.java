/*
 * Displays one stored workout as a track on a Baidu map with its summary figures, and shares a
 * composed snapshot of it. onCreate reads the workout id, binds the views, then drawTrack loads
 * the stored points, draws start and stop markers around a polyline (or a single dot), and writes
 * the latitude and longitude extremes into fields. loadWorkoutInfo then fills the title, distance,
 * duration and pace from the stored record. onResume registers a map-loaded callback that calls
 * fitMapBounds, which reads those extreme fields. Sharing waits for an asynchronous map snapshot,
 * layers a capture of the map frame over it, saves a PNG and passes its path to the share popup.
 */
package cn.lanroren.gsjk.walk;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import cn.lanroren.base.util.ImageUtil;
import cn.lanroren.gsjk.R;
import cn.lanroren.gsjk.base.BaseActivity;
import cn.lanroren.gsjk.base.Constants;
import cn.lanroren.gsjk.data.DataAccess;
import cn.lanroren.gsjk.util.ThemeUtil;
import cn.lanroren.a.share.SharePopup;

import com.baidu.mapapi.SDKInitializer;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.DotOptions;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.PolylineOptions;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.model.LatLngBounds;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

/**
 * 运动详情-轨迹地图界面
 */
public class WalkTrackMapAty extends BaseActivity {
	private FrameLayout mapLayout;
	private Intent intent;
	private int workoutId;
	MapView mapView;
	/**
	 * Set from mapView in initViews; drawTrack, addMarker and the onResume callback all use it, so
	 * initViews has to run first.
	 */
	BaiduMap baiduMap;
	private ImageView backButton;
	private ImageView shareButton;
	private TextView titleView;
	private TextView timeView;
	private TextView distanceView;
	private TextView paceView;
	private SharePopup shareDialog;
	// 轨迹点位列表
	private List<HashMap<String, String>> trackPoints = new ArrayList<HashMap<String, String>>();
	private HashMap<String, String> emptyRecord = null;
	// 当前轨迹点位记录
	private double curLatitude;
	private double curLongitude;
	// 地图四边范围
	private double maxLatitude;
	private double minLatitude, maxLongitude, minLongitude;
	/**
	 * Every parsed point in stored order; drawTrack appends to it and picks a polyline or a dot
	 * from its size.
	 */
	private List<LatLng> latLngPoints = new ArrayList<LatLng>();
	// 运动记录
	private HashMap<String, String> workoutRecord = new HashMap<String, String>();

	/**
	 * 合成分享图像
	 * 
	 * @param baseBitmap
	 * @param titleBitmap
	 * @param context
	 * @param color
	 * @return
	 */
	private Bitmap combineBitmap(Bitmap baseBitmap, Bitmap titleBitmap, Activity context, int color) {
		// 获取屏幕
		DisplayMetrics dm = new DisplayMetrics();
		context.getWindowManager().getDefaultDisplay().getMetrics(dm);
		// If either image is missing, null is returned and nothing is drawn.
		if (baseBitmap == null || titleBitmap == null) {
			return null;
		}

		// 高度值
		int baseHeight = baseBitmap.getHeight();
		int titleHeight = titleBitmap.getHeight();

		// 横坐标
		int baseWidth = baseBitmap.getWidth();

		// The canvas takes the snapshot's width and the title capture's height, so anything beyond
		// those sizes is clipped.
		Bitmap tempBitmap = Bitmap.createBitmap(baseWidth, titleHeight, Bitmap.Config.ARGB_8888);
		Canvas tempCanvas = new Canvas(tempBitmap);

		// 填充底色
		tempCanvas.drawColor(color);
		// The snapshot is aligned to the bottom: a 900-pixel title capture over an 800-pixel
		// snapshot puts its top at y = 900 - 800 = 100, and the band above it keeps the fill
		// colour.
		tempCanvas.drawBitmap(baseBitmap, 0, titleHeight - baseHeight, null);

		// Drawn last, so the captured frame covers the snapshot wherever the capture is opaque.
		tempCanvas.drawBitmap(titleBitmap, 0, 0, null);

		tempCanvas.save(Canvas.ALL_SAVE_FLAG);// 保存
		tempCanvas.restore();// 存储
		return tempBitmap;
	}

	/**
	 * 显示配速
	 * 
	 * @param sPace
	 */
	private String formatPace(int sPace) {
		String strPace = "";
		// Takes seconds per kilometre. 60 or less prints only seconds, e.g. 45 gives 45"; above
		// that it prints minutes and seconds, e.g. 375 gives 6'15". Seconds are not zero-padded,
		// so 365 gives 6'5".
		if (sPace <= 60) {
			// xx秒
			strPace = String.valueOf(sPace) + "\"";
		} else if (sPace > 60) {
			strPace = String.valueOf(sPace / 60) + "'" + String.valueOf(sPace % 60) + "\"";
		}
		return strPace;
	}

	/**
	 * 读取 运动信息
	 */
	private void loadWorkoutInfo() {
		// If this returns null, every summary view keeps the text it has in the layout.
		workoutRecord = DataAccess.getSportRecord(workoutId, WalkTrackMapAty.this);
		if (workoutRecord != null) {
			// 跑步时间
			titleView.setText(cn.lanroren.base.util.DateUtils.formatTimestamp(Integer.parseInt(workoutRecord.get("startTime")),
					"yyyy-MM-dd HH:mm"));

			// 总共跑步 距离
			distanceView.setText(String.format("%.2f", ((Double.parseDouble(workoutRecord.get("distance")) / 1000))));
			// 现在的跑步时间
			timeView.setText(cn.lanroren.base.util.DateUtils.formatDuration(Integer.parseInt(workoutRecord.get("duration"))));
			// When distance is empty or zero, pace stays 0 and is shown as 0".
			int pace = 0;
			// 每公里所需的跑步时间
			if (TextUtils.isEmpty(workoutRecord.get("distance")) || Integer.parseInt(workoutRecord.get("distance")) == 0) {
			} else {
				// Duration is divided by the distance in kilometres: 1800 over 5000 m gives 1800 /
				// 5.0 = 360, which formatPace shows as 6'0".
				pace = (int) (Integer.parseInt(workoutRecord.get("duration")) / (Double.parseDouble(workoutRecord.get("distance")) / 1000));
			}
			paceView.setText(formatPace(pace));
		}
	}

	/**
	 * 初始化界面
	 */
	private void initViews() {
		backButton = (ImageView) findViewById(R.id.imgBack);
		backButton.setOnClickListener(new android.view.View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 返回
				finish();
			}
		});
		titleView = (TextView) findViewById(R.id.txtTitle);
		mapLayout = (FrameLayout) findViewById(R.id.flGPSTrackMap);
		timeView = (TextView) findViewById(R.id.txtTime);
		distanceView = (TextView) findViewById(R.id.txtDistance);
		paceView = (TextView) findViewById(R.id.txtPace);

		shareButton = (ImageView) findViewById(R.id.imgOpe);
		shareButton.setBackgroundResource(R.drawable.bg_selector_share);
		shareButton.setOnClickListener(new android.view.View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 分享
				shareDialog = new SharePopup(WalkTrackMapAty.this, Constants.wxAppId, Constants.qqAppId, 2);
				// The name is fixed before the asynchronous snapshot so that the saved file and
				// the path bound to the popup match.
				final String fileName = UUID.randomUUID().toString();

				// The rendered map arrives later in this callback. The map frame is captured only
				// then and merged over the map on a 0xffe9e9e9 background.
				baiduMap.snapshot(new BaiduMap.SnapshotReadyCallback() {
					@Override
					public void onSnapshotReady(Bitmap bmp) {
						Bitmap titleBitmap = ImageUtil.captureView(mapLayout);
						Bitmap resultBitmap = (Bitmap) combineBitmap(bmp, titleBitmap, WalkTrackMapAty.this, 0xffe9e9e9);
						// 保存图片
						ImageUtil.saveBitmap(resultBitmap, Constants.imageDir, fileName + ".png");
						shareDialog.bindSimpleShare(Constants.imageDir + fileName + ".png");
					}
				});
			}
		});
		
		titleView = (TextView) findViewById(R.id.txtTitle);
		mapView = (MapView) findViewById(R.id.bmapView);
		baiduMap = mapView.getMap();
	}

	/**
	 * 设置合适的地图 范围，使坐标完全显示
	 */
	private void fitMapBounds() {
		if (trackPoints != null) {
			// The two corners come from the extremes that drawTrack writes, so this only fits the
			// track once drawTrack has run.
			LatLng latLng0 = new LatLng(minLatitude, minLongitude);
			// 范围上限点
			LatLng latLng1 = new LatLng(maxLatitude, maxLongitude);
			MapStatusUpdate initialStaus = MapStatusUpdateFactory.newLatLngBounds(new LatLngBounds.Builder().include(latLng0).include(latLng1)
					.build());
			baiduMap.setMapStatus(initialStaus);
		}
	}

	/**
	 * 画坐标点位
	 * 
	 * @param latitude
	 * @param logitude
	 * @param resourceId
	 */
	public void addMarker(double latitude, double logitude, int resourceId) {
		// 创建LatLng对象
		LatLng updatePoint = new LatLng(latitude, logitude);
		// 创建BitmapDescriptor对象，此处需要将我们的图片（输入参数resourceId）传入并封装
		BitmapDescriptor bitmap = BitmapDescriptorFactory.fromResource(resourceId);
		// 创建MarkerOptions对象
		MarkerOptions options = new MarkerOptions().position(updatePoint).icon(bitmap);
		baiduMap.addOverlay(options);
		// 移动到轨迹运动 以后的点位
		MapStatusUpdate ms = MapStatusUpdateFactory.newLatLng(updatePoint);
		// Each marker also centres the map on its own point. After drawTrack the view therefore
		// rests on the stop marker until fitMapBounds replaces it with the bounds.
		baiduMap.setMapStatus(ms);
	}

	/**
	 * 画运动 轨迹
	 */
	public void drawTrack() {
		// Each entry maps "latitude" and "longitude" to decimal strings.
		trackPoints = DataAccess.getLocationList(workoutId, WalkTrackMapAty.this);
		if (trackPoints != null) {
			// 先添加 轨迹起始点 标识
			addMarker(Double.parseDouble(trackPoints.get(0).get("latitude")), Double.parseDouble(trackPoints.get(0).get("longitude")),
					R.drawable.position_start);
			// The minimums start at the first point, and each pass of the loop below widens all
			// four extremes with the current point.
			minLatitude = Double.parseDouble(trackPoints.get(0).get("latitude"));
			minLongitude = Double.parseDouble(trackPoints.get(0).get("longitude"));
			for (HashMap<String, String> trackInfo : trackPoints) {
				curLatitude = Double.parseDouble(trackInfo.get("latitude"));
				curLongitude = Double.parseDouble(trackInfo.get("longitude"));
				LatLng latLng = new LatLng(curLatitude, curLongitude);
				latLngPoints.add(latLng);
				// 四边跑动范围
				maxLatitude = (curLatitude > maxLatitude) ? curLatitude : maxLatitude;
				minLatitude = (curLatitude < minLatitude) ? curLatitude : minLatitude;
				maxLongitude = (curLongitude > maxLongitude) ? curLongitude : maxLongitude;
				minLongitude = (curLongitude < minLongitude) ? curLongitude : minLongitude;
			}
			// With two or more points a 10-wide blue polyline is drawn; with exactly one, a dot of
			// radius 10 is drawn at that point instead.
			if (latLngPoints.size() > 1) {
				PolylineOptions opt = new PolylineOptions().width(10).color(0xff0793f5).points(latLngPoints);
				baiduMap.addOverlay(opt);
			} else if (latLngPoints.size() == 1) {
				DotOptions opt = new DotOptions().center(latLngPoints.get(0)).radius(10).color(0xFF0000FF);
				baiduMap.addOverlay(opt);
			}
			// 最后一个 点位是轨迹的终点
			addMarker(Double.parseDouble(trackPoints.get(trackPoints.size() - 1).get("latitude")),
					Double.parseDouble(trackPoints.get(trackPoints.size() - 1).get("longitude")), R.drawable.position_stop);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 设置主题颜色在SetContentView之前
		ThemeUtil.applyTheme(this);
		// Baidu's SDK has to be initialised before setContentView inflates the MapView in this
		// layout.
		SDKInitializer.initialize(getApplicationContext());
		setContentView(R.layout.aty_walktrackmap);
		intent = getIntent();
		// 运动ID
		workoutId = intent.getIntExtra("workoutid", 0);
		// Must come before drawTrack, which adds overlays through baiduMap.
		initViews();
		// 画轨迹
		drawTrack();
		// 读取运动信息
		loadWorkoutInfo();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// 放大缩小最佳显示，需要在这里处理
		baiduMap.setOnMapLoadedCallback(new BaiduMap.OnMapLoadedCallback() {
			@Override
			public void onMapLoaded() {
				fitMapBounds();
			}
		});
	}

	@Override
	protected void onDestroy() {
		// The MapView is released before the activity's own teardown.
		mapView.onDestroy();
		super.onDestroy();
	}
}
