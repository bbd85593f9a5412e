/*
 * Fills rows of a points ledger from PointsDetailAty.PointsDetailItem objects, showing the trade
 * type, a signed amount coloured by its sign, the running balance, and a date and a time cut from
 * one date string. Rows are reused through PointsDetailHolder kept in the view tag.
 */
package cn.lanroren.gsjk.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.lanroren.gsjk.R;
import cn.lanroren.gsjk.points.PointsDetailAty;

import java.util.List;

public class PointsDetailAdapter extends BaseAdapter{

	private LayoutInflater inflater;
	private Context context;
	private List<PointsDetailAty.PointsDetailItem> pointsItems;
	
	public PointsDetailAdapter(List<PointsDetailAty.PointsDetailItem> pointsItems,Context context)
	{
		this.context = context;
		this.pointsItems = pointsItems;
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);	
	}

	@Override
	public int getCount() {
		return pointsItems.size();
	}

	@Override
	public Object getItem(int position) {
		return pointsItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		
		PointsDetailHolder holder = null;
		
		if (convertView == null) {			
									
			convertView = inflater.inflate(R.layout.item_pointsdetail, null);			
			holder = new PointsDetailHolder();
			
			holder.balanceText = (TextView) convertView.findViewById(R.id.txtBalance);
			holder.amountText = (TextView) convertView.findViewById(R.id.txtRevenueExpenditure);
			holder.tradeItemText = (TextView) convertView.findViewById(R.id.txtTradingItems);
			holder.dateText = (TextView) convertView.findViewById(R.id.txtDate);
			holder.timeText = (TextView) convertView.findViewById(R.id.txtTime);
			
			convertView.setTag(holder);
		}		
		else 
		{
			holder = (PointsDetailHolder) convertView.getTag();
		}
				
		holder.tradeItemText.setText(pointsItems.get(position).getType());
		
		// getCount() is shown as is but also parsed with Integer.parseInt, so it must hold a plain
		// integer or getView throws NumberFormatException; "-50" turns red, while "0" and positive
		// values turn green.
		holder.amountText.setText(pointsItems.get(position).getCount());
		if(Integer.parseInt(pointsItems.get(position).getCount())<0)
		{
			holder.amountText.setTextColor(context.getResources().getColor(R.color.font_Red));
		}
		else
		{
			holder.amountText.setTextColor(context.getResources().getColor(R.color.font_Green));
		}	
		
		holder.balanceText.setText(String.valueOf(pointsItems.get(position).getTotal()));
		
		// date part without the first two year digits, then the time part
		holder.dateText.setText(pointsItems.get(position).getDate().split(" ")[0].substring(2));
		// getDate() must contain a space, or index 1 throws. Only the token after the first
		// space is shown, so "yyyy-MM-dd HH:mm:ss" gives "HH:mm:ss".
		holder.timeText.setText(pointsItems.get(position).getDate().split(" ")[1]);
		
		return convertView;
	}
	
	/**
	 * Holds the five TextViews found once at inflation, reached through the row's tag.
	 */
	public class PointsDetailHolder {	
		
		TextView tradeItemText = null;
		TextView amountText = null;
		TextView balanceText = null;
		TextView dateText = null;
		TextView timeText = null;
	}

}
