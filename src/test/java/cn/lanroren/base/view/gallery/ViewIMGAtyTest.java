/*
 * Opens the image viewer on a media URL with three file names (two stored pictures and a ".doc"
 * name) and checks the page counter, that the current page and its neighbour both get a decoded
 * bitmap from the test backend, and that the non-image page keeps its text and loads nothing. The
 * helpers read the pager's current child views. shown reads ZoomImageView's private bitmap field,
 * and imagePages tells image pages apart by whether txtRead is hidden.
 */
package cn.lanroren.base.view.gallery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import backend.BackendServer;
import backend.TestBackend;
import cn.lanroren.base.R;

@RunWith(RobolectricTestRunner.class)
public class ViewIMGAtyTest {

	private static Bitmap shown(View page) throws Exception {
		// getDeclaredField only sees fields declared on ZoomImageView itself, so renaming or
		// moving the field makes every check here throw NoSuchFieldException.
		Field f = ZoomImageView.class.getDeclaredField("bitmap");
		f.setAccessible(true);
		return (Bitmap) f.get(page.findViewById(R.id.zoom_image_view));
	}

	/** The pages the pager holds now whose text (txtRead) is hidden, i.e. that load an image. */
	private static List<View> imagePages(ViewPager pager) {
		// Only views the pager currently holds as children are seen, so at ImageIndex 0 with
		// ViewPager's default offscreen limit of one the expected pages are 0 and 1, which gives
		// the size 2 checked below.
		List<View> pages = new ArrayList<View>();
		for (int i = 0; i < pager.getChildCount(); i++)
			if (pager.getChildAt(i).findViewById(R.id.txtRead).getVisibility() == View.GONE)
				pages.add(pager.getChildAt(i));
		return pages;
	}

	@Test
	public void pagesThroughServerImagesAndLeavesOtherFilesAsText() throws Exception {
		BackendServer server = TestBackend.get();
		// The asset's bytes are stored as new media, and the returned id becomes the second file
		// name, so that page has a real picture to fetch.
		byte[] png = BackendServer.readAll(RuntimeEnvironment.getApplication().getAssets().open("image_no.png"));
		String second = server.store.putMedia(png);
		// as HealthTopicAdapter opens it: the media url and the topic's picture ids
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ViewIMGAty.class)
				.putExtra("LocalPath", server.url() + "media")
				.putExtra("FileName", new String[] { "901", second, "report.doc" })
				.putExtra("ImageIndex", 0);
		ViewIMGAty activity = Robolectric.buildActivity(ViewIMGAty.class, intent).setup().get();
		final ViewPager pager = (ViewPager) activity.findViewById(R.id.view_pager);
		TextView pageText = (TextView) activity.findViewById(R.id.page_text);
		assertEquals("1/3", pageText.getText().toString());

		// the first page and its neighbour both load their image from the server
		TestBackend.await(() -> {
			List<View> pages = imagePages(pager);
			try {
				// Images arrive asynchronously, so this predicate is polled until both pages hold
				// a bitmap.
				return pages.size() == 2 && shown(pages.get(0)) != null && shown(pages.get(1)) != null;
			} catch (Exception e) {
				// The predicate cannot throw the checked reflection exceptions, so they are
				// rethrown unchecked.
				throw new RuntimeException(e);
			}
		});

		// Passing false skips the scroll animation, so the page counter is already updated at the
		// next line.
		pager.setCurrentItem(2, false);
		assertEquals("3/3", pageText.getText().toString());
		// report.doc is not an image: its page keeps the text and loads nothing
		View docPage = null;
		// If several children matched, the last one would win; only the ".doc" page is expected to
		// keep txtRead visible.
		for (int i = 0; i < pager.getChildCount(); i++)
			if (pager.getChildAt(i).findViewById(R.id.txtRead).getVisibility() == View.VISIBLE)
				docPage = pager.getChildAt(i);
		assertNotNull(docPage);
		assertNull(shown(docPage));
		assertEquals(View.GONE, docPage.findViewById(R.id.loading).getVisibility());
	}
}
