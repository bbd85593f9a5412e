/*
 * Opens two BaseActivity instances and checks that calling exitApp(false) on the second also marks
 * the first as finishing, so exitApp reaches activities other than its caller.
 */
package cn.lanroren.gsjk.base;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BaseActivityTest {

	@Test
	public void exitAppClosesEveryOpenScreen() {
		BaseActivity first = Robolectric.buildActivity(BaseActivity.class).setup().get();
		BaseActivity second = Robolectric.buildActivity(BaseActivity.class).setup().get();

		second.exitApp(false);

		assertTrue(first.isFinishing());
		assertTrue(second.isFinishing());
	}
}
