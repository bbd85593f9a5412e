/*
 * Starts and stops the push service and, as its message receiver, records the binding result.
 * startPush reads the API key from the manifest meta-data and hands it to PushManager. onBind then
 * saves userId and channelId into the preferences file whose name comes from
 * DensityUtil.getPrefsName, so other code reading that file sees the current ids.
 */
package cn.lanroren.base.notification.bd;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.baidu.android.pushservice.PushConstants;
import com.baidu.android.pushservice.PushManager;
import com.baidu.android.pushservice.PushMessageReceiver;

import cn.lanroren.base.util.DensityUtil;

/**
 * 百度推送：启动/停止推送服务；绑定成功后把userId、channelId存入共享配置
 */
public class PushController extends PushMessageReceiver {

	/**
	 * 启动推送（API Key 为清单中名为 api_key 的 meta-data）
	 */
	public static void startPush(Context context) {
		String apiKey = null;
		try {
			ApplicationInfo info = context.getPackageManager().getApplicationInfo(
					context.getPackageName(), PackageManager.GET_META_DATA);
			if (info.metaData != null)
				apiKey = info.metaData.getString("api_key");
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		// If the meta-data is absent or the package lookup fails, apiKey stays null and is passed
		// on as is.
		PushManager.startWork(context.getApplicationContext(), PushConstants.LOGIN_TYPE_API_KEY, apiKey);
	}

	/**
	 * 停止推送
	 */
	public static void stopPush(Context context) {
		PushManager.stopWork(context.getApplicationContext());
	}

	@Override
	public void onBind(Context context, int errorCode, String appid, String userId,
			String channelId, String requestId) {
		// Only a zero error code counts as a successful bind; other codes leave any stored ids
		// unchanged.
		if (errorCode == 0) {
			context.getSharedPreferences(DensityUtil.getPrefsName(context, "sharedtag"), Context.MODE_PRIVATE)
					.edit().putString("userId", userId).putString("channelId", channelId).commit();
		}
	}
}
