/*
 * Builds a PullToRefreshView in code around a 400-pixel list and records header and footer
 * listener calls into a string. Synthetic drags then check four things. An 80-pixel upward drag
 * fires nothing, while 300-pixel pulls fire the header (down) or the footer (up) and switch to the
 * refreshing label. A second pull during a refresh is ignored. Calling the matching complete
 * method restores the pull label and lets the next pull fire again.
 */
package cn.lanroren.base.view.pulltorefresh;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import cn.lanroren.base.R;

@RunWith(RobolectricTestRunner.class)
public class PullToRefreshViewTest {

	/** A finger drag from fromY to toY in ten steps. */
	private static void drag(View view, float fromY, float toY) {
		// All events share one timestamp, so only the y positions vary.
		long now = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 50, fromY, 0));
		for (int i = 1; i <= 10; i++) {
			// Step i moves i/10 of the way; for 50 to 350 the moves land at 80, 110, … 350.
			view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 50, fromY + (toY - fromY) * i / 10, 0));
		}
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 50, toY, 0));
		// Idling runs whatever the release posted to the main looper before the assertions read
		// the listeners and labels.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void pullingHeaderAndFooterCallsListenersUntilComplete() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// as inflated from a screen's layout: the list inside, then the footer is added
		final PullToRefreshView refreshView = new PullToRefreshView(activity);
		refreshView.addView(new ListView(activity), new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 400));
		// Called directly because the view was built in code and not inflated; it runs only after
		// the list is added, as inflation would order it.
		refreshView.onFinishInflate();
		activity.setContentView(refreshView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 400));
		// Lets the first layout pass run so the header and footer are measured before any drag.
		shadowOf(Looper.getMainLooper()).idle();
		final StringBuilder calls = new StringBuilder();
		refreshView.setOnHeaderRefreshListener(new PullToRefreshView.OnHeaderRefreshListener() {
			@Override
			public void onHeaderRefresh(PullToRefreshView view) {
				calls.append("header ");
			}
		});
		refreshView.setOnFooterRefreshListener(new PullToRefreshView.OnFooterRefreshListener() {
			@Override
			public void onFooterRefresh(PullToRefreshView view) {
				calls.append("footer ");
			}
		});
		TextView headerText = (TextView) refreshView.findViewById(R.id.pull_to_refresh_text);
		TextView footerText = (TextView) refreshView.findViewById(R.id.pull_to_load_text);

		// Moves up by only 80 pixels, which is expected to trigger neither listener.
		drag(refreshView, 100, 20);
		assertEquals("", calls.toString());
		drag(refreshView, 50, 350);
		assertEquals("header ", calls.toString());
		assertEquals(activity.getString(R.string.pull_to_refresh_refreshing_label), headerText.getText().toString());
		// no second refresh while one runs
		drag(refreshView, 50, 350);
		assertEquals("header ", calls.toString());

		// Completing the header refresh is what allows the later header pull to fire; without it
		// the pull at the end would be ignored like the one above.
		refreshView.onHeaderRefreshComplete();
		assertEquals(activity.getString(R.string.pull_to_refresh_pull_label), headerText.getText().toString());

		// An upward pull of 300 pixels starting from the bottom area fires the footer listener
		// instead.
		drag(refreshView, 350, 50);
		assertEquals("header footer ", calls.toString());
		assertEquals(activity.getString(R.string.pull_to_refresh_footer_refreshing_label), footerText.getText().toString());
		refreshView.onFooterRefreshComplete();
		assertEquals(activity.getString(R.string.pull_to_refresh_footer_pull_label), footerText.getText().toString());

		drag(refreshView, 50, 350);
		assertEquals("header footer header ", calls.toString());
	}
}
