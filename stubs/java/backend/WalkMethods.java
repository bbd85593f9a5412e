/*
 * Backend stand-in (see BackendServer): walking and running. 3122 keeps the step days a user
 * uploads, 3072 the runs; 3123 (history by day, week or month, paged), 3125 (the summary), 3126
 * (periods from a start date) and 3141 (the weekly report) are computed from the uploaded days.
 * Weeks run Monday to Sunday and are dated by their Monday, months by their first day.
 *
 * For other methods (ranks, honour), each day is a JSONObject with the numbers as sent, the type
 * prefix dropped: SJBS steps, BXJL metres, RLXH kcal, HDSJ/KXSJ/YXSJ/ZCHD/ZCKX/ZCYX seconds, BMR,
 * HDXH, KXXH, and for past days the minute lists KSSJ_, JSSJ_, HDZT_, SJBS_, BXJL_, RLXH_
 * (strings "a,b,c", one entry per minute with steps; KSSJ_/JSSJ_ in seconds of the day):
 *   WalkMethods.steps(store, uid, "yyyy-MM-dd")  a user's uploaded day, or null;
 *   WalkMethods.days(store, uid)                 all of a user's days, date -> day (sorted);
 *   WalkMethods.dayTotals(store, "yyyy-MM-dd")   every user's day for a date, UID -> day.
 * Runs are on the user as "runs" (the 3072 fields, prefix dropped; DATA the track points).
 */
