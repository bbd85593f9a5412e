/*
 * Signs a user in to the server with a QQ (type 9) or WeChat (type 8) token. startThirdPartyLogin
 * stores the token JSON, its access token and openid, then asks the server for a login id (method
 * 1000). That id goes out with the device model, a SHA-1 of the device id, the type, token and
 * openid (method 1101). On success the returned profile is saved to the activity's preferences,
 * push starts and MainAty opens. Error code 2002 instead fetches the provider's profile and passes
 * it with the token to GetExtUserInfoAty. The later callbacks read the fields startThirdPartyLogin
 * set.
 */
package cn.lanroren.gsjk.util;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import cn.lanroren.base.net.RequestWorker;
import cn.lanroren.base.net.ResultCallback;
import cn.lanroren.base.notification.bd.PushController;
import cn.lanroren.base.util.DensityUtil;
import cn.lanroren.base.util.HashUtils;
import cn.lanroren.gsjk.base.AppKeys;
import cn.lanroren.gsjk.base.BaseActivity;
import cn.lanroren.gsjk.base.Constants;
import cn.lanroren.gsjk.sys.GetExtUserInfoAty;
import cn.lanroren.gsjk.sys.MainAty;
import cn.lanroren.share.auth.QqAuthHelper;
import cn.lanroren.share.auth.WeChatAuthHelper;

import com.tencent.tauth.IUiListener;
import com.tencent.tauth.UiError;

import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

public class ThirdPartyLogin {

	private int loginType;
	private String accessToken;
	private String openId;

	private QqAuthHelper qqLogin = null;
	private WeChatAuthHelper wechatApi = null;
	private BaseActivity baseActivity;

	private JSONObject tokenJson;

	/**
	 * The context must be a BaseActivity or the cast throws ClassCastException; that activity
	 * hosts toasts, preferences and requests, and is finished when a flow ends.
	 */
	public ThirdPartyLogin(Context context) {
		baseActivity = (BaseActivity) context;
		qqLogin = new QqAuthHelper(context, Constants.qqAppId);
		wechatApi = new WeChatAuthHelper(context, Constants.wxAppId);
	}

	/**
	 * A null result is ignored without any message; a false Result shows the server's Message
	 * instead of continuing.
	 */
	private void requestLoginId() {
		RequestWorker
				.getInstance()
				.submitRequest(
						"1000",
						baseActivity,
						"method=1000&sOrgSN=" + AppKeys.appKey + "&format="
								+ Constants.format, null, true,
						new ResultCallback() {
							@Override
							protected void onResult(Object result) {
								if (result != null) {
									JSONObject json = (JSONObject) result;
									try {
										if (json.getBoolean("Result")) {
											// The login id comes from this response, while type,
											// token and openid come from the fields set by
											// startThirdPartyLogin.
											String loginStr = "method=1101&sLoginID="
													+ json.getString("loginid")
													+ "&sSBXH="
													+ DensityUtil
															.getDeviceModel()
													+ "&sSBTZ="
													+ HashUtils
															.sha1Hex(DensityUtil
																	.getDeviceId(baseActivity))
													+ "&iYZLB="
													+ loginType
													+ "&sToken="
													+ accessToken
													+ "&sOpenID=" + openId;
											sendLoginRequest(loginStr);
										} else {
											baseActivity.showToast(json
													.getString("Message"));
										}
									} catch (JSONException e) {
										e.printStackTrace();
									}
								}
							}

							@Override
							protected void onError(String e) {
								baseActivity.showToast(e);
							}
						});
	}

