/*
 * Backend stand-in (see BackendServer): accounts and sessions. The users are seed.json's "users"
 * (mobile, password, name, nickname, customerid, sex 1 male / 2 female, birthdate, photo, height,
 * weight, UID, area1, area2, address, inviting, mapGuid; "ext": the bound third-party openids by
 * iYZLB), kept in the store's seed in memory.
 * 1101 logs a user in, by mobile and the password digest the app computes
 * (sha1(authcode + app secret + sha1(password)), the authcode from 1000) or by a partner app's
 * guid (sMapGuid), or by a WeChat (iYZLB 8) / QQ (9) account that 2002 bound to the user (sOpenID;
 * an unbound one answers ErrCode "2002"), and issues a guid; each later call carries it.
 * Registration: 1105 sends an SMS code, 1106 creates the user with it; 1102 creates the user of
 * a third-party account. Forgotten password: 1103 sends a dynamic password, 1104 sets the new one.
 * The codes "sent" are kept in `sentCodes` by mobile (tests read them). Also 3021 (the profile),
 * 1201 (start-screen themes from seed.json's "themes"), 2018 (the user's photo upload), 2019 (a
 * user photo from the media) and 3171 (invite reward: seed.json's "inviteReward" points, added
 * to the user's points and ledger through PointsMethods.award).
 *
 * For other methods: AccountMethods.user(store, guid) is the user a guid belongs to (null when
 * no login issued it), AccountMethods.caller(store, call) the call's user (failing the call when
 * there is none); AccountMethods.newSession(store, user) issues a guid for a user.
 */
package backend;

import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

import cn.lanroren.gsjk.base.AppKeys;

public class AccountMethods {

	/** How long a guid stays valid, in seconds (1101's exptime). */
	public static final int EXPTIME = 7 * 24 * 3600;

	/** The last SMS code (1105) or dynamic password (1103) sent to each mobile. */
	public static final Map<String, String> sentCodes = Collections.synchronizedMap(new HashMap<String, String>());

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

	/** The user of the call's guid; a guid no login issued fails the call (the reply says the login expired). */
	public static JSONObject caller(Store store, Call c) throws Exception {
		JSONObject user = user(store, c.getGuid());
		if (user == null)
			throw new Exception("登录已过期，请重新登录");
		return user;
	}

