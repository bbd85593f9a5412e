/*
 * Keeps the pedometer's SQLite store: SportData holds one row of daily totals per date,
 * SpecificData holds one row per recorded segment, and UserInfo holds one profile row, all under
 * the fixed uid '1001'. getInstance must run first, because it builds the single helper and opens
 * the shared static database that every synchronized method uses. Each daily row carries an MD5
 * check value built from its uid, date, step total and effective-sport minutes. getHistoryData and
 * getAllSportData recompute that value, and on a mismatch they delete the day from both tables and
 * broadcast its date. Schema creation and the check-column migration run inside
 * getWritableDatabase, through onCreate and onUpgrade.
 */
package cn.lanroren.pedometer;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import cn.lanroren.pedometer.provider.DailyStepRecord;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * 数据库管理
 */
public class DataManager extends SQLiteOpenHelper {

	// 单实例
	private static DataManager instance = null;
	// SQL数据库
	private static SQLiteDatabase database;
	// 上下文
	private static Context context;

	// 私有构造方法;
	// 创建名为pedometer的数据库
	private DataManager(Context pContext) {
		// SQLiteOpenHelper compares version 15 with the version stored in the file to decide
		// whether onCreate or onUpgrade runs.
		super(pContext, "pedometer", null, 15);
		this.context = pContext;
	}

	// 创建实例
	public synchronized static DataManager getInstance(Context pContext) {
		if (instance == null) {
			// Only the application context is stored, so the static field does not keep the
			// caller's own context alive.
			instance = new DataManager(pContext.getApplicationContext());
		}

		// 创建可读可写的数据库
		if (database == null) {
			// The first call to getWritableDatabase creates or upgrades the schema before any
			// query runs.
			database = instance.getWritableDatabase();
		}
		return instance;
	}

	// 添加数据库字段
	private void addColumn(SQLiteDatabase db, String newColumn) {

		// The empty-string default gives existing rows a value in the new column.
		String sql = "ALTER TABLE SportData ADD COLUMN " + newColumn
				+ " text DEFAULT('')";
		db.beginTransaction();
		// 检测是否存在指定字段

		String sql1 = "select sql from sqlite_master where tbl_name="
				+ "'SportData' ";
		// Reads the CREATE statement of SportData from sqlite_master; the column counts as present
		// when its name appears anywhere in that text.
		Cursor cursor = db.rawQuery(sql1, null);
		cursor.moveToFirst();
		String sqlCreate = cursor.getString(0);
		cursor.close();
		// 不存在则添加该字段
		if (!sqlCreate.contains(newColumn)) {
			db.execSQL(sql);
		}

		// 为已有数据写入校验值
		String sql_queryall = "SELECT * FROM SportData";
		Cursor cur = db.rawQuery(sql_queryall, null);
		if (cur.moveToFirst()) {
			do {
				ContentValues cv = new ContentValues();
				// Indices 1, 2 and 10 are date, total_step and total_effect_time, the same fields
				// the writers and readers hash. Read as text, the integers give the same digits,
				// so migrated rows pass the later check.
				String content = "1001" + cur.getString(1) + cur.getString(2)
						+ cur.getString(10) + "1102";
				String enc_content = Utils.md5(content);
				cv.put(newColumn, enc_content);
				// Matches on date alone, so rows that share a date with another uid are rewritten
				// too.
				db.update("SportData", cv, "date=?",
						new String[] { cur.getString(1) });

			} while (cur.moveToNext());
		}
		// Commits the new column and the filled values together; ending the transaction without
		// this call rolls both back.
		db.setTransactionSuccessful();
		db.endTransaction();

	}

	// 清数据
	private void sendClearBroadcast(String clearDate) {

		// Receivers of the STEPEXCEPTION action get the removed date in the ClearDate extra.
		Intent intent = new Intent();
		intent.putExtra("ClearDate", clearDate);
		intent.setAction("STEPEXCEPTION");
		context.sendBroadcast(intent);
	}

