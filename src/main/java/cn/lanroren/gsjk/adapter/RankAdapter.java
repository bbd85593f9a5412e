/*
 * Binds ranking rows from string maps: each row shows an avatar loaded by icon id, a rank number,
 * a name, a score and a unit label chosen by the ranking type. getView inflates item_qqxw only
 * when no recycled view is given, keeping its child views and the layout's original background in
 * a ViewHolder. It then restyles the row so ranks one to three get distinct badges and later ranks
 * a plain look.
 */
package cn.lanroren.gsjk.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.lanroren.gsjk.R;
import cn.lanroren.gsjk.base.Constants;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.HashMap;
import java.util.List;

public class RankAdapter extends BaseAdapter {

	private Context context;
	private List<HashMap<String, String>> data;
	ImageLoader imageLoader = ImageLoader.getInstance();
	DisplayImageOptions displayOptions;
	private LayoutInflater inflater;

	public RankAdapter(Context context, List<HashMap<String, String>> data) {
		this.context = context;
		this.data = data;
		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Shared by all rows: an empty URI shows image_error, a failed load shows comm_logo, and
		// results are cached in memory and on disk.
		displayOptions = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.image_loading)
				.showImageForEmptyUri(R.drawable.image_error).showImageOnFail(R.drawable.comm_logo).cacheInMemory(true)
				.cacheOnDisk(true).build();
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
			convertView = inflater.inflate(R.layout.item_qqxw, null);
			holder.rankLayout = (LinearLayout) convertView
					.findViewById(R.id.lineWalkRank);
			// The background from the inflated XML is saved once per view so that a recycled row
			// restyled for a lower rank can get it back when reused for a top rank.
			holder.rankBackground = holder.rankLayout.getBackground();
			holder.rankText = (TextView) convertView
					.findViewById(R.id.txtItemRank);
			holder.photoView = (ImageView) convertView
					.findViewById(R.id.imgItemPhoto);
			holder.nameText = (TextView) convertView
					.findViewById(R.id.txtGNAME);
			holder.scoreText = (TextView) convertView
					.findViewById(R.id.txtItemPMSJ);
			holder.unitText = (TextView) convertView
					.findViewById(R.id.txtItemUnit);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// ICON must be present, since toString on a missing value throws; the URL appends
		// &type=image after the id.
		imageLoader.displayImage(Constants.mediaUrl + "?id="+data.get(position).get("ICON").toString()+"&type=image", holder.photoView, displayOptions);
		holder.rankLayout.setBackgroundDrawable(holder.rankBackground);
		// PM must parse as an integer or a NumberFormatException ends the bind. Ranks 1, 2 and 3
		// get white text on the bg_rank_r, bg_rank_o and bg_rank_b badges; any other rank, such as
		// 4, gets black text on a transparent badge inside a bg_selector_gray row.
		if (Integer.parseInt(data.get(position).get("PM")) == 1) {
			holder.rankText.setTextColor(context.getResources().getColor(R.color.font_White));
			holder.rankText.setBackgroundResource(R.drawable.bg_rank_r);
		} else if (Integer.parseInt(data.get(position).get("PM")) == 2) {
			holder.rankText.setTextColor(context.getResources().getColor(R.color.font_White));
			holder.rankText.setBackgroundResource(R.drawable.bg_rank_o);
		} else if (Integer.parseInt(data.get(position).get("PM")) == 3) {
			holder.rankText.setTextColor(context.getResources().getColor(R.color.font_White));
			holder.rankText.setBackgroundResource(R.drawable.bg_rank_b);
		} else {
			holder.rankText.setTextColor(context.getResources().getColor(R.color.font_Black));
			holder.rankLayout.setBackgroundResource(R.drawable.bg_selector_gray);
			holder.rankText.setBackgroundColor(context.getResources().getColor(android.R.color.transparent));
		}
		// The rank text shows the raw PM string, so a value like 05 displays as typed even though
		// it parsed as 5.
		holder.rankText.setText(data.get(position).get("PM"));
		holder.nameText.setText(data.get(position).get("GNAME"));
		holder.scoreText.setText(data.get(position).get("SCORE"));
		// RANKTYPE must be present; the values 1 to 4 each select one of four fixed unit suffixes
		// shown after the score.
		if(data.get(position).get("RANKTYPE").equals("1")){
			holder.unitText.setText("分");
		}else if(data.get(position).get("RANKTYPE").equals("2")){
			holder.unitText.setText("人次");
		}else if(data.get(position).get("RANKTYPE").equals("3")){
			holder.unitText.setText("条");
		}else if(data.get(position).get("RANKTYPE").equals("4")){
			holder.unitText.setText("次");
		}
		return convertView;
	}

	public class ViewHolder {
		public LinearLayout rankLayout = null;
		public Drawable rankBackground = null;
		public TextView rankText = null;
		public ImageView photoView = null;
		public TextView nameText = null;
		public TextView scoreText = null;
		public TextView unitText = null;

	}

}
