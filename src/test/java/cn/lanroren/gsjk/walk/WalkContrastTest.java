/*
 * Checks the period comparison screen that opens from the step history. Nine uploaded days are
 * charted one box per measure, first over the last seven days and then over month ranges picked
 * from two popups, and the result is finally shared as an image. Each range change is confirmed
 * through loaded, which waits for the 3126 call with the expected type and start date and for its
 * progress dialog to close. charts then reads how many charts each measure's box holds.
 */
package cn.lanroren.gsjk.walk;

import static cn.lanroren.gsjk.Screens.text;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.GridView;

import java.time.LocalDate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import backend.BackendServer;
import backend.Call;
import backend.TestBackend;
import cn.lanroren.gsjk.R;
import cn.lanroren.gsjk.Screens;

/** Job 6: comparing periods (3126), one chart per measure. */
@RunWith(RobolectricTestRunner.class)
public class WalkContrastTest {
	/**
	 * Chart boxes in a fixed order; charts reports their child counts in this order, so the sixth
	 * entry belongs to the measure uploaded as iZCHD, which is 0 on every day here.
	 */
	private static final int[] CHARTS = { R.id.lineSJBSChart, R.id.lineBXJLChart, R.id.lineRLXHChart,
			R.id.lineHDSJChart, R.id.lineYXSJChart, R.id.lineZCHDChart };

	@Test
	public void lastDaysThenMonthsChartedAndAllZeroMeasureShowsNone() throws Exception {
		BackendServer server = WalkTests.session();
		LocalDate today = LocalDate.now();
		// Days 40 and 70 lie before the seven-day range; steps rise with the day, from 1000 for
		// yesterday up to 70000.
		for (int i : new int[] { 1, 2, 3, 4, 5, 6, 7, 40, 70 })
			WalkTests.upload(server, today.minusDays(i), 1000 * i, 600, 300, 0); // no normal activity at all
		Activity history = Screens.open(WalkHistoryAty.class);
		// the history's day list comes back first: its reply closes every progress dialog, the contrast's too
		TestBackend.await(() -> ShadowDialog.getLatestDialog() != null && !ShadowDialog.getLatestDialog().isShowing());
		history.findViewById(R.id.imgOpe).performClick();
		Activity contrast = Screens.follow();
		// The first range is type 1, starting seven days back and ending yesterday; every box
		// holds one chart except the all-zero one.
		loaded(server, contrast, "iType=1, dtKSRQ=" + today.minusDays(7));
		assertEquals(today.minusDays(1).toString(), text(contrast, R.id.txtDateEnd));
		assertEquals("[1, 1, 1, 1, 1, 0]", charts(contrast));

		contrast.findViewById(R.id.lineLeft).performClick();
		Screens.popup().findViewById(R.id.txtStaticType3).performClick();
		// Type 3 starts on the first of the month two months back, which the label shows as three
		// months.
		loaded(server, contrast, "iType=3, dtKSRQ=" + today.withDayOfMonth(1).minusMonths(2));
		assertEquals("3个月", text(contrast, R.id.txtStatisDate));
		assertEquals("[1, 1, 1, 1, 1, 0]", charts(contrast));
		contrast.findViewById(R.id.lineRight).performClick();
		// Grid item 2 picks twelve months, moving the start to the first of the month eleven
		// months back.
		shadowOf((GridView) Screens.popup().findViewById(R.id.gvStaticCount)).performItemClick(2);
		loaded(server, contrast, "iType=3, dtKSRQ=" + today.withDayOfMonth(1).minusMonths(11));
		assertEquals("12个月", text(contrast, R.id.txtStatisDate));

		contrast.findViewById(R.id.imgOpe).performClick();
		WalkTests.sharedImage();
	}

	/** Waits until 3126 was asked with these parameters and its answer is shown. */
	private static void loaded(BackendServer server, Activity contrast, String params) throws Exception {
		TestBackend.await(() -> {
			synchronized (server.calls) {
				// The lock keeps the size and the last entry from the same state of the list; only
				// the latest call counts, so an older 3126 with these parameters does not end the
				// wait.
				Call last = server.calls.get(server.calls.size() - 1);
				return "3126".equals(last.get("method"))
						&& params.equals("iType=" + last.get("iType") + ", dtKSRQ=" + last.get("dtKSRQ"));
			}
		});
		TestBackend.await(() -> !ShadowDialog.getLatestDialog().isShowing());
		// The start date shown must equal the part after "dtKSRQ=", whose seven characters the
		// offset skips.
		assertEquals(params.substring(params.indexOf("dtKSRQ=") + 7), text(contrast, R.id.txtDateStart));
	}

	/** How many charts each measure's box holds. */
	private static String charts(Activity contrast) {
		StringBuilder counts = new StringBuilder();
		for (int id : CHARTS)
			counts.append(counts.length() == 0 ? "[" : ", ").append(((ViewGroup) contrast.findViewById(id)).getChildCount());
		return counts.append("]").toString();
	}
}
