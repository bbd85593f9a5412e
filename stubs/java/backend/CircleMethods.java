/*
 * Backend stand-in (see BackendServer): health circles. The circles live in memory, starting from
 * seed.json's "circles" (GPID, GNAME, GDESC, ZTNR the latest topic, ICON, JRYZ, FLAG, plus
 * "owner" and "members": the UIDs of the users behind them). 3211 answers the community tab: the
 * circles the caller belongs to, cached by the app with "UpdateKey".
 */
package backend;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class CircleMethods {

	/** All circles; each holds its fields as the app reads them plus "owner" and "members" (UIDs). */
	public final List<JSONObject> circles = new ArrayList<JSONObject>();

	public static void register(BackendServer server) throws Exception {
		final Store store = server.store;
		final CircleMethods state = new CircleMethods();
		JSONArray seed = store.seed.optJSONArray("circles");
		for (int i = 0; seed != null && i < seed.length(); i++) {
			JSONObject circle = new JSONObject(seed.getJSONObject(i).toString());
			if (!circle.has("members"))
				circle.put("members", new JSONArray());
			state.circles.add(circle);
		}
		server.register("3211", new BackendServer.Method() {
			public JSONObject call(Call c) throws Exception {
				return CommonMethods.keyed(c, state.myCircles(AccountMethods.user(store, c.getGuid())));
			}
		});
	}

	/** 3211: the circles the user is a member of, as the community tab lists them (none for an unknown guid). */
	JSONArray myCircles(JSONObject user) throws Exception {
		JSONArray value = new JSONArray();
		if (user == null)
			return value;
		String uid = user.optString("UID");
		for (JSONObject circle : circles) {
			JSONArray members = circle.getJSONArray("members");
			if (!contains(members, uid))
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

	static boolean contains(JSONArray list, String value) {
		for (int i = 0; i < list.length(); i++)
			if (value.equals(list.optString(i)))
				return true;
		return false;
	}
}
