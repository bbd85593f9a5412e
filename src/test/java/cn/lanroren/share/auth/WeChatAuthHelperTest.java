/*
 * Calls the WeChat OAuth helpers against the test backend. A code is exchanged for a token and
 * openid, which then fetch a profile with a nickname and a unionid. An empty code and a stale
 * token come back as JSON with errcode set, not as exceptions.
 */
package cn.lanroren.share.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import backend.TestBackend;

@RunWith(RobolectricTestRunner.class)
public class WeChatAuthHelperTest {

	@Test
	public void codeGivesTokenAndTokenGivesProfile() throws Exception {
		TestBackend.get();
		JSONObject token = WeChatAuthHelper.fetchAccessToken("wxAppId", "secret", "CODE1");
		JSONObject user = WeChatAuthHelper.fetchUserInfo(token.getString("access_token"), token.getString("openid"));
		assertEquals("微信用户", user.getString("nickname"));
		assertTrue(user.has("unionid"));

		assertEquals(40029, WeChatAuthHelper.fetchAccessToken("wxAppId", "secret", "").getInt("errcode"));
		assertEquals(40001, WeChatAuthHelper.fetchUserInfo("stale", token.getString("openid")).getInt("errcode"));
	}
}
