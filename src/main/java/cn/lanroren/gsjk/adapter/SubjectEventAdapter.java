/*
 * Binds event rows from string maps: a cover image loaded by id, the title, an on or off status
 * label, a start-to-end time range and an optional flag icon. getView reuses recycled views
 * through a ViewHolder and sets every field on each bind, including both visibility states of the
 * flag, so recycled rows carry nothing over.
 */
package cn.lanroren.gsjk.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.lanroren.gsjk.R;
import cn.lanroren.gsjk.base.Constants;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.HashMap;
import java.util.List;

public class SubjectEventAdapter extends BaseAdapter {

	private Context context;
	private List<HashMap<String, String>> data;
	private LayoutInflater inflater;
	ImageLoader imageLoader;
	DisplayImageOptions displayOptions;

	public SubjectEventAdapter(Context context,
			List<HashMap<String, String>> data) {
		this.context = context;
		this.data = data;
		inflater = (LayoutInflater) this.context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		imageLoader = ImageLoader.getInstance();
		// No caching options are set here, unlike the award and rank adapters; a missing or failed
		// image falls back to logo_event.
		displayOptions = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.image_loading)
				.showImageForEmptyUri(R.drawable.logo_event)
				.showImageOnFail(R.drawable.logo_event)
				.build();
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
		if (null == convertView) {
			holder = new ViewHolder();
			convertView = inflater.inflate(R.layout.item_subjectevent, null);
			holder.picView = (ImageView) convertView
					.findViewById(R.id.imgHDTB);
			holder.titleView = (TextView) convertView
					.findViewById(R.id.txtHDMC);
			holder.statusView = (TextView) convertView
					.findViewById(R.id.txtXSHD);
			holder.timeView = (TextView) convertView
					.findViewById(R.id.txtSJFW);
			holder.flagView = (ImageView) convertView
					.findViewById(R.id.imgGFBZ);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		imageLoader.displayImage(Constants.mediaUrl + "?id="+data.get(position).get("HDTB"), holder.picView, displayOptions);
		holder.titleView.setText(data.get(position).get("HDMC"));
		// XSHD and GFBZ go through Boolean.parseBoolean, so null or any text other than true, in
		// any case, counts as false.
		if(Boolean.parseBoolean(data.get(position).get("XSHD"))){
			holder.statusView.setText(R.string.Circle_Event_ON);
		}else{
			holder.statusView.setText(R.string.Circle_Event_OFF);
		}
		StringBuilder timeStr = new StringBuilder();
		// Times longer than 10 characters are cut to characters 2 through 15, so a yyyy-MM-dd
		// HH:mm:ss value becomes yy-MM-dd HH:mm, and such a value must be at least 16 long;
		// shorter values keep everything after the first two characters, so yyyy-MM-dd becomes
		// yy-MM-dd. The ZHI string follows KSSJ as the separator.
		if (data.get(position).get("KSSJ").length() > 10) {
			timeStr.append(data.get(position).get("KSSJ").substring(2, 16));
			timeStr.append(" ").append(context.getString(R.string.ZHI));
		} else {
			timeStr.append(data.get(position).get("KSSJ").substring(2));
			timeStr.append(" ").append(context.getString(R.string.ZHI));
		}

		// JSSJ is trimmed the same way, giving text shaped as start, space, ZHI, space, end.
		if (data.get(position).get("JSSJ").length() > 10) {
			timeStr.append(" ").append(data.get(position).get("JSSJ").substring(2, 16));
		} else {
			timeStr.append(" ").append(data.get(position).get("JSSJ").substring(2));
		}
		holder.timeView.setText(timeStr.toString());
		if(Boolean.parseBoolean(data.get(position).get("GFBZ"))){
			holder.flagView.setVisibility(View.VISIBLE);
		}else{
			holder.flagView.setVisibility(View.GONE);
		}
		return convertView;
	}

	public class ViewHolder {
		// 活动列表
		public ImageView picView;
		public TextView titleView;
		public TextView statusView;
		public TextView timeView;
		public ImageView flagView;
	}

}
