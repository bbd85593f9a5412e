/*
 * Lists repeat-day choices as toggle-like rows from maps whose Key is the day text and whose Value
 * marks selection. Rows are recycled through a ViewHolder, and both background and text color are
 * set on every bind, so a recycled row never keeps another day's highlight.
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

public class RepeatTypeAdapter extends BaseAdapter{

	Context context;
	private List<HashMap<String, String>> data;
    private LayoutInflater inflater;
    
	public RepeatTypeAdapter(Context context, List<HashMap<String, String>> data) {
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
			convertView = inflater.inflate(R.layout.item_repeattype,null);
			holder.layout = (LinearLayout) convertView.findViewById(R.id.lineRepeatType);
			holder.dayText = (TextView) convertView.findViewById(R.id.txtDay);
			convertView.setTag(holder);
		}else {
			holder = (ViewHolder) convertView.getTag();
		}
		holder.dayText.setText(data.get(position).get("Key"));
		// Value must be non-null; only the string 1 gives the green-blue background with white
		// text, and any other value gives the light-gray background with gray text.
		if(data.get(position).get("Value").equals("1")){
			holder.layout.setBackgroundResource(R.color.bg_GreenBlue);
			holder.dayText.setTextColor(context.getResources().getColor(android.R.color.white));
		}else{
			holder.layout.setBackgroundResource(R.color.bg_LightGray);
			holder.dayText.setTextColor(context.getResources().getColor(R.color.font_Gray));
		}
		return convertView;
	}
	
	public class ViewHolder {
		
		LinearLayout layout = null;
		TextView dayText = null;

	}

}