	/** Issues a new guid for the user. */
	public static String newSession(Store store, JSONObject user) throws Exception {
		String guid = UUID.randomUUID().toString();
		BackendServer.list(user, "guids").put(guid);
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
				String type = c.get("iYZLB", "");
				if (!type.isEmpty()) {
					if (c.get("sToken", "").isEmpty())
						return BackendServer.fail("授权无效");
					JSONObject user = boundUser(store, type, c.get("sOpenID", ""));
					if (user == null)
						return BackendServer.fail("该账号尚未绑定").put("ErrCode", "2002");
					return loginReply(store, user);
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
				JSONObject user = caller(store, c);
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
		server.register("1105", new BackendServer.Method() {
			public JSONObject call(Call c) throws Exception {
				if (!store.loginIds.containsKey(c.get("sLoginID", "")))
					return BackendServer.fail("登录号无效");
				String mobile = c.get("sMobileNo", "");
				if (byMobile(store, mobile) != null)
					return BackendServer.fail("该手机号已注册");
				sendCode(mobile);
				return BackendServer.ok();
			}
		});
		server.register("1106", new BackendServer.Method() {
			public JSONObject call(Call c) throws Exception {
				if (!store.loginIds.containsKey(c.get("sLoginID", "")))
					return BackendServer.fail("登录号无效");
				String mobile = c.get("sMobileNo", "");
				if (byMobile(store, mobile) != null)
					return BackendServer.fail("该手机号已注册");
				if (!checkCode(mobile, c.get("sCheckCode")))
					return BackendServer.fail("验证码错误");
				JSONObject user = newUser(store, c.get("sName", ""), "", 1, c.get("sPassword", ""))
						.put("mobile", mobile).put("inviting", c.get("sInviting", ""));
				return loginReply(store, user);
			}
		});
		server.register("1102", new BackendServer.Method() {
			public JSONObject call(Call c) throws Exception {
				if (!store.loginIds.containsKey(c.get("sLoginID", "")))
					return BackendServer.fail("登录号无效");
				return loginReply(store, newUser(store, c.get("sName", ""), c.get("sNickname", ""),
						c.getInt("iSex", 1), c.get("sPassword", "")));
			}
		});
		server.register("1103", new BackendServer.Method() {
			public JSONObject call(Call c) throws Exception {
				if (!store.loginIds.containsKey(c.get("sLoginID", "")))
					return BackendServer.fail("登录号无效");
				String mobile = c.get("sUserName", "");
				if (byMobile(store, mobile) == null)
					return BackendServer.fail("该手机号未注册");
				sendCode(mobile);
				return BackendServer.ok().put("Message", "动态密码已发送");
			}
		});
		server.register("1104", new BackendServer.Method() {
			public JSONObject call(Call c) throws Exception {
				if (!store.loginIds.containsKey(c.get("sLoginID", "")))
					return BackendServer.fail("登录号无效");
				String mobile = c.get("sUserName", "");
				JSONObject user = byMobile(store, mobile);
				if (user == null)
					return BackendServer.fail("该手机号未注册");
				if (!checkCode(mobile, c.get("sDynamicPassword")))
					return BackendServer.fail("动态密码错误");
				user.put("password", c.get("sNewPassword", ""));
				return BackendServer.ok().put("Message", "密码已重置");
			}
		});
		server.register("2002", new BackendServer.Method() {
			public JSONObject call(Call c) throws Exception {
				JSONObject user = caller(store, c);
				String type = c.get("iYZLB", "");
				String openid = c.get("openid", "");
				if (type.isEmpty() || openid.isEmpty() || c.get("access_token", "").isEmpty())
					return BackendServer.fail("授权无效");
				JSONObject bound = boundUser(store, type, openid);
				if (bound != null && bound != user)
					return BackendServer.fail("该账号已绑定其他用户");
				if (!user.has("ext"))
					user.put("ext", new JSONObject());
				user.getJSONObject("ext").put(type, openid);
				return BackendServer.ok();
			}
		});
		server.register("2018", new BackendServer.Method() {
			public JSONObject call(Call c) throws Exception {
				JSONObject user = caller(store, c);
				byte[] data = Base64.getMimeDecoder().decode(c.get("aData", ""));
				if (data.length == 0)
					return BackendServer.fail("图片格式不正确");
				String id = store.putMedia(data);
				user.put("photo", id);
				return BackendServer.ok().put("Value", id);
			}
		});
		server.register("3171", new BackendServer.Method() {
			public JSONObject call(Call c) throws Exception {
				JSONObject user = caller(store, c);
				if (c.get("sYQLX", "").isEmpty())
					return BackendServer.fail("邀请方式无效");
				int points = store.seed.getInt("inviteReward");
				PointsMethods.award(store, user, "邀请好友", points);
				return BackendServer.ok().put("Value", points);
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

	/** The user with the mobile, or null. */
	static JSONObject byMobile(Store store, String mobile) {
		JSONArray users = store.seed.optJSONArray("users");
		for (int i = 0; !mobile.isEmpty() && i < users.length(); i++)
			if (mobile.equals(users.optJSONObject(i).optString("mobile")))
				return users.optJSONObject(i);
		return null;
	}

	/** The user whose WeChat (8) or QQ (9) account is the openid, or null. */
	static JSONObject boundUser(Store store, String type, String openid) {
		JSONArray users = store.seed.optJSONArray("users");
		for (int i = 0; !openid.isEmpty() && i < users.length(); i++) {
			JSONObject ext = users.optJSONObject(i).optJSONObject("ext");
			if (ext != null && openid.equals(ext.optString(type)))
				return users.optJSONObject(i);
		}
		return null;
	}

	/** Adds a user with the next customer id and the app's default birth date. */
	public static JSONObject newUser(Store store, String name, String nickname, int sex, String password) throws Exception {
		JSONArray users = store.seed.getJSONArray("users");
		int id = 0;
		for (int i = 0; i < users.length(); i++)
			id = Math.max(id, users.getJSONObject(i).getInt("customerid"));
		id++;
		JSONObject user = new JSONObject().put("customerid", id).put("UID", String.valueOf(id)).put("mobile", "")
				.put("password", password).put("name", name).put("nickname", nickname).put("sex", sex)
				.put("birthdate", "1980-01-01").put("photo", "");
		users.put(user);
		return user;
	}

	/** "Sends" a six-digit code to the mobile: it is kept in sentCodes. */
	static void sendCode(String mobile) {
		synchronized (sentCodes) {
			sentCodes.put(mobile, String.valueOf(100000 + new Random().nextInt(900000)));
		}
	}

	/** Whether the code is the one last sent to the mobile; a matching code is used up. */
	static boolean checkCode(String mobile, String code) {
		synchronized (sentCodes) {
			if (code == null || !code.equals(sentCodes.get(mobile)))
				return false;
			sentCodes.remove(mobile);
			return true;
		}
	}

	static String sha1(String text) throws Exception {
		StringBuilder hex = new StringBuilder();
		for (byte b : MessageDigest.getInstance("SHA-1").digest(text.getBytes("UTF-8")))
			hex.append(String.format("%02x", b & 0xff));
		return hex.toString();
	}
}
