/*
 * Renders notification reminders in item_notification rows. Each row shows the content text, a
 * time cut from the stored time string, a schedule label decoded from the cycle string and a type
 * icon loaded from assets. Rows are reused through a ViewHolder kept in the tag.
 */
package cn.lanroren.gsjk.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.lanroren.base.util.ImageUtil;
import cn.lanroren.gsjk.R;
import cn.lanroren.gsjk.sys.NotificationSettingAty;

import java.util.List;

public class NotificationItemAdapter extends BaseAdapter {
	/**
	 * Index 0 is Sunday, and cycle positions 1 to 7 map onto indices 0 to 6.
	 */
	String[] weekdayNames = {"日", "一", "二", "三", "四", "五", "六"}; 
	List<NotificationSettingAty.NotificationItem> items;
	Context context;
	private LayoutInflater inflater;

	public NotificationItemAdapter(Context context, List<NotificationSettingAty.NotificationItem> items) {
		
		this.items = items;
		this.context = context;
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getCount() {
		return items.size();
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
		ViewHolder holder;

		if (convertView == null) {

			convertView = inflater.inflate(R.layout.item_notification, null);
			
			holder = new ViewHolder();
			holder.contentText = (TextView) convertView.findViewById(R.id.txtTXNR);
			holder.timeText = (TextView) convertView.findViewById(R.id.txtTXSJ);
			holder.cycleText = (TextView) convertView.findViewById(R.id.txtTXZQ);
			holder.markImage = (ImageView) convertView.findViewById(R.id.imgMark);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		holder.contentText.setText(items.get(position).getContent());
		
		// Upper-casing lets lowercase markers match. The checks run in the order O, D, W, so a
		// string containing both O and W is treated as once-only. A string with none of the three
		// is read as a month mask.
		String cycle = items.get(position).getCycle().toUpperCase();
		
		// This takes characters 10 to 15, so a time string shorter than 16 characters throws
		// StringIndexOutOfBoundsException.
		holder.timeText.setText(items.get(position).getTime().substring(10, 16));
		
		if (cycle.indexOf("O") != -1) { //仅一次
			holder.cycleText.setText("仅一次");
		} else if (cycle.indexOf("D") != -1) {
			holder.timeText.setText(items.get(position).getTime().substring(10, 16));
			holder.cycleText.setText("每天");
		} else if (cycle.indexOf("W") != -1) {
			StringBuilder sb = new StringBuilder("周");
			// Characters 1 to 7 must exist after the marker, and each '1' adds that day;
			// "W1000001" shows 周日六.
			for (int i = 1; i <= 7; i++) {
				if (cycle.charAt(i) == '1') {
					sb.append(weekdayNames[i-1]);
				}
			}
			holder.cycleText.setText(sb.toString());
		} else {
			StringBuilder sb = new StringBuilder();
			// Characters 1 to 31 must exist. Each '1' appends its day number and a space, so ones
			// at positions 1 and 15 give "1 15 号 ".
			for (int i = 1; i <= 31; i++) {
				if (cycle.charAt(i) == '1') {
					sb.append(i).append(" ");
				}
			}
			sb.append("号").append(" ");
			holder.cycleText.setText(sb.toString());
		}
		
		Bitmap bmp = null;
		// The item type names the asset; for example, type 2 loads khtx/warning_2.png.
		bmp = ImageUtil.loadAssetBitmap(context,  "khtx/warning_" + items.get(position).getType() + ".png");
		holder.markImage.setImageBitmap(bmp);

		return convertView;
	}

	public class ViewHolder {
		TextView contentText = null;
		TextView timeText = null;
		TextView cycleText = null;
		ImageView markImage = null;
	}
}
