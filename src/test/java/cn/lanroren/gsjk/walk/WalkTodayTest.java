/*
 * Drives the walk tab end to end with a live step service. Seeded totals for today and a saved run
 * are shown, and simulated accelerometer readings must raise the step count both on screen and in
 * the pedometer store. The run radio shows the run figures, and the menu opens history, rank,
 * goals and the background choices. Background changes are checked on the panel's drawable and on
 * the saved image file, and sharing must write a picture. setUp starts each test from
 * WalkTests.session. The service is destroyed in finally, so it stops even when an assertion
 * fails.
 */
package cn.lanroren.gsjk.walk;

import static cn.lanroren.gsjk.Screens.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

import cn.lanroren.gsjk.R;
import cn.lanroren.gsjk.Screens;
import cn.lanroren.gsjk.base.Constants;
import cn.lanroren.gsjk.data.DataAccess;
import cn.lanroren.gsjk.sys.MainAty;
import cn.lanroren.gsjk.sys.MobileInfoAty;
import cn.lanroren.gsjk.sys.SetHealthGoalsAty;
import cn.lanroren.pedometer.DataManager;
import cn.lanroren.pedometer.NotifyService;

/** Job 1: the walk tab. */
@RunWith(RobolectricTestRunner.class)
public class WalkTodayTest {
	private Application app;

	@Before
	public void setUp() throws Exception {
		WalkTests.session();
		app = RuntimeEnvironment.getApplication();
	}

	@Test
	public void walkTabShowsTodayLiveStepsAndRunAndOpensItsMenu() throws Exception {
		// Today's totals are 5000 steps, 3500 m and 180, shown as 5000, 3.50 km and 180.
		DataManager.getInstance(app).addTodayData(java.time.LocalDate.now().toString(), 5000, 3500f, 180f, 1500f, 50, 600, 20, 100,
				40, 15, 120f, 60f);
		// Run times are epoch seconds; starting at midnight keeps the run inside today.
		long start = java.time.LocalDate.now().atStartOfDay(java.time.ZoneId.systemDefault()).toEpochSecond();
		int runId = (int) DataAccess.insertRecord(app, start, 0, 0, 0, 0, 0, 0, 0, "");
		// 1800 s over 5000 m shows as 5.00 km, 30:00, and 360 s a km, which is 6'0".
		DataAccess.saveSportRecord(app, runId, start, start + 1800, 1800, 5000, 0, 0, 0, 300, "");
		// the step service MainAty starts, counting from the accelerometer
		SensorManager sm = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
		// Registering an accelerometer gives the service a sensor to listen to.
		Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		shadowOf(sm).addSensor(accelerometer);
		Intent intent = new Intent(app, NotifyService.class);
		ServiceController<NotifyService> service = Robolectric.buildService(NotifyService.class, intent).create()
				.startCommand(0, 1);
		// A bindService for this component then hands back this service's binder, so the tab talks
		// to the instance driven here.
		shadowOf(app).setComponentNameAndServiceForBindService(intent.getComponent(), service.get().onBind(intent));
		try {
			Activity main = Screens.open(new Intent(app, MainAty.class).putExtra("CurIndex", 1));
			View tab = main.getFragmentManager().findFragmentById(R.id.fragment_layout).getView();
			assertEquals("5000", text(tab, R.id.txtWalkStep));
			assertEquals("180", text(tab, R.id.txtWalkTime));
			assertEquals("3.50", text(tab, R.id.txtWalkDistance));

			// Sixty readings on z swing 9.8 ± 4 with a period of ten samples, six cycles in all;
			// each is spaced 50 ms in real time and the looper is run, so time passes between
			// readings and posted updates take effect.
			for (int i = 0; i < 60; i++) {
				shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer)
						.setValues(new float[] { 0, 0, (float) (9.8 + 4 * Math.sin(2 * Math.PI * i / 10)) }).build());
				Thread.sleep(50);
				Screens.run(50);
			}
			Screens.run(200);
			int live = Integer.parseInt(text(tab, R.id.txtWalkStep));
			assertTrue(live > 5000);
			// The shown count must match the first value of today's stored data.
			assertEquals(live, (int) DataManager.getInstance(app).getTodayData()[0]);
			// the time of the last counted step shows on the device info screen
			assertTrue(text(Screens.open(MobileInfoAty.class), R.id.txtLastStepTime).startsWith(java.time.LocalDate.now().toString()));

