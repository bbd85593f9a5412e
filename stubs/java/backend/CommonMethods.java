/*
 * Backend stand-in (see BackendServer): login id (1000), media (2017) and the content that only
 * the server owns (ads 1203, the health tree 3181), from seed.json.
 */
package backend;

import java.util.Base64;

import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public class CommonMethods {

	public static void register(final BackendServer server) {
		final Store store = server.store;
		server.register("1000", new BackendServer.Method() {
			public JSONObject call(Call c) throws Exception {
				if (c.get("sOrgSN", "").isEmpty())
					return BackendServer.fail("缺少机构编号");
				String loginId = UUID.randomUUID().toString().replace("-", "");
				String authCode = store.newId();
				store.loginIds.put(loginId, authCode);
				return BackendServer.ok().put("loginid", loginId).put("authcode", authCode);
			}
		});
		server.register("2017", new BackendServer.Method() {
			public JSONObject call(Call c) throws Exception {
				byte[] data = store.media(c.get("sMediaId"));
				if (data == null)
					return BackendServer.fail("没有该媒体");
				return BackendServer.ok().put("Value", Base64.getEncoder().encodeToString(data));
			}
		});
		server.register("1203", new BackendServer.Method() {
			public JSONObject call(Call c) throws Exception {
				return keyed(c, store.seed.getJSONArray("ads"));
			}
		});
		server.register("3181", new BackendServer.Method() {
			public JSONObject call(Call c) throws Exception {
				JSONObject tree = store.seed.getJSONObject("tree");
				return BackendServer.ok().put("Stage", tree.getJSONArray("Stage"))
						.put("Value", tree.getDouble("Value")).put("ExpTime", tree.getInt("ExpTime"));
			}
		});
	}

	/**
	 * A list the app caches with "UpdateKey": the key is the list's hash, and a client that sends
	 * the current key gets ErrCode 4001 (unchanged) instead of the list.
	 */
	public static JSONObject keyed(Call c, JSONArray value) throws Exception {
		String key = Integer.toHexString(value.toString().hashCode());
		if (key.equals(c.get("sUpdateKey")))
			return BackendServer.fail("数据未更新").put("ErrCode", 4001);
		return BackendServer.ok().put("Value", value).put("UpdateKey", key);
	}
}
