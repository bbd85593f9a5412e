/*
 * Backend stand-in (see BackendServer): messages. A message is kept in its recipient's "inbox"
 * (on the user's JSONObject, see AccountMethods): {MSGID, FROM (the sender's UID), TZLX, TZCS,
 * TZNR, TZSJ}. User messages are TZLX 2 with no TZCS; their ids come from Store.newId, above the
 * seed's. System messages are the server's: seed.json's "systemMessages" {UID (starting with
 * "sa"), HYNC, HYXB, PHOTO, MSGLIST[]{MSGID, TZCS, TZNR, TZSJ}}, for every user, TZLX 1; TZCS is
 * "act=..&key=value" as MessageAty acts on it (BSXQ bsid, HYGZ UID, BGXX BGRQ, JFMX, DHM DHM
 * [SPID XSID], url url, MSG).
 * 2143 sends sTZNR from the caller to the user sUID, or to the system account (a reply to a
 * system message, kept in the system account's "inbox").
 * 2146 syncs the caller's inbox after iMAXID (all when absent): every system message, every
 * message the caller received (JSBZ true, under its sender) and every message the caller sent
 * to a user (JSBZ false, under its recipient), as Value[]{UID, HYNC, HYXB, PHOTO,
 * MSGLIST[]{MSGID, JSBZ, TZLX, TZCS, TZNR, TZSJ} oldest first}, with MAXID the highest id sent
 * (iMAXID when none).
 *
 * For other methods: MessageMethods.send(store, fromUid, toUser, type, params, text) puts a
 * message in a user's inbox; MessageMethods.inbox(user) is that list.
 */
package backend;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class MessageMethods {

	/** TZLX of a message from a user (system messages are 1). */
	public static final int USER_MESSAGE = 2;

	/** The messages a user (or the system account) received. */
	public static JSONArray inbox(JSONObject user) throws Exception {
		return BackendServer.list(user, "inbox");
	}

	/** Puts a message from fromUid in the recipient's inbox and returns it. */
	public static JSONObject send(Store store, String fromUid, JSONObject to, int type, String params, String text)
			throws Exception {
		JSONObject message = new JSONObject().put("MSGID", Integer.parseInt(store.newId())).put("FROM", fromUid)
				.put("TZLX", type).put("TZCS", params).put("TZNR", text)
				.put("TZSJ", BackendServer.now());
		inbox(to).put(message);
		return message;
	}

	public static void register(final BackendServer server) {
		final Store store = server.store;
		server.register("2143", new BackendServer.Method() {
			public JSONObject call(Call c) throws Exception {
				JSONObject user = AccountMethods.caller(store, c);
				String text = c.get("sTZNR", "");
				if (text.trim().isEmpty())
					return BackendServer.fail("消息内容不能为空");
				String uid = c.get("sUID", "");
				JSONObject system = store.seed.getJSONObject("systemMessages");
				JSONObject to = uid.equals(system.getString("UID")) ? system : FriendMethods.byUid(store, uid);
				if (to == null)
					return BackendServer.fail("用户不存在");
				send(store, user.getString("UID"), to, USER_MESSAGE, "", text);
				return BackendServer.ok();
			}
		});
		server.register("2146", new BackendServer.Method() {
			public JSONObject call(Call c) throws Exception {
				JSONObject user = AccountMethods.caller(store, c);
				int after = c.getInt("iMAXID", 0);
				String me = user.getString("UID");
				Map<String, JSONObject> parties = new LinkedHashMap<String, JSONObject>();
				JSONObject system = store.seed.getJSONObject("systemMessages");
				JSONArray notices = system.getJSONArray("MSGLIST");
				for (int i = 0; i < notices.length(); i++) {
					JSONObject m = notices.getJSONObject(i);
					if (m.getInt("MSGID") > after)
						add(parties, system, m, true, 1);
				}
				JSONArray received = inbox(user);
				for (int i = 0; i < received.length(); i++) {
					JSONObject m = received.getJSONObject(i);
					JSONObject from = FriendMethods.byUid(store, m.getString("FROM"));
					if (m.getInt("MSGID") > after && from != null)
						add(parties, from, m, true, m.getInt("TZLX"));
				}
				JSONArray users = store.seed.getJSONArray("users");
				for (int u = 0; u < users.length(); u++) {
					JSONObject other = users.getJSONObject(u);
					JSONArray theirs = other == user ? new JSONArray() : inbox(other);
					for (int i = 0; i < theirs.length(); i++) {
						JSONObject m = theirs.getJSONObject(i);
						if (m.getInt("MSGID") > after && me.equals(m.getString("FROM")))
							add(parties, other, m, false, m.getInt("TZLX"));
					}
				}
				int max = after;
				JSONArray value = new JSONArray();
				for (JSONObject party : parties.values()) {
					JSONArray list = party.getJSONArray("MSGLIST");
					List<JSONObject> sorted = new ArrayList<JSONObject>();
					for (int i = 0; i < list.length(); i++)
						sorted.add(list.getJSONObject(i));
					Collections.sort(sorted, new Comparator<JSONObject>() {
						public int compare(JSONObject a, JSONObject b) {
							return Integer.compare(a.optInt("MSGID"), b.optInt("MSGID"));
						}
					});
					max = Math.max(max, sorted.get(sorted.size() - 1).getInt("MSGID"));
					value.put(party.put("MSGLIST", new JSONArray(sorted)));
				}
				return BackendServer.ok().put("Value", value).put("MAXID", max);
			}
		});
	}

	/** Adds a message to the reply's entry of the other party (a user, or the system account). */
	private static void add(Map<String, JSONObject> parties, JSONObject party, JSONObject m, boolean received,
			int type) throws Exception {
		String uid = party.getString("UID");
		JSONObject entry = parties.get(uid);
		if (entry == null) {
			boolean system = party.has("HYNC");
			entry = new JSONObject().put("UID", uid)
					.put("HYNC", system ? party.getString("HYNC") : party.optString("nickname"))
					.put("HYXB", String.valueOf(system ? party.optInt("HYXB") : party.optInt("sex")))
					.put("PHOTO", system ? party.optString("PHOTO") : party.optString("photo"))
					.put("MSGLIST", new JSONArray());
			parties.put(uid, entry);
		}
		entry.getJSONArray("MSGLIST").put(new JSONObject().put("MSGID", m.getInt("MSGID")).put("JSBZ", received)
				.put("TZLX", type).put("TZCS", m.optString("TZCS")).put("TZNR", m.getString("TZNR"))
				.put("TZSJ", m.getString("TZSJ")));
	}
}
