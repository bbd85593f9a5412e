/*
 * Supplies a ViewPager with fragments from a caller-owned list: page i is fragments.get(i), and
 * the page count follows the list's size each time it is asked.
 */
package cn.lanroren.gsjk.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.ArrayList;

public class FragmentPagerList extends FragmentPagerAdapter {
	private ArrayList<Fragment> fragments;
 
	public FragmentPagerList(FragmentManager fm, ArrayList<Fragment> fragments) {
		super(fm);
		this.fragments = fragments;
	}
 
	@Override
	public int getItemPosition(Object object) {

		// The base PagerAdapter answer is POSITION_UNCHANGED, so notifyDataSetChanged does not
		// rebuild pages that are already instantiated.
		return super.getItemPosition(object);
	}
 
	// page count
	@Override
	public int getCount() {
		return fragments.size();
	}


	@Override
	public Fragment getItem(int position) {		
		return fragments.get(position);
	}
}
