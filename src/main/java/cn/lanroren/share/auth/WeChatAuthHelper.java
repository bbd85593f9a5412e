/*
 * Registers the app with WeChat and builds OAuth requests against apiUrl. fetchAccessToken
 * exchanges an authorization code for a token, and fetchUserInfo reads a profile using that token
 * and an openid. Both static methods append raw values to the query and return
 * ShareUtils.requestJson's result, which is null when the request fails.
 */
package cn.lanroren.share.auth;

import android.content.Context;

import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import org.json.JSONObject;

import cn.lanroren.share.ShareUtils;

public class WeChatAuthHelper {
	/** WeChat API host; the system property "wechat.apiUrl" points it elsewhere (tests: the backend stand-in). */
	public static final String apiUrl = System.getProperty("wechat.apiUrl", "https://api.weixin.qq.com/");

	public IWXAPI wxApi;
	public Context context;

	public WeChatAuthHelper(Context context, String appId) {
		this.context = context;
		wxApi = WXAPIFactory.createWXAPI(this.context,
				appId);

		wxApi.registerApp(appId);
	}

	public static JSONObject fetchUserInfo(String access_token, String openid) {
		// Values are appended without URL encoding, so they must already be query-safe. For
		// example, token abc and openid xyz give apiUrl followed by
		// "sns/userinfo?access_token=abc&openid=xyz".
		StringBuffer sb = new StringBuffer(
				apiUrl + "sns/userinfo?access_token=");
		sb.append(access_token);
		sb.append("&openid=");
		sb.append(openid);

		return ShareUtils.requestJson(sb.toString());
	}

	public static JSONObject fetchAccessToken(String appId, String appSecret,
			String code) {
		// The parameters are appended in a fixed order (appid, secret, code), followed by the
		// constant grant_type=authorization_code.
		StringBuffer sb = new StringBuffer(
				apiUrl + "sns/oauth2/access_token?appid=");
		sb.append(appId);
		sb.append("&secret=");
		sb.append(appSecret);
		sb.append("&code=");
		sb.append(code);
		sb.append("&grant_type=authorization_code");

		return ShareUtils.requestJson(sb.toString());
	}

}
