/*
 * Runs ImageLoader against the test backend with three ImageViews whose tags read id plus suffix.
 * It checks four outcomes. A view re-tagged before its reply arrives stays empty. The still-bound
 * row receives the 64-pixel bitmap. The loading view is visible only while loading. An id the
 * server lacks gets the error drawable.
 */
package cn.lanroren.base.image.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import backend.TestBackend;

@RunWith(RobolectricTestRunner.class)
public class ImageLoaderTest {

	/**
	 * Builds the request query for one media id. The id also forms the tag and cache key, as in
	 * 901.image.
	 */
	private static String query(String id) {
		return "method=2017&sMediaId=" + id + "&sMediaType=image&sCode=base64";
	}

	@Test
	public void photoIsShownOnlyInTheRowStillBoundToIt() throws Exception {
		// Starts the shared server before any request goes out.
		TestBackend.get();
		Application app = RuntimeEnvironment.getApplication();
		ImageLoader loader = new ImageLoader(app);
		loader.setErrorDrawable(android.R.drawable.ic_delete);

		// a row recycled for another photo before the reply arrives keeps its new content
		ImageView recycled = new ImageView(app);
		recycled.setTag("903.image");
		loader.display(recycled, "903", ".image", query("903"), true, false);
		// The tag changes after display() but before any reply. The reply for 903 must therefore
		// be dropped, since the view is now bound to 902.image.
		recycled.setTag("902.image");

		ImageView row = new ImageView(app);
		row.setTag("901.image");
		ProgressBar progress = new ProgressBar(app);
		// Set after the recycled view's display and cleared before the missing one's, so this
		// progress bar belongs to the row's request alone.
		loader.setLoadingView(progress);
		loader.display(row, "901", ".image", query("901"), true, false);
		// It is visible immediately, before any reply has been handled.
		assertEquals(View.VISIBLE, progress.getVisibility());

		// a photo the server does not have shows the error picture
		ImageView missing = new ImageView(app);
		missing.setTag("404.image");
		loader.setLoadingView(null);
		loader.display(missing, "404", ".image", query("404"), true, false);

		// Only the missing view is awaited. The checks that follow then cover the other two views
		// and the progress bar.
		TestBackend.await(() -> missing.getDrawable() != null);
		assertEquals(View.GONE, progress.getVisibility());
		assertEquals(64, ((BitmapDrawable) row.getDrawable()).getBitmap().getWidth());
		assertNull(recycled.getDrawable());
		assertEquals(android.R.drawable.ic_delete, shadowOf(missing.getDrawable()).getCreatedFromResId());
	}
}
