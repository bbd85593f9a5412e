/*
 * Serves a fixed list of pre-built Views as ViewPager pages, adding a page's View to the pager
 * when it is instantiated and removing it when destroyed. Because instantiateItem returns the View
 * itself as the page key, isViewFromObject can match pages by identity.
 */
package cn.lanroren.gsjk.adapter;

import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

public class PagerViewAdapter extends PagerAdapter {

	// 存放View的列表，作为数据源
	public List<View> views;

	public PagerViewAdapter(List<View> views) {
		this.views = views;
	}

	@Override
	public Parcelable saveState() {
		return null;
	}

	@Override
	public Object instantiateItem(View container, int position) {
		// A View can have only one parent, so one still attached elsewhere is detached before
		// addView; any exception is printed and the View is returned regardless.
		try {
			// 先判断该位置上的控件是否已有父容器，如果有, 则先从父容器中删除它
			if (views.get(position).getParent() == null) {
				((ViewPager) container).addView(views.get(position));
			} else {
				((ViewGroup) views.get(position).getParent()).removeView(views
						.get(position));
				((ViewPager) container).addView(views.get(position));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return views.get(position);
	}

	@Override
	public void restoreState(Parcelable parcelable, ClassLoader classLoader) {
		super.restoreState(parcelable, classLoader);
	}

	@Override
	public void startUpdate(View container) {
		super.startUpdate(container);
	}

	@Override
	public void destroyItem(View container, int position, Object object) {
		((ViewPager) container).removeView(views.get(position));
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	@Override
	public int getCount() {
		return views.size();
	}

	@Override
	public void finishUpdate(View container) {

	}

}
