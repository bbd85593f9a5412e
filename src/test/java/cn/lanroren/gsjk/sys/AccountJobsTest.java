/*
 * Runs the account flows end to end against the shared test backend: password login, SMS
 * registration, password reset, launch with a partner flag, WeChat and QQ login, and the invite
 * share reward. Each test drives screens through Screens helpers and waits for the Intent that
 * gets started. It then checks state in two places: the app's "CLAnyHealth" preferences, and the
 * backend store entry found through the saved guid. setUp strips every seed user's "ext" bindings,
 * so the third-party logins begin unbound and must first pass through the external-user screen.
 */
package cn.lanroren.gsjk.sys;

import static cn.lanroren.gsjk.Screens.awaitToast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.tencent.tauth.Tencent;

import java.io.File;
import java.io.FileOutputStream;
import java.net.Socket;
import java.net.URI;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import backend.AccountMethods;
import backend.BackendServer;
import backend.TestBackend;
import cn.lanroren.a.share.SharePopup;
import cn.lanroren.gsjk.R;
import cn.lanroren.gsjk.Screens;
import cn.lanroren.gsjk.base.Constants;
import cn.lanroren.gsjk.wxapi.WXEntryActivity;

/** Log in, register, forgotten password, partner-app, WeChat/QQ login, invite reward. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {
	private BackendServer server;
	/**
	 * These are the preferences the app writes the session into; the tests read guid, name,
	 * height, weight, khxb and khbh from them.
	 */
	private SharedPreferences prefs;

	@Before
	public void setUp() throws Exception {
		server = TestBackend.get();
		prefs = RuntimeEnvironment.getApplication().getSharedPreferences("CLAnyHealth", 0);
		// no third-party account is bound yet
		synchronized (server.store) {
			// The seed is edited under the store lock, because the backend may be reading it on
			// its own thread.
			JSONArray users = server.store.seed.getJSONArray("users");
			for (int i = 0; i < users.length(); i++)
				users.getJSONObject(i).remove("ext");
		}
	}

	private static void type(Activity screen, int id, String text) {
		((EditText) screen.findViewById(id)).setText(text);
	}

	/**
	 * The Intent carries a component name rather than a Class, so the class names are compared.
	 */
	private static void assertStarted(Class<?> cls, Intent intent) {
		assertEquals(cls.getName(), intent.getComponent().getClassName());
	}

	/**
	 * This resolves a string resource through the application context, for tests that hold no
	 * activity.
	 */
	private static String string(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}

	/** The user the saved session belongs to. */
	private JSONObject sessionUser() {
		synchronized (server.store) {
			// With no saved guid this looks up an empty one; the tests call it only after a login
			// has saved one.
			return AccountMethods.user(server.store, prefs.getString("guid", ""));
		}
	}

	/** Logs in on LoginAty and returns what it opened. */
	private static Intent login(String user, String password) throws Exception {
		// A fresh LoginAty is opened on each call. awaitStarted waits because the login answer
		// arrives asynchronously.
		Activity login = Screens.open(LoginAty.class);
		type(login, R.id.etUserName, user);
		type(login, R.id.etPWD, password);
		login.findViewById(R.id.btnlogin).performClick();
		return Screens.awaitStarted();
	}

	@Test
	public void loginSavesSessionAndProfileAndOpensMain() throws Exception {
		Activity login = Screens.open(LoginAty.class);
		View button = login.findViewById(R.id.btnlogin);
		type(login, R.id.etUserName, "13800138000");
		// The login button stays disabled until both fields have text.
		assertFalse(button.isEnabled());
		type(login, R.id.etPWD, "654321");
		button.performClick();
		// A wrong password only shows this toast, and the same screen is reused for the retry.
		awaitToast("用户名或密码错误");

		type(login, R.id.etPWD, "123456");
		button.performClick();
		assertStarted(MainAty.class, Screens.awaitStarted());
		assertEquals("13800138000", sessionUser().getString("mobile"));
		assertEquals("张健", prefs.getString("name", ""));
		// The name is checked at once, but height is polled: the profile values can land after
		// MainAty has been started.
		TestBackend.await(() -> prefs.getFloat("height", 0) == 172f);
		assertEquals(65f, prefs.getFloat("weight", 0), 0);
	}

	@Test
	public void registerWithSmsCodeOpensProfileAndTheNewUserLogsIn() throws Exception {
		Activity reg = Screens.open(RegNewUserAty.class);
		type(reg, R.id.etName, "李明");
		type(reg, R.id.etMobile, "12345678901");
		// An 11-digit number starting with 12 is rejected locally with the mobile message; no code
		// is requested.
		reg.findViewById(R.id.btnGetYZM).performClick();
		assertEquals(string(R.string.Message_Mobile), ShadowToast.getTextOfLatestToast());

		String mobile = "13911110001";
		type(reg, R.id.etMobile, mobile);
		reg.findViewById(R.id.btnGetYZM).performClick();
		// The mobile field turning disabled is the sign that the code request went through.
		TestBackend.await(() -> !reg.findViewById(R.id.etMobile).isEnabled());
		// sentCodes records the code the backend issued for each mobile, so the test can type the
		// real one.
		type(reg, R.id.etYZM, AccountMethods.sentCodes.get(mobile));
		type(reg, R.id.etPWD, "abc+123");
		reg.findViewById(R.id.btnReg).performClick();
		Intent profile = Screens.awaitStarted();
		assertStarted(PersonalInfoAty.class, profile);
		assertEquals("RegNewUserAty", profile.getStringExtra("from"));
		assertEquals("李明", profile.getStringExtra("name"));
		assertEquals(mobile, sessionUser().getString("mobile"));
		// saving at once keeps the screen's default sex, height and weight
		Screens.open(profile).findViewById(R.id.btnSave).performClick();
		assertStarted(MainAty.class, Screens.awaitStarted());
		assertEquals(170f, prefs.getFloat("height", 0), 0);
		assertEquals(1, prefs.getInt("khxb", 0));

		assertStarted(MainAty.class, login(mobile, "abc+123"));
	}

	@Test
	public void forgottenPasswordIsResetWithTheDynamicCodeAndLogsIn() throws Exception {
		String mobile = "13922220002";
		synchronized (server.store) {
			// The account gets its mobile after creation, so the reset flow can find it by that
			// number.
			AccountMethods.newUser(server.store, "王芳", "", 2, "111111").put("mobile", mobile);
		}
		Activity find1 = Screens.open(FindPwd1Aty.class);
		type(find1, R.id.etMobile, mobile);
		find1.findViewById(R.id.btnYZM).performClick();
		Activity find2 = Screens.open(Screens.awaitStarted());
		assertTrue(find2 instanceof FindPwd2Aty);

		type(find2, R.id.etYZM, AccountMethods.sentCodes.get(mobile));
		type(find2, R.id.etPassword1, "new+pw1");
		// The second password differs from the first, which gives the Message_Password toast.
		type(find2, R.id.etPassword2, "newpw2");
		find2.findViewById(R.id.btnQD).performClick();
		assertEquals(string(R.string.Message_Password), ShadowToast.getTextOfLatestToast());

		type(find2, R.id.etPassword2, "new+pw1");
		find2.findViewById(R.id.btnQD).performClick();
		// After a reset the app returns to LoginAty instead of logging in, so the new password is
		// used explicitly next.
		assertStarted(LoginAty.class, Screens.awaitStarted());
		assertStarted(MainAty.class, login(mobile, "new+pw1"));
	}

	@Test
	public void partnerAppFlagLogsInUnderTheAppsName() throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), LoadingAty.class);
		Activity splash = Screens.open(intent.putExtra("flag", "MAP-10001"));
		assertStarted(MainAty.class, Screens.awaitStarted());
		assertTrue(splash.isFinishing());
		assertEquals("张健", prefs.getString("name", ""));
		assertEquals(10001, sessionUser().getInt("customerid"));

		// An unknown id after the prefix falls back to LoginAty, and the splash still finishes.
		splash = Screens.open(intent.putExtra("flag", "MAP-NONE"));
		assertStarted(LoginAty.class, Screens.awaitStarted());
		assertTrue(splash.isFinishing());
	}

	@Test
	public void weChatLoginCreatesTheAccountThenLogsItIn() throws Exception {
		Screens.open(LoginAty.class).findViewById(R.id.txtWXLogin).performClick();
		// WeChat answers late (a request that never ends holds the stand-in): the screen opens, and logs in once it answers
		Socket stall = new Socket("127.0.0.1", URI.create(server.url()).getPort());
		stall.getOutputStream().write("GET /media HTTP/1.1\r\n".getBytes());
		// The WeChat screen opens while the backend is held. Closing the socket releases the
		// backend, and the next screen follows.
		assertTrue(Screens.follow() instanceof WXEntryActivity);
		stall.close();
		Activity ext = Screens.follow();
		assertTrue(ext instanceof GetExtUserInfoAty);
		assertEquals("微信用户", ((TextView) ext.findViewById(R.id.txtKHNC)).getText().toString());
		ImageView photo = (ImageView) ext.findViewById(R.id.imgPhoto);
		// The photo loads asynchronously, so the drawable is polled.
		TestBackend.await(() -> photo.getDrawable() != null);

		ext.findViewById(R.id.btnNext).performClick();
		Intent profile = Screens.awaitStarted();
		assertStarted(PersonalInfoAty.class, profile);
		assertEquals("RegNewUserAty", profile.getStringExtra("from"));
		JSONObject user = sessionUser();
		assertEquals("oWX0001", user.getJSONObject("ext").getString("8"));
		// The new account has a generated 16-character password, and the WeChat id is stored under
		// ext.
		assertEquals(16, user.getString("password").length());
		assertEquals(user.getString("photo"), prefs.getString("photo", ""));
		assertNotNull(server.store.media(user.getString("photo")));

		// With the session cleared, the second WeChat login must find the account through its
		// bound id and go straight to MainAty.
		prefs.edit().clear().commit();
		Screens.open(LoginAty.class).findViewById(R.id.txtWXLogin).performClick();
		Screens.follow();
		assertStarted(MainAty.class, Screens.awaitStarted());
		assertEquals(user.getInt("customerid"), prefs.getInt("khbh", 0));
	}

	@Test
	public void qqLoginBindsAnExistingAccountThenLogsItIn() throws Exception {
		Screens.open(LoginAty.class).findViewById(R.id.txtQQLogin).performClick();
		Activity ext = Screens.follow();
		assertTrue(ext instanceof GetExtUserInfoAty);
		assertEquals("QQ用户", ((TextView) ext.findViewById(R.id.txtKHNC)).getText().toString());
		ext.findViewById(R.id.btnBindExt).performClick();
		Activity bind = Screens.follow();
		assertTrue(bind instanceof ExtBindAty);
		type(bind, R.id.etUserName, "13800138000");
		type(bind, R.id.etPWD, "123456");
		bind.findViewById(R.id.btnBind).performClick();
		assertStarted(MainAty.class, Screens.awaitStarted());
		// The bound QQ id has to equal the SDK's OPENID constant that this login reports.
		assertEquals(Tencent.OPENID, sessionUser().getJSONObject("ext").getString("9"));

		// With the session gone, a QQ login now skips the bind screens and resolves to customer
		// 10001.
		prefs.edit().clear().commit();
		Screens.open(LoginAty.class).findViewById(R.id.txtQQLogin).performClick();
		assertStarted(MainAty.class, Screens.awaitStarted());
		assertEquals(10001, prefs.getInt("khbh", 0));
	}

	@Test
	public void weChatInviteShowsRewardAndOtherSharesCloseTheCallback() throws Exception {
		// The saved guid lets the share callback credit the reward to this user, whose points are
		// read first.
		prefs.edit().putString("guid", TestBackend.login()).commit();
		int points = sessionUser().optInt("points");
		Activity host = Robolectric.buildActivity(Activity.class).setup().get();
		File image = new File(host.getCacheDir(), "invite.png");
		FileOutputStream out = new FileOutputStream(image);
		// A 60x60 PNG is written to the cache as the share image.
		Bitmap.createBitmap(60, 60, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();

		new SharePopup(host, Constants.wxAppId, Constants.qqAppId, 1).bindLinkShare(
				"http://download.example/down/invite.aspx", "邀请", "一起健走", image.getPath(), null);
		// Idling the main looper lets the popup show before its WeChat button is looked up.
		shadowOf(Looper.getMainLooper()).idle();
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
				.findViewById(cn.lanroren.share.R.id.btn_wx).performClick();
		Activity wx = Screens.follow();
		// The reward dialog appears only after the backend answers, so it is polled.
		TestBackend.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("邀请好友成功，获得20积分", shadowOf(dialog).getMessage().toString());
		assertEquals(points + 20, sessionUser().getInt("points"));
		// The callback screen stays open until the dialog's OK is clicked.
		assertFalse(wx.isFinishing());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(wx.isFinishing());

		// A share of type 2 gives no reward, so its callback screen finishes at once with no
		// dialog.
		new SharePopup(host, Constants.wxAppId, Constants.qqAppId, 2).bindSimpleShare(image.getPath());
		shadowOf(Looper.getMainLooper()).idle();
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
				.findViewById(cn.lanroren.share.R.id.btn_wx).performClick();
		assertTrue(Screens.follow().isFinishing());
	}
}