package backend;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class WalkMethods {

	/** Steps a day must reach to count as a target day in the weekly report. */
	public static final int TARGET_STEPS = 10000;
	/** The six sums a period carries, as 3123 and 3126 name them. */
	static final String[] SUMS = { "SJBS", "BXJL", "RLXH", "HDSJ", "YXSJ", "ZCHD" };

	/** A user's uploaded day, or null. */
	public static JSONObject steps(Store store, String uid, String date) {
		JSONObject user = FriendMethods.byUid(store, uid);
		return user == null ? null : stepDays(user).optJSONObject(date);
	}

	/** All of a user's uploaded days, oldest first (none for an unknown UID). */
	public static TreeMap<String, JSONObject> days(Store store, String uid) {
		TreeMap<String, JSONObject> days = new TreeMap<String, JSONObject>();
		JSONObject user = FriendMethods.byUid(store, uid);
		if (user == null)
			return days;
		JSONObject all = stepDays(user);
		for (Iterator<String> it = all.keys(); it.hasNext();) {
			String date = it.next();
			days.put(date, all.optJSONObject(date));
		}
		return days;
	}

	/** Every user's uploaded day for the date, by UID. */
	public static Map<String, JSONObject> dayTotals(Store store, String date) {
		Map<String, JSONObject> totals = new LinkedHashMap<String, JSONObject>();
		JSONArray users = store.seed.optJSONArray("users");
		for (int i = 0; users != null && i < users.length(); i++) {
			JSONObject day = stepDays(users.optJSONObject(i)).optJSONObject(date);
			if (day != null)
				totals.put(users.optJSONObject(i).optString("UID"), day);
		}
		return totals;
	}

	static JSONObject stepDays(JSONObject user) {
		JSONObject days = user.optJSONObject("stepDays");
		if (days == null) {
			days = new JSONObject();
			try {
				user.put("stepDays", days);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}
		return days;
	}

	public static void register(BackendServer server) {
		final Store store = server.store;
		server.register("3122", new BackendServer.Method() {
			public JSONObject call(Call c) throws Exception {
				JSONObject user = AccountMethods.caller(store, c);
				String date = LocalDate.parse(c.get("dtCLSJ", "")).toString();
				JSONObject day = stepDays(user).optJSONObject(date);
				if (day == null)
					day = new JSONObject();
				for (Map.Entry<String, String> p : c.params.entrySet()) {
					String key = p.getKey();
					if (key.startsWith("adbl") || key.startsWith("ai"))
						day.put(key.substring(key.startsWith("ai") ? 2 : 4) + "_", p.getValue());
					else if (key.startsWith("dbl"))
						day.put(key.substring(3), Double.parseDouble(p.getValue()));
					else if (key.startsWith("i"))
						day.put(key.substring(1), Long.parseLong(p.getValue()));
				}
				stepDays(user).put(date, day);
				return BackendServer.ok();
			}
		});
		server.register("3072", new BackendServer.Method() {
			public JSONObject call(Call c) throws Exception {
				JSONObject user = AccountMethods.caller(store, c);
				if (c.get("asDATA", "").isEmpty())
					return BackendServer.fail("没有轨迹数据");
				JSONObject run = new JSONObject();
				for (Map.Entry<String, String> p : c.params.entrySet())
					if (!p.getKey().equals("method") && !p.getKey().equals("guid"))
						run.put(p.getKey().replaceFirst("^(as|dbl|dt|i|s)", ""), p.getValue());
				BackendServer.list(user, "runs").put(run);
				return BackendServer.ok();
			}
		});
		server.register("3123", new BackendServer.Method() {
			public JSONObject call(Call c) throws Exception {
				JSONObject user = AccountMethods.caller(store, c);
				List<JSONObject> rows = new ArrayList<JSONObject>(periods(user, c.getInt("iType", 1), null).values());
				Collections.reverse(rows);
				return BackendServer.ok().put("Value", c.page(rows));
			}
		});
		server.register("3125", new BackendServer.Method() {
			public JSONObject call(Call c) throws Exception {
				JSONObject user = AccountMethods.caller(store, c);
				JSONObject reply = BackendServer.ok();
				int days = 0;
				for (String key : new String[] { "BXJL", "SJBS", "HDSJ", "RLXH" })
					reply.put(key, 0);
				for (JSONObject day : days(store, user.optString("UID")).values()) {
					if (day.optLong("SJBS") > 0)
						days++;
					for (String key : new String[] { "BXJL", "SJBS", "HDSJ", "RLXH" })
						reply.put(key, reply.getLong(key) + Math.round(day.optDouble(key, 0)));
				}
				return reply.put("RQSL", days);
			}
		});
		server.register("3126", new BackendServer.Method() {
			public JSONObject call(Call c) throws Exception {
				JSONObject user = AccountMethods.caller(store, c);
				LocalDate from = LocalDate.parse(c.get("dtKSRQ", ""));
				JSONArray value = new JSONArray();
				for (JSONObject row : periods(user, c.getInt("iType", 1), from).values())
					value.put(row);
				return BackendServer.ok().put("Value", value);
			}
		});
		server.register("3141", new BackendServer.Method() {
			public JSONObject call(Call c) throws Exception {
				JSONObject user = AccountMethods.caller(store, c);
				String time = c.get("dtTime", "");
				return weekly(user, time.isEmpty() ? LocalDate.now() : LocalDate.parse(time.substring(0, 10)));
			}
		});
	}

	/** The first day of the period (1 day, 2 week, 3 month) a date falls in. */
	static LocalDate periodStart(LocalDate date, int type) {
		if (type == 2)
			return date.with(DayOfWeek.MONDAY);
		if (type == 3)
			return date.withDayOfMonth(1);
		return date;
	}

	/** The user's uploaded days summed by period, oldest first; only periods from "from" on when given. */
	static TreeMap<String, JSONObject> periods(JSONObject user, int type, LocalDate from) throws Exception {
		TreeMap<String, JSONObject> rows = new TreeMap<String, JSONObject>();
		JSONObject days = stepDays(user);
		for (Iterator<String> it = days.keys(); it.hasNext();) {
			String date = it.next();
			LocalDate start = periodStart(LocalDate.parse(date), type);
			if (from != null && start.isBefore(from))
				continue;
			JSONObject row = rows.get(start.toString());
			if (row == null) {
				row = new JSONObject().put("TJRQ", start.toString());
				for (String key : SUMS)
					row.put(key, 0);
				rows.put(start.toString(), row);
			}
			for (String key : SUMS)
				row.put(key, row.getLong(key) + Math.round(days.getJSONObject(date).optDouble(key, 0)));
		}
		return rows;
	}

	/** 3141: the report of the week (Monday to Sunday) the date falls in. */
	static JSONObject weekly(JSONObject user, LocalDate date) throws Exception {
		LocalDate monday = date.with(DayOfWeek.MONDAY);
		LocalDate sunday = monday.plusDays(6);
		if (monday.isAfter(LocalDate.now()))
			return BackendServer.fail("还没有这一周的周报");
		JSONObject days = stepDays(user);
		long steps = 0, effective = 0, active = 0;
		int targetDays = 0, withData = 0;
		for (LocalDate d = monday; !d.isAfter(sunday); d = d.plusDays(1)) {
			JSONObject day = days.optJSONObject(d.toString());
			if (day == null)
				continue;
			withData++;
			steps += day.optLong("SJBS");
			effective += day.optLong("YXSJ") / 60;
			active += day.optLong("HDSJ") / 60;
			if (day.optLong("SJBS") >= TARGET_STEPS)
				targetDays++;
		}
		if (withData == 0)
			return BackendServer.fail(monday.getMonthValue() + "月" + monday.getDayOfMonth() + "日这一周没有运动数据");
		// the averages are over the days of the week so far
		long weekDays = Math.min(7, ChronoUnit.DAYS.between(monday, LocalDate.now()) + 1);
		long avgSteps = steps / weekDays, avgEffective = effective / weekDays;
		// amount: 100 points at TARGET_STEPS a day; effect: 100 points at 30 effective minutes a day
		long amount = Math.min(100, avgSteps * 100 / TARGET_STEPS);
		long effect = Math.min(100, avgEffective * 100 / 30);
		String advice = amount >= 80 && effect >= 80 ? "本周运动量和运动效果都很好，请继续保持。"
				: amount < effect ? "本周运动量不足，建议每天多走一些，争取每天步数达到" + TARGET_STEPS + "步。"
						: "本周有效运动时间偏少，建议每天连续快走30分钟以上。";
		return BackendServer.ok().put("BGRQ", monday.toString())
				.put("BGMC", monday.getMonthValue() + "月" + monday.getDayOfMonth() + "日至" + sunday.getMonthValue() + "月"
						+ sunday.getDayOfMonth() + "日运动周报")
				.put("YDSJ", "ZSJBS=" + steps + ";ZYXSJ=" + effective + ";ZHDSJ=" + active + ";RJBS=" + avgSteps
						+ ";RJYX=" + avgEffective + ";DBTS=" + targetDays + ";YDPG=" + amount + ";XGPG=" + effect)
				.put("YDJY", advice);
	}
}
