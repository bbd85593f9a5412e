/*
 * Backend stand-in (see BackendServer): the topics of the health circles. The topics are
 * seed.json's "topics", kept in the store's seed in memory (GTID, GPID, UID the author, ZTNR,
 * FTSJ, TOP pinned, IMAGE_LIST media ids, "likes": the likers' UIDs, "replies": {GRID, UID,
 * HFNR, HFSJ}, "reports": {UID, TSLX, TSNR}).
 * 3231 a circle's topics (pinned first, then the newest), paged; 3232 posts one (members only; it
 * becomes the circle's latest topic ZTNR); 3233 deletes one (the author or the circle's owner);
 * 3234 likes or unlikes one (Value true when now liked); 3235 replies (Value the new GRID); 3236
 * deletes a reply (its author or the owner); 3237 pins or unpins (bTOP; the owner only); 2213
 * reports a topic (a report needs its text).
 */
package backend;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class TopicMethods {

	/** All topics of all circles. */
	static JSONArray topics(Store store) throws Exception {
		return BackendServer.list(store.seed, "topics");
	}

	/** The topic with the GTID, or null. */
	static JSONObject topic(Store store, int gtid) throws Exception {
		JSONArray topics = topics(store);
		for (int i = 0; i < topics.length(); i++)
			if (topics.getJSONObject(i).getInt("GTID") == gtid)
				return topics.getJSONObject(i);
		return null;
	}

	public static void register(BackendServer server) {
		final Store store = server.store;
		server.register("3231", new BackendServer.Method() {
			public JSONObject call(Call c) throws Exception {
				JSONObject user = AccountMethods.caller(store, c);
				String uid = user.optString("UID");
				int gpid = c.getInt("iGPID", 0);
				List<JSONObject> list = new ArrayList<JSONObject>();
				JSONArray topics = topics(store);
				for (int i = 0; i < topics.length(); i++)
					if (topics.getJSONObject(i).getInt("GPID") == gpid)
						list.add(topics.getJSONObject(i));
				Collections.sort(list, new Comparator<JSONObject>() {
					public int compare(JSONObject a, JSONObject b) {
						if (a.optBoolean("TOP") != b.optBoolean("TOP"))
							return a.optBoolean("TOP") ? -1 : 1;
						int time = b.optString("FTSJ").compareTo(a.optString("FTSJ"));
						return time != 0 ? time : b.optInt("GTID") - a.optInt("GTID");
					}
				});
				int start = c.getInt("startRowIndex", 0), count = c.getInt("maximumRows", 10);
				JSONArray page = new JSONArray();
				for (int i = start; i < list.size() && i < start + count; i++)
					page.put(row(store, list.get(i), uid));
				return BackendServer.ok().put("RowCount", list.size()).put("Value", page);
			}
		});
		server.register("3232", new BackendServer.Method() {
			public JSONObject call(Call c) throws Exception {
				JSONObject user = AccountMethods.user(store, c.getGuid());
				JSONObject circle = CircleMethods.circle(store, c.getInt("iGPID", 0));
				if (user == null || circle == null || !BackendServer.contains(circle.getJSONArray("members"), user.optString("UID")))
					return BackendServer.fail("您不是该圈成员");
				JSONArray images = new JSONArray();
				for (String id : c.get("asMID", "").split(";"))
					if (!id.trim().isEmpty())
						images.put(id.trim());
				String text = c.get("sZTNR", "");
				if (text.trim().isEmpty() && images.length() == 0)
					return BackendServer.fail("话题内容为空");
				int gtid = Integer.parseInt(store.newId());
				topics(store).put(new JSONObject().put("GTID", gtid).put("GPID", circle.getInt("GPID"))
						.put("UID", user.optString("UID")).put("ZTNR", text).put("FTSJ", BackendServer.now())
						.put("TOP", false).put("IMAGE_LIST", images).put("likes", new JSONArray())
						.put("replies", new JSONArray()));
				circle.put("ZTNR", text);
				return BackendServer.ok().put("Value", gtid);
			}
		});
		server.register("3233", new BackendServer.Method() {
			public JSONObject call(Call c) throws Exception {
				JSONObject topic = topic(store, c.getInt("iGTID", 0));
				if (topic == null)
					return BackendServer.fail("话题不存在");
				if (!mayDelete(store, c, topic.getInt("GPID"), topic.optString("UID")))
					return BackendServer.fail("无权删除该话题");
				BackendServer.removeItem(topics(store), topic);
				return BackendServer.ok();
			}
		});
		server.register("3234", new BackendServer.Method() {
			public JSONObject call(Call c) throws Exception {
				JSONObject user = AccountMethods.caller(store, c);
				JSONObject topic = topic(store, c.getInt("iGTID", 0));
				if (topic == null)
					return BackendServer.fail("话题不存在");
				JSONArray likes = topic.getJSONArray("likes");
				if (BackendServer.remove(likes, user.optString("UID")))
					return BackendServer.ok().put("Value", false);
				likes.put(user.optString("UID"));
				return BackendServer.ok().put("Value", true);
			}
		});
		server.register("3235", new BackendServer.Method() {
			public JSONObject call(Call c) throws Exception {
				JSONObject user = AccountMethods.caller(store, c);
				JSONObject topic = topic(store, c.getInt("iGTID", 0));
				if (topic == null)
					return BackendServer.fail("话题不存在");
				String grid = store.newId();
				topic.getJSONArray("replies").put(new JSONObject().put("GRID", Integer.parseInt(grid))
						.put("UID", user.optString("UID")).put("HFNR", c.get("sHFNR")).put("HFSJ", BackendServer.now()));
				return BackendServer.ok().put("Value", grid);
			}
		});
		server.register("3236", new BackendServer.Method() {
			public JSONObject call(Call c) throws Exception {
				int grid = c.getInt("iGRID", 0);
				JSONArray topics = topics(store);
				for (int i = 0; i < topics.length(); i++) {
					JSONArray replies = topics.getJSONObject(i).getJSONArray("replies");
					for (int j = 0; j < replies.length(); j++) {
						if (replies.getJSONObject(j).getInt("GRID") != grid)
							continue;
						if (!mayDelete(store, c, topics.getJSONObject(i).getInt("GPID"), replies.getJSONObject(j).optString("UID")))
							return BackendServer.fail("无权删除该回复");
						replies.remove(j);
						return BackendServer.ok();
					}
				}
				return BackendServer.fail("回复不存在");
			}
		});
		server.register("3237", new BackendServer.Method() {
			public JSONObject call(Call c) throws Exception {
				JSONObject topic = topic(store, c.getInt("iGTID", 0));
				if (topic == null)
					return BackendServer.fail("话题不存在");
				if (!mayDelete(store, c, topic.getInt("GPID"), null))
					return BackendServer.fail("只有圈主可以置顶");
				topic.put("TOP", Boolean.parseBoolean(c.get("bTOP")));
				return BackendServer.ok();
			}
		});
		server.register("2213", new BackendServer.Method() {
			public JSONObject call(Call c) throws Exception {
				JSONObject user = AccountMethods.caller(store, c);
				JSONObject topic = topic(store, c.getInt("iZTID", 0));
				if (topic == null || topic.getInt("GPID") != c.getInt("iJLBID", 0))
					return BackendServer.fail("话题不存在");
				if (c.get("sTSNR", "").trim().isEmpty())
					return BackendServer.fail("请填写举报内容");
				BackendServer.list(topic, "reports").put(new JSONObject().put("UID", user.optString("UID"))
						.put("TSLX", c.get("sTSLX", "")).put("TSNR", c.get("sTSNR", "")));
				return BackendServer.ok();
			}
		});
	}

	/** The caller wrote it (author) or owns the circle gpid. */
	static boolean mayDelete(Store store, Call c, int gpid, String author) {
		JSONObject user = AccountMethods.user(store, c.getGuid());
		JSONObject circle = CircleMethods.circle(store, gpid);
		if (user == null)
			return false;
		String uid = user.optString("UID");
		return uid.equals(author) || circle != null && uid.equals(circle.optString("owner"));
	}

	/** A topic as 3231 lists it to the user uid. */
	static JSONObject row(Store store, JSONObject topic, String uid) throws Exception {
		JSONObject author = FriendMethods.byUid(store, topic.optString("UID"));
		JSONArray likes = topic.getJSONArray("likes"), names = new JSONArray();
		for (int i = 0; i < likes.length(); i++)
			names.put(nickname(store, likes.getString(i)));
		JSONArray replies = topic.getJSONArray("replies"), list = new JSONArray();
		for (int i = 0; i < replies.length(); i++) {
			JSONObject reply = replies.getJSONObject(i);
			list.put(new JSONObject().put("GRID", reply.getInt("GRID")).put("KHNC", nickname(store, reply.optString("UID")))
					.put("HFNR", reply.optString("HFNR")).put("SELF", uid.equals(reply.optString("UID"))));
		}
		return new JSONObject().put("GTID", topic.getInt("GTID")).put("TOP", topic.optBoolean("TOP"))
				.put("ZTNR", topic.optString("ZTNR")).put("UID", topic.optString("UID"))
				.put("KHNC", nickname(store, topic.optString("UID"))).put("PHOTO", author == null ? "" : author.optString("photo"))
				.put("FTSJ", topic.optString("FTSJ")).put("SELF", uid.equals(topic.optString("UID")))
				.put("REPLY_COUNT", replies.length()).put("GOOD_COUNT", likes.length())
				.put("GOOD_FLAG", BackendServer.contains(likes, uid)).put("GOOD_LIST", names)
				.put("IMAGE_LIST", topic.getJSONArray("IMAGE_LIST")).put("REPLY_LIST", list);
	}

	static String nickname(Store store, String uid) {
		JSONObject user = FriendMethods.byUid(store, uid);
		return user == null ? "" : user.optString("nickname");
	}
}
