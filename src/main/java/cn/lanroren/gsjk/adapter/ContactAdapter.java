/*
 * Renders options as rows of icon plus label from maps that carry Key, Value and Check entries.
 * getView reuses recycled rows through a ViewHolder and restyles icon, background and text color
 * on every call, so a row's selected or unselected look always follows the current Check value
 * rather than whatever the recycled view showed before.
 */
package cn.lanroren.gsjk.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.lanroren.base.util.ImageUtil;
import cn.lanroren.gsjk.R;

import java.util.HashMap;
import java.util.List;

public class ContactAdapter extends BaseAdapter {

	Context context;
	private List<HashMap<String, String>> data;
	private LayoutInflater inflater;
	
	public ContactAdapter(Context context, List<HashMap<String, String>> data) {
		this.context = context;
		this.data = data;
		inflater = (LayoutInflater)this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getCount() {
		return data.size();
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
		if(null == convertView){
			holder = new ViewHolder();
			convertView = inflater.inflate(R.layout.item_txlb,null);
			holder.layout = (LinearLayout) convertView.findViewById(R.id.lineTXLB);
			holder.iconView = (ImageView) convertView.findViewById(R.id.imgTXLB);
			holder.labelView = (TextView) convertView.findViewById(R.id.txtTXLB);
			convertView.setTag(holder);
		}else {
			holder = (ViewHolder) convertView.getTag();
		}
		// The label shows Value while Key travels as the label's tag, so code holding the TextView
		// can recover which option it belongs to.
		holder.labelView.setText(data.get(position).get("Value"));
		holder.labelView.setTag(data.get(position).get("Key"));
		// Check must be present in every map, since equals is called on it; only the exact string
		// 1 counts as selected. Icons come from assets named by Key, for example Key 3 loads
		// khtx/icon_check_3.png when selected and khtx/icon_3.png otherwise.
		if(data.get(position).get("Check").equals("1")){
			holder.iconView.setImageBitmap(ImageUtil.loadAssetBitmap(context, "khtx/icon_check_"+data.get(position).get("Key")+".png"));
			holder.layout.setBackgroundResource(R.color.bg_GreenBlue);
			holder.labelView.setTextColor(context.getResources().getColor(android.R.color.white));
		}else{
			holder.iconView.setImageBitmap(ImageUtil.loadAssetBitmap(context, "khtx/icon_"+data.get(position).get("Key")+".png"));
			holder.layout.setBackgroundResource(R.color.bg_LightGray);
			holder.labelView.setTextColor(context.getResources().getColor(R.color.font_Gray));
		}
		return convertView;
	}

	public class ViewHolder {
		
		LinearLayout layout = null;
		ImageView iconView = null;
		TextView labelView = null;
	}

}
