/*
 * Backend stand-in (see BackendServer): the WeChat OAuth calls of WeChatAuthHelper, as plain URLs
 * at the host its "wechat.apiUrl" setting names. An auth code gets an access token and openid
 * (/sns/oauth2/access_token); the token gets the WeChat user's profile, seed.json's "wechatUser"
 * (/sns/userinfo). Errors answer {errcode, errmsg} as WeChat does.
 */
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

public class WeChatMethods {

	public static void register(final BackendServer server) {
		/** Issued access tokens and their openids. */
		final Map<String, String> tokens = new HashMap<String, String>();
		server.handle("/sns/oauth2/access_token", new HttpHandler() {
			public void handle(HttpExchange ex) throws IOException {
				Map<String, String> q = query(ex);
				JSONObject reply;
				try {
					JSONObject user = server.store.seed.getJSONObject("wechatUser");
					// Any non-empty code succeeds and the secret and grant_type are not checked,
					// unlike WeChat, which rejects an unknown or reused code.
					if (q.get("appid") == null || q.get("appid").isEmpty())
						reply = error(41002, "appid missing");
					else if (q.get("code") == null || q.get("code").isEmpty())
						reply = error(40029, "invalid code");
					else {
						String token = UUID.randomUUID().toString().replace("-", "");
						synchronized (tokens) {
							// Tokens never expire in this stub even though expires_in says 7200
							// seconds, unlike WeChat, where the access token lapses after that
							// time.
							tokens.put(token, user.getString("openid"));
						}
						reply = new JSONObject().put("access_token", token).put("expires_in", 7200)
								.put("refresh_token", UUID.randomUUID().toString().replace("-", ""))
								.put("openid", user.getString("openid")).put("scope", "snsapi_userinfo");
					}
				} catch (Exception e) {
					reply = error(-1, String.valueOf(e.getMessage()));
				}
				reply(ex, reply);
			}
		});
		server.handle("/sns/userinfo", new HttpHandler() {
			public void handle(HttpExchange ex) throws IOException {
				Map<String, String> q = query(ex);
				JSONObject reply;
				try {
					String openid;
					synchronized (tokens) {
						openid = tokens.get(q.get("access_token"));
					}
					if (openid == null || !openid.equals(q.get("openid")))
						reply = error(40001, "invalid credential, access_token is invalid or not latest");
					else {
						JSONObject user = server.store.seed.getJSONObject("wechatUser");
						reply = new JSONObject(user.toString()).put("headimgurl",
								server.url() + "media?id=" + user.getString("mediaId"));
						reply.remove("mediaId");
					}
				} catch (Exception e) {
					reply = error(-1, String.valueOf(e.getMessage()));
				}
				reply(ex, reply);
			}
		});
	}

	private static Map<String, String> query(HttpExchange ex) {
		String query = ex.getRequestURI().getRawQuery();
		return query == null ? new HashMap<String, String>() : BackendServer.parse(query);
	}

	private static JSONObject error(int code, String message) {
		try {
			return new JSONObject().put("errcode", code).put("errmsg", message);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	private static void reply(HttpExchange ex, JSONObject json) throws IOException {
		BackendServer.reply(ex, 200, "application/json; charset=utf-8", json.toString().getBytes("UTF-8"));
	}
}
