package cn.lanroren.gsjk.adapter;

import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

/**
 * Pager over a fixed list of views. The object returned for each page is the view itself, which
 * the identity check in isViewFromObject relies on.
 */
public class ViewListPagerAdapter extends PagerAdapter {
	public List<View> pages = null;

	public ViewListPagerAdapter(List<View> pages) {
		this.pages = pages;
	}

	// page count
	@Override
	public int getCount() {
		return pages.size();
	}

	@Override
	public void finishUpdate(View container) {

	}

	// no state to save
	@Override
	public Parcelable saveState() {
		return null;
	}

	@Override
	public Object instantiateItem(View container, int position) {

		try {
			// A view can have only one parent, so it is detached from any earlier parent before it
			// is added. The container must be a ViewPager. Any exception is printed and the view
			// is still returned.
			if (pages.get(position).getParent() == null) {
				((ViewPager) container).addView(pages.get(position));
			} else {
				((ViewGroup) pages.get(position).getParent())
						.removeView(pages.get(position));
				((ViewPager) container).addView(pages.get(position));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return pages.get(position);
	}

	@Override
	public void restoreState(Parcelable state, ClassLoader loader) {
		super.restoreState(state, loader);
	}

	@Override
	public void startUpdate(View container) {
		super.startUpdate(container);
	}

	@Override
	public void destroyItem(View container, int position, Object object) {
		((ViewPager) container).removeView(pages.get(position));
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}
}
