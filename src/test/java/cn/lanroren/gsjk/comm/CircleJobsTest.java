/*
 * Drives the circle screens under Robolectric against the in-process test backend and checks both
 * what the screens show and what the backend's store holds afterwards. setUp clears the app cache
 * and signs in as 10001 before each test, so cached lists and update keys never leak between
 * tests. Tests that change shared seed circles (adding 10016 to circle 5, joining circle 4,
 * applying to circle 3) undo those edits under a lock on server.store, so later tests see the seed
 * data again. Backend requests are checked through calls(code), the recorded parameters per
 * request code, and comeBack replays the lifecycle to make a screen reload.
 */
package cn.lanroren.gsjk.comm;

import static backend.TestBackend.calls;
import static cn.lanroren.gsjk.Screens.popup;
import static cn.lanroren.gsjk.Screens.session;
import static cn.lanroren.gsjk.Screens.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import backend.BackendServer;
import backend.CircleMethods;
import backend.TestBackend;
import cn.lanroren.base.cache.CacheUtils;
import cn.lanroren.gsjk.R;
import cn.lanroren.gsjk.Screens;
import cn.lanroren.gsjk.sys.MainAty;

/** The circle jobs: my circles, finding and joining circles, creating, editing and deleting one. */
@RunWith(RobolectricTestRunner.class)
public class CircleJobsTest {
	/**
	 * The shared backend; its store is edited directly by the tests, always inside
	 * synchronized(server.store).
	 */
	private BackendServer server;

	@Before
	public void setUp() throws Exception {
		server = TestBackend.get();
		// Without clearing, a list or update key cached by an earlier test would be shown or sent
		// instead of a fresh load.
		CacheUtils.clearCache(RuntimeEnvironment.getApplication());
		session("10001");
	}

	/** The row of the list at the adapter position, as laid out (or bound anew when scrolled out). */
	static View row(ListView list, int position) {
		// Lets pending layout and binding run first, so the laid-out children match the adapter.
		Screens.run(100);
		// Children are indexed from the first visible row, so adapter position 12 with first
		// visible 10 is child 2.
		View child = list.getChildAt(position - list.getFirstVisiblePosition());
		// getChildAt gives null for a row scrolled out of view; that row is then bound fresh from
		// the adapter.
		return child != null ? child : list.getAdapter().getView(position, null, list);
	}

