/*
 * Checks the weekly report screen against data uploaded to the test backend. Last week gets seven
 * equal days and today one larger day. The screen then opens on the current week, is moved by its
 * date picker to a year-old week with no data and then to last week, shares an image, and is
 * opened again with a dtTime extra, as a message would open it. Each change is awaited on the
 * shown totals, because the report arrives asynchronously. lastWeekShown holds the figures and
 * star drawables the seven 7300-step days must produce.
 */
package cn.lanroren.gsjk.walk;

import static cn.lanroren.gsjk.Screens.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import java.time.DayOfWeek;
import java.time.LocalDate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import backend.BackendServer;
import backend.TestBackend;
import cn.lanroren.base.view.wheel.WheelView;
import cn.lanroren.gsjk.R;
import cn.lanroren.gsjk.Screens;

/** Job 7: the weekly report (3141) with its stars. */
@RunWith(RobolectricTestRunner.class)
public class WalkWeeklyTest {

	@Test
	public void thisWeekThenAPickedWeekWithStarsAndAMessagesWeek() throws Exception {
		BackendServer server = WalkTests.session();
		// Monday of the current week moved back seven days, so all seven uploads fall in the whole
		// previous week on any day the test runs.
		LocalDate today = LocalDate.now(), lastMonday = today.with(DayOfWeek.MONDAY).minusWeeks(1);
		for (int i = 0; i < 7; i++)
			WalkTests.upload(server, lastMonday.plusDays(i), 7300, 2400, 1200, 0);
		// Today's 12000 steps are this week's only data, so this week totals 12000 with one target
		// day, while last week's 7300-step days reach none.
		WalkTests.upload(server, today, 12000, 3600, 1800, 0);

		Activity weekly = Screens.open(WalkWeekyAty.class);
		TestBackend.await(() -> text(weekly, R.id.txtTotalSteps).equals("12000"));
		assertEquals("1", text(weekly, R.id.txtTargetDays));
		// The report title begins with the month of this week's Monday followed by 月.
		assertTrue(text(weekly, R.id.txtBGMC).startsWith(today.with(DayOfWeek.MONDAY).getMonthValue() + "月"));
		assertEquals("@健走达人，您好！", text(weekly, R.id.txtNickName));
		TestBackend.await(() -> ((ImageView) weekly.findViewById(R.id.imgPhoto)).getDrawable() instanceof BitmapDrawable);

		// a picked date a year back has no report: the message, and the report stays
		pick(weekly, today.minusYears(1));
		Screens.run(100);
		// the progress dialog is an AlertDialog too: wait for the message
		TestBackend.await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
				&& String.valueOf(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage()).endsWith("这一周没有运动数据"));
		// A week without data leaves the earlier report on screen instead of clearing it.
		assertEquals("12000", text(weekly, R.id.txtTotalSteps));
		ShadowDialog.getLatestDialog().dismiss();

		// Any day of last week, here its Wednesday, selects the whole week: 7 × 7300 = 51100
		// steps.
		pick(weekly, lastMonday.plusDays(2));
		TestBackend.await(() -> text(weekly, R.id.txtTotalSteps).equals("51100"));
		lastWeekShown(weekly);
		weekly.findViewById(R.id.imgOpe).performClick();
		WalkTests.sharedImage();

		// opened from a weekly-report message with its date
		Activity fromMessage = Screens.open(new Intent(RuntimeEnvironment.getApplication(), WalkWeekyAty.class)
				.putExtra("dtTime", lastMonday.toString()));
		// The dtTime extra takes the place of the picker and yields the same last-week figures.
		TestBackend.await(() -> text(fromMessage, R.id.txtTotalSteps).equals("51100"));
		lastWeekShown(fromMessage);
	}

	/** Seven days of 7300 steps, 20 effective and 40 active minutes: 73 and 66 points. */
	private static void lastWeekShown(Activity weekly) {
		// Totals are a day's minutes times seven: 7 × 20 = 140 effective and 7 × 40 = 280 active.
		// The averages divide back to one day.
		assertEquals("140", text(weekly, R.id.txtTotal_EffectTime));
		assertEquals("280", text(weekly, R.id.txtTotaltime));
		assertEquals("7300", text(weekly, R.id.txtAVGSteps));
		assertEquals("20", text(weekly, R.id.txtAVGTime));
		assertEquals("0", text(weekly, R.id.txtTargetDays));
		assertEquals("73", text(weekly, R.id.txtWalk_AmountPoint));
		assertEquals("66", text(weekly, R.id.txtWalk_EffectPoint));
		// A score of 73 shows three full stars and a half, while 66 shows three full and two dark,
		// so only the first earns a half star.
		int star = R.drawable.star, half = R.drawable.halfdarkstar, dark = R.drawable.darkstar;
		assertStars(weekly, new int[] { R.id.imgWalk_Amount1, R.id.imgWalk_Amount2, R.id.imgWalk_Amount3,
				R.id.imgWalk_Amount4, R.id.imgWalk_Amount5 }, star, star, star, half, dark);
		assertStars(weekly, new int[] { R.id.imgWalk_Effect1, R.id.imgWalk_Effect2, R.id.imgWalk_Effect3,
				R.id.imgWalk_Effect4, R.id.imgWalk_Effect5 }, star, star, star, dark, dark);
	}

	private static void assertStars(Activity weekly, int[] ids, int... expected) {
		// Matches each star by the resource id its drawable was created from, in the order of ids.
		for (int i = 0; i < ids.length; i++)
			assertEquals(expected[i], shadowOf(((ImageView) weekly.findViewById(ids[i])).getDrawable()).getCreatedFromResId());
	}

	/** Opens the date picker, turns the wheels to the date and presses OK. */
	private static void pick(Activity weekly, LocalDate date) {
		weekly.findViewById(R.id.imgDate).performClick();
		Screens.run(100);
		// The wheels are found from the OK button's root view in the latest dialog. They count
		// from zero: year item 0 is 1900, and month and day items start at January and day 1.
		android.view.View picker = ShadowDialog.getLatestDialog().findViewById(R.id.btnOK).getRootView();
		((WheelView) picker.findViewById(R.id.wheelDateYear)).setCurrentItem(date.getYear() - 1900);
		((WheelView) picker.findViewById(R.id.wheelDateMonth)).setCurrentItem(date.getMonthValue() - 1);
		((WheelView) picker.findViewById(R.id.wheelDateDay)).setCurrentItem(date.getDayOfMonth() - 1);
		picker.findViewById(R.id.btnOK).performClick();
	}
}
