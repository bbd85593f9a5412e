/*
 * Backend stand-in (see BackendServer): the signed-in user's own data on the health and me tabs.
 * The daily sign-in (3154, once a day, SIGN_POINTS into PointsMethods' ledger), the health tree's
 * history by year (3182, seed.json's "treeHistory"), saving the profile (3022, onto the user that
 * AccountMethods' 3021 reads back), the employee code (3183 load, 3184 save, kept as "ygCode")
 * and logout (2009, the guid stops being valid).
 */
package backend;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

public class ProfileMethods {

	/** Points a daily sign-in earns. */
	public static final int SIGN_POINTS = 5;

	public static void register(final BackendServer server) {
		final Store store = server.store;
		server.register("3154", new BackendServer.Method() {
			public JSONObject call(Call c) throws Exception {
				JSONObject user = AccountMethods.caller(store, c);
				String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
				if (today.equals(user.optString("signDate")))
					return BackendServer.fail("今天已经签到过了，明天再来吧");
				user.put("signDate", today);
				PointsMethods.award(store, user, "每日签到", SIGN_POINTS);
				return BackendServer.ok().put("Message", "签到成功，获得" + SIGN_POINTS + "积分");
			}
		});
		server.register("3182", new BackendServer.Method() {
			public JSONObject call(Call c) throws Exception {
				AccountMethods.caller(store, c);
				return BackendServer.ok().put("Value", store.seed.getJSONArray("treeHistory"));
			}
		});
		server.register("3022", new BackendServer.Method() {
			public JSONObject call(Call c) throws Exception {
				JSONObject user = AccountMethods.caller(store, c);
				for (String key : new String[] { "name", "nickname", "birthdate", "area1", "area2", "address" })
					user.put(key, c.get(key, ""));
				user.put("sex", "女".equals(c.get("sex")) ? 2 : 1)
						.put("height", Double.parseDouble(c.get("height"))).put("weight", Double.parseDouble(c.get("weight")));
				// an invite code is taken once, while the user has none
				if (!c.get("sInviting", "").isEmpty() && user.optString("inviting").isEmpty())
					user.put("inviting", c.get("sInviting"));
				return BackendServer.ok();
			}
		});
		server.register("3183", new BackendServer.Method() {
			public JSONObject call(Call c) throws Exception {
				JSONObject user = AccountMethods.caller(store, c);
				return BackendServer.ok().put("CODE", user.optString("ygCode"));
			}
		});
		server.register("3184", new BackendServer.Method() {
			public JSONObject call(Call c) throws Exception {
				JSONObject user = AccountMethods.caller(store, c);
				if (c.get("sCODE", "").length() != 14)
					return BackendServer.fail("员工工号应为14位");
				user.put("ygCode", c.get("sCODE"));
				return BackendServer.ok();
			}
		});
		server.register("2009", new BackendServer.Method() {
			public JSONObject call(Call c) throws Exception {
				JSONObject user = AccountMethods.caller(store, c);
				JSONArray guids = user.getJSONArray("guids");
				for (int i = guids.length() - 1; i >= 0; i--)
					if (c.getGuid().equals(guids.optString(i)))
						guids.remove(i);
				return BackendServer.ok();
			}
		});
	}
}