	private void sendLoginRequest(String reqStr) {
		RequestWorker.getInstance().submitRequest("1101", baseActivity,
				reqStr, null, true, new ResultCallback() {
					@Override
					protected void onResult(Object result) {
						if (result != null) {
							JSONObject json = (JSONObject) result;
							try {
								// Any failure code other than 2002 only logs out of QQ and shows
								// nothing, even for a WeChat login.
								if (json.getBoolean("Result")) {
									saveUserInfo(json);
								} else {
									// 2002: account not yet bound, fetch third-party user info
									if (json.optString("ErrCode").equals("2002")) {
										retryThirdPartyLogin();
									} else
										qqLogin.logout();
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					}

					@Override
					protected void onError(String e) {
						baseActivity.showToast(e);
					}
				});
	}

	private void saveUserInfo(JSONObject json) throws JSONException {
		SharedPreferences.Editor e = baseActivity.getPrefs().edit();
		e.putString("guid", json.getString("guid"));
		e.putString("name", json.getString("name"));
		e.putString("nickname",	json.getString("nickname"));
		e.putInt("khbh", json.getInt("customerid"));
		e.putInt("khxb", json.getInt("sex"));
		e.putString("photo", json.getString("photo"));
		Calendar expd = Calendar.getInstance();
		// exptime is a lifetime in seconds from now, stored as an absolute time: exptime 7200
		// stores the current epoch milliseconds plus 7,200,000.
		expd.add(Calendar.SECOND, json.getInt("exptime"));
		e.putLong("exptime", expd.getTimeInMillis());
		// commit writes synchronously, so the profile is on disk before push starts and the main
		// screen opens.
		e.commit();
		PushController.startPush(baseActivity);
		baseActivity.openActivity(MainAty.class);
		qqLogin.logout();
		baseActivity.finish();
	}

	private void retryThirdPartyLogin() {
		// A type other than 9 or 8 does nothing, and the activity stays open.
		switch (loginType) {
		case 9:
			loginWithQq();
			break;
		case 8:
			loginWithWechat();
			break;
		}
	}

	private void loginWithQq() {
		// The completed response is used as the QQ profile only if it has a nickname; either way
		// QQ is logged out and the activity finishes, while error or cancel only log out and leave
		// it open.
		qqLogin.login(new IUiListener() {
			@Override
			public void onComplete(Object response) {
				JSONObject json = (JSONObject) response;
				if (json != null && json.has("nickname")) {
					Intent intent = new Intent(baseActivity,
							GetExtUserInfoAty.class);
					intent.putExtra("TokenJson",
							tokenJson.toString());
					intent.putExtra("UserInfoJson",
							json.toString());
					intent.putExtra("YZLB", 9);
					baseActivity.startActivity(intent);
				} 
				qqLogin.logout();
				baseActivity.finish();
			}

			@Override
			public void onError(UiError e) {
				baseActivity.showToast("onError: " + e.errorDetail);
				qqLogin.logout();
			}

			@Override
			public void onCancel() {
				qqLogin.logout();
			}
		});
	}

	private void loginWithWechat() {
		// The profile request blocks until WeChat answers, so it runs off the main thread.
		new Thread() {
			public void run() {
				final JSONObject userInfo = WeChatAuthHelper.fetchUserInfo(accessToken,
						openId);
				// Intents and toasts must run on the main thread, so the result is posted back; a
				// null profile just finishes the activity.
				baseActivity.runOnUiThread(new Runnable() {
					public void run() {
						if (userInfo != null && userInfo.has("nickname")) {
							Intent intent = new Intent(baseActivity, GetExtUserInfoAty.class);
							intent.putExtra("TokenJson", tokenJson.toString());
							intent.putExtra("UserInfoJson", userInfo.toString());
							intent.putExtra("YZLB", 8);
							baseActivity.startActivity(intent);
						} else if(userInfo != null && userInfo.has("errcode")) {
							baseActivity.showToast(userInfo.optString("errcode") + ":" + userInfo.optString("errmsg"));
						}
						baseActivity.finish();
					}
				});
			}
		}.start();
	}

	public void startThirdPartyLogin(JSONObject tokenJson, int type) {
		this.tokenJson = tokenJson;
		loginType = type;
		try {
			// QQ tokens use getString, so a missing field throws, is logged, and leaves earlier
			// values; WeChat tokens use optString, which fills in a default instead of throwing.
			switch (type) {
			case 9:
				accessToken = tokenJson.getString("access_token");
				openId = tokenJson.getString("openid");
				break;
			case 8:
				accessToken = tokenJson.optString("access_token");
				openId = tokenJson.optString("openid");
				break;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// The request is sent even after a parse failure or for an unknown type.
		requestLoginId();
	}
}