	// 删除1个星期前的数据
	public synchronized void deleteOldData() {
		try {
			Calendar calendar = Calendar.getInstance();
			// Dates are stored as yyyy-MM-dd text, so comparing strings with <= follows calendar
			// order. The cutoff seven days back is removed along with every earlier day.
			calendar.add(Calendar.DAY_OF_YEAR, -7);
			String dateStr = Utils
					.formatDate(calendar.getTime(), "yyyy-MM-dd");
			// Both deletes share one transaction; an exception skips setTransactionSuccessful, and
			// the finally block then rolls both back.
			database.beginTransaction();
			database.delete("SportData", "uid='1001'and date<=? ",
					new String[] { dateStr });
			database.delete("SpecificData", "uid='1001'and date<=? ",
					new String[] { dateStr });
			database.setTransactionSuccessful();
		} catch (Exception e) {

		} finally {
			database.endTransaction();
		}
	}

	// 删除指定数据
	public synchronized void deleteDataByDate(String dateStr) {
		try {
			// Same all-or-nothing pattern as deleteOldData, applied to one exact date.
			database.beginTransaction();
			database.delete("SportData", "uid='1001' and date=? ",
					new String[] { dateStr });
			database.delete("SpecificData", "uid='1001' and date=? ",
					new String[] { dateStr });
			database.setTransactionSuccessful();
		} catch (Exception e) {

		} finally {
			database.endTransaction();
		}

	}

	// 设置每日目标步数
	public synchronized boolean setGoal(int goal) {

		try {
			// The goal is joined into the SQL as an int. With no UserInfo row the update changes
			// nothing, and true is still returned.
			database.execSQL("UPDATE UserInfo SET goal = " + goal
					+ " WHERE uid = '" + "1001" + "'");
			return true;
		} catch (Exception e) {
			Utils.writeLog("DataManager setGoal" + e.getMessage());
			return false;
		}
	}

	// 更新用户资料
	public synchronized boolean updateUser(int sex, int age, float height,
			float weight, int goal) {

		try {

			String sql_query = "select if_daily_sport_changed from UserInfo where uid='1001'";

			// This query is used only for its row count, which decides between insert and update.
			Cursor cur = database.rawQuery(sql_query, null);

			ContentValues cv = new ContentValues();
			cv.put("uid", "1001");
			cv.put("sex", sex);
			cv.put("age", age);
			cv.put("height", height);
			cv.put("weight", weight);
			cv.put("goal", goal);
			// Every call also resets these reminder settings to fixed values, whatever was stored
			// before.
			cv.put("idle_timer", 60);
			cv.put("monitor_start", 0);
			cv.put("monitor_end", 1440);
			cv.put("non_achieved_timer", 120);
			cv.put("if_idle_notification", 0);
			cv.put("if_non_achieved", 0);
			cv.put("if_achieved", 1);
			cv.put("if_half_achieved", 0);
			cv.put("if_sports_state_changed", 0);
			cv.put("if_daily_sport_changed", 0);
			if (cur.getCount() == 0) {
				database.insert("UserInfo", null, cv);
			} else {
				String[] args = { "1001" };
				database.update("UserInfo", cv, "uid=?", args);
			}
			cur.close();
			return true;
		} catch (Exception e) {

			Utils.writeLog("DataManager updateUser异常" + e.getMessage());
			return false;
		}
	}

