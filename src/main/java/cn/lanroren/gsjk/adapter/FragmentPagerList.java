package cn.lanroren.gsjk.adapter;

import android.support.v4.a.j;
import android.support.v4.a.o;
import android.support.v4.a.r;

import java.util.ArrayList;

/**
 * Pages are the fragments in the list passed in. Each position indexes that list directly, so the
 * page count always equals the list size.
 */
public class FragmentPagerList extends r {
	private ArrayList<j> fragments;
 
	public FragmentPagerList(o fm, ArrayList<j> fragments) {
		super(fm);
		this.fragments = fragments;
	}
 
	@Override
	public int a(Object object) {

		return super.a(object);
	}
 
	// page count
	@Override
	public int b() {
		return fragments.size();
	}


	@Override
	public j a(int position) {		
		return fragments.get(position);
	}
}