			// the run radio shows today's run and the run button
			tab.findViewById(R.id.rb_Run).performClick();
			assertEquals("5.00", text(tab, R.id.txtRunDistance));
			assertEquals("30:00", text(tab, R.id.txtRunTime));
			assertEquals("6'0\"", text(tab, R.id.txtPace));
			tab.findViewById(R.id.imgRun).performClick();
			// imgRun starts the GPS run screen.
			assertEquals(WalkTrackForGPSAty.class.getName(), Screens.nextStarted().getComponent().getClassName());

			// the menu: history follows the radio; rank; goals
			int[] items = { R.id.linearL_Walk_history, R.id.linearL_Rank, R.id.linearL_setgoal };
			// With the run radio checked, the history item opens the run list; the walk radio
			// below switches it to the step history.
			Class<?>[] opened = { WalkTrackHistory.class, WalkTodayRankAty.class, SetHealthGoalsAty.class };
			for (int i = 0; i < items.length; i++) {
				tab.findViewById(R.id.imgOpe2).performClick();
				Screens.popup().findViewById(items[i]).performClick();
				assertEquals(opened[i].getName(), Screens.nextStarted().getComponent().getClassName());
			}
			tab.findViewById(R.id.rb_Walk).performClick();
			tab.findViewById(R.id.imgOpe2).performClick();
			Screens.popup().findViewById(R.id.linearL_Walk_history).performClick();
			assertEquals(WalkHistoryAty.class.getName(), Screens.nextStarted().getComponent().getClassName());

			// the background: from the camera, from the gallery (a pick with no data changes nothing), default
			View bg = tab.findViewById(R.id.linearL_SportBg);
			// The tab keeps its custom background at this path, and the camera result is read from
			// there.
			String saved = Constants.sdcardDir + "Image/WalkTodayBg.jpg";
			tab.findViewById(R.id.imgOpe2).performClick();
			Screens.popup().findViewById(R.id.linearL_setbg).performClick();
			Screens.popup().findViewById(R.id.btn_take_photo).performClick();
			Intent camera = Screens.nextStarted();
			assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
			// The file must exist when the result arrives, because the camera result here carries
			// no data intent.
			picture(saved);
			shadowOf(main).receiveResult(camera, Activity.RESULT_OK, null);
			Screens.run(100);
			assertTrue(bg.getBackground() instanceof BitmapDrawable);
			tab.findViewById(R.id.imgOpe2).performClick();
			Screens.popup().findViewById(R.id.linearL_setbg).performClick();
			Screens.popup().findViewById(R.id.btn_def).performClick();
			// The default choice deletes the saved file and drops the bitmap background; the
			// gallery loop relies on this, since its first round expects no file.
			assertFalse(new File(saved).exists());
			assertFalse(bg.getBackground() instanceof BitmapDrawable);
			// A pick result without data leaves the file and the background unchanged; with a file
			// Uri the image ends up at the saved path and is shown.
			for (boolean withData : new boolean[] { false, true }) {
				tab.findViewById(R.id.imgOpe2).performClick();
				Screens.popup().findViewById(R.id.linearL_setbg).performClick();
				Screens.popup().findViewById(R.id.btn_pick_photo).performClick();
				Intent pick = Screens.nextStarted();
				assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
				Uri picked = Uri.fromFile(picture(app.getCacheDir() + "/picked.png"));
				shadowOf(main).receiveResult(pick, Activity.RESULT_OK, withData ? new Intent().setData(picked) : null);
				Screens.run(100);
				assertEquals(withData, new File(saved).exists());
				assertEquals(withData, bg.getBackground() instanceof BitmapDrawable);
			}

			// share: a picture of the step panel
			tab.findViewById(R.id.imgOpe).performClick();
			assertTrue(WalkTests.sharedImage().startsWith(Constants.imageDir));
		} finally {
			service.destroy();
		}
	}

	/**
	 * Writes a blank 60×80 PNG at path, creating any missing directories, and returns the file.
	 */
	private static File picture(String path) throws Exception {
		File file = new File(path);
		file.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(file);
		Bitmap.createBitmap(60, 80, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		return file;
	}
}
