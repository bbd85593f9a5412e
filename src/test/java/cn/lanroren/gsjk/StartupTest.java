/*
 * Launches LoadingAty and follows each activity it starts, checking the route chosen by what the
 * "CLAnyHealth" prefs hold. With nothing stored, the app goes through the guide and sensor check
 * to login. A stored session with the current version name and a future exptime reaches MainAty,
 * whose five tabs each show their fragment. A session whose exptime has passed goes to login.
 * setUp starts the test backend and keeps the prefs that session writes.
 */
package cn.lanroren.gsjk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.SharedPreferences;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RadioButton;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import backend.TestBackend;
import cn.lanroren.base.util.DensityUtil;
import cn.lanroren.gsjk.comm.CommunityFragment;
import cn.lanroren.gsjk.game.GameFragment;
import cn.lanroren.gsjk.sys.GuideAty;
import cn.lanroren.gsjk.sys.HealthFragment;
import cn.lanroren.gsjk.sys.LoadingAty;
import cn.lanroren.gsjk.sys.LoginAty;
import cn.lanroren.gsjk.sys.MainAty;
import cn.lanroren.gsjk.sys.MeFragment;
import cn.lanroren.gsjk.sys.SensorCheckAty;
import cn.lanroren.gsjk.walk.WalkTodayFragment;

/** The app's start from its launcher activity. */
@RunWith(RobolectricTestRunner.class)
public class StartupTest {
	private SharedPreferences prefs;

	@Before
	public void setUp() throws Exception {
		TestBackend.get();
		prefs = RuntimeEnvironment.getApplication().getSharedPreferences("CLAnyHealth", 0);
	}

	/**
	 * Stores the app's own version name, a fresh backend login guid, and an exptime of now plus
	 * expiresIn milliseconds, so a negative argument gives a time already past. commit writes
	 * synchronously, so LoadingAty reads these values.
	 */
	private void session(long expiresIn) {
		prefs.edit().putString("version", DensityUtil.getVersionName(RuntimeEnvironment.getApplication()))
				.putString("guid", TestBackend.login()).putLong("exptime", System.currentTimeMillis() + expiresIn)
				.commit();
	}

	@Test
	public void firstLaunchGoesThroughGuideAndSensorCheckToLogin() throws Exception {
		Screens.open(LoadingAty.class);
		GuideAty guide = (GuideAty) Screens.follow();
		View enter = guide.findViewById(R.id.btnIn);
		// Two right-to-left flings (x 300 to 100, velocity −1000) advance the guide; the 600 ms
		// run lets the last page settle so the enter button is shown.
		for (int i = 0; i < 2; i++)
			guide.onFling(touch(300), touch(100), -1000, 0);
		Screens.run(600);
		assertEquals(View.VISIBLE, enter.getVisibility());
		enter.performClick();
		Activity check = Screens.follow();
		assertTrue(check instanceof SensorCheckAty);
		check.findViewById(R.id.btnOk).performClick();
		assertTrue(Screens.follow() instanceof LoginAty);
	}

	@Test
	public void returningUserReachesMainAndEachTabShowsItsFragment() throws Exception {
		session(3600 * 1000);
		// MainAty is reached in this test and its walk tab binds the step service, which the
		// helper registers first.
		Screens.bindStepService();
		Screens.open(LoadingAty.class);
		FragmentActivity main = (FragmentActivity) Screens.follow();
		assertTrue(main instanceof MainAty);
		assertTrue(shown(main) instanceof HealthFragment);
		// The order starts with Walk and ends on Conver, so the last click also proves that
		// switching back to HealthFragment works.
		int[] tabs = { R.id.rb_Walk, R.id.rb_Game, R.id.rb_Common, R.id.rb_Me, R.id.rb_Conver };
		Class<?>[] fragments = { WalkTodayFragment.class, GameFragment.class, CommunityFragment.class,
				MeFragment.class, HealthFragment.class };
		for (int i = 0; i < tabs.length; i++) {
			((RadioButton) main.findViewById(tabs[i])).performClick();
			// Running the looper for 100 ms lets the tab's fragment transaction commit before the
			// check.
			Screens.run(100);
			assertEquals(fragments[i], shown(main).getClass());
		}
	}

	@Test
	public void expiredSessionGoesToLogin() throws Exception {
		session(-1000);
		Screens.open(LoadingAty.class);
		assertTrue(Screens.follow() instanceof LoginAty);
	}

	private static Object shown(FragmentActivity main) {
		// The framework fragment manager is tried first, then the support one, so a tab fragment
		// of either kind is found; the result is null if neither holds fragment_layout.
		Object f = main.getFragmentManager().findFragmentById(R.id.fragment_layout);
		return f != null ? f : main.getSupportFragmentManager().findFragmentById(R.id.fragment_layout);
	}

	/**
	 * Only x feeds the fling's direction here; time and y are fixed.
	 */
	private static MotionEvent touch(float x) {
		return MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, x, 200, 0);
	}
}
