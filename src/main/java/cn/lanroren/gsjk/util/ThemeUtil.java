/*
 * Stores a theme number in the default preferences and maps it to a style: 1 is red, and 2, 0 or
 * any other value is green.
 */
package cn.lanroren.gsjk.util;

import android.app.Activity;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import cn.lanroren.gsjk.R;

public class ThemeUtil {

	/**
	 * Call this before the activity inflates its views, since setTheme only affects views created
	 * afterwards.
	 */
	public static void applyTheme(Activity activity) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(activity);
		int theme = sp.getInt("theme", 0);
		
		switch (theme) {
		case 1:
			activity.setTheme(R.style.Theme_Red);
			break;
		case 2:
			activity.setTheme(R.style.Theme_Green);
			break;
		default:
			activity.setTheme(R.style.Theme_Green);
			break;
		}
	}

	public static void saveTheme(Activity activity, int theme) {
		SharedPreferences sp = PreferenceManager
				.getDefaultSharedPreferences(activity);
		SharedPreferences.Editor ed = sp.edit();
		ed.putInt("theme", theme);
		ed.commit();
	}
}
