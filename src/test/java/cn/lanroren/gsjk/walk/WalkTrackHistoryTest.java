/*
 * Checks the list of saved runs and the map screen for one run. An empty store shows the no-data
 * text. Two runs written by save then appear newest first, and each opens the map with its id,
 * start time, figures and overlays. A run of one track point draws a dot instead of a line and
 * shows a pace of 0".
 */
package cn.lanroren.gsjk.walk;

import static cn.lanroren.gsjk.Screens.text;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import cn.lanroren.base.util.DateUtils;
import cn.lanroren.gsjk.R;
import cn.lanroren.gsjk.Screens;
import cn.lanroren.gsjk.data.DataAccess;

/** Job 4: the saved runs, and one run on the map. */
@RunWith(RobolectricTestRunner.class)
public class WalkTrackHistoryTest {

	@Test
	public void runsListAndOpenOnTheMapWithLineMarkersAndFigures() throws Exception {
		WalkTests.session();
		Application app = RuntimeEnvironment.getApplication();
		Activity history = Screens.open(WalkTrackHistory.class);
		assertEquals(View.VISIBLE, history.findViewById(R.id.txtNoData).getVisibility());
		history.finish();

		// Seconds, two hours ago; the short run starts an hour later, so it lists first.
		long start = System.currentTimeMillis() / 1000 - 7200;
		int run = save(app, start, 1800, 5000, 3);
		int shortRun = save(app, start + 3600, 10, 0, 1); // one fix only: a dot, no pace
		history = Screens.open(WalkTrackHistory.class);
		ListView list = (ListView) history.findViewById(R.id.lvWalkTrackHistory);
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("0.00", text(list.getAdapter().getView(0, null, list), R.id.txtDistance));
		assertEquals("5.00", text(list.getAdapter().getView(1, null, list), R.id.txtDistance));
		// 1800 s over 5000 m is 360 s a km.
		assertEquals("6'0\"", text(list.getAdapter().getView(1, null, list), R.id.txtPace));

		shadowOf(list).performItemClick(1);
		Activity map = Screens.follow();
		assertEquals(run, map.getIntent().getIntExtra("workoutid", 0));
		// The title is the start time to the minute.
		assertEquals(DateUtils.formatTimestamp((int) start, "yyyy-MM-dd HH:mm"), text(map, R.id.txtTitle));
		assertEquals("5.00", text(map, R.id.txtDistance));
		assertEquals("30:00", text(map, R.id.txtTime));
		assertEquals("6'0\"", text(map, R.id.txtPace));
		// The track line lies between two markers.
		assertEquals("[MarkerOptions, PolylineOptions, MarkerOptions]", WalkTests.overlays(map));
		map.findViewById(R.id.imgOpe).performClick();
		WalkTests.sharedImage();

		shadowOf(list).performItemClick(0);
		map = Screens.follow();
		assertEquals(shortRun, map.getIntent().getIntExtra("workoutid", 0));
		assertEquals("[MarkerOptions, DotOptions, MarkerOptions]", WalkTests.overlays(map));
		assertEquals("0\"", text(map, R.id.txtPace));
	}

	/** A run as the run screen saves it: the record and its track points northwards. */
	private static int save(Application app, long start, int duration, int distance, int points) {
		int id = (int) DataAccess.insertRecord(app, start, 0, 0, 0, 0, 0, 0, 0, "");
		// Each point lies 0.01° north of the last and one minute later.
		for (int i = 0; i < points; i++)
			DataAccess.saveTrack(app, id, 32.0 + i * 0.01, 118.78, start + i * 60, 0, 10, 3);
		// The record's figures are saved after its track points.
		DataAccess.saveSportRecord(app, id, start, start + duration, duration, distance, 0, 0, 0, 300, "");
		return id;
	}
}
