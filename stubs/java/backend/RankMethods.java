/*
 * Backend stand-in (see BackendServer): ranks, likes and the honour reward, computed from what the
 * users uploaded (WalkMethods: step days, runs).
 * 3124 ranks users by iTJXM (1 steps SJBS, 2 active seconds HDSJ, 3 metres BXJL, 4 effective
 * seconds YXSJ, 13 metres run): today's (bOnlyToday) or all days' sums, among the followed users
 * and the caller (bOnlyGZKH, FriendMethods), a circle's members (iGPID) or the whole site; paged
 * by startRowIndex/maximumRows (10), with the caller's own row added after the page unless
 * bIncludeMe=false; bShowGood adds today's likes (GOOD_COUNT, GOOD_SELF).
 * 3129 likes or unlikes (sUID) a user for today: Value true when now liked. Likes are on the liked
 * user as "likes": date -> UIDs.
 * 3127 claims the honour reward: 10 points for each 100 km walked in all (rounded km, as the
 * honour board shows it) not claimed before ("honourClaimed" on the user, in hundreds), into the
 * points ledger (PointsMethods.award).
 */
package backend;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class RankMethods {

	/** Points for each 100 km of the honour board. */
	public static final int HONOUR_POINTS = 10;

	/** The user's sum for a rank type, today's or of all days. */
	static long score(Store store, JSONObject user, int type, boolean onlyToday) {
		String uid = user.optString("UID"), today = LocalDate.now().toString();
		long sum = 0;
		if (type == 13) {
			JSONArray runs = user.optJSONArray("runs");
			for (int i = 0; runs != null && i < runs.length(); i++)
				if (!onlyToday || runs.optJSONObject(i).optString("CLSJ").startsWith(today))
					sum += Math.round(runs.optJSONObject(i).optDouble("YDJL", 0));
			return sum;
		}
		String key = type == 1 ? "SJBS" : type == 2 ? "HDSJ" : type == 3 ? "BXJL" : "YXSJ";
		Collection<JSONObject> days = WalkMethods.days(store, uid).values();
		if (onlyToday)
			days = WalkMethods.steps(store, uid, today) == null ? Collections.<JSONObject> emptyList()
					: Collections.singletonList(WalkMethods.steps(store, uid, today));
		for (JSONObject day : days)
			sum += Math.round(day.optDouble(key, 0));
		return sum;
	}

	/** The members of circle gpid (none for an unknown circle). */
	static List<JSONObject> members(Store store, int gpid) {
		List<JSONObject> list = new ArrayList<JSONObject>();
		JSONObject circle = CircleMethods.circle(store, gpid);
		JSONArray uids = circle == null ? new JSONArray() : circle.optJSONArray("members");
		for (int i = 0; i < uids.length(); i++)
			if (FriendMethods.byUid(store, uids.optString(i)) != null)
				list.add(FriendMethods.byUid(store, uids.optString(i)));
		return list;
	}

	/** Today's likers of the user. */
	static JSONArray likes(JSONObject user) throws Exception {
		if (!user.has("likes"))
			user.put("likes", new JSONObject());
		JSONObject likes = user.getJSONObject("likes");
		String today = LocalDate.now().toString();
		return BackendServer.list(likes, today);
	}

	public static void register(BackendServer server) {
		final Store store = server.store;
		server.register("3124", new BackendServer.Method() {
			public JSONObject call(Call c) throws Exception {
				final JSONObject me = AccountMethods.caller(store, c);
				final int type = c.getInt("iTJXM", 1);
				final boolean onlyToday = "true".equals(c.get("bOnlyToday"));
				List<JSONObject> users = new ArrayList<JSONObject>();
				if (c.getInt("iGPID", 0) > 0) {
					users = members(store, c.getInt("iGPID", 0));
				} else if ("true".equals(c.get("bOnlyGZKH"))) {
					users.add(me);
					users.addAll(FriendMethods.following(store, me));
				} else {
					JSONArray all = store.seed.getJSONArray("users");
					for (int i = 0; i < all.length(); i++)
						users.add(all.getJSONObject(i));
				}
				final List<Long> scores = new ArrayList<Long>();
				for (JSONObject user : users)
					scores.add(score(store, user, type, onlyToday));
				List<Integer> order = new ArrayList<Integer>();
				for (int i = 0; i < users.size(); i++)
					order.add(i);
				Collections.sort(order, new Comparator<Integer>() {
					public int compare(Integer a, Integer b) {
						return Long.compare(scores.get(b), scores.get(a));
					}
				});
				int start = Math.max(0, c.getInt("startRowIndex", 0));
				int end = Math.min(order.size(), start + c.getInt("maximumRows", 10));
				JSONArray value = new JSONArray();
				boolean meShown = false;
				for (int rank = 0; rank < order.size(); rank++) {
					JSONObject user = users.get(order.get(rank));
					boolean self = user == me;
					if (rank >= start && rank < end || self && !"false".equals(c.get("bIncludeMe")) && rank >= end && !meShown) {
						meShown |= self;
						JSONObject row = new JSONObject().put("PM", String.valueOf(rank + 1)).put("UID", user.getString("UID"))
								.put("PHOTO", user.optString("photo")).put("KHNC", user.optString("nickname"))
								.put("PMSJ", String.valueOf(scores.get(order.get(rank)))).put("SELF", String.valueOf(self));
						if ("true".equals(c.get("bShowGood")))
							row.put("GOOD_COUNT", likes(user).length())
									.put("GOOD_SELF", String.valueOf(BackendServer.indexOf(likes(user), me.getString("UID")) >= 0));
						value.put(row);
					}
				}
				return BackendServer.ok().put("Value", value);
			}
		});
		server.register("3129", new BackendServer.Method() {
			public JSONObject call(Call c) throws Exception {
				JSONObject me = AccountMethods.caller(store, c);
				JSONObject other = FriendMethods.byUid(store, c.get("sUID"));
				if (other == null)
					return BackendServer.fail("该用户不存在");
				JSONArray likes = likes(other);
				int i = BackendServer.indexOf(likes, me.getString("UID"));
				if (i >= 0)
					likes.remove(i);
				else
					likes.put(me.getString("UID"));
				return BackendServer.ok().put("Value", i < 0);
			}
		});
		server.register("3127", new BackendServer.Method() {
			public JSONObject call(Call c) throws Exception {
				JSONObject me = AccountMethods.caller(store, c);
				long hundreds = Math.round(score(store, me, 3, false) / 1000.0) / 100;
				if (hundreds < 1)
					return BackendServer.fail("累计里程不足100公里");
				if (hundreds <= me.optLong("honourClaimed"))
					return BackendServer.fail("您已领取过积分，再走满100公里可再次领取");
				int points = (int) (hundreds - me.optLong("honourClaimed")) * HONOUR_POINTS;
				me.put("honourClaimed", hundreds);
				PointsMethods.award(store, me, "光荣榜奖励", points);
				return BackendServer.ok().put("Value", points);
			}
		});
	}
}
