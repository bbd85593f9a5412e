package cn.lanroren.base.view.face;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.text.style.ImageSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import cn.lanroren.base.R;

@RunWith(RobolectricTestRunner.class)
public class FaceRelativeLayoutTest {

	/** The grid the pager shows for face page `page` (0-based), found by its first face. */
	private static GridView grid(ViewPager pager, int page) {
		FaceItem first = EmojiManager.getInstance().pages.get(page).get(0);
		for (int i = 0; i < pager.getChildCount(); i++) {
			View child = pager.getChildAt(i);
			if (child instanceof GridView && ((GridView) child).getAdapter().getItem(0) == first)
				return (GridView) child;
		}
		throw new AssertionError("page " + page + " not shown");
	}

	private static void tap(GridView grid, int position) {
		grid.performItemClick(null, position, position);
	}

	@Test
	public void facePanelInsertsDeletesAndConvertsCodes() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// as CommunityFragment does before any input screen opens
		EmojiManager.getInstance().load(activity);
		activity.setContentView(R.layout.face_content_input);
		View panel = activity.findViewById(R.id.ll_facechoose);
		EditText edit = (EditText) activity.findViewById(R.id.et_sendmessage);
		ViewPager pager = (ViewPager) activity.findViewById(R.id.vp_contains);

		activity.findViewById(R.id.btn_face).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.VISIBLE, panel.getVisibility());
		// 24 faces: two pages of 20 (+ delete key), between two placeholder pages
		assertEquals(4, pager.getAdapter().getCount());
		assertEquals(1, pager.getCurrentItem());

		tap(grid(pager, 0), 0);
		tap(grid(pager, 0), 1);
		assertEquals("[微笑][大笑]", edit.getText().toString());
		assertEquals(2, edit.getText().getSpans(0, edit.length(), ImageSpan.class).length);

		// the delete key (index 20) removes the last code whole, then a plain character
		tap(grid(pager, 0), 20);
		assertEquals("[微笑]", edit.getText().toString());
		edit.append("a");
		tap(grid(pager, 0), 20);
		assertEquals("[微笑]", edit.getText().toString());
		// nothing before the cursor: nothing to delete
		edit.setSelection(0);
		tap(grid(pager, 0), 20);
		assertEquals("[微笑]", edit.getText().toString());
		edit.setSelection(edit.length());

		// a face on the second page inserts that page's code
		pager.setCurrentItem(2);
		shadowOf(Looper.getMainLooper()).idle();
		tap(grid(pager, 1), 0);
		assertEquals("[微笑][咖啡]", edit.getText().toString());

		// tapping the text hides the panel, the face button shows it again
		edit.performClick();
		assertEquals(View.GONE, panel.getVisibility());

		// the text a post sends: known codes become image tags, other brackets stay
		assertEquals("<img src=../../images/BBS/em/em01.gif></img>好<img src=../../images/BBS/em/em21.gif></img>[x]",
				EmojiManager.getInstance().replaceEmojiCodes(activity, "[微笑]好[咖啡][x]"));
	}
}
