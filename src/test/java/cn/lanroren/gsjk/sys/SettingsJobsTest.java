/*
 * Robolectric tests for screens under settings: reminders, phone and ID binding, password, theme,
 * feedback, about, device info, health goals and the sensor check. setUp logs in to the shared
 * test backend, removes the keys these tests write on the seed user, and fills the "CLAnyHealth"
 * preferences with guid, expiry, customer number and current version name. clearUser runs again
 * after each test, so those keys are absent both when a test starts and when it ends. Tests open
 * screens with Screens, follow the screens they start, then assert toasts, preferences, scheduled
 * alarms and what the backend store holds.
 */
package cn.lanroren.gsjk.sys;

import static cn.lanroren.gsjk.Screens.awaitStarted;
import static cn.lanroren.gsjk.Screens.awaitToast;
import static cn.lanroren.gsjk.Screens.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.ViewFlipper;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import backend.AccountMethods;
import backend.BackendServer;
import backend.TestBackend;
import cn.lanroren.base.util.AppConfig;
import cn.lanroren.base.util.DateUtils;
import cn.lanroren.base.util.DensityUtil;
import cn.lanroren.base.view.wheel.WheelView;
import cn.lanroren.gsjk.R;
import cn.lanroren.gsjk.Screens;
import cn.lanroren.gsjk.base.Constants;
import cn.lanroren.gsjk.web.WebViewAty;
import cn.lanroren.pedometer.DataManager;
import cn.lanroren.pedometer.StepCounterTest;

