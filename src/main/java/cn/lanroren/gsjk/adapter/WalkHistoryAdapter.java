/*
 * Lists history rows, each a string map, with a shortened date and up to five metric columns. One
 * flags array, shared by all rows, turns each column on or off, and rows alternate between two
 * backgrounds.
 */
package cn.lanroren.gsjk.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.lanroren.gsjk.R;

import java.util.HashMap;
import java.util.List;

public class WalkHistoryAdapter extends BaseAdapter {
	
	private Context context;
	private LayoutInflater inflater;
	private List<HashMap<String, String>> rows;
	/**
	 * Needs at least five entries. Indexes 0 to 4 control SJBS, BXJL, RLXH, HDSJ and YXSJ in that
	 * order, and only the value 1 shows a column.
	 */
	private int[] flags;
	
	public WalkHistoryAdapter(Context context, List<HashMap<String, String>> rows,int[] flags) {
		
		this.context = context;
        this.rows = rows;
        this.flags = flags;
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getCount() {
		return rows.size();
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
		
		WalkHistoryHolder holder;
		
		if (convertView == null) {
			holder = new WalkHistoryHolder();
			convertView = inflater.inflate(R.layout.item_walkhistory, null);
			holder.rowLayout = (LinearLayout) convertView.findViewById(R.id.lineWalkHistory);
			holder.sjbsLayout = (LinearLayout) convertView.findViewById(R.id.LinelSJBS);
			holder.bxjlLayout = (LinearLayout) convertView.findViewById(R.id.LineBXJL);
			holder.rlxhLayout = (LinearLayout) convertView.findViewById(R.id.LineRLXH);
			holder.yxsjLayout = (LinearLayout) convertView.findViewById(R.id.LineYXSJ);
			holder.hdsjLayout = (LinearLayout) convertView.findViewById(R.id.LineHDSJ);
			holder.dateText = (TextView) convertView.findViewById(R.id.txtTJRQ);
			holder.sjbsText = (TextView) convertView.findViewById(R.id.txtSJBS);
			holder.yxsjText = (TextView) convertView.findViewById(R.id.txtYXSJ);
			holder.bxjlText = (TextView) convertView.findViewById(R.id.txtBXJL);
			holder.hdsjText = (TextView) convertView.findViewById(R.id.txtHDSJ);
			holder.rlxhText = (TextView) convertView.findViewById(R.id.txtRLXH);
			convertView.setTag(holder);
		} else {
			holder = (WalkHistoryHolder) convertView.getTag();
		}
		
		//日期
		if(rows.get(position).get("Type").equals("3")) {
			holder.dateText.setText(rows.get(position).get("TJRQ").substring(2,7));
		} else {
			holder.dateText.setText(rows.get(position).get("TJRQ").substring(2,10));
		}
		
		// Both branches set visibility because recycled rows may carry the previous row's state.
		if(flags[0] == 1) {
			holder.sjbsLayout.setVisibility(View.VISIBLE);
			holder.sjbsText.setText(rows.get(position).get("SJBS"));
		} else {
			holder.sjbsLayout.setVisibility(View.GONE);
		}
		
		if(flags[1] == 1) {
			holder.bxjlLayout.setVisibility(View.VISIBLE);
			holder.bxjlText.setText(rows.get(position).get("BXJL"));
		} else {
			holder.bxjlLayout.setVisibility(View.GONE);
		}
		
		if(flags[2] == 1) {
			holder.rlxhLayout.setVisibility(View.VISIBLE);
			holder.rlxhText.setText(rows.get(position).get("RLXH"));
		} else {
			holder.rlxhLayout.setVisibility(View.GONE);
		}
		
		//活动时间
		if(flags[3] == 1) {
			holder.hdsjLayout.setVisibility(View.VISIBLE);
			holder.hdsjText.setText(rows.get(position).get("HDSJ"));
		} else {
			holder.hdsjLayout.setVisibility(View.GONE);
		}
		
		//有效时间
		if(flags[4] == 1) {
			holder.yxsjLayout.setVisibility(View.VISIBLE);
			holder.yxsjText.setText(rows.get(position).get("YXSJ"));
		} else {
			holder.yxsjLayout.setVisibility(View.GONE);
		}
		
		// Even positions get bg_selector_gray and odd ones the alternate drawable, so row 0 is
		// gray and row 1 is alternate.
		if (position%2 == 0){
			holder.rowLayout.setBackgroundResource(R.drawable.bg_selector_gray);
		} else {				
			holder.rowLayout.setBackgroundResource(R.drawable.bg_selector_alternate_gray);
		}
		
		return convertView;
	}
	
	public class WalkHistoryHolder {
		
		LinearLayout rowLayout = null;
		LinearLayout sjbsLayout = null;
		LinearLayout bxjlLayout = null;
		LinearLayout rlxhLayout= null;
		LinearLayout yxsjLayout = null;
		LinearLayout hdsjLayout = null;
		TextView dateText = null;
		TextView sjbsText = null;
		TextView yxsjText = null;
		TextView bxjlText = null;
		TextView hdsjText = null;
		TextView rlxhText = null;
	}

}
