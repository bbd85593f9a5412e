/*
 * Checks the step history screen's three pages against twelve uploaded days. The day page shows
 * the newest ten rows and switches its figures from steps to minutes on a header tap. A header
 * pull loads the remaining two rows and then reports that nothing is left, and a footer pull
 * reloads the first page. The week and month pages must each show one row per distinct week and
 * month touched, and their steps must sum to all uploaded steps. Their page views come from pages,
 * which reads the activity's private list.
 */
package cn.lanroren.gsjk.walk;

import static cn.lanroren.gsjk.Screens.text;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import backend.BackendServer;
import backend.TestBackend;
import cn.lanroren.gsjk.R;
import cn.lanroren.gsjk.Screens;

/** Job 5: step statistics by day, week and month (3125, 3123). */
@RunWith(RobolectricTestRunner.class)
public class WalkHistoryTest {

	@Test
	public void uploadedDaysByDayPagedThenByWeekAndMonth() throws Exception {
		BackendServer server = WalkTests.session();
		// Distinct Mondays and first days of the month give the row counts the week and month
		// pages must reach; they depend on today's date, so they are computed rather than fixed.
		Set<LocalDate> weeks = new HashSet<LocalDate>(), months = new HashSet<LocalDate>();
		for (int i = 1; i <= 12; i++) {
			LocalDate day = LocalDate.now().minusDays(i);
			// Day i back gets 1000·i steps, 600·i active and 300·i effective seconds; over twelve
			// days the steps total 1000 × 78 = 78000.
			WalkTests.upload(server, day, 1000 * i, 600 * i, 300 * i, 0);
			weeks.add(day.with(DayOfWeek.MONDAY));
			months.add(day.withDayOfMonth(1));
		}
		Activity history = Screens.open(WalkHistoryAty.class);
		View dayPage = pages(history)[0];
		ListView days = (ListView) dayPage.findViewById(R.id.lvDayWalk);
		// The first page holds ten of the twelve days.
		TestBackend.await(() -> days.getAdapter() != null && days.getAdapter().getCount() == 10);
		View newest = days.getAdapter().getView(0, null, days);
		// The row for yesterday drops the two leading year digits from the date; 1000 steps give
		// 0.7 from 700 m and 40 from 0.04 kcal a step.
		assertEquals(LocalDate.now().minusDays(1).toString().substring(2), text(newest, R.id.txtTJRQ));
		assertEquals("1000", text(newest, R.id.txtSJBS));
		assertEquals("0.7", text(newest, R.id.txtBXJL));
		assertEquals("40", text(newest, R.id.txtRLXH));

		// the header switches to the activity and effective minutes
		history.findViewById(R.id.lineWalkHistoryHeader).performClick();
		newest = days.getAdapter().getView(0, null, days);
		assertEquals(View.GONE, newest.findViewById(R.id.LinelSJBS).getVisibility());
		// 600 and 300 seconds show as 10 and 5 minutes.
		assertEquals("10", text(newest, R.id.txtHDSJ));
		assertEquals("5", text(newest, R.id.txtYXSJ));

		// pulling the header loads the next page; past the end: all loaded, the list stays
		Screens.drag(dayPage.findViewById(R.id.refreshViewDay), 50, 350);
		TestBackend.await(() -> days.getAdapter().getCount() == 12);
		// Row 11 is the oldest day, 12 back, whose 7200 active seconds are 120 minutes.
		assertEquals("120", text(days.getAdapter().getView(11, null, days), R.id.txtHDSJ));
		Screens.drag(dayPage.findViewById(R.id.refreshViewDay), 50, 350);
		TestBackend.await(() -> "已全部加载".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(12, days.getAdapter().getCount());
		// pulling the footer reloads the first page
		Screens.pullUp(days);
		TestBackend.await(() -> days.getAdapter().getCount() == 10);

		int[] tabs = { R.id.txtWeek, R.id.txtMonth };
		int[] counts = { weeks.size(), months.size() };
		for (int t = 0; t < 2; t++) {
			history.findViewById(tabs[t]).performClick();
			ListView list = (ListView) pages(history)[t + 1].findViewById(R.id.lvDayWalk);
			int count = counts[t];
			TestBackend.await(() -> list.getAdapter() != null && list.getAdapter().getCount() == count);
			int steps = 0;
			for (int i = 0; i < count; i++)
				steps += Integer.parseInt(text(list.getAdapter().getView(i, null, list), R.id.txtSJBS));
			// Weeks and months regroup the same days, so each page's steps add up to the full
			// 78000.
			assertEquals(78000, steps);
		}
	}

	/** The three pages: day, week, month. */
	private static View[] pages(Activity history) throws Exception {
		// pageViews is private, so reflection reads it; the caller indexes it as day, week, month.
		java.lang.reflect.Field f = WalkHistoryAty.class.getDeclaredField("pageViews");
		f.setAccessible(true);
		return ((java.util.List<?>) f.get(history)).toArray(new View[0]);
	}
}