	// 添加当日统计数据
	public synchronized boolean addTodayData(String dateStr, int totalStep,
			float totalDistance, float totalCalory, float caloryRate,
			int totalOnSportsMin, int totalFreeTime, int maxSportsMin,
			int maxFreeTime, int totalEffectOnSportsMin,
			int maxEffectSportsMin, float totalEffectOnSportsCalory,
			float totalFreeCalory) {

		try {
			boolean isFirstToday = true;// 是否第一次进行统计
			String sql_query = "select * from SportData where uid='1001' and date=?";
			Cursor cur = database.rawQuery(sql_query,
					new String[] { String.valueOf(dateStr) });
			// 这一天没有统计
			if (cur.getCount() == 0) {
				isFirstToday = true;
			}
			else {

				isFirstToday = false;
				cur.moveToFirst();
				// 统计数据多的才要
				if (cur.getInt(2) >= totalStep) {
					cur.close();
					return false;
				}
			
			}

			cur.close();
			ContentValues cv = new ContentValues();
			cv.put("uid", "1001");
			cv.put("date", dateStr);
			cv.put("total_step", totalStep);
			cv.put("total_distance", totalDistance);
			cv.put("total_calories", totalCalory);
			cv.put("metabolic", caloryRate);
			cv.put("total_sport_time",
					totalOnSportsMin);
			cv.put("total_free_time", totalFreeTime);
			cv.put("longest_sport_time", maxSportsMin);
			cv.put("longest_free_time", maxFreeTime);
			cv.put("total_effect_time",
					totalEffectOnSportsMin);
			cv.put("longest_effect_time",
					maxEffectSportsMin);
			cv.put("sport_calories",
					totalEffectOnSportsCalory);
			cv.put("free_calories", totalFreeCalory);
			// getHistoryData and getAllSportData rebuild this same string. For example, 5000 steps
			// and 30 minutes hash '1001' + date + '5000' + '30' + '1102'.
			String content = "1001" + dateStr + totalStep + totalEffectOnSportsMin + "1102";
			String enc_content = Utils.md5(content);
			cv.put("check_value", enc_content);
			
			// 更新数据
			if (isFirstToday) {
				// Inserts the first row for the day; after that the existing row is overwritten
				// through uid and date.
				database.insert("SportData", null, cv);
			} else {
				String[] keys = { "1001", dateStr };
				database.update("SportData", cv, "uid=? and date=?",
						keys);
			}
			return true;
		} catch (Exception e) {

			Utils.writeLog("DataManager addTodayData异常" + e.getMessage());
			return false;
		}
	}

	// 添加当日运动与非运动状态数据
	public synchronized boolean addTodaySpecificData(String dateStr,
			int sportState, int startTimeMin, int endTimeMin, int totalStep,
			float totalDistance, float totalCalory) {

		try {
			// Each call appends a new row; nothing merges segments or removes duplicates.
			ContentValues cv = new ContentValues();
			cv.put("uid", "1001");
			cv.put("date", dateStr);
			cv.put("sport_state", sportState);
			cv.put("start_time", startTimeMin);
			cv.put("end_time", endTimeMin);
			cv.put("step_number", totalStep);
			cv.put("distance", totalDistance);
			cv.put("calories", totalCalory);

			database.insert("SpecificData", null, cv);

			return true;
		} catch (Exception e) {

			Utils.writeLog("DataManager addTodaySpecificData异常" + e.getMessage());
			return false;
		}
	}

	// 获取今天统计数据
	public float[] getTodayData() {
		// Formats today in the default time zone, in the same yyyy-MM-dd form the rows are keyed
		// by.
		return getHistoryData(new SimpleDateFormat("yyyy-MM-dd")
				.format(new Date()));
	}

