/*
 * Robolectric tests that drive the health tab, the me tab and the profile, employee-code, settings
 * and reminder screens against the shared test backend. setUp logs in and snapshots the seed
 * user's JSON as a string. It then fills the "CLAnyHealth" preferences so each screen starts as a
 * logged-in session, and empties the recorded calls so that lastCall sees only this test's
 * requests. Each test clicks views, lets posted work run through Screens, and then checks started
 * intents, dialogs, toasts, preferences and the backend store. tearDown rebuilds the seed user
 * from the snapshot, so profile edits, sign-ins and logouts do not reach later tests. Every read
 * or write of server.store here holds that object's lock.
 */
package cn.lanroren.gsjk.sys;

import static cn.lanroren.gsjk.Screens.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.TextView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import backend.AccountMethods;
import backend.BackendServer;
import backend.Call;
import backend.PointsMethods;
import backend.TestBackend;
import cn.lanroren.base.cache.CacheUtils;
import cn.lanroren.base.qrcode.activity.CaptureActivity;
import cn.lanroren.base.view.wheel.WheelView;
import cn.lanroren.gsjk.R;
import cn.lanroren.gsjk.Screens;
import cn.lanroren.gsjk.advert.HomeadsAty;
import cn.lanroren.gsjk.base.Constants;
import cn.lanroren.gsjk.friend.FriendAty;
import cn.lanroren.gsjk.friend.FriendInfoAty;
import cn.lanroren.gsjk.game.PlayByPlayAty;
import cn.lanroren.gsjk.health.HealthCenterAty;
import cn.lanroren.gsjk.message.ConversationAty;
import cn.lanroren.gsjk.points.PointsDetailAty;
import cn.lanroren.gsjk.util.AlarmUtil;
import cn.lanroren.gsjk.walk.WalkHistoryAty;
import cn.lanroren.gsjk.walk.WalkHonerAty;
import cn.lanroren.gsjk.walk.WalkWeekyAty;
import cn.lanroren.gsjk.web.WebViewAty;
import cn.lanroren.pedometer.NotifyService;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.tencent.connect.share.QQShare;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

/** The health tab, the me tab and the screens under it: profile, employee code, settings, reminders. */
@RunWith(RobolectricTestRunner.class)
public class ProfileJobsTest {
	/**
	 * Shared backend; its store holds the seed user and its calls list records each request the
	 * app made, keyed by "method".
	 */
	private BackendServer server;
	private Application app;
	private SharedPreferences prefs;
	private JSONObject user;
	/**
	 * The seed user serialised before the test. It is kept as a string so later edits to user
	 * cannot change it, and tearDown rebuilds user from it.
	 */
	private String saved;
	/**
	 * Session id from the login. The scan test expects it appended to host URLs, and the logout
	 * test expects the backend to stop resolving it.
	 */
	private String guid;

	@Before
	public void setUp() throws Exception {
		server = TestBackend.get();
		app = RuntimeEnvironment.getApplication();
		CacheUtils.clearCache(app);
		guid = TestBackend.login();
		// The user is read and serialised under the store's lock so the snapshot is not taken in
		// the middle of a backend write.
		synchronized (server.store) {
			user = AccountMethods.user(server.store, guid);
			saved = user.toString();
		}
		// the seed user as the login leaves it; today's update check, themes and ads are done
		prefs = app.getSharedPreferences("CLAnyHealth", 0);
		// The expiry is one hour (3600000 ms) ahead, so the session reads as unexpired for the
		// whole test. khbh, name, nickname and photo copy the seed user so the screens show the
		// same values the backend returns.
		prefs.edit().putString("guid", guid).putLong("exptime", System.currentTimeMillis() + 3600000)
				.putInt("khbh", user.getInt("customerid")).putString("name", user.getString("name"))
				.putString("nickname", user.getString("nickname")).putString("photo", user.getString("photo"))
				.putString(new SimpleDateFormat("yyyyMMdd").format(new Date()), "0").commit();
		// Drops calls made by the login, so lastCall("3184") in the employee-code test is null
		// until the screen itself saves.
		server.calls.clear();
	}

