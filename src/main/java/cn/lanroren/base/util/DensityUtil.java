/*
 * Static helpers that read device, screen, network and app details from a Context. None keep
 * state: each call reads system services, resources, package info or build fields anew. The
 * lookups that can fail fall back to a default instead of throwing: the tag itself, -1, an empty
 * string or a placeholder text.
 */
package cn.lanroren.base.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;
import android.util.TypedValue;
import android.view.inputmethod.InputMethodManager;

/**
 * 设备、屏幕与应用信息工具类
 */
public class DensityUtil {

	/**
	 * 由清单中名为tag的meta-data得到共享配置文件名（"sharedtag" -> 应用唯一的配置文件）
	 */
	public static String getPrefsName(Context context, String tag) {
		try {
			ApplicationInfo info = context.getPackageManager().getApplicationInfo(
					context.getPackageName(), PackageManager.GET_META_DATA);
			if (info.metaData != null && info.metaData.getString(tag) != null)
				return info.metaData.getString(tag);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		// Falls back to the tag itself when the manifest has no such meta-data, so callers always
		// get a usable preferences name.
		return tag;
	}

	/**
	 * 网络是否可用
	 */
	public static boolean isNetworkAvailable(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A missing service and no active network both count as unavailable.
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	/**
	 * 当前网络类型：0 手机网络，1 WLAN，-1 无网络或其他
	 */
	public static int getNetworkType(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		if (info == null || !info.isConnected())
			return -1;
		if (info.getType() == ConnectivityManager.TYPE_WIFI)
			return 1;
		if (info.getType() == ConnectivityManager.TYPE_MOBILE)
			return 0;
		// Connected types other than Wi-Fi and mobile, such as Ethernet, also give -1.
		return -1;
	}

	/**
	 * dip转换为像素
	 */
	public static float dipToPx(Context context, float dip) {
		// Scales by the display density, e.g. 10 dip at density 2.0 gives 20.0 px.
		return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip,
				context.getResources().getDisplayMetrics());
	}

	/**
	 * 屏幕宽度（像素）
	 */
	public static int getScreenWidth(Context context) {
		return context.getResources().getDisplayMetrics().widthPixels;
	}

	/**
	 * 应用版本名称（清单中的versionName）
	 */
	public static String getVersionName(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(
					context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			// Returns an empty string rather than null when the package cannot be found.
			return "";
		}
	}

	/**
	 * 手机型号
	 */
	public static String getDeviceModel() {
		return Build.MODEL;
	}

	/**
	 * 设备标识（ANDROID_ID）
	 */
	public static String getDeviceId(Context context) {
		String id = Settings.Secure.getString(context.getContentResolver(),
				Settings.Secure.ANDROID_ID);
		// Never returns null; a missing id becomes an empty string.
		return id == null ? "" : id;
	}

	/**
	 * 计步传感器：计步器传感器，没有时为加速度传感器
	 */
	public static String getSensorInfo(Context context) {
		SensorManager sm = (SensorManager) context
				.getSystemService(Context.SENSOR_SERVICE);
		// Prefers the step counter. The accelerometer is tried only when there is no step counter
		// and the sensor service exists.
		Sensor sensor = sm == null ? null : sm.getDefaultSensor(Sensor.TYPE_STEP_COUNTER);
		if (sensor == null && sm != null)
			sensor = sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		// Returns the placeholder text "无" when neither sensor is found.
		return sensor == null ? "无" : sensor.getName();
	}

	/**
	 * 弹出软键盘
	 */
	public static void showSoftInput(Context context) {
		InputMethodManager imm = (InputMethodManager) context
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm != null)
			imm.toggleSoftInput(InputMethodManager.SHOW_FORCED,
					InputMethodManager.HIDE_IMPLICIT_ONLY);
	}
}
