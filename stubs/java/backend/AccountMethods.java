/*
 * Backend stand-in (see BackendServer): accounts and sessions. The users are seed.json's "users"
 * (mobile, password, name, nickname, customerid, sex 1 male / 2 female, birthdate, photo, height,
 * weight, UID, area1, area2, address, inviting, mapGuid), kept in the store's seed in memory.
 * 1101 logs a user in, by mobile and the password digest the app computes
 * (sha1(authcode + app secret + sha1(password)), the authcode from 1000) or by a partner app's
 * guid (sMapGuid), and issues a guid; each later call carries it. Also 3021 (the profile),
 * 1201 (start-screen themes from seed.json's "themes") and 2019 (a user photo from the media).
 *
 * For other methods: AccountMethods.user(store, guid) is the user a guid belongs to (null when
 * no login issued it); AccountMethods.newSession(store, user) issues a guid for a user.
 */
package backend;

import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

import cn.lanroren.gsjk.base.AppKeys;

public class AccountMethods {

	/** How long a guid stays valid, in seconds (1101's exptime). */
	public static final int EXPTIME = 7 * 24 * 3600;

	/** The user the guid was issued to, or null. */
	public static JSONObject user(Store store, String guid) {
		JSONArray users = store.seed.optJSONArray("users");
		if (guid == null || guid.isEmpty() || users == null)
			return null;
		for (int i = 0; i < users.length(); i++) {
			JSONArray guids = users.optJSONObject(i).optJSONArray("guids");
			for (int j = 0; guids != null && j < guids.length(); j++)
				if (guid.equals(guids.optString(j)))
					return users.optJSONObject(i);
		}
		return null;
	}

	/** Issues a new guid for the user. */
	public static String newSession(Store store, JSONObject user) throws Exception {
		String guid = UUID.randomUUID().toString();
		if (!user.has("guids"))
			user.put("guids", new JSONArray());
		user.getJSONArray("guids").put(guid);
		return guid;
	}

	public static void register(final BackendServer server) {
		final Store store = server.store;
		server.register("1101", new BackendServer.Method() {
			public JSONObject call(Call c) throws Exception {
				String authCode = store.loginIds.get(c.get("sLoginID", ""));
				if (authCode == null)
					return BackendServer.fail("登录号无效");
				JSONArray users = store.seed.getJSONArray("users");
				String mapGuid = c.get("sMapGuid", "");
				if (!mapGuid.isEmpty()) {
					JSONObject user = user(store, mapGuid);
					for (int i = 0; user == null && i < users.length(); i++)
						if (mapGuid.equals(users.getJSONObject(i).optString("mapGuid")))
							user = users.getJSONObject(i);
					if (user == null)
						return BackendServer.fail("用户校验失败");
					// the partner app's login gets the name URL-encoded
					return loginReply(store, user).put("name", URLEncoder.encode(user.getString("name"), "UTF-8"));
				}
				String userName = c.get("sUserName", "");
				for (int i = 0; i < users.length(); i++) {
					JSONObject user = users.getJSONObject(i);
					if (!userName.equals(user.optString("mobile")) && !userName.equals(String.valueOf(user.optInt("customerid"))))
						continue;
					String digest = sha1(authCode + AppKeys.appSecret + sha1(user.getString("password")));
					if (!digest.equals(c.get("sPassword")))
						break;
					return loginReply(store, user);
				}
				return BackendServer.fail("用户名或密码错误");
			}
		});
		server.register("3021", new BackendServer.Method() {
			public JSONObject call(Call c) throws Exception {
				JSONObject user = user(store, c.getGuid());
				if (user == null)
					return BackendServer.fail("登录已过期，请重新登录");
				JSONObject reply = BackendServer.ok().put("sex", user.optInt("sex") == 2 ? "女" : "男");
				for (String key : new String[] { "UID", "name", "nickname", "area1", "area2", "birthdate", "height",
						"weight", "photo", "address", "inviting" })
					if (user.has(key))
						reply.put(key, user.get(key));
				return reply;
			}
		});
		server.register("1201", new BackendServer.Method() {
			public JSONObject call(Call c) throws Exception {
				JSONObject themes = store.seed.getJSONObject("themes");
				int updated = themes.getInt("GXSJ");
				return BackendServer.ok().put("GXSJ", updated)
						.put("Value", c.getInt("iGXSJ", 0) >= updated ? new JSONArray() : themes.getJSONArray("Value"));
			}
		});
		server.register("2019", new BackendServer.Method() {
			public JSONObject call(Call c) throws Exception {
				byte[] data = store.media(c.get("sPhotoId"));
				if (data == null)
					return BackendServer.fail("没有该照片");
				return BackendServer.ok().put("Value", Base64.getEncoder().encodeToString(data));
			}
		});
	}

	/** 1101's reply: a new guid and the fields the app keeps. */
	static JSONObject loginReply(Store store, JSONObject user) throws Exception {
		return BackendServer.ok().put("guid", newSession(store, user)).put("name", user.getString("name"))
				.put("nickname", user.optString("nickname")).put("customerid", user.getInt("customerid"))
				.put("sex", user.getInt("sex")).put("birthdate", user.getString("birthdate"))
				.put("photo", user.optString("photo")).put("exptime", EXPTIME);
	}

	static String sha1(String text) throws Exception {
		StringBuilder hex = new StringBuilder();
		for (byte b : MessageDigest.getInstance("SHA-1").digest(text.getBytes("UTF-8")))
			hex.append(String.format("%02x", b & 0xff));
		return hex.toString();
	}
}
