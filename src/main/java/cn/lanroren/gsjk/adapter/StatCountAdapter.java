/*
 * Shows one row per entry of counts: the TextView displays the matching label and carries the
 * count as a String tag, so click handlers can read the number without parsing the label. With
 * counts {3, 5}, the two rows carry the tags "3" and "5".
 */
package cn.lanroren.gsjk.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.lanroren.gsjk.R;

public class StatCountAdapter extends BaseAdapter {

	Context context;
	private String[] labels;
	private int[] counts;
	
	private LayoutInflater inflater;

	public StatCountAdapter(Context context, String[] labels, int[] counts) {
		this.context = context;
		this.labels = labels;
		this.counts = counts;
		
		inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getCount() {
		// The row count comes from counts, so labels must be at least as long, or getView throws
		// ArrayIndexOutOfBoundsException.
		return counts.length;
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		StatCountHolder holder;
		if (convertView == null) {
			holder = new StatCountHolder();
			convertView = inflater.inflate(R.layout.item_walkcontrast_stacount, null);
			holder.countText = (TextView) convertView.findViewById(R.id.txtStaticCount);
			convertView.setTag(holder);
		} else {
			holder = (StatCountHolder) convertView.getTag();
		}
		holder.countText.setText(labels[position]);
		holder.countText.setTag(String.valueOf(counts[position]));
		return convertView;
	}

	public class StatCountHolder {
		TextView countText = null;
	}

}
