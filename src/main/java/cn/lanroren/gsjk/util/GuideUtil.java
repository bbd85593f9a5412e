/*
 * Records which guides have been shown as one pipe-separated string under guide_activity in the
 * CLAnyHealth preferences. markGuideShown appends a name, and isGuideShown splits the string and
 * matches ignoring case.
 */
package cn.lanroren.gsjk.util;

import android.content.Context;

public class GuideUtil {
	public static boolean isGuideShown(Context context, String s) {
		if (context == null || s == null || "".equalsIgnoreCase(s)) {
			return false;
		}
		String GuideActivityList = context.getSharedPreferences("CLAnyHealth",
				0).getString("guide_activity", "");
		String[] arrGuideActivity = GuideActivityList.split("\\|");
		for (String guideActivity : arrGuideActivity) {
			if (s.equalsIgnoreCase(guideActivity)) {
				return true;
			}
		}
		return false;
	}

	public static void markGuideShown(Context context, String s) {
		if (context == null || s == null || "".equalsIgnoreCase(s)) {
			return;
		}
		String guideActivityList = context.getSharedPreferences("CLAnyHealth",
				0).getString("guide_activity", "");
		StringBuilder tempSB = new StringBuilder(guideActivityList);
		// Appends even if the name is already present. Starting from empty, the result is "|name",
		// whose empty first piece never matches because null and empty names are rejected.
		guideActivityList = tempSB.append("|")
				.append(s).toString();
		context.getSharedPreferences("CLAnyHealth", 0).edit()
				.putString("guide_activity", guideActivityList).commit();
	}
}
