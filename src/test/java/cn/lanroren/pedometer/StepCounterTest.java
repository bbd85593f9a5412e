/*
 * Tests the step-counting service end to end under Robolectric. A fake accelerometer feeds a
 * synthetic walking signal to NotifyService. A listener registered through the service's AIDL
 * binder collects the totals it pushes, and the last total must match both the DataManager store
 * and what PedometerClient reads back. A second test checks that DataManager refuses a smaller
 * total for a day already saved. DataManager holds its instance and database in static fields, so
 * setUp clears them before each test.
 */
package cn.lanroren.pedometer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import cn.lanroren.gsjk.walk.PedometerClient;
import cn.lanroren.pedometer.aidl.OnStatusChangeListener;
import cn.lanroren.pedometer.aidl.Pedometer;

@RunWith(RobolectricTestRunner.class)
public class StepCounterTest {
	private Application app;

	/** DataManager keeps its database in statics, while Robolectric gives each test a new data folder. */
	public static void resetStepStore() throws Exception {
		// Nulls both static fields, so getInstance opens a store in this test's data folder
		// instead of reusing an earlier test's.
		for (String name : new String[] { "instance", "database" }) {
			Field f = DataManager.class.getDeclaredField(name);
			f.setAccessible(true);
			f.set(null, null);
		}
	}

	@Before
	public void setUp() throws Exception {
		resetStepStore();
		app = RuntimeEnvironment.getApplication();
	}

	@Test
	public void accelerometerPeaksBecomeSavedServedAndPushedSteps() throws Exception {
		SensorManager sm = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
		Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		// Registered before the service starts, so the sensor is present from the service's first
		// lookup.
		shadowOf(sm).addSensor(accelerometer);

		PedometerClient.startStepService(app);
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(NotifyService.class.getName(), started.getComponent().getClassName());
		// Starting the service has already created the user record; its value at index 4 is 10000.
		assertEquals(10000, (int) DataManager.getInstance(app).getUser()[4]);
		ServiceController<NotifyService> service = Robolectric.buildService(NotifyService.class, started)
				.create().startCommand(0, 1);
		final List<Integer> pushed = Collections.synchronizedList(new ArrayList<Integer>());
		// The binder from onBind is wrapped as the AIDL Pedometer interface. Only type 0 values
		// are kept; the assertions below compare them with the stored step total.
		Pedometer.Stub.asInterface(service.get().onBind(started)).registerListener(new OnStatusChangeListener.Stub() {
			@Override
			public void onStatusChanged(int type, int value) {
				if (type == 0)
					pushed.add(value);
			}
		});
		try {
			// 4 s of walking, two steps a second, sampled every 50 ms; then 1 s standing still
			for (int i = 0; i < 100; i++) {
				// A 4 m/s² sine on top of 9.8 with a period of 10 samples, which is 0.5 s at 50 ms
				// each: two peaks a second for 80 samples, then a flat 9.8.
				double wave = i < 80 ? 4 * Math.sin(2 * Math.PI * i / 10) : 0;
				shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
						.setSensor(accelerometer).setValues(new float[] { 0, 0, (float) (9.8 + wave) }).build());
				// Wall-clock time and looper time both advance 50 ms per sample, so code timed by
				// either sees the same pace.
				Thread.sleep(50);
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			}
		} finally {
			// The service is destroyed even if sending fails; the idle afterwards drains what
			// destroy posted.
			service.destroy();
		}
		shadowOf(Looper.getMainLooper()).idle();

		assertFalse(pushed.isEmpty());
		// The last pushed value is the final total the service reached.
		int steps = pushed.get(pushed.size() - 1);
		assertEquals(steps, (int) DataManager.getInstance(app).getTodayData()[0]);
		assertEquals(steps, PedometerClient.getDayRecord(app, Utils.getCurrentDate()).steps);
	}

	@Test
	public void lowerTotalForTheSameDayIsNotSaved() throws Exception {
		DataManager dm = DataManager.getInstance(app);
		assertTrue(dm.addTodayData("2024-05-01", 300, 210f, 10f, 1700f, 1, 2, 3, 4, 5, 6, 7f, 8f));
		// After 300, a total of 200 for the same day returns false and leaves 300 stored.
		assertFalse(dm.addTodayData("2024-05-01", 200, 140f, 7f, 1700f, 1, 2, 3, 4, 5, 6, 7f, 8f));
		assertEquals(300, (int) dm.getHistoryData("2024-05-01")[0]);
	}
}
