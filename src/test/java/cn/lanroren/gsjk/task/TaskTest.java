/*
 * Drives the task screens through TestBackend: the list starts a task's web page for a result, the
 * test feeds that page a completion link and hands its result back to the list, then it opens the
 * history. Whether the list reloads is judged by counting the backend's recorded calls for method
 * 3151 around each delivered result.
 */
package cn.lanroren.gsjk.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import backend.TestBackend;
import cn.lanroren.gsjk.R;
import cn.lanroren.gsjk.Screens;
import cn.lanroren.gsjk.web.WebViewAty;

/** Health tasks: the list, a task's page, the reload it asks for, and the history. */
@RunWith(RobolectricTestRunner.class)
public class TaskTest {

	@Test
	public void aTaskPageThatCompletesReloadsTheListAndHistoryOpensFinishedTasks() throws Exception {
		TestBackend.get();
		String guid = Screens.session("10001");
		Activity tasks = Screens.open(TaskAty.class);
		ListView list = (ListView) tasks.findViewById(R.id.lvTask);
		// The rows come from the backend, so the test waits until both are there before touching
		// them.
		TestBackend.await(() -> list.getCount() == 2);
		// Gives the list time to lay out its rows, since getChildAt only returns views that are
		// attached.
		Screens.run(100);
		assertEquals("连续三天每天走满一万步", ((TextView) list.getChildAt(0).findViewById(R.id.txtRWMC)).getText().toString());

		// Empties the queue of started intents so later checks see only what the click starts.
		while (Screens.nextStarted() != null) {
		}
		list.performItemClick(list.getChildAt(0), 0, 0);
		Intent open = shadowOf(tasks).getNextStartedActivityForResult().intent;
		assertEquals(WebViewAty.class.getName(), open.getComponent().getClassName());
		// The page path and its RWID=1&RWZT=1 parameters travel URL-encoded inside the url extra;
		// the whole url doubles as the failure message.
		assertTrue(open.getStringExtra("url"), open.getStringExtra("url").endsWith("guid=" + guid + "&url=~/MT/Task/TaskSport.aspx&param=RWID%3D1%26RWZT%3D1"));

		// the page says the task is complete: OK closes it with IsRefresh=1 and the list reloads
		Activity page = Screens.open(open);
		WebView web = (WebView) page.findViewById(R.id.webMain);
		// The page's WebViewClient handles the sfmt link, and the decoded desc parameter becomes
		// the dialog message checked next.
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "sfmt://task?cmd=complete&desc=%E4%BB%BB%E5%8A%A1%E5%AE%8C%E6%88%90");
		AlertDialog done = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("任务完成", shadowOf(done).getMessage());
		done.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Screens.run(100);
		assertTrue(page.isFinishing());
		// Counted before the result is delivered, so the await below sees exactly one new list
		// request.
		int before = TestBackend.calls("3151").size();
		shadowOf(tasks).receiveResult(open, shadowOf(page).getResultCode(), shadowOf(page).getResultIntent());
		TestBackend.await(() -> TestBackend.calls("3151").size() == before + 1 && list.getCount() == 2);

		// the page left without a result (back, or exit): no reload
		shadowOf(tasks).receiveResult(open, Activity.RESULT_CANCELED, null);
		// Leaves time for any reload to be sent before checking that the count has not moved.
		Screens.run(500);
		assertEquals(before + 1, TestBackend.calls("3151").size());

		tasks.findViewById(R.id.imgOpe).performClick();
		Activity history = Screens.follow();
		assertTrue(history instanceof TaskHistoryAty);
		TestBackend.await(() -> ((TextView) history.findViewById(R.id.txtTitle)).getText().toString().endsWith("（2）"));
		ListView done2 = (ListView) history.findViewById(R.id.lvTaskHistory);
		Screens.run(100);
		// Position 1 is the second finished task, whose url names a different page with RWID=12
		// and RWZT=2.
		done2.performItemClick(done2.getChildAt(1), 1, 0);
		Intent past = Screens.nextStarted();
		assertEquals(WebViewAty.class.getName(), past.getComponent().getClassName());
		assertTrue(past.getStringExtra("url").endsWith("&url=~/MT/Task/TaskSurvey.aspx&param=RWID%3D12%26RWZT%3D2"));
	}
}
