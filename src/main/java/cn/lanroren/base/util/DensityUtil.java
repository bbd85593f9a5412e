package cn.lanroren.base.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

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
		return tag;
	}

	/**
	 * 网络是否可用
	 */
	public static boolean isNetworkAvailable(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}
}