	// 获取指定日期统计数据，校验失败时删除该日数据
	public synchronized float[] getHistoryData(String dateStr) {

		// Slots: 0 steps, 1 distance, 2 calories, 3 metabolic, 4 sport time, 5 free time, 6
		// longest sport, 7 longest free, 8 effective time, 9 longest effective, 10 sport calories,
		// 11 free calories. All slots stay zero when the date has no row.
		float[] result = new float[12];
		try {
			String query1 = "select uid,date,total_step,total_distance,total_calories,metabolic,"
					+ "total_sport_time,total_free_time,longest_sport_time,longest_free_time,"
					+ "total_effect_time,longest_effect_time,sport_calories,free_calories,check_value"
					+ " from SportData where uid='1001' and date=?";
			Cursor cur = database.rawQuery(query1,
					new String[] { String.valueOf(dateStr) });

			if (cur.moveToFirst()) {
				result[0] = cur.getInt(2);
				result[1] = cur.getFloat(3);
				result[2] = cur.getFloat(4);
				result[3] = cur.getFloat(5);
				result[4] = cur.getInt(6);
				result[5] = cur.getInt(7);
				result[6] = cur.getInt(8);
				result[7] = cur.getInt(9);
				result[8] = cur.getInt(10);
				result[9] = cur.getInt(11);
				result[10] = cur.getFloat(12);
				result[11] = cur.getFloat(13);
				
				String checkValue = cur.getString(14);
				
				// 判断数据是否被改写过
				String content = "1001" + cur.getString(1) + cur.getInt(2)
						+ cur.getInt(10) + "1102";
				String enc_content = Utils.md5(content);
				if (checkValue.equals(enc_content)) {
					cur.close();
					return result;
				}
				
				cur.close();
				// A mismatch clears that day from both tables and tells listeners which date was
				// removed.
				deleteDataByDate(dateStr);
				sendClearBroadcast(dateStr);
			}
			cur.close();
		} catch (Exception ex) {

			Utils.writeLog("getHistoryData 异常" + ex.getMessage());
			return result;
		}
		return result;
	}

	// 获取统计数据中所有日期
	public synchronized String[] getHistoryDays() {

		String[] result = null;
		try {
			// Covers every uid, in no set order; on an exception the initial null is returned.
			String query1 = "select DISTINCT date from SportData";
			Cursor cur = database.rawQuery(query1, null);
			List<String> list = new ArrayList<String>();
			while (cur.moveToNext()) {
				list.add(cur.getString(0));
			}
			result = list.toArray(new String[list.size()]);
			cur.close();
			return result;

		} catch (Exception ex) {

			Utils.writeLog("getHistoryDay 异常" + ex.getMessage());
			return result;
		}

	}

	// 从数据中读取指定日期的具体数据
	public synchronized float[][] getHistorySpecificData(String dateStr) {
		float[][] result = null;
		try {
			List<float[]> list = new ArrayList<float[]>();
			String query = "select * from SpecificData where uid='1001' and date=?";
			Cursor cur = database.rawQuery(query,
					new String[] { String.valueOf(dateStr) });
			while (cur.moveToNext()) {
				// Columns 2 to 7 map to sport_state, start_time, end_time, step_number, distance
				// and calories.
				float[] val = new float[] { cur.getInt(2), cur.getInt(3),
						cur.getInt(4), cur.getInt(5), cur.getFloat(6),
						cur.getFloat(7) };
				list.add(val);
			}
			// toArray fills the result with the list's own arrays. A day with no rows gives a
			// zero-length array, and a failure leaves the result null.
			result = list.toArray(
					new float[list.size()][6]);
			cur.close();
		} catch (Exception ex) {

			Utils.writeLog("getHistorySpec 异常" + ex.getMessage());
		}
		return result;
	}

	// 获取用户信息
	public synchronized float[] getUser() {

		try {
			float[] userInfo = null;
			String sql_query = "select sex,age,height,weight,goal from UserInfo where uid='1001'";

			Cursor cur = database.rawQuery(sql_query, null);
			if (cur.getCount() > 0) {
				cur.moveToFirst();
				// Order: sex, age, height, weight, goal; the method returns null when there is no
				// profile row.
				userInfo = new float[] { cur.getInt(0), cur.getInt(1),
						cur.getFloat(2), cur.getFloat(3), cur.getInt(4), };
			} else {
				userInfo = null;
			}

			cur.close();
			return userInfo;

		} catch (Exception ex) {

			Utils.writeLog("DataManager getUser异常" + ex.getMessage());
			return null;
		}
	}

