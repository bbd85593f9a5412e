package cn.lanroren.gsjk;

import static org.robolectric.Shadows.shadowOf;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.time.Duration;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import backend.FriendMethods;
import backend.TestBackend;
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

	/** Drops the activities started so far. */
	public static void forgetStarted() {
		while (nextStarted() != null) {
		}
	}

	/** Clicks the view and returns the activity the app started at once, or null. */
	public static Intent clicked(Activity screen, int id) {
		forgetStarted();
		screen.findViewById(id).performClick();
		return nextStarted();
	}

	/** Runs the looper until the app starts an activity, and returns its intent without opening it. */
	public static Intent awaitStarted() throws InterruptedException {
		Intent[] next = new Intent[1];
		TestBackend.await(() -> (next[0] = nextStarted()) != null);
		return next[0];
	}

	/** Signs the user in on the app, as a login leaves the prefs (guid, exptime, nickname); returns the guid. */
	public static String session(String uid) throws Exception {
		String guid = TestBackend.login(uid);
		RuntimeEnvironment.getApplication().getSharedPreferences("CLAnyHealth", 0).edit().putString("guid", guid)
				.putLong("exptime", System.currentTimeMillis() + 3600000)
				.putString("nickname", FriendMethods.byUid(TestBackend.get().store, uid).getString("nickname")).commit();
		return guid;
	}

	public static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	public static String text(Activity activity, int id) {
		return text(activity.getWindow().getDecorView(), id);
	}

	/** The content of the popup shown last. */
	public static View popup() {
		run(100);
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(popup.isShowing());
		return popup.getContentView();
	}

	public static void awaitToast(String text) throws InterruptedException {
		TestBackend.await(() -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	/** Waits for a confirm dialog on screen (not a progress dialog), presses its button (OK or Cancel); returns its message. */
	public static CharSequence answer(int button) throws InterruptedException {
		AlertDialog[] shown = new AlertDialog[1];
		TestBackend.await(() -> {
			List<Dialog> dialogs = ShadowDialog.getShownDialogs();
			for (int i = dialogs.size() - 1; i >= 0 && shown[0] == null; i--)
				if (dialogs.get(i) instanceof AlertDialog && !(dialogs.get(i) instanceof ProgressDialog)
						&& dialogs.get(i).isShowing())
					shown[0] = (AlertDialog) dialogs.get(i);
			return shown[0] != null;
		});
		CharSequence message = shadowOf(shown[0]).getMessage();
		shown[0].getButton(button).performClick();
		run(0);
		return message;
	}

	/** A finger drag on a pull-to-refresh view in ten steps, then its one-second delay. */
	public static void drag(View view, float fromY, float toY) {
		long now = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 50, fromY, 0));
		for (int i = 1; i <= 10; i++)
			view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 50, fromY + (toY - fromY) * i / 10, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 50, toY, 0));
		run(1100);
	}

	/** Scrolls to the end of the list and pulls its footer (the pull-to-refresh view around it) up. */
	public static void pullUp(ListView list) {
		list.setSelection(list.getAdapter().getCount() - 1);
		run(100);
		drag((View) list.getParent(), 300, 20);
	}
}
