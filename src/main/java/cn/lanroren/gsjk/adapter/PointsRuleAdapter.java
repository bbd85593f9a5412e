/*
 * Lists points rules from PointsRuleAty.PointsRuleItem objects, each row showing a running number,
 * the rule's name and its text. Inflated rows are reused through PointsRuleHolder, stored as the
 * view tag.
 */
package cn.lanroren.gsjk.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.lanroren.gsjk.R;
import cn.lanroren.gsjk.points.PointsRuleAty;

import java.util.List;

public class PointsRuleAdapter extends BaseAdapter {

	Context context;
	LayoutInflater inflater;	
	List<PointsRuleAty.PointsRuleItem> rules;	
	
	public PointsRuleAdapter(Context context,List<PointsRuleAty.PointsRuleItem> rules) {
		super();
		this.context = context;
		this.rules = rules;	
		
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);		
	}

	@Override
	public int getCount() {
		return rules.size();
	}

	@Override
	public Object getItem(int position) {		
		return rules.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {		
		
		PointsRuleHolder holder = null;		
		
		if (convertView == null) {	
			
			holder = new PointsRuleHolder();
						
			convertView = inflater.inflate(R.layout.item_pointsrule, null);
			
			holder.nameText = (TextView) convertView.findViewById(R.id.txtGZMC);
			holder.numberText = (TextView) convertView.findViewById(R.id.txtRuleRowID);
			holder.descriptionText = (TextView) convertView.findViewById(R.id.txtGZSM);
			
			convertView.setTag(holder);

		}		
		else {		
			
			holder = (PointsRuleHolder) convertView.getTag();			
		}		
		
		// The number comes from the position, not the item, so the first row reads "1" and
		// numbering follows the current list order.
		holder.numberText.setText(String.valueOf(position+1));
		holder.nameText.setText(rules.get(position).getName());	
		holder.descriptionText.setText(rules.get(position).getRule());		
		
		return convertView;
	}
	
	/**
	 * Caches a row's views; getView fills nameText, numberText and descriptionText.
	 */
	public class PointsRuleHolder {	
		
		public TextView nameText = null;
		public TextView numberText = null;	
		public TextView descriptionText = null;	
		
		public TextView spareText1 = null;
		public TextView spareText2 = null;
		public TextView spareText3 = null;
		
	}
}
