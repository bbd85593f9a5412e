/*
 * Shows reply rows with the poster name and formatted content from maps with object values, and
 * attaches the given click listener either to every row or only to rows flagged SELF. Unlike the
 * other list adapters, getView inflates a fresh item_rely view on every call and ignores
 * convertView, so no listener or text carries over from another row.
 */
package cn.lanroren.gsjk.adapter;

import android.content.Context;
import android.text.SpannableString;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.lanroren.base.util.ImageUtil;
import cn.lanroren.gsjk.R;

import java.util.HashMap;
import java.util.List;

public class ReplyAdapter extends BaseAdapter {
	
	private LayoutInflater inflater;
	Context context;
	List<HashMap<String, Object>> data;
	View.OnClickListener clickListener;
	ImageView imageView = null;
	TextView textView = null;
	RelativeLayout layout = null;
	boolean alwaysClickable;
	
	public ReplyAdapter(Context context,List<HashMap<String, Object>> list, boolean alwaysClickable,
			View.OnClickListener clickListener) {
		this.context = context;
		this.data = list;
		this.alwaysClickable = alwaysClickable;
		this.clickListener = clickListener;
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
		convertView = inflater.inflate(R.layout.item_rely, null);
		TextView tvHTR = (TextView) convertView.findViewById(R.id.tvHTR);//回帖人
		TextView tvHTNR = (TextView) convertView.findViewById(R.id.tvHTNR);//回帖内容
		// The layout field holds only the most recent row's view; the row's GRID value, stored as
		// its tag, is the per-row data the shared listener receives with the clicked view.
		layout = (RelativeLayout) convertView.findViewById(R.id.rlRely);
		layout.setTag(data.get(position).get("GRID").toString());
		if (alwaysClickable) {
			layout.setOnClickListener(clickListener);
		} else {
			// SELF is read through toString and Boolean.parseBoolean, so only text equal to true,
			// ignoring case, makes the row clickable; a missing SELF throws.
			if(Boolean.parseBoolean(data.get(position).get("SELF").toString())){
				layout.setOnClickListener(clickListener);
			}
		}
		tvHTR.setText(data.get(position).get("KHNC").toString());
		// When the formatted content is empty, the content view is left as inflated.
		SpannableString content = ImageUtil.formatContent(context ,data.get(position).get("HFNR").toString());
		if(!TextUtils.isEmpty(content.toString())){
			tvHTNR.setText(content);
		}
		return convertView;
	}

}
