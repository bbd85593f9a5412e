/*
 * Answers cross-process calls by method name. call() looks up the DataManager singleton on each
 * request, reads or writes through it, and wraps the answer in Parcelable or array form. A day's
 * totals come back as one DailyStepRecord and the minute rows as a list of MinuteRecord. The list
 * of recorded days comes back as a string array, and a body-parameter update returns an empty
 * Bundle. The cursor-style entry points do nothing.
 */
package cn.lanroren.pedometer.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import cn.lanroren.pedometer.ApiNames;
import cn.lanroren.pedometer.DataManager;

import java.util.ArrayList;

/**
 * 计步数据提供者（content://cn.lanroren.pedometer.provider.gsjk），
 * 通过 call() 按 ApiNames 的方法名读写 DataManager，结果放在以方法名为键的 Bundle 中
 */
public class PedometerProvider extends ContentProvider {

	@Override
	public boolean onCreate() {
		// No setup is needed here because each call() fetches DataManager for itself.
		return true;
	}

	@Override
	public Bundle call(String method, String arg, Bundle extras) {
		DataManager dm = DataManager.getInstance(getContext());
		Bundle result = new Bundle();
		if (ApiNames.dataMethod.equals(method)) {
			// 某日统计，arg 为 yyyy-MM-dd
			float[] d = dm.getHistoryData(arg);
			// Each index of the float array goes into a fixed constructor slot. Indexes 0 and 4 to
			// 9 are truncated to int (for example 1234.9f becomes 1234), and indexes 1 to 3, 10
			// and 11 stay float. The array must hold at least twelve values.
			result.putParcelable(method, new DailyStepRecord(arg, (int) d[0],
					d[1], d[2], d[3], (int) d[4], (int) d[5], (int) d[6],
					(int) d[7], (int) d[8], (int) d[9], d[10], d[11]));
		} else if (ApiNames.dataSpecMethod.equals(method)) {
			// 某日每分钟明细
			ArrayList<MinuteRecord> list = new ArrayList<MinuteRecord>();
			float[][] rows = dm.getHistorySpecificData(arg);
			// A null result from DataManager still yields an empty list, so callers of this method
			// always find a list under the key.
			if (rows != null) {
				for (float[] r : rows) {
					// Each row needs at least six values. Columns 0 to 3 are truncated to int, and
					// columns 4 and 5 pass through in MinuteRecord's constructor order.
					list.add(new MinuteRecord((int) r[0], (int) r[1], (int) r[2],
							(int) r[3], r[4], r[5]));
				}
			}
			result.putParcelableArrayList(method, list);
		} else if (ApiNames.historyDayMethod.equals(method)) {
			result.putStringArray(method, dm.getHistoryDays());
		} else if (ApiNames.setParamMethod.equals(method)) {
			// 用户身体数据
			dm.updateUser(extras.getInt("Sex"), extras.getInt("Age"),
					extras.getFloat("Height"), extras.getFloat("Weight"),
					extras.getInt("Goal"));
		} else {
			// An unknown method gives null rather than an empty Bundle, so a caller can tell it
			// apart from the empty reply of a parameter update.
			return null;
		}
		return result;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		return null;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		return 0;
	}
}
