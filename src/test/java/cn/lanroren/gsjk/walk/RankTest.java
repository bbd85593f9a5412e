/*
 * Exercises the honour board, today's rank and the overall rank screens through TestBackend, using
 * users the test adds to the backend's store and removes in tearDown. Each test makes users with
 * user(), uploads daily totals through method 3122, sets up follows or circle membership by
 * dispatching requests directly, then opens screens and waits for the rows the backend returns.
 * The first user made is the one signed in on the app, so every screen is seen from that user.
 */
package cn.lanroren.gsjk.walk;

import static backend.TestBackend.calls;
import static cn.lanroren.gsjk.Screens.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import backend.AccountMethods;
import backend.BackendServer;
import backend.CircleMethods;
import backend.PointsMethods;
import backend.TestBackend;
import cn.lanroren.gsjk.R;
import cn.lanroren.gsjk.Screens;
import cn.lanroren.gsjk.friend.FriendInfoAty;
import cn.lanroren.gsjk.points.PointsDetailAty;

/** Honour board, today's rank and the overall rank, for users of their own on the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class RankTest {
	private BackendServer server;
	/**
	 * Every user object this test added, so tearDown can remove just those from the seed.
	 */
	private final List<JSONObject> users = new ArrayList<JSONObject>();

	@Before
	public void setUp() throws Exception {
		server = TestBackend.get();
	}

	@After
	public void tearDown() throws Exception {
		// Every read or change of the store in this class holds its lock.
		synchronized (server.store) {
			JSONArray all = server.store.seed.optJSONArray("users");
			// Walks backwards so removing an entry does not shift the ones still to be checked.
			for (int i = all.length() - 1; i >= 0; i--)
				if (users.contains(all.opt(i)))
					all.remove(i);
			// Every test user id begins with J5, so this undoes the circle join made in the
			// overall rank test.
			JSONArray members = CircleMethods.circle(server.store, 1).getJSONArray("members");
			for (int i = members.length() - 1; i >= 0; i--)
				if (members.getString(i).startsWith("J5"))
					members.remove(i);
		}
	}

	/** A user of this test, with a session; the first one made is signed in on the app. */
	private String user(String uid, String nickname) throws Exception {
		// customerid counts up from 90000 in order of creation, e.g. the second user gets 90001.
		JSONObject user = new JSONObject().put("UID", uid).put("customerid", 90000 + users.size())
				.put("nickname", nickname).put("name", nickname).put("photo", "").put("sex", 1);
		String guid;
		synchronized (server.store) {
			server.store.seed.getJSONArray("users").put(user);
			// The user is added to the seed and given a session under one hold of the lock.
			guid = AccountMethods.newSession(server.store, user);
		}
		users.add(user);
		// Only the first user's session goes into the app's preferences, expiring an hour ahead
		// (3600 * 1000 ms); later users exist only on the backend.
		if (users.size() == 1)
			RuntimeEnvironment.getApplication().getSharedPreferences("CLAnyHealth", 0).edit().putString("guid", guid)
					.putLong("exptime", System.currentTimeMillis() + 3600 * 1000).putString("nickname", nickname)
					.putInt("khxb", 1).putString("photo", "").commit();
		return guid;
	}

	/** A day's totals uploaded as the step sync sends them (3122). */
	private void upload(String guid, LocalDate day, int steps, int metres, int activeSeconds, int kcal) {
		// iYXSJ is half the active seconds by integer division, e.g. 3 * 3600 = 10800 gives 5400.
		JSONObject reply = server.dispatch("guid=" + guid + "&method=3122&dtCLSJ=" + day + "&iSBLX=50&iSJBS=" + steps
				+ "&iBXJL=" + metres + "&dblRLXH=" + kcal + "&iHDSJ=" + activeSeconds + "&iYXSJ=" + activeSeconds / 2);
		assertTrue(reply.toString(), reply.optBoolean("Result"));
	}

	/** The row views of a list, laid out. */
	private static View row(ListView list, int position) {
		Screens.run(100);
		// Child views exist only for visible rows, so the adapter position is shifted by the first
		// visible one, e.g. position 7 with 5 first visible is child 2.
		return list.getChildAt(position - list.getFirstVisiblePosition());
	}

	@Test
	public void honourBoardClaimsPointsFromHundredKilometresIntoTheLedger() throws Exception {
		String me = user("J5A", "小明");
		Activity honour = Screens.open(WalkHonerAty.class);
		TestBackend.await(() -> text(honour, R.id.txtGradeName).length() > 0);
		assertEquals("新手", text(honour, R.id.txtGrade));
		// under 100 km: the dialog, and nothing asked of the server
		honour.findViewById(R.id.btnGetPoint).performClick();
		assertEquals(honour.getString(R.string.notenoughpoint), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		// After the refusal the claim button is hidden.
		assertEquals(View.INVISIBLE, honour.findViewById(R.id.btnGetPoint).getVisibility());
		assertTrue(calls("3127").isEmpty());

		// Three earlier days of 50000 m make 150 km, 180000 steps over 3 days, and 9 hours of
		// activity.
		for (int d = 1; d <= 3; d++)
			upload(me, LocalDate.now().minusDays(d), 60000, 50000, 3 * 3600, 2000);
		// A new screen is opened because the first one loaded its totals before the uploads.
		Activity again = Screens.open(WalkHonerAty.class);
		TestBackend.await(() -> text(again, R.id.txtTotalDis).equals("150"));
		assertEquals("3", text(again, R.id.txtFridDay));
		assertEquals("1 级", text(again, R.id.txtGrade));
		assertEquals("50", text(again, R.id.txtGradeLeft));
		assertEquals("180000", text(again, R.id.txtSJBS));
		assertEquals("相当于北京到天津1.3倍", text(again, R.id.txtBXJLCompare));
		assertEquals("相当于6场足球赛", text(again, R.id.txtHDSJCompare));
		again.findViewById(R.id.btnGetPoint).performClick();
		// The claim goes through the backend, so the test waits for the dialog naming the reward.
		TestBackend.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& "恭喜您获得10积分！".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));

		// the reward is in the ledger and the balance
		Activity points = Screens.open(PointsDetailAty.class);
		// Three ledger rows and a balance of 90, with the new reward in the first row.
		TestBackend.await(() -> ((ListView) points.findViewById(R.id.lvPointsDetail)).getCount() == 3);
		TestBackend.await(() -> text(points, R.id.txtRemainingPoints).equals("90"));
		View first = row((ListView) points.findViewById(R.id.lvPointsDetail), 0);
		assertEquals("光荣榜奖励", ((TextView) first.findViewById(R.id.txtTradingItems)).getText().toString());
		assertEquals("10", ((TextView) first.findViewById(R.id.txtRevenueExpenditure)).getText().toString());

		// the same hundred cannot be claimed twice
		Activity third = Screens.open(WalkHonerAty.class);
		TestBackend.await(() -> text(third, R.id.txtTotalDis).equals("150"));
		third.findViewById(R.id.btnGetPoint).performClick();
		TestBackend.await(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("您已领取过积分"));
		// The balance is also read from the store, showing the second claim added nothing.
		synchronized (server.store) {
			assertEquals(90, PointsMethods.balance(server.store, users.get(0)));
		}
	}

	@Test
	public void todaysRankListsFriendsWithLikesAndOpensProfilesAndTheFullRank() throws Exception {
		// All three upload today, but only the signed-in user and the followed friend should be
		// ranked.
		String me = user("J5A", "小明"), friend = user("J5B", "阿强"), stranger = user("J5C", "路人");
		LocalDate today = LocalDate.now();
		upload(me, today, 8000, 5600, 3600, 300);
		upload(friend, today, 12000, 8400, 5400, 450);
		upload(stranger, today, 20000, 14000, 7200, 700);
		// The friend's larger total from yesterday must not count in today's rank.
		upload(friend, today.minusDays(1), 30000, 21000, 9000, 900);
		// Makes the signed-in user follow J5B, which is what puts the friend, and not the
		// stranger, on the list.
		assertTrue(server.dispatch("guid=" + me + "&method=3133&sUID=J5B&sKHBZ=").optBoolean("Result"));

		Activity rank = Screens.open(WalkTodayRankAty.class);
		ListView list = (ListView) rank.findViewById(R.id.lvTodayRank);
		// Two rows: the stranger's 20000 steps are left out.
		TestBackend.await(() -> list.getCount() == 2);
		assertEquals(rank.getString(R.string.WalkTodayRank), text(rank, R.id.txtTitle));
		View top = row(list, 0);
		assertEquals("阿强", ((TextView) top.findViewById(R.id.txtItemKHNC)).getText().toString());
		// The friend ranks first with today's 12000 steps.
		assertEquals("12000", ((TextView) top.findViewById(R.id.txtItemPMSJ)).getText().toString());

		// like, then unlike
		top.findViewById(R.id.lineGood).performClick();
		TestBackend.await(() -> ((TextView) row(list, 0).findViewById(R.id.txtGoodCount)).getText().toString().equals("1"));
		// The like count is checked on the backend too, through a 3124 query with bShowGood=true.
		assertEquals("1", String.valueOf(server.dispatch("guid=" + me + "&method=3124&iTJXM=1&bOnlyGZKH=true&bIncludeMe=false"
				+ "&bOnlyToday=true&bShowGood=true&startRowIndex=0&maximumRows=10").getJSONArray("Value").getJSONObject(0).get("GOOD_COUNT")));
		row(list, 0).findViewById(R.id.lineGood).performClick();
		TestBackend.await(() -> ((TextView) row(list, 0).findViewById(R.id.txtGoodCount)).getText().toString().equals("0"));

		// the own row opens nothing; a friend's row opens the profile
		while (Screens.nextStarted() != null) {
		}
		// Position 1 is the signed-in user's own row, below the friend.
		list.performItemClick(row(list, 1), 1, 0);
		assertNull(Screens.nextStarted());
		list.performItemClick(row(list, 0), 0, 0);
		Intent profile = Screens.nextStarted();
		assertEquals(FriendInfoAty.class.getName(), profile.getComponent().getClassName());
		assertEquals("J5B", profile.getStringExtra("UID"));

		rank.findViewById(R.id.btnOpe).performClick();
		Intent full = Screens.nextStarted();
		assertEquals(WalkRankAty.class.getName(), full.getComponent().getClassName());
		// The full rank starts with GPID 0, the same extra the overall test opens it with.
		assertEquals(0, full.getIntExtra("GPID", -1));
	}

	@Test
	public void overallRankPinsTheOwnRowBeyondTenAndSwitchesRangeAndType() throws Exception {
		String me = user("J5A", "小明");
		upload(me, LocalDate.now(), 1000, 700, 600, 40);
		// Eleven users upload yesterday; user i has 100000 + i steps and 1000000 + i * 1000
		// metres, so J5W10 leads with 1010000 m.
		for (int i = 0; i < 11; i++)
			upload(user("J5W" + i, "健将" + i), LocalDate.now().minusDays(1), 100000 + i, 1000000 + i * 1000, 3600, 3000);
		assertTrue(server.dispatch("guid=" + me + "&method=3133&sUID=J5W3&sKHBZ=").optBoolean("Result"));

		Activity rank = Screens.open(new Intent(RuntimeEnvironment.getApplication(), WalkRankAty.class).putExtra("GPID", 0));
		ListView site = (ListView) rank.findViewById(R.id.lvWalkRank);
		TestBackend.await(() -> site.getCount() == 10);
		assertEquals("健将10", ((TextView) row(site, 0).findViewById(R.id.txtItemKHNC)).getText().toString());
		// Distances show in kilometres with one decimal: 1010000 m is 1010.0, and the own 700 m is
		// 0.7.
		assertEquals("1010.0", ((TextView) row(site, 0).findViewById(R.id.txtItemPMSJ)).getText().toString());
		assertEquals(View.VISIBLE, rank.findViewById(R.id.lineme).getVisibility());
		// Eleven users walked further, so the own rank lies past the first page and is shown in
		// the pinned lineme row.
		assertTrue(Integer.parseInt(text(rank, R.id.txtRank)) > 11);
		assertEquals("0.7", text(rank, R.id.txtPMSJ));
		// the next page, which holds my rank, keeps my row pinned
		Screens.drag(rank.findViewById(R.id.TaskHistoryRefreshView), 300, 20);
		// More than ten rows means the second page arrived.
		TestBackend.await(() -> site.getCount() > 10);
		assertEquals(View.VISIBLE, rank.findViewById(R.id.lineme).getVisibility());

		// friends: the followed user and me, by steps
		rank.findViewById(R.id.lineRight).performClick();
		Screens.run(100);
		// The range choice sits in a popup window, reached through the application's latest popup.
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.txtRangeType1).performClick();
		ListView friends = (ListView) rank.findViewById(R.id.lvFriendRank);
		TestBackend.await(() -> friends.getCount() == 2 && friends.isShown());
		rank.findViewById(R.id.lineLeft).performClick();
		Screens.run(100);
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.txtRankType1).performClick();
		// Waits for the newest 3124 request to carry iTJXM=1, since earlier requests for the other
		// type are recorded too.
		TestBackend.await(() -> "1".equals(calls("3124").get(calls("3124").size() - 1).get("iTJXM")) && friends.getCount() == 2);
		assertEquals("true", calls("3124").get(calls("3124").size() - 1).get("bOnlyGZKH"));
		// J5W3's 100003 steps, 100000 + 3, rank above the own 1000.
		assertEquals("100003", ((TextView) row(friends, 0).findViewById(R.id.txtItemPMSJ)).getText().toString());
		assertEquals(rank.getString(R.string.Step), text(rank, R.id.txtUnit));
		while (Screens.nextStarted() != null) {
		}
		friends.performItemClick(row(friends, 0), 0, 0);
		assertEquals("J5W3", Screens.nextStarted().getStringExtra("UID"));

		// a circle I joined: its members only
		assertTrue(server.dispatch("guid=" + me + "&method=3228&iGPID=1").optBoolean("Value"));
		// Circle 1 was joined just above through method 3228; tearDown takes the J5 members out
		// again.
		Activity circle = Screens.open(new Intent(RuntimeEnvironment.getApplication(), WalkRankAty.class).putExtra("GPID", 1));
		ListView members = (ListView) circle.findViewById(R.id.lvFriendRank);
		int count;
		synchronized (server.store) {
			// The expected row count comes from the store, since the circle can hold members this
			// test did not add.
			count = CircleMethods.circle(server.store, 1).getJSONArray("members").length();
		}
		TestBackend.await(() -> members.getCount() == count);
		assertEquals(circle.getString(R.string.CircleRank), text(circle, R.id.txtTitle));
		assertEquals("1", calls("3124").get(calls("3124").size() - 1).get("iGPID"));
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < count; i++)
			names.add(((TextView) row(members, i).findViewById(R.id.txtItemKHNC)).getText().toString());
		assertTrue(names.contains("小明"));
		// J5W3 is followed but not in the circle, so it must not appear.
		assertFalse(names.contains("健将3"));
	}
}
