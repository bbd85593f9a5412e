/*
 * Base class for app screens that records each created instance in a static list and removes it on
 * destroy, so exitApp can finish them all. It also wraps the single private SharedPreferences file
 * named by Constants.prefsName, reading user fields with empty-string or 0 defaults, and offers
 * toast and activity-start helpers.
 */
package cn.lanroren.gsjk.base;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

/**
 * 界面基类：应用的配置文件、用户信息、提示和界面跳转；记录打开的界面，退出时一并关闭
 */
public class BaseActivity extends FragmentActivity {

	/** 应用中打开着的界面 */
	private static final List<Activity> activities = new ArrayList<Activity>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		activities.add(this);
	}

	@Override
	protected void onDestroy() {
		activities.remove(this);
		super.onDestroy();
	}

	/**
	 * 应用唯一的配置文件
	 */
	public SharedPreferences getPrefs() {
		return getSharedPreferences(Constants.prefsName, MODE_PRIVATE);
	}

	/**
	 * 打开界面
	 */
	public void openActivity(Class<?> cls) {
		startActivity(new Intent(this, cls));
	}

	public void showToast(String message) {
		Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
	}

	public void showToastRes(int resId) {
		Toast.makeText(this, resId, Toast.LENGTH_SHORT).show();
	}

	/** 登录密钥 */
	public String getGuid() {
		// Empty when the key is absent; the other getters likewise return "" or 0.
		return getPrefs().getString("guid", "");
	}

	/** 客户编号 */
	public int getCustomerId() {
		return getPrefs().getInt("khbh", 0);
	}

	/** 昵称 */
	public String getNickname() {
		return getPrefs().getString("nickname", "");
	}

	/** 姓名 */
	public String getUserName() {
		return getPrefs().getString("name", "");
	}

	/**
	 * 关闭应用打开的所有界面（进程不结束，调用者随后可再打开界面）
	 *
	 * @param logout 是否因注销账号而退出
	 */
	public void exitApp(boolean logout) {
		// Iterates a copy because each finish leads to onDestroy removing entries; clear() empties
		// the list at once, since those destroys run later.
		for (Activity activity : new ArrayList<Activity>(activities)) {
			activity.finish();
		}
		activities.clear();
	}
}
