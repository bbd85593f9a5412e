/*
 * Pages through a fixed array of ImageViews, and each view also serves as its page's key object.
 */
package cn.lanroren.gsjk.adapter;

import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;

public class ImagePagerAdapter extends PagerAdapter {
		private ImageView[] imageViews = null;

		public ImagePagerAdapter(ImageView[] imageViews) {
			this.imageViews = imageViews;
		}

		// page count
		@Override
		public int getCount() {
			return imageViews.length;
		}
		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		/**
		 * The view is added at child index 0 and returned as the key. Since getCount is the array
		 * length, position modulo length equals position itself; for example, 2 % 3 is 2.
		 */
		@Override
		public Object instantiateItem(View view, int position) {
			((ViewPager) view).addView(imageViews[position % imageViews.length], 0);
			return imageViews[position % imageViews.length];
		}

		@Override
		public void destroyItem(View container, int position, Object object) {
			((ViewPager) container).removeView(imageViews[position % imageViews.length]);
		}
	}