	/** The position of the first row showing the text in the view id, or -1. */
	static int find(ListView list, int id, String value) {
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			// Rows that lack the view id are skipped rather than failing on a missing view.
			if (row != null && row.findViewById(id) != null && value.equals(text(row, id)))
				return i;
		}
		return -1;
	}

	/** Presses OK in the confirm dialog just shown. */
	static void confirm() {
		// Gives the dialog time to show before the latest one is taken; nothing runs after the
		// click, so callers await the result themselves.
		Screens.run(100);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	/** Pauses and resumes the activity, as leaving and coming back does. */
	static void comeBack(ActivityController<?> screen) {
		// The full stop/restart sequence is used, not just pause/resume, so reload logic tied to
		// either restart or resume fires.
		screen.pause().stop().restart().start().resume();
	}

	@Test
	public void myCirclesAreCachedByUpdateKeyAndOpenTheirTopics() throws Exception {
		JSONObject circle = CircleMethods.circle(server.store, 5);
		// Signs in as 10016, who is made a plain member of seed circle 5 just below, so the list
		// holds exactly that one circle.
		session("10016");
		synchronized (server.store) {
			circle.getJSONArray("members").put("10016");
		}
		// The finally block takes 10016 out of circle 5 again even when an assertion fails.
		try {
			Screens.bindStepService();
			// CurIndex 0 opens the tab that holds lvMyCircle.
			ActivityController<MainAty> screen = Robolectric.buildActivity(MainAty.class,
					new Intent(RuntimeEnvironment.getApplication(), MainAty.class).putExtra("CurIndex", 0)).setup();
			Activity main = screen.get();
			ListView list = (ListView) main.findViewById(R.id.lvMyCircle);
			TestBackend.await(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
			assertEquals("1个", text(main.getWindow().getDecorView(), R.id.txtCirleCount));
			assertEquals("苏州健步走", text(row(list, 0), R.id.txtGNAME));
			assertEquals("周末环金鸡湖健步走", text(row(list, 0), R.id.txtZTNR));

			// unchanged: the app sends its key, the stand-in answers 4001 and the cached list shows
			int sent = calls("3211").size();
			comeBack(screen);
			TestBackend.await(() -> calls("3211").size() == sent + 1);
			Screens.run(300);
			// The reload request carries the update key saved from the first load.
			assertNotNull(calls("3211").get(sent).get("sUpdateKey"));
			assertEquals(1, list.getAdapter().getCount());

			// a row opens the circle's topics
			while (Screens.nextStarted() != null) {
			}
			list.performItemClick(row(list, 0), 0, 0);
			Intent topics = Screens.nextStarted();
			assertEquals(HealthTopicAty.class.getName(), topics.getComponent().getClassName());
			JSONObject item = new JSONObject(topics.getStringExtra("ClubItem"));
			assertEquals(5, item.getInt("GPID"));
			// SELF is false because 10016 is a member, not the owner (GPID 5's owner is someone
			// else).
			assertFalse(item.getBoolean("SELF"));

			// no circle left (left elsewhere): the empty text, and no old row stays
			synchronized (server.store) {
				circle.getJSONArray("members").remove(1);
			}
			comeBack(screen);
			TestBackend.await(() -> main.findViewById(R.id.txtEmpty).getVisibility() == View.VISIBLE);
			Screens.run(300);
			// With no circles, the title bar with the count is hidden as well as the list emptied.
			assertEquals(View.GONE, main.findViewById(R.id.relTitle).getVisibility());
			assertEquals(0, list.getAdapter().getCount());
		} finally {
			synchronized (server.store) {
				JSONArray members = circle.getJSONArray("members");
				// Walks backwards so removing an entry does not skip the one after it; every 10016
				// entry goes.
				for (int i = members.length() - 1; i >= 0; i--)
					if ("10016".equals(members.getString(i)))
						members.remove(i);
			}
		}
	}

	@Test
	public void findCirclesPagesSearchesAndJoinsOrApplies() throws Exception {
		// The expected totals come from the store, so the test follows whatever the seed holds.
		int joinable = joinable("10001");
		Activity more = Screens.open(MoreHealthCircleAty.class);
		ListView list = (ListView) more.findViewById(R.id.lvClub);
		// The first page holds at most 10 rows: with 14 joinable circles the list shows 10, then
		// 14 after the next page.
		TestBackend.await(() -> list.getAdapter().getCount() == Math.min(10, joinable));
		View decor = more.getWindow().getDecorView();
		assertEquals(joinable + "个", text(decor, R.id.txtCirleCount));

		// pull up: the next page
		((MoreHealthCircleAty) more).onFooterRefresh(null);
		Screens.run(1000);
		TestBackend.await(() -> list.getAdapter().getCount() == Math.min(20, joinable));
		// The second page starts at row 10; parameters are recorded as strings.
		assertEquals("10", calls("3212").get(calls("3212").size() - 1).get("startRowIndex"));

		// search, then join a circle without approval: the row leaves and the count goes down
		((TextView) more.findViewById(R.id.edtNR)).setText("太极");
		more.findViewById(R.id.btnSeach).performClick();
		TestBackend.await(() -> list.getAdapter().getCount() == 1);
		assertEquals(more.getString(R.string.Search_Circle), text(decor, R.id.txtCircleType));
		assertEquals("1个", text(decor, R.id.txtCirleCount));
		View join = row(list, 0).findViewById(R.id.txtJoin);
		assertEquals(more.getString(R.string.Join), ((TextView) join).getText().toString());
		// The searched circle (GPID 4) joins without approval, so the row leaves the list at once.
		join.performClick();
		TestBackend.await(() -> list.getAdapter().getCount() == 0);
		assertEquals("0个", text(decor, R.id.txtCirleCount));
		assertEquals(View.VISIBLE, more.findViewById(R.id.txtMorelvempty).getVisibility());
		assertTrue(members(4).contains("10001"));

		// a circle that needs approval: the application waits, the button says so
		((TextView) more.findViewById(R.id.edtNR)).setText("夜跑");
		more.findViewById(R.id.btnSeach).performClick();
		TestBackend.await(() -> list.getAdapter().getCount() == 1);
		join = row(list, 0).findViewById(R.id.txtJoin);
		assertEquals(more.getString(R.string.Apply_Join), ((TextView) join).getText().toString());
		join.performClick();
		// After applying, the same row stays, its button shows the waiting text and is disabled,
		// and the user is only an applicant.
		TestBackend.await(() -> more.getString(R.string.Require_Check).equals(text(row(list, 0), R.id.txtJoin)));
		assertFalse(row(list, 0).findViewById(R.id.txtJoin).isEnabled());
		assertEquals(1, list.getAdapter().getCount());
		assertFalse(members(3).contains("10001"));
		// Quoting the id in the match keeps a longer id containing 10001 from matching.
		assertTrue(CircleMethods.circle(server.store, 3).getJSONArray("applicants").toString().contains("\"10001\""));

		// Restores circles 4 and 3 so other tests see the seed membership.
		synchronized (server.store) {
			remove(CircleMethods.circle(server.store, 4).getJSONArray("members"), "10001");
			remove(CircleMethods.circle(server.store, 3).getJSONArray("applicants"), "10001");
		}
	}

	@Test
	public void createEditAndDeleteACircleWithItsLogo() throws Exception {
		// Opened without a GPID extra, the screen is in create mode.
		Activity create = Screens.open(EditHealthCircleAty.class);
		View save = create.findViewById(R.id.btnSave);
		assertEquals(create.getString(R.string.Create_Circle), text(create.getWindow().getDecorView(), R.id.txtTitle));
		// save stays off until name and intro are both filled
		((TextView) create.findViewById(R.id.etName)).setText("晨练打卡圈");
		((TextView) create.findViewById(R.id.etIntro)).setText("   ");
		assertFalse(save.isEnabled());
		((TextView) create.findViewById(R.id.etIntro)).setText("每天早上六点打卡");
		assertTrue(save.isEnabled());
		((Switch) create.findViewById(R.id.swtApply)).setChecked(true);

		// the logo: from the gallery, cropped 4:3, uploaded
		create.findViewById(R.id.imgCircleLogo).performClick();
		popup().findViewById(R.id.btn_pick_photo).performClick();
		Intent pick = shadowOf(create).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
		File picked = new File(RuntimeEnvironment.getApplication().getCacheDir(), "logo.png");
		// Answers the gallery request with a file URI, which the screen passes on to the crop
		// request.
		shadowOf(create).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
		Intent crop = shadowOf(create).getNextStartedActivityForResult().intent;
		assertEquals("com.android.camera.action.CROP", crop.getAction());
		assertEquals(picked.getPath(), crop.getData().getPath());
		assertEquals(4, crop.getIntExtra("aspectX", 0));
		assertEquals(3, crop.getIntExtra("aspectY", 0));
		shadowOf(create).receiveResult(crop, Activity.RESULT_OK,
				new Intent().putExtra("data", Bitmap.createBitmap(200, 150, Bitmap.Config.ARGB_8888)));
		// The logo upload is asynchronous; the success toast marks it done.
		TestBackend.await(() -> create.getString(R.string.Edt_CircleLogo_Success).equals(ShadowToast.getTextOfLatestToast()));

		save.performClick();
		TestBackend.await(create::isFinishing);
		// The new circle's GPID is assigned by the backend, so it is looked up by name.
		JSONObject circle = byName("晨练打卡圈");
		int gpid = circle.getInt("GPID");
		assertEquals("10001", circle.getString("owner"));
		assertTrue(circle.getBoolean("JRYZ"));
		// ICON must name media the backend actually stored from the upload.
		assertNotNull(server.store.media(circle.getString("ICON")));
		String icon = circle.getString("ICON");

		// edit: the form is filled from 3213; a new intro is saved, the logo stays
		Intent opened = new Intent(RuntimeEnvironment.getApplication(), EditHealthCircleAty.class).putExtra("GPID", gpid);
		Activity edit = Screens.open(opened);
		TestBackend.await(() -> "晨练打卡圈".equals(text(edit.getWindow().getDecorView(), R.id.etName)));
		assertTrue(((Switch) edit.findViewById(R.id.swtApply)).isChecked());
		((TextView) edit.findViewById(R.id.etIntro)).setText("每天早上七点打卡");
		edit.findViewById(R.id.btnSave).performClick();
		TestBackend.await(edit::isFinishing);
		assertEquals("每天早上七点打卡", circle.getString("GDESC"));
		// No new logo was picked, so the saved ICON is unchanged.
		assertEquals(icon, circle.getString("ICON"));

		// delete, after the confirm: back to the main screen on the community tab
		Activity delete = Screens.open(opened);
		TestBackend.await(() -> "晨练打卡圈".equals(text(delete.getWindow().getDecorView(), R.id.etName)));
		while (Screens.nextStarted() != null) {
		}
		// The delete icon first shows a confirm dialog; nothing is deleted until OK.
		delete.findViewById(R.id.imgOpe).performClick();
		confirm();
		Intent main = Screens.follow().getIntent();
		assertEquals(MainAty.class.getName(), main.getComponent().getClassName());
		assertEquals(0, main.getIntExtra("CurIndex", -1));
		// CLEAR_TOP makes the main screen come back on top of the stack rather than open anew.
		assertTrue((main.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
		assertNull(CircleMethods.circle(server.store, gpid));
	}

	/**
	 * Linear search by GNAME; returns the first match, or null when none has the name.
	 */
	private JSONObject byName(String name) throws Exception {
		JSONArray circles = CircleMethods.circles(server.store);
		for (int i = 0; i < circles.length(); i++)
			if (name.equals(circles.getJSONObject(i).getString("GNAME")))
				return circles.getJSONObject(i);
		return null;
	}

	/** The number of circles the user is not a member of. */
	private int joinable(String uid) throws Exception {
		// Counts circles whose member list lacks uid: 12 circles with uid in 2 of them gives 10.
		int n = 0;
		JSONArray circles = CircleMethods.circles(server.store);
		for (int i = 0; i < circles.length(); i++)
			if (!members(circles.getJSONObject(i).getInt("GPID")).contains(uid))
				n++;
		return n;
	}

	private List<String> members(int gpid) throws Exception {
		List<String> list = new ArrayList<String>();
		JSONArray members = CircleMethods.circle(server.store, gpid).getJSONArray("members");
		for (int i = 0; i < members.length(); i++)
			list.add(members.getString(i));
		return list;
	}

	/**
	 * Removes every entry equal to value, walking backwards so indices of unvisited entries do not
	 * shift.
	 */
	static void remove(JSONArray list, String value) throws Exception {
		for (int i = list.length() - 1; i >= 0; i--)
			if (value.equals(list.getString(i)))
				list.remove(i);
	}
}
