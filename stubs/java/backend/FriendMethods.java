/*
 * Backend stand-in (see BackendServer): following, fans and friends. Who a user follows is kept on
 * the user's own JSONObject (seed.json's "users", see AccountMethods) as "following": a list of
 * {UID, KHBZ (the follower's remark for that user), TJSJ (when followed)}. Following a user puts
 * them in my following list and me in their fans; friends follow each other. A user's "regdate" is
 * shown as the registration date (ZCSJ).
 * 3131 lists (iType 1 friends, 2 following, 3 fans; startRowIndex/maximumRows, RowCount),
 * 3132 finds users, 3133 follows or sets the remark, 3134 unfollows, 3135 a user's profile,
 * 3136 matches the contacts' phone hashes (md5 of the mobile, 16 bytes each, Base64),
 * 3137 follows the matched contacts, 3603 the user leaves the partner shop.
 *
 * For other methods: FriendMethods.byUid(store, uid) is the user with that UID (or null);
 * FriendMethods.following(store, user) the users they follow; FriendMethods.fans(store, user)
 * the users who follow them.
 */
package backend;

import java.io.ByteArrayOutputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class FriendMethods {

	/** The user with the UID, or null. */
	public static JSONObject byUid(Store store, String uid) {
		JSONArray users = store.seed.optJSONArray("users");
		for (int i = 0; users != null && uid != null && i < users.length(); i++)
			if (uid.equals(users.optJSONObject(i).optString("UID")))
				return users.optJSONObject(i);
		return null;
	}

	/** The users the user follows, in the order followed. */
	public static List<JSONObject> following(Store store, JSONObject user) {
		List<JSONObject> list = new ArrayList<JSONObject>();
		JSONArray follows = user.optJSONArray("following");
		for (int i = 0; follows != null && i < follows.length(); i++) {
			JSONObject other = byUid(store, follows.optJSONObject(i).optString("UID"));
			if (other != null)
				list.add(other);
		}
		return list;
	}

	/** The users who follow the user. */
	public static List<JSONObject> fans(Store store, JSONObject user) {
		List<JSONObject> list = new ArrayList<JSONObject>();
		JSONArray users = store.seed.optJSONArray("users");
		for (int i = 0; users != null && i < users.length(); i++)
			if (follow(users.optJSONObject(i), user) != null)
				list.add(users.optJSONObject(i));
		return list;
	}

	/** The entry of who's following list for whom, or null. */
	static JSONObject follow(JSONObject who, JSONObject whom) {
		JSONArray follows = who.optJSONArray("following");
		for (int i = 0; follows != null && i < follows.length(); i++)
			if (whom.optString("UID").equals(follows.optJSONObject(i).optString("UID")))
				return follows.optJSONObject(i);
		return null;
	}

	/** The remark who gave whom when following them, or "". */
	static String remark(JSONObject who, JSONObject whom) {
		JSONObject entry = follow(who, whom);
		return entry == null ? "" : entry.optString("KHBZ");
	}

	/** Follows (or, when already following, sets the remark). */
	static void setFollow(JSONObject who, JSONObject whom, String remark) throws Exception {
		JSONObject entry = follow(who, whom);
		if (entry == null) {
			entry = new JSONObject().put("UID", whom.getString("UID")).put("TJSJ", BackendServer.now());
			BackendServer.list(who, "following").put(entry);
		}
		entry.put("KHBZ", remark);
	}

	/** GZBZ as the app reads it: 0 stranger, 1 friend, 2 I follow them, 3 they follow me. */
	static int relation(JSONObject me, JSONObject other) {
		boolean mine = follow(me, other) != null, theirs = follow(other, me) != null;
		return mine && theirs ? 1 : mine ? 2 : theirs ? 3 : 0;
	}

	/** One row of a list, as FriendAty and FindFriendAty read it. */
	static JSONObject row(JSONObject me, JSONObject other, String addTime) throws Exception {
		return new JSONObject().put("UID", other.getString("UID")).put("PHOTO", other.optString("photo"))
				.put("KHXB", other.optInt("sex", 1)).put("KHNC", other.optString("nickname"))
				.put("KHBZ", remark(me, other)).put("TJSJ", addTime)
				.put("QY1", other.optString("area1")).put("QY2", other.optString("area2"));
	}

	static byte[] md5(String text) throws Exception {
		return MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
	}

	/** The registered user whose mobile has the hash, or null. */
	static JSONObject byHash(Store store, byte[] hash) throws Exception {
		JSONArray users = store.seed.getJSONArray("users");
		for (int i = 0; i < users.length(); i++) {
			String mobile = users.getJSONObject(i).optString("mobile");
			if (!mobile.isEmpty() && Arrays.equals(md5(mobile), hash))
				return users.getJSONObject(i);
		}
		return null;
	}

	public static void register(final BackendServer server) {
		final Store store = server.store;
		server.register("3131", new BackendServer.Method() {
			public JSONObject call(Call c) throws Exception {
				JSONObject me = AccountMethods.caller(store, c);
				int type = c.getInt("iType", 1);
				List<JSONObject> rows = new ArrayList<JSONObject>();
				for (JSONObject other : type == 3 ? fans(store, me) : following(store, me)) {
					if (type == 1 && follow(other, me) == null)
						continue;
					rows.add(row(me, other, (type == 3 ? follow(other, me) : follow(me, other)).optString("TJSJ")));
				}
				return BackendServer.ok().put("Value", c.page(rows)).put("RowCount", rows.size());
			}
		});
		server.register("3132", new BackendServer.Method() {
			public JSONObject call(Call c) throws Exception {
				JSONObject me = AccountMethods.caller(store, c);
				String query = c.get("sQuery", "").trim();
				if (query.isEmpty())
					return BackendServer.fail("请输入关键字");
				List<JSONObject> rows = new ArrayList<JSONObject>();
				JSONArray users = store.seed.getJSONArray("users");
				for (int i = 0; i < users.length(); i++) {
					JSONObject other = users.getJSONObject(i);
					if (other == me)
						continue;
					if (other.optString("nickname").contains(query) || other.optString("name").contains(query)
							|| query.equals(other.optString("mobile")) || query.equals(other.optString("UID")))
						rows.add(row(me, other, other.optString("regdate")));
				}
				return BackendServer.ok().put("Value", c.page(rows));
			}
		});
		server.register("3133", new BackendServer.Method() {
			public JSONObject call(Call c) throws Exception {
				JSONObject me = AccountMethods.caller(store, c);
				JSONObject other = byUid(store, c.get("sUID"));
				if (other == null || other == me)
					return BackendServer.fail("该用户不存在");
				setFollow(me, other, c.get("sKHBZ", ""));
				return BackendServer.ok();
			}
		});
		server.register("3134", new BackendServer.Method() {
			public JSONObject call(Call c) throws Exception {
				JSONObject me = AccountMethods.caller(store, c);
				JSONObject other = byUid(store, c.get("sUID"));
				JSONObject entry = other == null ? null : follow(me, other);
				if (entry == null)
					return BackendServer.fail("尚未关注该用户");
				BackendServer.removeItem(me.getJSONArray("following"), entry);
				return BackendServer.ok();
			}
		});
		server.register("3135", new BackendServer.Method() {
			public JSONObject call(Call c) throws Exception {
				JSONObject me = AccountMethods.caller(store, c);
				JSONObject other = byUid(store, c.get("sUID"));
				if (other == null)
					return BackendServer.fail("该用户不存在");
				return BackendServer.ok().put("KHBZ", remark(me, other))
						.put("KHNC", other.optString("nickname")).put("KHXB", other.optInt("sex", 1))
						.put("GZBZ", relation(me, other)).put("QY1", other.optString("area1"))
						.put("QY2", other.optString("area2")).put("ZCSJ", other.optString("regdate"))
						.put("PHOTO", other.optString("photo"));
			}
		});
		server.register("3136", new BackendServer.Method() {
			public JSONObject call(Call c) throws Exception {
				JSONObject me = AccountMethods.caller(store, c);
				byte[] hashes = Base64.getMimeDecoder().decode(c.get("aData", ""));
				ByteArrayOutputStream matched = new ByteArrayOutputStream();
				for (int i = 0; i + 16 <= hashes.length; i += 16) {
					JSONObject other = byHash(store, Arrays.copyOfRange(hashes, i, i + 16));
					if (other != null && other != me)
						matched.write(hashes, i, 16);
				}
				return BackendServer.ok().put("Value", Base64.getEncoder().encodeToString(matched.toByteArray()));
			}
		});
		server.register("3137", new BackendServer.Method() {
			public JSONObject call(Call c) throws Exception {
				JSONObject me = AccountMethods.caller(store, c);
				byte[] hashes = Base64.getMimeDecoder().decode(c.get("aData", ""));
				String[] remarks = c.get("asKHBZ", "").split(",");
				for (int i = 0; i + 16 <= hashes.length; i += 16) {
					JSONObject other = byHash(store, Arrays.copyOfRange(hashes, i, i + 16));
					if (other != null && other != me)
						setFollow(me, other, i / 16 < remarks.length ? remarks[i / 16] : "");
				}
				return BackendServer.ok();
			}
		});
		server.register("3603", new BackendServer.Method() {
			public JSONObject call(Call c) throws Exception {
				AccountMethods.caller(store, c);
				return BackendServer.ok();
			}
		});
	}
}