/** Settings jobs: reminders, account security, theme, feedback, about, device info, health goals, sensor check. */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobsTest {
	private Application app;
	private SharedPreferences prefs;
	private BackendServer server;
	private JSONObject user;

	@Before
	public void setUp() throws Exception {
		server = TestBackend.get();
		app = RuntimeEnvironment.getApplication();
		String guid = TestBackend.login();
		// The user object is the store's own, so tests can seed it and read back what the backend
		// saved.
		user = AccountMethods.user(server.store, guid);
		// Called before the preferences are set so a test never starts with reminders, SMS,
		// feedback or goals left over from another test.
		clearUser();
		prefs = app.getSharedPreferences("CLAnyHealth", 0);
		// The expiry is one hour ahead, so the session is valid for the whole test.
		prefs.edit().putString("guid", guid).putLong("exptime", System.currentTimeMillis() + 3600 * 1000)
				.putInt("khbh", user.getInt("customerid")).putString("version", DensityUtil.getVersionName(app))
				.commit();
	}

	/** The seed user is shared by all tests: what these jobs keep on it is removed before and after each. */
	@After
	public void clearUser() {
		synchronized (server.store) {
			// Only these keys are removed; the password is restored separately by the password
			// test.
			for (String key : new String[] { "reminders", "sms", "smsCode", "pid", "feedback", "goals" })
				user.remove(key);
		}
	}

	private static void click(Activity a, int id) {
		a.findViewById(id).performClick();
	}

	private static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	private String string(int id) {
		return app.getString(id);
	}

	/** Waits until the screen's loading dialog is closed. */
	private static void awaitLoaded() throws InterruptedException {
		// Precondition: the screen has already shown a dialog, because the latest dialog is what
		// is waited on.
		TestBackend.await(() -> !ShadowDialog.getLatestDialog().isShowing());
	}

	/** Confirms the latest confirm dialog. */
	private static void confirm() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Presses OK on the newest alert, then runs posted work for 10 ms so the action it starts
		// has begun.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Screens.run(10);
	}

	/** Hands the finished screen's result back to the screen that started it for a result. */
	private static void returnResult(Activity parent, Activity child) {
		// Passes the child's result code and intent back to the parent under the intent that
		// started the child, the way the parent's onActivityResult would get them.
		shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
	}

	private static MotionEvent touch(float x) {
		// A move event at x and a fixed y of 200, used as the start and end points of a fling.
		return MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, x, 200, 0);
	}

	private static Bitmap icon(View row, int id) {
		return ((BitmapDrawable) ((ImageView) row.findViewById(id)).getDrawable()).getBitmap();
	}

	private static View row(ListView list, int index) {
		// Runs the looper so the list lays out its rows first; index is a position among the views
		// laid out, not an adapter position.
		Screens.run(100);
		return list.getChildAt(index);
	}

	@Test
	public void remindersAreAddedFromTheNotifySettingsListedByGroupAndDeleted() throws Exception {
		synchronized (server.store) {
			JSONArray reminders = new JSONArray();
			// Two reminders are seeded: a live weekly one (TXBZ 1) and one with TXBZ 3 that is
			// treated as deleted and must not be listed.
			reminders.put(new JSONObject("{TXID:1,TXLX:6,TXBZ:1,TXNR:'晚饭后散步',TXZQ:'W0111110',TXSJ:'2024-01-01 19:30:00',GXSJ:'2024-01-01 08:00:00'}"));
			reminders.put(new JSONObject("{TXID:2,TXLX:4,TXBZ:3,TXNR:'已删的提醒',TXZQ:'O',TXSJ:'2024-01-01 08:00:00',GXSJ:'2024-01-01 08:00:00'}"));
			user.put("reminders", reminders);
		}
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		Activity notify = Screens.open(MsgNotifySetAty.class);
		click(notify, R.id.relNotification);
		NotificationSettingAty list = (NotificationSettingAty) Screens.follow();
		ListView groups = (ListView) list.findViewById(R.id.lvNotifi);
		// Only the weekly reminder is live, so a single group is shown at first.
		TestBackend.await(() -> groups.getAdapter().getCount() == 1);

		click(list, R.id.imgOpe);
		NotificationAddAty add = (NotificationAddAty) Screens.follow();
		// each type in the picker shows its icon, checked or not
		GridView types = (GridView) add.findViewById(R.id.gvType);
		for (int i = 0; i < types.getAdapter().getCount(); i++)
			assertNotNull(icon(types.getAdapter().getView(i, null, types), R.id.imgTXLB));
		click(add, R.id.imgOpe);
		// Saving with no content is refused with a toast before anything is sent.
		assertEquals(string(R.string.Notification_Content_Empty), ShadowToast.getTextOfLatestToast());
		// the date picker shows; next year's date is picked
		click(add, R.id.txtBeginDate);
		Dialog picker = ShadowDialog.getLatestDialog();
		assertTrue(picker.isShowing());
		WheelView year = (WheelView) picker.findViewById(R.id.wheelDateYear);
		// One year ahead keeps the date in the future, so an alarm can be scheduled for it.
		year.setCurrentItem(year.getCurrentItem() + 1);
		picker.findViewById(R.id.btnOK).performClick();
		String date = text(add, R.id.txtBeginDate);
		assertTrue(date.startsWith((Calendar.getInstance().get(Calendar.YEAR) + 1) + "-"));
		click(add, R.id.txtBeginTime);
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		ShadowDialog.getLatestDialog().findViewById(R.id.btnOK).performClick();
		// The expected stored time: the picked date, the trimmed time and ":00" seconds.
		String time = date + " " + text(add, R.id.txtBeginTime).trim() + ":00";
		// weekly is chosen, and the screen is left and shown again: the choices stay
		click(add, R.id.rb_week);
		// A pause then resume checks that the weekly choice and the date survive leaving the
		// screen.
		ShadowInstrumentation.getInstrumentation().callActivityOnPause(add);
		ShadowInstrumentation.getInstrumentation().callActivityOnResume(add);
		assertTrue(((RadioButton) add.findViewById(R.id.rb_week)).isChecked());
		assertEquals(date, text(add, R.id.txtBeginDate));
		// Switching back to one-time is what the save stores as TXZQ "O".
		click(add, R.id.rb_one);
		type(add, R.id.etTXNR, "按时服药");
		click(add, R.id.imgOpe);
		TestBackend.await(add::isFinishing);
		// The next scheduled alarm fires at the picked date and time, in epoch milliseconds.
		assertEquals(DateUtils.parseDate(time, "yyyy-MM-dd HH:mm:ss").getTime(), alarms.getNextScheduledAlarm().getTriggerAtMs());
		synchronized (server.store) {
			// Index 2, because the two seeded reminders come first in the stored array.
			JSONObject saved = user.getJSONArray("reminders").getJSONObject(2);
			assertEquals("按时服药", saved.getString("TXNR"));
			assertEquals("O", saved.getString("TXZQ"));
			assertEquals(time, saved.getString("TXSJ"));
		}

		// one-time reminders first, then weekly; the deleted one is not listed
		returnResult(list, add);
		// The new one-time reminder adds a second group, which is listed ahead of the weekly
		// group.
		TestBackend.await(() -> groups.getAdapter().getCount() == 2);
		View oneTime = row(groups, 0);
		assertEquals(string(R.string.Notification_Display_Type1), ((TextView) oneTime.findViewById(R.id.txtGroupName)).getText().toString());
		assertEquals(string(R.string.Notification_Display_Type2), ((TextView) row(groups, 1).findViewById(R.id.txtGroupName)).getText().toString());
		ListView items = (ListView) oneTime.findViewById(R.id.lvNotification);
		View item = items.getChildAt(0);
		assertEquals("按时服药", ((TextView) item.findViewById(R.id.txtTXNR)).getText().toString());
		assertNotNull(icon(item, R.id.imgMark));

		// tapping it shows it; delete cancels its alarm
		items.performItemClick(item, 0, 0);
		NotificationAddAty view = (NotificationAddAty) Screens.follow();
		assertEquals("按时服药", text(view, R.id.etTXNR));
		click(view, R.id.btnDelNotifi);
		confirm();
		TestBackend.await(view::isFinishing);
		// Deleting cancels the reminder's alarm; it was the only one scheduled, so none remain.
		assertTrue(alarms.getScheduledAlarms().isEmpty());
		returnResult(list, view);
		TestBackend.await(() -> groups.getAdapter().getCount() == 1);
		synchronized (server.store) {
			// Deletion keeps the entry in the store and sets its TXBZ to 3, the same state as the
			// seeded entry that is hidden.
			assertEquals(3, user.getJSONArray("reminders").getJSONObject(2).getInt("TXBZ"));
		}
	}

	@Test
	public void phoneIsBoundWithTheSmsCodeAndUnbound() throws Exception {
		Activity security = Screens.open(AccountSecurityAty.class);
		awaitLoaded();
		click(security, R.id.relPhoneBind);
		Activity bind = Screens.follow();
		// no phone yet ("" from 2071): no unbind button
		assertEquals(View.GONE, bind.findViewById(R.id.imgOpe).getVisibility());
		type(bind, R.id.edtPhoneNum, "12345678901");
		click(bind, R.id.btnGetYZM);
		// This number is refused by the screen's own check with a toast, so no code is requested.
		assertEquals(string(R.string.Message_Mobile), ShadowToast.getTextOfLatestToast());
		type(bind, R.id.edtPhoneNum, "13912345678");
		click(bind, R.id.btnGetYZM);
		// The phone field is disabled once a code has been requested, which marks that the request
		// completed.
		TestBackend.await(() -> !bind.findViewById(R.id.edtPhoneNum).isEnabled());
		String code;
		synchronized (server.store) {
			code = user.getJSONObject("smsCode").getString("code");
		}
		// Any six-digit string other than the real code. The code is checked so the wrong value
		// can never match it by chance.
		type(bind, R.id.edtYZM, code.equals("000000") ? "111111" : "000000");
		click(bind, R.id.btnBind);
		awaitToast(string(R.string.Bind_Error) + ":验证码错误");
		type(bind, R.id.edtYZM, code);
		click(bind, R.id.btnBind);
		awaitToast(string(R.string.Bind_Success));
		// A successful bind returns to the security screen, which then shows the bound number.
		Activity shown = Screens.follow();
		TestBackend.await(() -> "13912345678".equals(text(shown, R.id.txtBindState)));

		click(shown, R.id.relPhoneBind);
		Activity bound = Screens.follow();
		assertEquals(View.VISIBLE, bound.findViewById(R.id.imgOpe).getVisibility());
		assertEquals(string(R.string.Binddes), text(bound, R.id.txtIsBindDes));
		click(bound, R.id.imgOpe);
		confirm();
		awaitToast(string(R.string.Unbind_Success));
		synchronized (server.store) {
			// Unbinding removes the sms entry from the user in the store.
			assertFalse(user.has("sms"));
		}
	}

	@Test
	public void passwordChangeChecksItsFieldsAndTheNewPasswordLogsIn() throws Exception {
		// The finally block puts back the seed password even when an assertion fails, since other
		// tests log in with it.
		try {
			Activity change = Screens.open(ChangePWDAty.class);
			// mistakes and tips are index-matched: each row of old, new and confirm values must
			// show the matching tip without reaching the server.
			String[][] mistakes = { { "", "", "" }, { "123456", "", "" }, { "123456", "abcdef", "abcdeg" },
					{ "123456", "abc", "abc" } };
			int[] tips = { R.string.Passwordtip3, R.string.Passwordtip4, R.string.Passwordtip2, R.string.Passwordtip1 };
			for (int i = 0; i < tips.length; i++) {
				type(change, R.id.edtoldpassword, mistakes[i][0]);
				type(change, R.id.edtnewpassword, mistakes[i][1]);
				type(change, R.id.edtsurenewpassword, mistakes[i][2]);
				click(change, R.id.btnOK);
				assertEquals(View.VISIBLE, change.findViewById(R.id.lineMSG).getVisibility());
				assertEquals(string(tips[i]), text(change, R.id.txtMSG));
			}
			type(change, R.id.edtoldpassword, "654321");
			type(change, R.id.edtnewpassword, "walk+2024");
			type(change, R.id.edtsurenewpassword, "walk+2024");
			click(change, R.id.btnOK);
			// A wrong old password passes the local checks and is rejected by the server, whose
			// text follows the colon.
			awaitToast(string(R.string.Save_Error) + ":原密码错误");
			type(change, R.id.edtoldpassword, "123456");
			click(change, R.id.btnOK);
			awaitToast(string(R.string.Save_Success));
			assertTrue(change.isFinishing());
			// The new password is also kept in preferences after a successful change.
			assertEquals("walk+2024", prefs.getString("password", ""));

			Activity login = Screens.open(LoginAty.class);
			type(login, R.id.etUserName, "13800138000");
			type(login, R.id.etPWD, "walk+2024");
			click(login, R.id.btnlogin);
			// Logging in with the new password opens MainAty, which shows the backend now holds
			// it.
			assertEquals(MainAty.class.getName(), awaitStarted().getComponent().getClassName());
		} finally {
			synchronized (server.store) {
				user.put("password", "123456");
			}
		}
	}

	@Test
	public void idNumberIsCheckedBoundAndThenShownLocked() throws Exception {
		Activity security = Screens.open(AccountSecurityAty.class);
		awaitLoaded();
		click(security, R.id.relIDNumber);
		Activity bind = Screens.follow();
		type(bind, R.id.edtIdNum, "110105194912310021");
		click(bind, R.id.btnBind);
		// The number is rejected locally by its check character before any request; the next one
		// differs only in the last character and passes.
		assertEquals("身份证号码校验位不正确", ShadowToast.getTextOfLatestToast());
		type(bind, R.id.edtIdNum, "11010519491231002X");
		click(bind, R.id.btnBind);
		awaitToast(string(R.string.Bind_Success));
		assertTrue(bind.isFinishing());

		Activity shown = Screens.open(AccountSecurityAty.class);
		TestBackend.await(() -> "11010519491231002X".equals(text(shown, R.id.txtIDBindState)));
		click(shown, R.id.relIDNumber);
		Activity locked = Screens.follow();
		assertEquals(string(R.string.IdBinds), text(locked, R.id.txtPrompt));
		// Once a number is bound, the bind screen shows IdBinds and its bind button is disabled.
		assertFalse(locked.findViewById(R.id.btnBind).isEnabled());
	}

	@Test
	public void chosenThemeIsStoredAndTheAppRestartsInIt() throws Exception {
		Activity theme = Screens.open(ThemeAty.class);
		click(theme, R.id.btnChageRed);
		click(theme, R.id.imgOpe);
		confirm();
		assertTrue(theme.isFinishing());
		assertEquals(1, prefs.getInt("theme", 0));
		// The theme is written both to the app preferences and to the default shared preferences.
		assertEquals(1, PreferenceManager.getDefaultSharedPreferences(app).getInt("theme", 0));
		Activity loading = Screens.follow();
		assertTrue(loading instanceof LoadingAty);
		// With the step service bound, the next screen followed is MainAty, which must start in
		// the red theme style.
		Screens.bindStepService();
		Activity main = Screens.follow();
		assertTrue(main instanceof MainAty);
		assertEquals(R.style.Theme_Red, (int) shadowOf(main).callGetThemeResId());
	}

	@Test
	public void feedbackIsSent() throws Exception {
		Activity feedback = Screens.open(FeedBackAty.class);
		type(feedback, R.id.edtFeedback, "x");
		// Typing and then clearing the text checks that send is disabled again when the field is
		// empty.
		type(feedback, R.id.edtFeedback, "");
		assertFalse(feedback.findViewById(R.id.btnSend).isEnabled());
		type(feedback, R.id.edtFeedback, "希望增加夜间模式");
		click(feedback, R.id.btnSend);
		awaitToast(string(R.string.Send_Success));
		assertTrue(feedback.isFinishing());
		synchronized (server.store) {
			assertEquals("希望增加夜间模式", user.getJSONArray("feedback").getJSONObject(0).getString("LYNR"));
		}
	}

	@Test
	public void aboutShowsTheVersionTheAgreementAndTheStartPages() throws Exception {
		Activity about = Screens.open(AboutAty.class);
		assertEquals("V" + DensityUtil.getVersionName(app), text(about, R.id.txtVersion));
		click(about, R.id.txtAgreement);
		Intent agreement = Screens.nextStarted();
		assertEquals(WebViewAty.class.getName(), agreement.getComponent().getClassName());
		// The agreement URL is built from AppConfig.baseUrl and the session guid.
		assertEquals(AppConfig.baseUrl + "ORG/ZGRS/ServiceAndPrivacy.html?guid=" + prefs.getString("guid", ""),
				agreement.getStringExtra("url"));
		click(about, R.id.imgAbout);
		ViewLoadingAty pages = (ViewLoadingAty) Screens.follow();
		ViewFlipper flipper = (ViewFlipper) pages.findViewById(R.id.flipper);
		assertEquals(4, flipper.getChildCount());
		// A leftward fling (from x 300 to x 100, velocity -1000) moves the flipper to the view
		// whose id is guid1.
		pages.onFling(touch(300), touch(100), -1000, 0);
		assertEquals(R.drawable.guid1, flipper.getCurrentView().getId());
	}

	@Test
	public void deviceInfoShowsTheStepDetailsAndSharesThem() throws Exception {
		StepCounterTest.resetStepStore();
		String today = new SimpleDateFormat("yyyy-MM-dd").format(new java.util.Date());
		DataManager steps = DataManager.getInstance(app);
		// Two detail records are seeded: 600-601 with 120 steps and 601-602 with none. The screen
		// shows the latest record and the latest record that has steps separately.
		steps.addTodayData(today, 120, 80f, 5f, 1700f, 2, 0, 2, 0, 2, 2, 5f, 0f);
		steps.addTodaySpecificData(today, 1, 600, 601, 120, 80f, 5f);
		steps.addTodaySpecificData(today, 0, 601, 602, 0, 0f, 0f);
		prefs.edit().putString("userId", "push-user").commit();

		Activity info = Screens.open(MobileInfoAty.class);
		assertEquals(android.os.Build.VERSION.RELEASE, text(info, R.id.txtSYSModel));
		assertEquals("push-user", text(info, R.id.txtUserId));
		assertEquals(String.valueOf(user.getInt("customerid")), text(info, R.id.txtKHBH));
		assertEquals("0", text(info, R.id.txtLastStepDetail));
		assertEquals(today + " 601 - 602", text(info, R.id.txtLastStepDetailTime));
		assertEquals("120", text(info, R.id.txtLastHasStepDetail));
		assertEquals(today + " 600 - 601", text(info, R.id.txtLastHasStepDetailTime));

		click(info, R.id.imgOpe);
		// Sharing writes at least one image file into Constants.imageDir.
		File[] shared = new File(Constants.imageDir).listFiles();
		assertNotNull(shared);
		assertTrue(shared.length > 0);
	}

	@Test
	public void healthGoalsLoadEstimatedCaloriesAndSaveWhatIsPicked() throws Exception {
		Activity goals = Screens.open(SetHealthGoalsAty.class);
		TestBackend.await(() -> "10000".equals(text(goals, R.id.txtEverydayStep)));
		assertEquals("30", text(goals, R.id.txtEverydaySport));
		// no calorie goals yet: estimated for the seed user (male, 172 cm, 65 kg)
		int age = DateUtils.getAge(user.getString("birthdate"));
		// Estimated resting energy for a male user, with age from the birth date. For age 39 it is
		// 66 + 890.5 + 860 - 265.2 = 1551.3, giving intake (int)(1551.3 × 1.375) = 2133 and
		// consumption (int)(1551.3 × 0.375) = 581.
		double bmr = 66.0 + 13.7 * 65 + 5 * 172 - 6.8 * age;
		assertEquals(String.valueOf((int) (bmr * 1.375)), text(goals, R.id.txtEverydayADI));
		assertEquals(String.valueOf((int) (bmr * 0.375)), text(goals, R.id.txtEverydayConsumption));

		click(goals, R.id.relEverydayStep);
		Dialog wheel = ShadowDialog.getLatestDialog();
		((WheelView) wheel.findViewById(R.id.wheelString)).setCurrentItem(15); // 5000 + 14 * 500
		wheel.findViewById(R.id.btnOK).performClick();
		assertEquals("12000", text(goals, R.id.txtEverydayStep));
		click(goals, R.id.relEverydaySport);
		wheel = ShadowDialog.getLatestDialog();
		((WheelView) wheel.findViewById(R.id.wheelString)).setCurrentItem(3); // 30 + 3 * 5
		wheel.findViewById(R.id.btnOK).performClick();
		assertEquals("45", text(goals, R.id.txtEverydaySport));
		click(goals, R.id.relEverydayADI);
		Dialog input = ShadowDialog.getLatestDialog();
		((EditText) input.findViewById(R.id.edtNum)).setText("2100");
		input.findViewById(R.id.btnOK).performClick();
		assertEquals("2100", text(goals, R.id.txtEverydayADI));
		click(goals, R.id.btnSave);
		awaitToast(string(R.string.Save_Success));
		assertTrue(goals.isFinishing());
		assertEquals(12000, prefs.getInt("EverydayStep", 0));
		assertEquals(2100, prefs.getInt("EverydayADI", 0));

		Activity again = Screens.open(SetHealthGoalsAty.class);
		TestBackend.await(() -> "12000".equals(text(again, R.id.txtEverydayStep)));
		assertEquals("45", text(again, R.id.txtEverydaySport));
		assertEquals("2100", text(again, R.id.txtEverydayADI));
		// Only intake was entered, so consumption is still the estimate after the reload.
		assertEquals(String.valueOf((int) (bmr * 0.375)), text(again, R.id.txtEverydayConsumption));
	}

	/** Sends accelerometer events every intervalMs while the screen is off, then one with the screen back on. */
	private Activity checkSensor(Intent intent, long intervalMs) throws Exception {
		SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
		// A shadow accelerometer is registered so the check screen finds a sensor to listen to.
		Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		shadowOf(sensors).addSensor(accelerometer);
		PowerManager power = (PowerManager) app.getSystemService(Context.POWER_SERVICE);
		Activity check = Screens.open(intent);
		// Seven events are sent intervalMs apart. The screen turns off before the second and on
		// before the seventh, so five events arrive while it is off, which is why the result text
		// starts with "5,".
		for (int i = 0; i < 7; i++) {
			if (i == 1)
				shadowOf(power).setIsScreenOn(false);
			if (i == 6)
				shadowOf(power).setIsScreenOn(true);
			shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer)
					.setValues(new float[] { 0, 0, 9.8f }).build());
			Thread.sleep(intervalMs);
		}
		return check;
	}

	@Test
	public void sensorCheckPassesOrFailsOnTheEventsWhileTheScreenIsOff() throws Exception {
		// With 20 ms between events, the check stores sensorok true and closes when OK is pressed.
		Activity check = checkSensor(new Intent(app, SensorCheckAty.class), 20);
		assertTrue(text(check, R.id.txtView).startsWith("5,"));
		assertEquals("我知道了", text(check, R.id.btnOk));
		click(check, R.id.btnOk);
		assertTrue(prefs.getBoolean("sensorok", false));
		assertTrue(check.isFinishing());

		// Started from the guide with 200 ms between events, the same five events lead to sensorok
		// false, and OK then opens LoginAty.
		Activity fromGuide = checkSensor(new Intent(app, SensorCheckAty.class).putExtra("From", "GuidAty"), 200);
		assertTrue(text(fromGuide, R.id.txtView).startsWith("5,"));
		click(fromGuide, R.id.btnOk);
		assertFalse(prefs.getBoolean("sensorok", true));
		assertEquals(LoginAty.class.getName(), Screens.nextStarted().getComponent().getClassName());
	}
}
