/*
 * Checks that opening the walk tab uploads counted steps through 3122. It sends yesterday's totals
 * with its per-period detail and today's totals, then sends today again only once the count has
 * grown by enough steps. Step data is seeded into the pedometer store beforehand and the step
 * service is bound. Progress is read from the LastStep and synchto preferences, and uploads counts
 * this session's 3122 calls on the backend.
 */
package cn.lanroren.gsjk.walk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;

import java.time.LocalDate;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import backend.BackendServer;
import backend.TestBackend;
import backend.WalkMethods;
import cn.lanroren.gsjk.Screens;
import cn.lanroren.gsjk.sys.MainAty;
import cn.lanroren.pedometer.DataManager;

/** Job 2: the walk tab uploads the counted steps (3122). */
@RunWith(RobolectricTestRunner.class)
public class WalkSyncTest {

	@Test
	public void todayAfter200MoreStepsAndPastDaysWithMinutesOnce() throws Exception {
		BackendServer server = WalkTests.session();
		Application app = RuntimeEnvironment.getApplication();
		SharedPreferences prefs = app.getSharedPreferences("CLAnyHealth", 0);
		String today = LocalDate.now().toString(), yesterday = LocalDate.now().minusDays(1).toString();
		DataManager dm = DataManager.getInstance(app);
		// Yesterday has 8000 steps and 5600 m, which are expected back unchanged as SJBS and BXJL.
		dm.addTodayData(yesterday, 8000, 5600f, 300f, 1500f, 90, 500, 30, 100, 60, 20, 200f, 100f);
		// The type-1 entries at minutes 480 and 600 become start times 28800 and 36000 seconds
		// with 120 and 100 steps; the type-2 entry between them appears in neither list.
		dm.addTodaySpecificData(yesterday, 1, 480, 481, 120, 84f, 5f);
		dm.addTodaySpecificData(yesterday, 2, 481, 482, 0, 0f, 1f);
		dm.addTodaySpecificData(yesterday, 1, 600, 601, 100, 70f, 4f);
		// Today has totals but no period entries, so its upload carries no KSSJ_.
		dm.addTodayData(today, 3000, 2100f, 120f, 1500f, 40, 300, 15, 60, 25, 10, 80f, 40f);

		Screens.bindStepService();
		ActivityController<MainAty> main = Robolectric.buildActivity(MainAty.class,
				new Intent(app, MainAty.class).putExtra("CurIndex", 1)).setup();
		// LastStep holds today's last sent count and synchto the last past day sent; both must
		// reach these values before the calls are counted.
		TestBackend.await(() -> prefs.getInt("LastStep", 0) == 3000 && yesterday.equals(prefs.getString("synchto", "")));
		// One upload for yesterday and one for today.
		assertEquals(2, uploads(server));
		JSONObject day;
		synchronized (server.store) {
			day = WalkMethods.steps(server.store, WalkTests.UID, yesterday);
			assertEquals(8000, day.getInt("SJBS"));
			assertEquals(5600, day.getInt("BXJL"));
			assertEquals(3600, day.getInt("YXSJ"));
			assertEquals("28800,36000", day.getString("KSSJ_"));
			assertEquals("120,100", day.getString("SJBS_"));
			assertEquals(3000, WalkMethods.steps(server.store, WalkTests.UID, today).getInt("SJBS"));
			assertFalse(WalkMethods.steps(server.store, WalkTests.UID, today).has("KSSJ_"));
		}

		// 150 more steps: nothing is sent; 200 more: today again; yesterday is not sent twice
		dm.addTodayData(today, 3150, 2200f, 126f, 1500f, 41, 300, 15, 60, 26, 10, 82f, 40f);
		main.pause().resume();
		// Runs the looper, gives other threads real time, then runs the looper again, so an upload
		// started by the resume would have been counted.
		Screens.run(500);
		Thread.sleep(500);
		Screens.run(500);
		// 3150 is only 150 above the last sent 3000, too few to send.
		assertEquals(2, uploads(server));
		dm.addTodayData(today, 3200, 2240f, 128f, 1500f, 42, 300, 15, 60, 27, 10, 84f, 40f);
		main.pause().resume();
		TestBackend.await(() -> prefs.getInt("LastStep", 0) == 3200);
		// 3200 is 200 above 3000, so today goes once more; the count grows by exactly one, so
		// yesterday was not resent.
		assertEquals(3, uploads(server));
		synchronized (server.store) {
			assertEquals(3200, WalkMethods.steps(server.store, WalkTests.UID, today).getInt("SJBS"));
			// No local data existed for two days back, so nothing was stored for it.
			assertNull(WalkMethods.steps(server.store, WalkTests.UID, LocalDate.now().minusDays(2).toString()));
		}
	}

	/** This session's 3122 calls. */
	private static int uploads(BackendServer server) {
		String guid = RuntimeEnvironment.getApplication().getSharedPreferences("CLAnyHealth", 0).getString("guid", "");
		// Only calls carrying the current session's guid are counted.
		return (int) TestBackend.calls("3122").stream().filter(c -> guid.equals(c.getGuid())).count();
	}
}
