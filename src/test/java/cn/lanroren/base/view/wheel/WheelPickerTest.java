/*
 * Covers two wheel widgets. The first test wires year, month and day wheels plus OK and Cancel
 * buttons through WheelPickerHelper.initDatePickerToText and shows them in a dialog with
 * LoadingDialog.showViewDialog. It then checks that dragging the month wheel refits the day
 * wheel's length, that a day index past the end settles on the last day, and that OK closes the
 * dialog and writes the date. The second test checks which position changes reach an
 * OnWheelChangedListener.
 */
package cn.lanroren.base.view.wheel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import cn.lanroren.base.R;
import cn.lanroren.base.view.dialog.LoadingDialog;

@RunWith(RobolectricTestRunner.class)
public class WheelPickerTest {

	/**
	 * Each event is recycled after dispatch because obtain takes it from a shared pool; x is
	 * fixed, since only y matters to a vertical wheel.
	 */
	private static void touch(WheelView wheel, int action, float y) {
		long now = SystemClock.uptimeMillis();
		MotionEvent event = MotionEvent.obtain(now, now, action, 10, y, 0);
		wheel.dispatchTouchEvent(event);
		event.recycle();
	}

	@Test
	public void datePickerDialogFollowsMonthAndWritesChosenDate() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// the screens inflate their pickers with getBaseContext()
		Context base = activity.getBaseContext();
		WheelView years = new WheelView(base);
		WheelView months = new WheelView(base);
		WheelView days = new WheelView(base);
		Button ok = new Button(base);
		Button cancel = new Button(base);
		LinearLayout picker = new LinearLayout(base);
		picker.addView(years);
		picker.addView(months);
		picker.addView(days);
		picker.addView(ok);
		picker.addView(cancel);
		TextView dateText = new TextView(activity);

		// The initial date here is 2024-01-31, as the two asserts below confirm from the wheels'
		// current items.
		WheelPickerHelper.initDatePickerToText(activity, dateText, 18, R.drawable.wheel_select_line, years, months, days,
				ok, cancel, 2024, 1, 31, 2000, 50, false);
		assertEquals("2024", years.getAdapter().getItem(years.getCurrentItem()));
		assertEquals("31", days.getAdapter().getItem(days.getCurrentItem()));

		LoadingDialog.showViewDialog(picker);
		// Idling lets the dialog actually show before it is fetched as the latest dialog.
		shadowOf(Looper.getMainLooper()).idle();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());

		// dragging the month wheel up one row picks February: the day wheel gets 29 days (2024)
		touch(months, MotionEvent.ACTION_DOWN, 100);
		// A 30-pixel move from 100 up to 70 is expected to scroll exactly one row, from January to
		// February.
		touch(months, MotionEvent.ACTION_MOVE, 70);
		touch(months, MotionEvent.ACTION_UP, 70);
		assertEquals("2", months.getAdapter().getItem(months.getCurrentItem()));
		// 2024 is a leap year, so February gets 29 entries rather than 28.
		assertEquals(29, days.getAdapter().getItemsCount());

		// Index 40 is past the 29 days; the assertion expects the wheel to settle on the last day,
		// "29".
		days.setCurrentItem(40);
		assertEquals("29", days.getAdapter().getItem(days.getCurrentItem()));

		ok.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(dialog.isShowing());
		// The month is written zero-padded, so February appears as "02".
		assertEquals("2024-02-29", dateText.getText().toString());
	}

	@Test
	public void changedListenerHearsEachNewPosition() {
		WheelView wheel = new WheelView(Robolectric.buildActivity(Activity.class).setup().get());
		wheel.setAdapter(new NumericWheelAdapter(0, 59));
		final StringBuilder changes = new StringBuilder();
		wheel.addChangingListener(new OnWheelChangedListener() {
			@Override
			public void onChanged(WheelView w, int oldValue, int newValue) {
				changes.append(oldValue).append('>').append(newValue).append(' ');
			}
		});
		// The first call moves from the initial 0 and records "0>5".
		wheel.setCurrentItem(5);
		// Setting the same position again adds nothing to the log.
		wheel.setCurrentItem(5);
		wheel.setCyclic(true);
		// Cyclic mode wraps 61 over the 60 items (0–59) to 61 − 60 = 1, recorded as "5>1".
		wheel.setCurrentItem(61);
		assertEquals("0>5 5>1 ", changes.toString());
		assertEquals("1", wheel.getAdapter().getItem(wheel.getCurrentItem()));
		// Asking the adapter for an index past 59 gives null, not a wrapped value.
		assertEquals(null, wheel.getAdapter().getItem(60));
	}
}
