package cn.lanroren.gsjk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;

import java.time.Duration;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import cn.lanroren.pedometer.NotifyService;

/** Opens the screens as Android would: a started activity's intent is resolved and the activity created. */
public class Screens {

	/** Creates, starts and resumes the activity of the intent (explicit, or resolved by its action). */
	public static Activity open(Intent intent) throws Exception {
		ComponentName component = intent.getComponent();
		if (component == null) {
			ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
			component = new ComponentName(info.activityInfo.packageName, info.activityInfo.name);
		}
		Class<? extends Activity> cls = Class.forName(component.getClassName()).asSubclass(Activity.class);
		return Robolectric.buildActivity(cls, intent).setup().get();
	}

	public static Activity open(Class<? extends Activity> cls) throws Exception {
		return open(new Intent(RuntimeEnvironment.getApplication(), cls));
	}

	/** Lets the walk tab bind the step service as Android would (Robolectric binds nothing by itself). */
	public static void bindStepService() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), NotifyService.class);
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
				intent.getComponent(), Robolectric.buildService(NotifyService.class, intent).create().get().onBind(intent));
	}

	/** Runs the main looper with its delayed posts for the given time. */
	public static void run(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/** The next activity the app started, or null. */
	public static Intent nextStarted() {
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	/** Runs the looper until the app starts an activity, and opens it. */
	public static Activity follow() throws Exception {
		for (int i = 0; i < 300; i++) {
			Intent next = nextStarted();
			if (next != null)
				return open(next);
			run(100);
			Thread.sleep(10);
		}
		throw new AssertionError("no activity started");
	}
}
