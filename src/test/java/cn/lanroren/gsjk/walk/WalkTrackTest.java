/*
 * Drives the GPS run screen through Robolectric. With GPS off, it checks that the prompt sends the
 * user to location settings. With GPS on, it feeds simulated fixes through the shadow
 * LocationManager, pauses, resumes and stops, then checks the shown figures, the locally saved
 * record and the record the test backend received. fix stamps each location at t0 plus some
 * seconds and moves it north in 0.001° steps, so every distance and time asserted follows from its
 * arguments. confirm presses OK on each AlertDialog in the order the screen raises them.
 */
package cn.lanroren.gsjk.walk;

import static cn.lanroren.gsjk.Screens.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.location.Location;
import android.location.LocationManager;
import android.provider.Settings;

import java.util.HashMap;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import backend.BackendServer;
import backend.TestBackend;
import cn.lanroren.gsjk.R;
import cn.lanroren.gsjk.Screens;
import cn.lanroren.gsjk.data.DataAccess;

/** Job 3: recording a run by GPS. */
@RunWith(RobolectricTestRunner.class)
public class WalkTrackTest {
	/**
	 * Set before any fix is simulated; fix pushes every location through its shadow.
	 */
	private LocationManager lm;
	/**
	 * Wall-clock time taken when the run screen opens with GPS on; each fix time is an offset from
	 * it.
	 */
	private long t0;

	@Test
	public void runIsTrackedPausedSavedAndUploadedAndGpsOffAsksForSettings() throws Exception {
		BackendServer server = WalkTests.session();
		// the voice clips play for half a second each
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
		lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);

		// GPS off: the dialog leads to the location settings
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		Activity off = Screens.open(WalkTrackForGPSAty.class);
		confirm("此功能需要开启GPS并在户外使用！");
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, Screens.nextStarted().getAction());
		off.finish();

		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		Activity run = Screens.open(WalkTrackForGPSAty.class);
		// The OK button stays disabled until a first fix arrives. fix(0, -1) supplies it; that fix
		// comes before OK and is not among the six saved points.
		assertFalse(run.findViewById(R.id.btnRunOK).isEnabled());
		t0 = System.currentTimeMillis();
		fix(0, -1);
		assertTrue(run.findViewById(R.id.btnRunOK).isEnabled());
		run.findViewById(R.id.btnRunOK).performClick();
		// Advances the main looper 4.5 s after OK, so what OK scheduled has played out before the
		// first counted fix.
		Screens.run(4500);
		fix(5, 0); // the run's first point
		fix(65, 2); // 221.77 m in 60 s
		run.findViewById(R.id.btnPause).performClick();
		fix(125, 3); // paused: kept, not counted
		run.findViewById(R.id.btnStart).performClick();
		fix(185, 4); // the first point after continuing
		fix(215.9, 5);
		fix(245, 6); // 221.77 m in 60 s, 443.54 m in all
		// Only the two moving minutes count. 0.001° of latitude is about 110.9 m, so two steps
		// twice give 443.54 m, shown cut to 0.443 km. 120 s over 0.44354 km is about 270.5 s per
		// km, shown as 4'30".
		assertEquals("0.443", text(run, R.id.txtDistance));
		assertEquals("4'30\"", text(run, R.id.txtPace));
		assertEquals("29.6", text(run, R.id.txtConsume));
		// The six stored points, the paused one included, joined pair by pair give five polylines.
		assertEquals(5, WalkTests.overlays(run).split("PolylineOptions").length - 1);

		run.findViewById(R.id.btnStop).performClick();
		confirm("确定结束本次运动？");
		confirm("本地数据保存成功！是否同步云端？");
		TestBackend.await(() -> "上传成功！".equals(ShadowToast.getTextOfLatestToast()));

		HashMap<String, String> saved = DataAccess.getSportRecord(0, run);
		assertEquals("443", saved.get("distance"));
		// Duration adds 5–65 s and 185–245 s and leaves the pause out.
		assertEquals("120", saved.get("duration"));
		// All six fixes after OK are kept, including the one taken while paused.
		assertEquals(6, DataAccess.getLocationList(Integer.parseInt(saved.get("id")), run).size());
		// The backend store is also touched from the server thread, so reads lock on it.
		synchronized (server.store) {
			JSONObject uploaded = server.store.seed.getJSONArray("users").getJSONObject(0).getJSONArray("runs")
					.getJSONObject(0);
			assertEquals("443", uploaded.getString("YDJL"));
			assertEquals("120", uploaded.getString("YDSJ"));
			assertEquals(6, uploaded.getString("DATA").split(";").length);
			assertTrue(uploaded.getString("DATA").startsWith("3,"));
		}
	}

	/** A GPS fix s seconds after the start, n × 0.001° north of the start. */
	private void fix(double s, int n) {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(32.0 + n * 0.001);
		location.setLongitude(118.78);
		location.setAltitude(10);
		// Offsets are seconds with fractions, as in fix(215.9, 5); the cast drops anything below a
		// millisecond.
		location.setTime(t0 + (long) (s * 1000));
		shadowOf(lm).simulateLocation(location);
		// Gives the screen's location listener a turn on the looper before the next call.
		Screens.run(10);
	}

	/** Presses OK on the dialog with that message. */
	private static void confirm(String message) {
		// Lets the dialog appear before reading it; the run after the click lets the next step
		// start.
		Screens.run(100);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(message, shadowOf(dialog).getMessage().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Screens.run(100);
	}
}
