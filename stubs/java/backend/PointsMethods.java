/*
 * Backend stand-in (see BackendServer): points, health tasks and the health centre. Each user's
 * points ledger lives on the user (AccountMethods.user) as "pointsLedger", newest first, starting
 * from seed.json's "pointsStart"; the balance is the start's total plus the user's "points" (the
 * points earned here, which 3171 adds to as well). award(...) adds an entry and the points (the
 * honour reward 3127 does).
 * 3161 pages the ledger, 3162 is the balance, 3163 the rules (seed "pointRules"); 3151 lists the
 * open tasks and 3152 pages the finished ones (seed "tasks", "taskHistory"); 3261 gives the health
 * secretary's ID for the organisation (seed "healthSecretary").
 */
package backend;

import org.json.JSONArray;
import org.json.JSONObject;

import cn.lanroren.gsjk.base.AppKeys;

public class PointsMethods {

	/** The user's ledger, newest first (JFLX_Text, JFSJ, JFSL, LJJF); made from the seed on first use. */
	public static JSONArray ledger(Store store, JSONObject user) throws Exception {
		if (!user.has("pointsLedger")) {
			JSONArray start = store.seed.optJSONArray("pointsStart");
			user.put("pointsLedger", new JSONArray(start == null ? "[]" : start.toString()));
		}
		return user.getJSONArray("pointsLedger");
	}

	/** The user's balance: the seed start's total plus the points earned since. */
	public static int balance(Store store, JSONObject user) throws Exception {
		JSONArray start = store.seed.optJSONArray("pointsStart");
		return (start == null || start.length() == 0 ? 0 : start.getJSONObject(0).getInt("LJJF")) + user.optInt("points");
	}

	/** Adds points (negative to spend) to the user's balance and ledger, now, under the given kind. */
	public static void award(Store store, JSONObject user, String kind, int points) throws Exception {
		JSONArray ledger = ledger(store, user);
		user.put("points", user.optInt("points") + points);
		JSONObject entry = new JSONObject().put("JFLX_Text", kind)
				.put("JFSJ", BackendServer.now())
				.put("JFSL", String.valueOf(points)).put("LJJF", String.valueOf(balance(store, user)));
		JSONArray newest = new JSONArray().put(entry);
		for (int i = 0; i < ledger.length(); i++)
			newest.put(ledger.get(i));
		user.put("pointsLedger", newest);
	}

	/** The rows startRowIndex .. +maximumRows of the list (all of it when the call sends no paging). */
	public static JSONArray page(Call c, JSONArray list) throws Exception {
		int start = c.getInt("startRowIndex", 0);
		int end = Math.min(list.length(), start + c.getInt("maximumRows", list.length()));
		JSONArray rows = new JSONArray();
		for (int i = start; i < end; i++)
			rows.put(list.get(i));
		return rows;
	}

	public static void register(BackendServer server) {
		final Store store = server.store;
		server.register("3161", new BackendServer.Method() {
			public JSONObject call(Call c) throws Exception {
				JSONObject user = AccountMethods.caller(store, c);
				return BackendServer.ok().put("Value", page(c, ledger(store, user)));
			}
		});
		server.register("3162", new BackendServer.Method() {
			public JSONObject call(Call c) throws Exception {
				JSONObject user = AccountMethods.caller(store, c);
				return BackendServer.ok().put("Value", String.valueOf(balance(store, user)));
			}
		});
		server.register("3163", new BackendServer.Method() {
			public JSONObject call(Call c) throws Exception {
				return BackendServer.ok().put("Value", store.seed.getJSONArray("pointRules"));
			}
		});
		server.register("3151", new BackendServer.Method() {
			public JSONObject call(Call c) throws Exception {
				AccountMethods.caller(store, c);
				return BackendServer.ok().put("Value", store.seed.getJSONArray("tasks"));
			}
		});
		server.register("3152", new BackendServer.Method() {
			public JSONObject call(Call c) throws Exception {
				AccountMethods.caller(store, c);
				return BackendServer.ok().put("Value", page(c, store.seed.getJSONArray("taskHistory")));
			}
		});
		server.register("3261", new BackendServer.Method() {
			public JSONObject call(Call c) throws Exception {
				if (!AppKeys.appKey.equals(c.get("sOrgSN")))
					return BackendServer.fail("机构编号无效");
				return BackendServer.ok().put("Value", store.seed.getJSONArray("healthSecretary"));
			}
		});
	}
}
