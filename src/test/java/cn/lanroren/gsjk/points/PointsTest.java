/*
 * Checks the points detail screen against the backend's own data. The expected row count and
 * balance are read straight from the backend store under its lock. The screen is then opened with
 * no extras, and the test waits until both match. Next, a pull past the last page must show the
 * all-loaded toast without adding rows. Last, the rules screen opens from its link and lists three
 * rules.
 */
package cn.lanroren.gsjk.points;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import backend.AccountMethods;
import backend.BackendServer;
import backend.PointsMethods;
import backend.TestBackend;
import cn.lanroren.base.view.pulltorefresh.PullToRefreshView;
import cn.lanroren.gsjk.R;
import cn.lanroren.gsjk.Screens;

/** Points: the ledger and the balance, and the rules. */
@RunWith(RobolectricTestRunner.class)
public class PointsTest {

	@Test
	public void ledgerAndBalanceShowWithoutExtrasAndTheRulesOpen() throws Exception {
		BackendServer server = TestBackend.get();
		String guid = Screens.session("10001");
		int rows, balance;
		// The backend serves the app on another thread, so the store is read under the same
		// monitor to get a consistent ledger and balance.
		synchronized (server.store) {
			JSONObject user = AccountMethods.user(server.store, guid);
			// The first page is expected to show at most ten entries. A ledger of 4 gives rows =
			// 4; one of 15 gives rows = 10.
			rows = Math.min(10, PointsMethods.ledger(server.store, user).length());
			balance = PointsMethods.balance(server.store, user);
		}
		// opened as the menu opens it, with no "points" extra: the balance comes from 3162
		Activity points = Screens.open(PointsDetailAty.class);
		ListView list = (ListView) points.findViewById(R.id.lvPointsDetail);
		TextView remaining = (TextView) points.findViewById(R.id.txtRemainingPoints);
		TestBackend.await(() -> list.getCount() == rows && remaining.getText().toString().equals(String.valueOf(balance)));
		// This lets pending layout work run, so getChildAt below finds every row as a laid-out
		// child.
		Screens.run(100);
		TextView last = (TextView) list.getChildAt(rows - 1).findViewById(R.id.txtTradingItems);
		assertEquals("注册奖励", last.getText().toString());
		// The row shows its date in two-digit year form, so the expected text is 24-03-01.
		assertEquals("24-03-01", ((TextView) list.getChildAt(rows - 1).findViewById(R.id.txtDate)).getText().toString());

		// pulling for more past the end: the all-loaded note, the rows stay
		((PullToRefreshView.OnFooterRefreshListener) points)
				.onFooterRefresh((PullToRefreshView) points.findViewById(R.id.PointsDetailRefreshView));
		// This advances the main scheduler past the footer's delayed work before the toast is
		// polled.
		Screens.run(1100);
		TestBackend.await(() -> points.getString(R.string.AllLoad).equals(ShadowToast.getTextOfLatestToast()));
		// The count is unchanged, so the extra pull appended nothing.
		assertEquals(rows, list.getCount());

		points.findViewById(R.id.llPointRules).performClick();
		Activity rules = Screens.follow();
		assertTrue(rules instanceof PointsRuleAty);
		ListView ruleList = (ListView) rules.findViewById(R.id.lvPointsRule);
		// The rules come from the backend, so the count is polled instead of read once.
		TestBackend.await(() -> ruleList.getCount() == 3);
		Screens.run(100);
		assertTrue(texts(ruleList.getChildAt(1)).contains("累计每走满100公里可领取10积分"));
	}

	/**
	 * This joins the text of every TextView under a view, depth first, with a '|' after each
	 * child. A contains check can then find a rule's text wherever it sits in the row layout. A
	 * bare TextView returns its text with no separator; any other view that is not a group adds
	 * nothing.
	 */
	private static String texts(android.view.View v) {
		if (v instanceof TextView)
			return ((TextView) v).getText().toString();
		StringBuilder all = new StringBuilder();
		if (v instanceof android.view.ViewGroup)
			for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++)
				all.append(texts(((android.view.ViewGroup) v).getChildAt(i))).append('|');
		return all.toString();
	}
}
