/*
 * Backend stand-in (see BackendServer): health circles. The circles are seed.json's "circles",
 * kept in the store's seed in memory and changed in place (GPID, GNAME, GDESC, ZTNR the latest
 * topic, ICON a media id, JRYZ joining needs approval, FLAG 0 ordinary / else official, plus
 * "owner": the admin's UID, "members": the members' UIDs, "applicants": UIDs whose application
 * waits for approval).
 * 3211 the caller's circles (cached by the app with "UpdateKey"); 3212 the circles the caller may
 * join, searched by sQuery and paged; 3228 joins one (Value true) or applies to it (Value false);
 * 3213 a circle's detail; 3214 creates, 3215 edits and 3216 deletes a circle (the owner only);
 * 2016 stores an uploaded image (aData, base64) in the media and answers its id.
 *
 * For other methods: CircleMethods.circle(store, gpid) is the circle's JSONObject (null for an
 * unknown circle): read and change its "owner", "members" and "applicants" on it;
 * CircleMethods.circles(store) is the list of all circles.
 */
package backend;

import java.util.Base64;

import org.json.JSONArray;
import org.json.JSONObject;

public class CircleMethods {

	/** All circles, in the order created. */
	public static JSONArray circles(Store store) {
		JSONArray circles = store.seed.optJSONArray("circles");
		if (circles == null) {
			circles = new JSONArray();
			try {
				store.seed.put("circles", circles);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}
		return circles;
	}

	/** The circle with the GPID, or null; its lists "members" and "applicants" are always there. */
	public static JSONObject circle(Store store, int gpid) {
		JSONArray circles = circles(store);
		for (int i = 0; i < circles.length(); i++) {
			JSONObject circle = circles.optJSONObject(i);
			if (circle.optInt("GPID") != gpid)
				continue;
			try {
				for (String list : new String[] { "members", "applicants" })
					if (!circle.has(list))
						circle.put(list, new JSONArray());
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
			return circle;
		}
		return null;
	}

	public static void register(BackendServer server) throws Exception {
		final Store store = server.store;
		server.register("3211", new BackendServer.Method() {
			public JSONObject call(Call c) throws Exception {
				return CommonMethods.keyed(c, myCircles(store, AccountMethods.user(store, c.getGuid())));
			}
		});
		server.register("3212", new BackendServer.Method() {
			public JSONObject call(Call c) throws Exception {
				JSONObject user = AccountMethods.caller(store, c);
				String uid = user.optString("UID"), query = c.get("sQuery", "").trim();
				JSONArray found = new JSONArray();
				JSONArray circles = circles(store);
				for (int i = 0; i < circles.length(); i++) {
					JSONObject circle = circle(store, circles.getJSONObject(i).getInt("GPID"));
					if (BackendServer.contains(circle.getJSONArray("members"), uid))
						continue;
					if (!query.isEmpty() && !circle.getString("GNAME").contains(query)
							&& !circle.optString("GDESC").contains(query))
						continue;
					found.put(new JSONObject().put("GPID", circle.getInt("GPID")).put("GNAME", circle.getString("GNAME"))
							.put("ICON", circle.optString("ICON")).put("GDESC", circle.optString("GDESC"))
							.put("JRYZ", circle.optBoolean("JRYZ")).put("CYSL", circle.getJSONArray("members").length())
							.put("SFBZ", BackendServer.contains(circle.getJSONArray("applicants"), uid) ? 1 : 0));
				}
				int start = c.getInt("startRowIndex", 0), count = c.getInt("maximumRows", 10);
				JSONArray page = new JSONArray();
				for (int i = start; i < found.length() && i < start + count; i++)
					page.put(found.get(i));
				return BackendServer.ok().put("RowCount", found.length()).put("Value", page);
			}
		});
		server.register("3228", new BackendServer.Method() {
			public JSONObject call(Call c) throws Exception {
				JSONObject user = AccountMethods.caller(store, c);
				JSONObject circle = circle(store, c.getInt("iGPID", 0));
				if (circle == null)
					return BackendServer.fail("圈子不存在");
				String uid = user.optString("UID");
				if (BackendServer.contains(circle.getJSONArray("members"), uid))
					return BackendServer.fail("您已是该圈成员");
				if (circle.optBoolean("JRYZ")) {
					if (!BackendServer.contains(circle.getJSONArray("applicants"), uid))
						circle.getJSONArray("applicants").put(uid);
					return BackendServer.ok().put("Value", false);
				}
				circle.getJSONArray("members").put(uid);
				return BackendServer.ok().put("Value", true);
			}
		});
		server.register("3213", new BackendServer.Method() {
			public JSONObject call(Call c) throws Exception {
				JSONObject circle = circle(store, c.getInt("iGPID", 0));
				if (circle == null)
					return BackendServer.fail("圈子不存在");
				JSONObject owner = FriendMethods.byUid(store, circle.optString("owner"));
				JSONArray members = circle.getJSONArray("members"), list = new JSONArray();
				for (int i = 0; i < members.length(); i++) {
					JSONObject member = FriendMethods.byUid(store, members.getString(i));
					if (member != null)
						list.put(new JSONObject().put("UID", members.getString(i))
								.put("GLBZ", members.getString(i).equals(circle.optString("owner")))
								.put("KHNC", member.optString("nickname")).put("PHOTO", member.optString("photo")));
				}
				return BackendServer.ok().put("GPID", circle.getInt("GPID")).put("GNAME", circle.getString("GNAME"))
						.put("GDESC", circle.optString("GDESC")).put("ICON", circle.optString("ICON"))
						.put("JRYZ", circle.optBoolean("JRYZ")).put("FLAG", circle.optInt("FLAG"))
						.put("PHOTO", owner == null ? "" : owner.optString("photo"))
						.put("USER_COUNT", members.length()).put("USER_LIST", list);
			}
		});
		server.register("3214", new BackendServer.Method() {
			public JSONObject call(Call c) throws Exception {
				JSONObject user = AccountMethods.caller(store, c);
				String name = c.get("sGNAME", "").trim();
				if (name.isEmpty() || c.get("sGDESC", "").trim().isEmpty())
					return BackendServer.fail("请填写圈子名称和简介");
				JSONArray circles = circles(store);
				int gpid = 0;
				for (int i = 0; i < circles.length(); i++) {
					if (name.equals(circles.getJSONObject(i).getString("GNAME")))
						return BackendServer.fail("圈子名称已存在");
					gpid = Math.max(gpid, circles.getJSONObject(i).getInt("GPID"));
				}
				String uid = user.optString("UID");
				circles.put(new JSONObject().put("GPID", gpid + 1).put("GNAME", name).put("GDESC", c.get("sGDESC"))
						.put("ICON", c.get("sICON", "")).put("JRYZ", Boolean.parseBoolean(c.get("bJRYZ")))
						.put("FLAG", 0).put("owner", uid).put("members", new JSONArray().put(uid))
						.put("applicants", new JSONArray()).put("created", BackendServer.now()));
				return BackendServer.ok().put("Value", gpid + 1);
			}
		});
		server.register("3215", new BackendServer.Method() {
			public JSONObject call(Call c) throws Exception {
				JSONObject circle = owned(store, c);
				if (circle == null)
					return BackendServer.fail("只有圈主可以修改圈子");
				if (c.get("sGNAME", "").trim().isEmpty() || c.get("sGDESC", "").trim().isEmpty())
					return BackendServer.fail("请填写圈子名称和简介");
				circle.put("GNAME", c.get("sGNAME").trim()).put("GDESC", c.get("sGDESC"))
						.put("JRYZ", Boolean.parseBoolean(c.get("bJRYZ")));
				// an edit saved before any logo was known sends "null": the logo stays
				if (!"null".equals(c.get("sICON", "null")))
					circle.put("ICON", c.get("sICON"));
				return BackendServer.ok();
			}
		});
		server.register("3216", new BackendServer.Method() {
			public JSONObject call(Call c) throws Exception {
				JSONObject circle = owned(store, c);
				if (circle == null)
					return BackendServer.fail("只有圈主可以解散圈子");
				BackendServer.removeItem(circles(store), circle);
				return BackendServer.ok();
			}
		});
		server.register("2016", new BackendServer.Method() {
			public JSONObject call(Call c) throws Exception {
				AccountMethods.caller(store, c);
				byte[] data = Base64.getMimeDecoder().decode(c.get("aData", ""));
				if (data.length == 0)
					return BackendServer.fail("没有图片数据");
				return BackendServer.ok().put("Value", store.putMedia(data));
			}
		});
	}

	/** 3211: the circles the user is a member of, as the community tab lists them (none for an unknown guid). */
	static JSONArray myCircles(Store store, JSONObject user) throws Exception {
		JSONArray value = new JSONArray();
		if (user == null)
			return value;
		String uid = user.optString("UID");
		JSONArray circles = circles(store);
		for (int i = 0; i < circles.length(); i++) {
			JSONObject circle = circle(store, circles.getJSONObject(i).getInt("GPID"));
			JSONArray members = circle.getJSONArray("members");
			if (!BackendServer.contains(members, uid))
				continue;
			JSONObject item = new JSONObject()
					.put("GPID", circle.getInt("GPID"))
					.put("GNAME", circle.getString("GNAME"))
					.put("GDESC", circle.optString("GDESC"))
					.put("ICON", circle.optString("ICON"))
					.put("JRYZ", circle.optBoolean("JRYZ"))
					.put("CYSL", members.length())
					.put("SELF", uid.equals(circle.optString("owner")))
					.put("FLAG", circle.optInt("FLAG"));
			if (circle.has("ZTNR"))
				item.put("ZTNR", circle.getString("ZTNR"));
			value.put(item);
		}
		return value;
	}

	/** The circle iGPID when the caller owns it, else null. */
	static JSONObject owned(Store store, Call c) {
		JSONObject user = AccountMethods.user(store, c.getGuid());
		JSONObject circle = circle(store, c.getInt("iGPID", 0));
		if (user == null || circle == null || !user.optString("UID").equals(circle.optString("owner")))
			return null;
		return circle;
	}
}
