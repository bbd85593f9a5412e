/*
 * Backend stand-in (see BackendServer): events and the circle ranking. The events are seed.json's
 * "events" (the themed events of the site; startDays/endDays there are days from today), kept in
 * the store's seed in memory, plus the in-circle events created with 3084 (GPID their circle,
 * "owner" the creator, JPLB their prizes {CJMC rank, JPZP picture, JPBZ name, JPSL count}).
 * An event is current until its end time (JSSJ) or until its owner ends it ("ended").
 * 3081 the current events the caller may see (the site's, and those of the caller's circles) with
 * the banners of seed.json's "eventBanners" (OGAD); 3082 the past ones, the latest first; both
 * paged by startRowIndex/maximumRows. 3084 creates an in-circle event (the circle's owner only);
 * 3086 ends one (bForce) and 3085 deletes one (bDEL), both the owner only.
 * 3217 ranks the circles from a start date (dtKSRQ) on, by iType: 1 activity points (the
 * members' uploaded steps, WalkMethods, one point per 10000), 2 participations (member days with
 * steps), 3 topics posted (seed.json's "topics", TopicMethods), 4 in-circle events started;
 * sQuery is a category of seed.json's "circleTypes" (GPID -> category). Circles with nothing to
 * count are not ranked; paged by startRowIndex/maximumRows (10).
 */