	// 从数据库中获得所有的历史数据（用于发送）
	public ArrayList<DailyStepRecord> getAllSportData() {

		ArrayList<DailyStepRecord> dailyStepRecord = new ArrayList<DailyStepRecord>();

		try {
			// Uses its own readable handle and takes no instance lock, unlike the synchronized
			// readers.
			SQLiteDatabase db = getReadableDatabase();
			// Rows come newest date first; a row that fails the check is left out of the list,
			// deleted and broadcast.
			String sql = "select * from SportData where uid='1001' ORDER BY date desc ";
			Cursor cursor = db.rawQuery(sql, null);

			while (cursor.moveToNext()) {

				DailyStepRecord step = new DailyStepRecord(
						cursor.getString(1), cursor.getInt(2),
						cursor.getFloat(3), cursor.getFloat(4),
						cursor.getFloat(5), cursor.getInt(6),
						cursor.getInt(7), cursor.getInt(8),
						cursor.getInt(9), cursor.getInt(10),
						cursor.getInt(11), cursor.getFloat(12),
						cursor.getFloat(13));
				// 判断数据是否被改写过
				String checkValue = cursor.getString(14);
				String content = "1001" + cursor.getString(1) + cursor.getInt(2) + cursor.getInt(10) + "1102";
				String enc_content = Utils.md5(content);
				if (checkValue.equals(enc_content)) {
					dailyStepRecord.add(step);
				} else {

					deleteDataByDate(cursor.getString(1));
					sendClearBroadcast(cursor.getString(1));
				}
			}
			cursor.close();
		} catch (Exception ex) {
			return dailyStepRecord;
		}
		return dailyStepRecord;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {

		// check_value is the one SportData column allowed to be null, so rows created before the
		// migration can hold no hash.
		db.execSQL("create table if not exists SportData ("
				+ "uid TEXT not null,"
				+ "date TEXT not null,"
				+ "total_step INTEGER not null,"
				+ "total_distance REAL not null,"
				+ "total_calories REAL not null,"
				+ "metabolic REAL not null,"
				+ "total_sport_time INTEGER not null,"
				+ "total_free_time INTEGER not null,"
				+ "longest_sport_time INTEGER not null,"
				+ "longest_free_time INTEGER not null,"
				+ "total_effect_time INTEGER not null,"
				+ "longest_effect_time INTEGER not null,"
				+ "sport_calories REAL not null,"
				+ "free_calories REAL not null,"
				+ "check_value TEXT)");

		db.execSQL("create table if not exists SpecificData ("
				+ "uid TEXT not null,"
				+ "date TEXT not null,"
				+ "sport_state INTEGER not null,"
				+ "start_time INTEGER not null,"
				+ "end_time INTEGER not null,"
				+ "step_number INTEGER not null,"
				+ "distance REAL not null,"
				+ "calories REAL not null)");

		// uid is unique, which allows at most one profile row per uid; updateUser counts rows to
		// choose between insert and update.
		db.execSQL("create table if not exists UserInfo ("
				+ "uid TEXT unique,"
				+ "sex INTEGER not null,"
				+ "age INTEGER not null,"
				+ "height REAL not null,"
				+ "weight REAL not null,"
				+ "goal INTEGER not null,"
				+ "idle_timer INTEGER not null,"
				+ "monitor_start INTEGER not null,"
				+ "monitor_end INTEGER not null,"
				+ "non_achieved_timer INTEGER not null,"
				+ "if_idle_notification INTEGER not null,"
				+ "if_non_achieved INTEGER not null,"
				+ "if_achieved INTEGER not null,"
				+ "if_half_achieved INTEGER not null,"
				+ "if_sports_state_changed INTEGER not null,"
				+ "if_daily_sport_changed INTEGER not null)");

	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// 旧版本没有校验字段
		if (oldVersion < 10) {
			addColumn(db, "check_value");
		}
	}
}