	/** The seed user is shared by every test: what these jobs saved on it is put back. */
	@After
	public void tearDown() throws Exception {
		synchronized (server.store) {
			// The snapshot is parsed fresh, so the values put back are new objects rather than
			// ones the test may have changed.
			JSONObject before = new JSONObject(saved);
			// Keys are iterated on a copy, because removing keys from user while walking its own
			// key set could fail part way. Keeping the same user object means the store's
			// reference to it stays valid.
			for (Iterator<String> keys = new JSONObject(user.toString()).keys(); keys.hasNext();)
				user.remove(keys.next());
			for (Iterator<String> keys = before.keys(); keys.hasNext();) {
				String key = keys.next();
				// Only keys present before the test come back, so keys the test added are gone and
				// keys it removed or changed are restored.
				user.put(key, before.get(key));
			}
		}
	}

	/**
	 * Walks the whole recorded list and keeps overwriting found, so the newest call of the method
	 * wins. It returns null when the method was never called.
	 */
	private Call lastCall(String method) {
		Call found = null;
		// The calls list is read under its own lock, since the backend may append to it while the
		// test is scanning.
		synchronized (server.calls) {
			for (Call c : server.calls)
				if (method.equals(c.get("method")))
					found = c;
		}
		return found;
	}

	private static AlertDialog awaitAlert(final String message) throws Exception {
		// String.valueOf turns a missing message into "null", so the wait only ends on a dialog
		// whose message matches exactly. An earlier dialog with another message keeps it waiting.
		TestBackend.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& message.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
		// Returns the matched dialog so callers can press its buttons, as the logout step does.
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/** The kind of the newest entry in the user's points ledger. */
	private String pointsLedgerHead() throws Exception {
		synchronized (server.store) {
			// The ledger is read under the store lock. Index 0 is treated as the newest entry, and
			// JFLX_Text is the entry kind compared by the tests.
			return PointsMethods.ledger(server.store, user).getJSONObject(0).getString("JFLX_Text");
		}
	}

	/** Clicks the view and returns the screen the app started. */
	private static Intent opens(Activity a, int id) {
		a.findViewById(id).performClick();
		// Lets the click's posted work run before the next started intent is read; the result is
		// null when nothing was started.
		Screens.run(10);
		return Screens.nextStarted();
	}

	private static void assertOpens(Class<?> cls, Intent started) {
		// A null intent fails with the expected screen's simple name; otherwise the started
		// component must be exactly that class.
		assertNotNull(cls.getSimpleName() + " not started", started);
		assertEquals(cls.getName(), started.getComponent().getClassName());
	}

	@Test
	public void healthTabShowsTheTreeSignsInOnceSharesAndLinks() throws Exception {
		Activity main = Screens.open(MainAty.class);
		// The tree data arrives asynchronously; its cached copy under "hearthTree" marks that the
		// tab has loaded it.
		TestBackend.await(() -> prefs.contains("hearthTree"));
		// three stages reached: the third tree and its text
		assertEquals(app.getString(R.string.Health_Tree_Des3), text(main, R.id.txtTreeDes));
		assertEquals("小树", text(main, R.id.txtTreeProgress3));
		// The cached JSON has three entries under Stage, which matches the third tree text shown.
		assertEquals(3, new JSONObject(prefs.getString("hearthTree", "")).getJSONArray("Stage").length());

		main.findViewById(R.id.imgSign).performClick();
		// The first sign-in of the day earns 5 points, and the newest ledger entry becomes the
		// daily sign-in.
		awaitAlert("签到成功，获得5积分");
		assertEquals("每日签到", pointsLedgerHead());
		// a second sign-in the same day: the server's message
		main.findViewById(R.id.imgSign).performClick();
		awaitAlert("今天已经签到过了，明天再来吧");

		// the screenshot goes to WeChat through the share popup
		WXAPIFactory.sent.clear();
		// imgOpe2 opens the share popup. WXAPIFactory.sent records each message handed to WeChat,
		// so exactly one entry means one send.
		main.findViewById(R.id.imgOpe2).performClick();
		Screens.run(10);
		PopupWindow popup = shadowOf(app).getLatestPopupWindow();
		assertTrue(popup.isShowing());
		popup.getContentView().findViewById(R.id.btn_wx).performClick();
		assertEquals(1, WXAPIFactory.sent.size());

		assertOpens(HomeadsAty.class, opens(main, R.id.imgLogo));
		assertOpens(HealthCenterAty.class, opens(main, R.id.llInAnyhealth));
		assertOpens(MyHealthTreeAty.class, opens(main, R.id.imgTree));
		// Kept so the same intent can be opened to check the history list it leads to.
		Intent history = opens(main, R.id.imgOpe);
		assertOpens(MyHealthTreeAty.class, history);

		// the tree history: one row a year from 3182
		Activity trees = Screens.open(history);
		final ListView list = (ListView) trees.findViewById(R.id.lvMyHealthTree);
		// Waits for the two yearly rows to load before a row view is built from the adapter.
		TestBackend.await(() -> list.getAdapter().getCount() == 2);
		// Position 1 is the second year row; it must show 2024 with 288 days.
		View row = list.getAdapter().getView(1, null, list);
		assertEquals("2024", ((TextView) row.findViewById(R.id.txtYear)).getText().toString());
		assertEquals("288天", ((TextView) row.findViewById(R.id.txtTS)).getText().toString());
		assertEquals(View.GONE, trees.findViewById(R.id.txtNoData).getVisibility());
	}

	@Test
	public void meTabShowsTheUserOpensEachRowInvitesAndFollowsScannedCodes() throws Exception {
		Activity main = Screens.open(MainAty.class);
		((RadioButton) main.findViewById(R.id.rb_Me)).performClick();
		Screens.run(100);
		assertEquals("10001", text(main, R.id.txtKHBH));
		assertEquals("健走达人", text(main, R.id.txtKHXM));
		final ImageView photo = (ImageView) main.findViewById(R.id.imgPhoto);
		TestBackend.await(() -> photo.getDrawable() instanceof BitmapDrawable);

		// rows and screens are parallel arrays: the row at index i must open the screen at index
		// i, so both must be edited together.
		int[] rows = { R.id.linePersonInfo, R.id.lFriend, R.id.lMessage, R.id.lSport_Data, R.id.lSport_Weekly,
				R.id.lSport_Honer, R.id.lPoints_Mall, R.id.lSetting, R.id.lSensorCheck, R.id.lHelp };
		Class<?>[] screens = { PersonalInfoAty.class, FriendAty.class, ConversationAty.class, WalkHistoryAty.class,
				WalkWeekyAty.class, WalkHonerAty.class, PointsDetailAty.class, SysSetAty.class, SensorCheckAty.class,
				WebViewAty.class };
		for (int i = 0; i < rows.length; i++)
			assertOpens(screens[i], opens(main, rows[i]));

		// invite by QQ: the share completes and 3171 rewards it
		QQShare.shared.clear();
		main.findViewById(R.id.lInviteFriend).performClick();
		Screens.run(10);
		shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.btn_qq).performClick();
		// The reward in the alert is read from the backend seed, so the test follows whatever
		// inviteReward is set to.
		awaitAlert("邀请好友成功，获得" + server.store.seed.getInt("inviteReward") + "积分");
		// The reward call (3171) carries the channel, "QQ" here, in its sYQLX parameter.
		assertEquals("QQ", lastCall("3171").get("sYQLX"));
		assertEquals("http://download.example/down/invite.aspx", QQShare.shared.get(0).getString("targetUrl"));
		// The invite shares an image that is written to Constants.imageDir first.
		assertTrue(new File(Constants.imageDir, "clanyhealth.png").exists());

		// scanned codes: a game, a user, another app's code, and a page of the app's host
		String[] scanned = { Constants.baseUrl + "QR/4?act=BSXQ&bsid=1", Constants.baseUrl + "QR/4?act=HYGZ&UID=10002",
				Constants.baseUrl + "QR/9?act=HYGZ&UID=10002", Constants.baseUrl + "QR/event?id=3" };
		// Index-matched with scanned. A null entry marks a code that must start no screen.
		Class<?>[] results = { PlayByPlayAty.class, FriendInfoAty.class, null, WebViewAty.class };
		Intent[] opened = new Intent[scanned.length];
		for (int i = 0; i < scanned.length; i++) {
			Intent scan = opens(main, R.id.lQRcode);
			assertOpens(CaptureActivity.class, scan);
			// Hands the scanned text back as if CaptureActivity finished with RESULT_OK, which is
			// how the tab receives a scan.
			shadowOf(main).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("result", scanned[i]));
			// Whatever screen the scan result started, or null when none was started.
			opened[i] = Screens.nextStarted();
			if (results[i] != null)
				assertOpens(results[i], opened[i]);
		}
		assertEquals(1, opened[0].getIntExtra("BSID", 0));
		assertEquals("10002", opened[1].getStringExtra("UID"));
		// A code under QR/9 is not followed, unlike QR/4: no screen opens and the invalid-code
		// toast appears.
		assertNull(opened[2]);
		assertEquals(app.getString(R.string.Ivalid_QR), ShadowToast.getTextOfLatestToast());
		// A page on the app's host gets "&guid=" plus the session id appended before the web
		// screen opens it.
		assertEquals(scanned[3] + "&guid=" + guid, opened[3].getStringExtra("url"));
	}

	/** Opens the row's picker, turns its wheel to the index and confirms. */
	private static void pick(Activity a, int row, int wheel, int index) {
		a.findViewById(row).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		((WheelView) dialog.findViewById(wheel)).setCurrentItem(index);
		dialog.findViewById(R.id.btnOK).performClick();
		// Confirming must close the picker, otherwise the next getLatestDialog call would return
		// this one again.
		assertFalse(dialog.isShowing());
	}

	@Test
	public void profileLoadsIsEditedWithDialogsWheelsAndAPhotoAndSavesForTheNextLoad() throws Exception {
		final Activity info = Screens.open(PersonalInfoAty.class);
		// The profile loads asynchronously; the seed user's name marks the load as done.
		TestBackend.await(() -> text(info, R.id.txtKHXM).equals("张健"));
		assertEquals("男", text(info, R.id.txtKHXB));
		assertEquals("1985-06-15", text(info, R.id.txtCSSJ));
		assertEquals("172", text(info, R.id.txtHeight));
		assertEquals("江苏省", text(info, R.id.txtQY1));

		// rows, texts and typed are index-matched. Each row opens a text dialog with the field
		// edtString, and confirming copies its text to the matching label.
		int[] rows = { R.id.relKHXM, R.id.relKHNC, R.id.relDetailArea, R.id.relInvitCode };
		int[] texts = { R.id.txtKHXM, R.id.txtKHNC, R.id.txtDetailArea, R.id.txtInvitCode };
		String[] typed = { "李健", "快走小王", "玄武区北京东路2号", "13900139000" };
		for (int i = 0; i < rows.length; i++) {
			info.findViewById(rows[i]).performClick();
			Dialog dialog = ShadowDialog.getLatestDialog();
			((EditText) dialog.findViewById(R.id.edtString)).setText(typed[i]);
			dialog.findViewById(R.id.btnOK).performClick();
			assertEquals(typed[i], text(info, texts[i]));
		}
		// Index 1 on the sex wheel gives 女, which is saved as khxb 2 further down.
		pick(info, R.id.relKHXB, R.id.wheelString, 1);
		assertEquals("女", text(info, R.id.txtKHXB));
		pick(info, R.id.relHeight, R.id.wheelSimpleNum, 170);
		assertEquals("180", text(info, R.id.txtHeight));
		pick(info, R.id.relWeight, R.id.wheelSimpleNum, 60);
		assertEquals("70", text(info, R.id.txtWeight));
		// Only the year wheel moves: index 90 gives 1990, while month and day stay at 06-15 from
		// the loaded birth date.
		pick(info, R.id.relCSSJ, R.id.wheelDateYear, 90);
		assertEquals("1990-06-15", text(info, R.id.txtCSSJ));
		// the area wheels start on the shown province and city; another province lists its own cities
		info.findViewById(R.id.relQY).performClick();
		Dialog areas = ShadowDialog.getLatestDialog();
		WheelView province = (WheelView) areas.findViewById(R.id.wheelQY1);
		// The province wheel opens on the province already shown rather than on index 0.
		assertEquals("江苏省", province.getAdapter().getItem(province.getCurrentItem()));
		// Province index 2 is 广东省, and city index 1 in its own city list is 深圳市.
		province.setCurrentItem(2);
		((WheelView) areas.findViewById(R.id.wheelQY2)).setCurrentItem(1);
		areas.findViewById(R.id.btnOK).performClick();
		assertEquals("广东省", text(info, R.id.txtQY1));
		assertEquals("深圳市", text(info, R.id.txtQY2));

		// the QR card holds the user's code, which the me tab's scanner opens as a friend
		info.findViewById(R.id.relQR).performClick();
		// The card's bitmap is taken from the dialog's ImageView so it can be decoded below.
		Bitmap card = ((BitmapDrawable) ((ImageView) ShadowDialog.getLatestDialog().findViewById(R.id.imgView)).getDrawable()).getBitmap();
		int[] pixels = new int[card.getWidth() * card.getHeight()];
		// ZXing's RGBLuminanceSource reads ARGB ints, so the pixels are copied row by row with the
		// bitmap width as stride.
		card.getPixels(pixels, 0, card.getWidth(), 0, 0, card.getWidth(), card.getHeight());
		// The decoded text is the same QR/4 HYGZ form that the me tab's scanner opens as
		// FriendInfoAty, so a user's card leads to their friend page.
		assertEquals(Constants.baseUrl + "QR/4?act=HYGZ&UID=10001", new QRCodeReader().decode(
				new BinaryBitmap(new HybridBinarizer(
						new RGBLuminanceSource(card.getWidth(), card.getHeight(), pixels)))).getText());
		ShadowDialog.getLatestDialog().findViewById(R.id.btnOK).performClick();

		// a picture from the gallery goes to the crop
		info.findViewById(R.id.relPhoto).performClick();
		shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.btn_pick_photo).performClick();
		Intent gallery = Screens.nextStarted();
		assertEquals(Intent.ACTION_GET_CONTENT, gallery.getAction());
		Uri picked = Uri.fromFile(new File(app.getCacheDir(), "picked.jpg"));
		shadowOf(info).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(picked));
		// A gallery pick is not uploaded directly: the next started intent, the crop, is given the
		// picked Uri.
		assertEquals(picked, Screens.nextStarted().getData());
		// a camera picture is cropped to 4:5, uploaded (2018) and shown
		info.findViewById(R.id.relPhoto).performClick();
		shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.btn_take_photo).performClick();
		Intent camera = Screens.nextStarted();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		shadowOf(info).receiveResult(camera, Activity.RESULT_OK, new Intent());
		Intent crop = Screens.nextStarted();
		// The crop works on the file the camera wrote, passed to the camera in its "output" extra.
		assertEquals(camera.getParcelableExtra("output"), crop.getData());
		assertEquals(5, crop.getIntExtra("aspectY", 0));
		shadowOf(info).receiveResult(crop, Activity.RESULT_OK,
				new Intent().putExtra("data", Bitmap.createBitmap(320, 400, Bitmap.Config.ARGB_8888)));
		// The upload finishes asynchronously; the wait ends once the stored photo id is no longer
		// "921".
		TestBackend.await(() -> !"921".equals(prefs.getString("photo", "921")));
		assertEquals(app.getString(R.string.Edt_photo_success), ShadowToast.getTextOfLatestToast());
		byte[] uploaded = server.store.media(prefs.getString("photo", ""));
		// The uploaded image is read back from the store by its new id: the 400-pixel-high crop
		// arrives 200 high, so it is halved before the upload.
		assertEquals(200, BitmapFactory.decodeByteArray(uploaded, 0, uploaded.length).getHeight());

		info.findViewById(R.id.btnSave).performClick();
		// Saving finishes the screen only after the backend replies.
		TestBackend.await(info::isFinishing);
		assertEquals(app.getString(R.string.Save_Success), ShadowToast.getTextOfLatestToast());
		// The saved values are also kept in preferences: khxb 2 for 女 and height 180 as a float.
		assertEquals(2, prefs.getInt("khxb", 0));
		assertEquals(180f, prefs.getFloat("height", 0), 0);

		// the next load returns what was saved; the invite code is now fixed
		final Activity again = Screens.open(PersonalInfoAty.class);
		TestBackend.await(() -> text(again, R.id.txtKHXM).equals("李健"));
		String[] expected = { "快走小王", "女", "1990-06-15", "180", "70", "广东省", "深圳市", "玄武区北京东路2号", "13900139000" };
		int[] shown = { R.id.txtKHNC, R.id.txtKHXB, R.id.txtCSSJ, R.id.txtHeight, R.id.txtWeight, R.id.txtQY1, R.id.txtQY2,
				R.id.txtDetailArea, R.id.txtInvitCode };
		for (int i = 0; i < shown.length; i++)
			assertEquals(expected[i], text(again, shown[i]));
		// Once an invite code is saved, its row no longer has a click listener, so it cannot be
		// edited.
		assertFalse(again.findViewById(R.id.relInvitCode).hasOnClickListeners());
	}

	@Test
	public void employeeCodeOfFourteenCharactersIsSavedAndLoadsBack() throws Exception {
		Activity yg = Screens.open(YGInfoAty.class);
		// Waits for the load call (3183), then lets its result reach the field before typing.
		TestBackend.await(() -> lastCall("3183") != null);
		Screens.run(10);
		EditText code = (EditText) yg.findViewById(R.id.edtYGGH);
		Button save = (Button) yg.findViewById(R.id.btnSave);
		assertEquals("", code.getText().toString());
		// Thirteen characters keep save disabled. A click still shows the tip and must not send
		// the save call (3184).
		code.setText("3201000012345");
		assertFalse(save.isEnabled());
		save.performClick();
		assertEquals(app.getString(R.string.YGGH_Tip), ShadowToast.getTextOfLatestToast());
		assertNull(lastCall("3184"));

		// Exactly fourteen characters enable save, and the code is sent in the sCODE parameter.
		code.setText("32010000123456");
		assertTrue(save.isEnabled());
		save.performClick();
		TestBackend.await(yg::isFinishing);
		assertEquals("32010000123456", lastCall("3184").get("sCODE"));
		final Activity again = Screens.open(YGInfoAty.class);
		TestBackend.await(() -> text(again, R.id.edtYGGH).equals("32010000123456"));
	}

	@Test
	public void settingsOpenTheirScreensStoreSwitchesCheckForUpdatesAndLogOut() throws Exception {
		Activity set = Screens.open(SysSetAty.class);
		int[] rows = { R.id.relNotify, R.id.relAccountSecurity, R.id.relChgeTheme, R.id.relFeedback, R.id.relAbout,
				R.id.relMobileInfo };
		Class<?>[] screens = { MsgNotifySetAty.class, AccountSecurityAty.class, ThemeAty.class, FeedBackAty.class,
				AboutAty.class, MobileInfoAty.class };
		// rows and screens are index-matched, as in the me-tab test.
		for (int i = 0; i < rows.length; i++)
			assertOpens(screens[i], opens(set, rows[i]));

		((CompoundButton) set.findViewById(R.id.swtAutoStart)).performClick();
		((CompoundButton) set.findViewById(R.id.swtStatusBar)).performClick();
		assertFalse(prefs.getBoolean("auto_start", true));
		assertTrue(prefs.getBoolean("status_Bar", false));
		// A fresh screen reads the switches back from preferences, which shows they were saved and
		// not only changed on screen.
		Activity reopened = Screens.open(SysSetAty.class);
		assertFalse(((CompoundButton) reopened.findViewById(R.id.swtAutoStart)).isChecked());
		assertTrue(((CompoundButton) reopened.findViewById(R.id.swtStatusBar)).isChecked());

		// a newer version is offered in a dialog; on the latest version the check says so
		set.findViewById(R.id.relChkNew).performClick();
		TestBackend.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		// The offered version (2.1) is appended to the update message and shown as the dialog
		// title.
		assertEquals(app.getString(R.string.dialog_update_msg) + "2.1",
				String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()));
		// Declining the update leaves the new-version flag visible.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		Screens.run(10);
		assertEquals(View.VISIBLE, set.findViewById(R.id.txtNewFlag).getVisibility());
		// With the installed version name set to the offered 2.1, the next check reports the
		// latest version and hides the flag.
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = "2.1";
		set.findViewById(R.id.relChkNew).performClick();
		TestBackend.await(() -> app.getString(R.string.LastVersion).equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(View.GONE, set.findViewById(R.id.txtNewFlag).getVisibility());

		// logout: confirmed, the server ends the session, the step service stops, the login opens
		set.findViewById(R.id.relExit).performClick();
		// Logout needs confirmation; only the positive button starts it.
		awaitAlert(app.getString(R.string.Waring_ChgAccount)).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The guid is removed from preferences once the server call completes, so its absence
		// marks the logout as done.
		TestBackend.await(() -> !prefs.contains("guid"));
		// khbh is reset to 0 instead of being removed, since the default -1 would show if it were
		// missing.
		assertEquals(0, prefs.getInt("khbh", -1));
		synchronized (server.store) {
			assertNull(AccountMethods.user(server.store, guid));
		}
		assertEquals(NotifyService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
		assertTrue(set.isFinishing());
		assertOpens(LoginAty.class, Screens.nextStarted());
	}

	@Test
	public void reminderSwitchesAndQuietHoursAreStoredForTheAlarms() throws Exception {
		Activity notify = Screens.open(MsgNotifySetAty.class);
		assertEquals(View.VISIBLE, notify.findViewById(R.id.llNotify).getVisibility());
		((CompoundButton) notify.findViewById(R.id.swtVibrate)).performClick();
		// Index 1 of the receive switches follows the vibrate switch.
		assertFalse(AlarmUtil.getReceiveSwitches(app)[1]);

		// quiet hours: on with 23:00-08:00, then the start is set to 22:30 on the time wheels
		((CompoundButton) notify.findViewById(R.id.swtNotDisturb)).performClick();
		assertEquals(View.VISIBLE, notify.findViewById(R.id.llTime).getVisibility());
		assertEquals("08:00", text(notify, R.id.txtEndTime));
		notify.findViewById(R.id.relStartTime).performClick();
		Dialog picker = ShadowDialog.getLatestDialog();
		WheelView hours = (WheelView) picker.findViewById(R.id.wheelHour);
		// The start wheel opens on hour 23, from the default quiet hours of 23:00-08:00.
		assertEquals(23, hours.getCurrentItem());
		hours.setCurrentItem(22);
		((WheelView) picker.findViewById(R.id.wheelMinitue)).setCurrentItem(30);
		picker.findViewById(R.id.btnOK).performClick();
		assertFalse(picker.isShowing());
		// the picker writes the time as DateUtils.padDateTimeDigits pads a lone time: " 22:30"
		assertEquals("22:30", text(notify, R.id.txtStartTime).trim());
		assertEquals("22:30", prefs.getString("disturb_start", "").trim());
		// cancelling the end picker keeps 08:00
		notify.findViewById(R.id.relEndTime).performClick();
		// Cancelling writes nothing, so the end stays at 08:00.
		ShadowDialog.getLatestDialog().findViewById(R.id.btnCancel).performClick();
		assertEquals("08:00", text(notify, R.id.txtEndTime));
		Calendar at = Calendar.getInstance();
		at.set(Calendar.HOUR_OF_DAY, 22);
		at.set(Calendar.MINUTE, 45);
		// 22:45 is inside the window from 22:30 to 08:00, which crosses midnight, so no reminder
		// is received. 12:00 is outside it.
		assertFalse(AlarmUtil.shouldReceive(app, at));
		at.set(Calendar.HOUR_OF_DAY, 12);
		assertTrue(AlarmUtil.shouldReceive(app, at));

		((CompoundButton) notify.findViewById(R.id.swtReceiveNotifications)).performClick();
		assertEquals(View.GONE, notify.findViewById(R.id.llNotify).getVisibility());
		// With notifications switched off, even 12:00 is refused, so this switch overrides the
		// quiet hours.
		assertFalse(AlarmUtil.shouldReceive(app, at));
	}
}