package backend;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class EventMethods {

	/** All events; the seed's relative days become times on first use. */
	static JSONArray events(Store store) throws Exception {
		JSONArray events = BackendServer.list(store.seed, "events");
		for (int i = 0; i < events.length(); i++) {
			JSONObject event = events.getJSONObject(i);
			if (event.has("startDays")) {
				LocalDate today = LocalDate.now();
				event.put("KSSJ", today.plusDays(event.getInt("startDays")).atStartOfDay().format(BackendServer.TIME))
						.put("JSSJ", today.plusDays(event.getInt("endDays")).atStartOfDay().format(BackendServer.TIME));
				event.remove("startDays");
				event.remove("endDays");
			}
		}
		return events;
	}

	static JSONObject event(Store store, int hdid) throws Exception {
		JSONArray events = events(store);
		for (int i = 0; i < events.length(); i++)
			if (events.getJSONObject(i).getInt("HDID") == hdid)
				return events.getJSONObject(i);
		return null;
	}

	static boolean isCurrent(JSONObject event) {
		return !event.optBoolean("ended") && LocalDateTime.parse(event.optString("JSSJ"), BackendServer.TIME).isAfter(LocalDateTime.now());
	}

	/** The site's events, and those of the circles the user is a member of. */
	static boolean visible(Store store, JSONObject event, String uid) {
		if (event.optInt("GPID") == 0)
			return true;
		JSONObject circle = CircleMethods.circle(store, event.optInt("GPID"));
		return circle != null && BackendServer.contains(circle.optJSONArray("members"), uid);
	}

	/** One row of 3081/3082. */
	static JSONObject row(JSONObject event, String uid) throws Exception {
		return new JSONObject().put("HDID", event.getInt("HDID")).put("HDTB", event.optString("HDTB"))
				.put("HDMC", event.optString("HDMC")).put("XSHD", event.optBoolean("XSHD"))
				.put("KSSJ", event.optString("KSSJ")).put("JSSJ", event.optString("JSSJ"))
				.put("GFBZ", event.optBoolean("GFBZ")).put("SELF", uid.equals(event.optString("owner")));
	}

	/** Events of the user, current or past, sorted by the key (latest first when descending). */
	static JSONObject list(Store store, Call c, boolean current) throws Exception {
		JSONObject user = AccountMethods.caller(store, c);
		final String uid = user.optString("UID");
		List<JSONObject> rows = new ArrayList<JSONObject>();
		JSONArray events = events(store);
		for (int i = 0; i < events.length(); i++) {
			JSONObject event = events.getJSONObject(i);
			if (isCurrent(event) == current && visible(store, event, uid))
				rows.add(row(event, uid));
		}
		final String key = current ? "KSSJ" : "JSSJ";
		rows.sort(new Comparator<JSONObject>() {
			public int compare(JSONObject a, JSONObject b) {
				return b.optString(key).compareTo(a.optString(key));
			}
		});
		return BackendServer.ok().put("RowCount", rows.size()).put("Value", c.page(rows));
	}

	/** The event iHDID when the caller owns it; else the call fails. */
	static JSONObject owned(Store store, Call c) throws Exception {
		JSONObject user = AccountMethods.caller(store, c);
		JSONObject event = event(store, c.getInt("iHDID", 0));
		if (event == null)
			throw new Exception("活动不存在");
		if (!user.optString("UID").equals(event.optString("owner")))
			throw new Exception("只有活动发起人可以操作");
		return event;
	}

	public static void register(BackendServer server) {
		final Store store = server.store;
		server.register("3081", new BackendServer.Method() {
			public JSONObject call(Call c) throws Exception {
				JSONObject reply = list(store, c, true);
				JSONArray banners = store.seed.optJSONArray("eventBanners"), shown = new JSONArray();
				for (int i = 0; banners != null && i < banners.length(); i++) {
					JSONObject event = event(store, banners.getJSONObject(i).getInt("HDID"));
					if (event != null && isCurrent(event))
						shown.put(banners.getJSONObject(i));
				}
				return reply.put("OGAD", shown);
			}
		});
		server.register("3082", new BackendServer.Method() {
			public JSONObject call(Call c) throws Exception {
				return list(store, c, false);
			}
		});
		server.register("3084", new BackendServer.Method() {
			public JSONObject call(Call c) throws Exception {
				JSONObject user = AccountMethods.caller(store, c);
				JSONObject circle = CircleMethods.circle(store, c.getInt("iXZGP", 0));
				if (circle == null || !user.optString("UID").equals(circle.optString("owner")))
					return BackendServer.fail("只有圈主可以创建圈内活动");
				String name = c.get("sHDMC", "").trim();
				if (name.isEmpty() || c.get("sHDGZ", "").trim().isEmpty())
					return BackendServer.fail("请填写活动名称和奖励说明");
				LocalDateTime start, end;
				int target, count;
				try {
					start = LocalDateTime.parse(c.get("dtKSSJ", "") + ":00", BackendServer.TIME);
					end = LocalDateTime.parse(c.get("dtJSSJ", "") + ":00", BackendServer.TIME);
					target = c.getInt("iGZSZ", 0);
					count = c.getInt("iYGRC", 0);
				} catch (Exception e) {
					return BackendServer.fail("活动信息格式不正确");
				}
				if (!end.isAfter(start))
					return BackendServer.fail("结束时间应晚于开始时间");
				if (target <= 0 || count <= 0)
					return BackendServer.fail("活动目标和人数应大于0");
				String[] ranks = c.get("aiCJMC", "").split(","), pics = c.get("asJPZP", "").split(","),
						names = c.get("asJPBZ", "").split(","), nums = c.get("aiJPSL", "").split(",");
				if (ranks[0].isEmpty() || pics.length != ranks.length || names.length != ranks.length
						|| nums.length != ranks.length)
					return BackendServer.fail("奖品信息不完整");
				JSONArray prizes = new JSONArray();
				for (int i = 0; i < ranks.length; i++)
					prizes.put(new JSONObject().put("CJMC", Integer.parseInt(ranks[i])).put("JPZP", pics[i])
							.put("JPBZ", names[i]).put("JPSL", Integer.parseInt(nums[i])));
				JSONArray events = events(store);
				int hdid = 0;
				for (int i = 0; i < events.length(); i++)
					hdid = Math.max(hdid, events.getJSONObject(i).getInt("HDID"));
				events.put(new JSONObject().put("HDID", hdid + 1).put("HDTB", "").put("HDMC", name)
						.put("XSHD", Boolean.parseBoolean(c.get("bXSHD"))).put("KSSJ", start.format(BackendServer.TIME))
						.put("JSSJ", end.format(BackendServer.TIME)).put("GFBZ", false).put("owner", user.optString("UID"))
						.put("GPID", circle.getInt("GPID")).put("CJGZ", c.getInt("iCJGZ", 0)).put("GZSZ", target)
						.put("HDGZ", c.get("sHDGZ")).put("YGRC", count).put("JPLB", prizes));
				return BackendServer.ok().put("Value", hdid + 1);
			}
		});
		server.register("3086", new BackendServer.Method() {
			public JSONObject call(Call c) throws Exception {
				JSONObject event = owned(store, c);
				if (!isCurrent(event))
					return BackendServer.fail("活动已结束");
				event.put("ended", true).put("JSSJ", BackendServer.now());
				return BackendServer.ok();
			}
		});
		server.register("3085", new BackendServer.Method() {
			public JSONObject call(Call c) throws Exception {
				JSONObject event = owned(store, c);
				BackendServer.removeItem(events(store), event);
				return BackendServer.ok();
			}
		});
		server.register("3217", new BackendServer.Method() {
			public JSONObject call(Call c) throws Exception {
				AccountMethods.caller(store, c);
				int type = c.getInt("iType", 1);
				LocalDate from = LocalDate.parse(c.get("dtKSRQ", "2015-01-01"));
				String category = c.get("sQuery", "").trim();
				JSONObject types = store.seed.optJSONObject("circleTypes");
				List<JSONObject> rows = new ArrayList<JSONObject>();
				JSONArray circles = CircleMethods.circles(store);
				for (int i = 0; i < circles.length(); i++) {
					JSONObject circle = CircleMethods.circle(store, circles.getJSONObject(i).getInt("GPID"));
					if (!category.isEmpty() && (types == null || !category.equals(types.optString(circle.getString("GPID")))))
						continue;
					double score = score(store, circle, type, from);
					if (score > 0)
						rows.add(new JSONObject().put("GPID", circle.getInt("GPID")).put("GNAME", circle.getString("GNAME"))
								.put("ICON", circle.optString("ICON")).put("SCORE", type == 1 ? (Object) score : (Object) (long) score));
				}
				rows.sort(new Comparator<JSONObject>() {
					public int compare(JSONObject a, JSONObject b) {
						int by = Double.compare(b.optDouble("SCORE"), a.optDouble("SCORE"));
						return by != 0 ? by : Integer.compare(a.optInt("GPID"), b.optInt("GPID"));
					}
				});
				for (int i = 0; i < rows.size(); i++)
					rows.get(i).put("IDX", i + 1);
				return BackendServer.ok().put("RowCount", rows.size()).put("Value", c.page(rows));
			}
		});
	}

	/** A circle's score for a 3217 type, from the date on. */
	static double score(Store store, JSONObject circle, int type, LocalDate from) throws Exception {
		String since = from.toString();
		double score = 0;
		if (type == 3) {
			JSONArray topics = store.seed.optJSONArray("topics");
			for (int i = 0; topics != null && i < topics.length(); i++)
				if (topics.getJSONObject(i).optInt("GPID") == circle.getInt("GPID")
						&& topics.getJSONObject(i).optString("FTSJ").compareTo(since) >= 0)
					score++;
			return score;
		}
		if (type == 4) {
			JSONArray events = events(store);
			for (int i = 0; i < events.length(); i++)
				if (events.getJSONObject(i).optInt("GPID") == circle.getInt("GPID")
						&& events.getJSONObject(i).optString("KSSJ").compareTo(since) >= 0)
					score++;
			return score;
		}
		JSONArray members = circle.getJSONArray("members");
		for (int i = 0; i < members.length(); i++)
			for (Map.Entry<String, JSONObject> day : WalkMethods.days(store, members.getString(i)).tailMap(since).entrySet()) {
				long steps = day.getValue().optLong("SJBS");
				if (steps > 0)
					score += type == 1 ? steps / 10000.0 : 1;
			}
		return score;
	}
}
