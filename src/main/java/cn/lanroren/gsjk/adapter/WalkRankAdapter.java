/*
 * Shows ranking rows, each a string map. An avatar comes from the project's own ImageLoader, or a
 * default picture is chosen from the stored "khxb" preference when PHOTO is empty. Ranks 1 to 3
 * get colored badges with white text. Other ranks use black text, and the SELF row is highlighted
 * in light green. The unit label depends on RANKTYPE.
 */
package cn.lanroren.gsjk.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.lanroren.base.image.cache.ImageLoader;
import cn.lanroren.base.util.StringUtils;
import cn.lanroren.gsjk.R;
import cn.lanroren.gsjk.base.BaseActivity;

import java.util.HashMap;
import java.util.List;

/**
 * 
 * 排行
 *
 */
public class WalkRankAdapter extends BaseAdapter {
	
	private Context context;
	private LayoutInflater inflater;
	private List<HashMap<String, String>> rows;
	private ImageLoader imageLoader = null;
	
	public WalkRankAdapter(Context context, List<HashMap<String, String>> rows) {
		
		this.context = context;
        this.rows = rows;
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    	//缩略图
		imageLoader = new ImageLoader(this.context);
  		imageLoader.setLoadingDrawable(R.drawable.image_loading);
  		imageLoader.setEmptyDrawable(R.drawable.image_error);	
  		imageLoader.setErrorDrawable(R.drawable.image_no);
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
	    
		WalkRankHolder holder;
		if (convertView == null) {
			holder = new WalkRankHolder();
			convertView = inflater.inflate(R.layout.item_walkrank, null);
			
			holder.rowLayout = (LinearLayout) convertView.findViewById(R.id.lineWalkRank);
			holder.rankText = (TextView) convertView.findViewById(R.id.txtItemRank);
			holder.photo = (ImageView) convertView.findViewById(R.id.imgItemPhoto);
			holder.nameText = (TextView) convertView.findViewById(R.id.txtItemKHNC);
			holder.timeText = (TextView) convertView.findViewById(R.id.txtItemPMSJ);
			holder.unitText = (TextView)convertView.findViewById(R.id.txtItemUnit);
			
			convertView.setTag(holder);
		} else {
			holder = (WalkRankHolder) convertView.getTag();	
		}
		//获取客户头像ID ,如果未得到，则根据性别查找默认头像
		if(!TextUtils.isEmpty(rows.get(position).get("PHOTO"))){
		    // Because the loader is shared, its loading view is pointed at this row's progress bar
		    // on each bind, before display is called.
		    imageLoader.setLoadingView(convertView.findViewById(R.id.progressBar));
			holder.photo.setTag(rows.get(position).get("PHOTO")+".image");
			imageLoader.display(holder.photo, rows.get(position).get("PHOTO"),".image","method=2019&sPhotoId="+rows.get(position).get("PHOTO")+"&sCode=base64", true,false);
		}else{
		    // The context is cast to BaseActivity to read prefs, so this branch needs a
		    // BaseActivity context. A "khxb" value of 1 shows photo1; any other value, including
		    // the default 0 when the key is absent, shows photo2.
		    if(((BaseActivity)context).getPrefs().getInt("khxb", 0)==1) {
                  holder.photo.setImageResource(R.drawable.photo1);
            } else {
                  holder.photo.setImageResource(R.drawable.photo2);
            }
		}
		//排名
		holder.rowLayout.setBackgroundResource(R.drawable.bg_selector_gray);
		// PM must parse as an integer, or NumberFormatException is thrown. For example, "2" gives
		// white text on bg_rank_o, and "7" with SELF "true" gives a light green row and badge.
		if(Integer.parseInt(rows.get(position).get("PM"))==1){
			holder.rankText.setTextColor(context.getResources().getColor(R.color.font_White));
			holder.rankText.setBackgroundResource(R.drawable.bg_rank_r);
		}else if(Integer.parseInt(rows.get(position).get("PM"))==2){
			holder.rankText.setTextColor(context.getResources().getColor(R.color.font_White));
			holder.rankText.setBackgroundResource(R.drawable.bg_rank_o);
		}else if(Integer.parseInt(rows.get(position).get("PM"))==3){
			holder.rankText.setTextColor(context.getResources().getColor(R.color.font_White));
			holder.rankText.setBackgroundResource(R.drawable.bg_rank_b);
		}else{
			holder.rankText.setTextColor(context.getResources().getColor(R.color.font_Black));
			if(Boolean.parseBoolean(rows.get(position).get("SELF"))){
				holder.rowLayout.setBackgroundResource(R.color.bg_LightGreen);
				holder.rankText.setBackgroundResource(R.color.bg_LightGreen);
			} else {
				holder.rowLayout.setBackgroundResource(R.drawable.bg_selector_gray);
				holder.rankText.setBackgroundColor(context.getResources().getColor(android.R.color.transparent));
			}
		}
		holder.rankText.setText(rows.get(position).get("PM"));
		
		//昵称
		holder.nameText.setText(StringUtils.truncate(6, rows.get(position).get("KHNC")));
		
		//排名时间
		holder.timeText.setText(rows.get(position).get("PMSJ"));
		
		//单位
		if(rows.get(position).get("RANKTYPE").equals("1")){
			holder.unitText.setText(R.string.Step);
		} else if(rows.get(position).get("RANKTYPE").equals("2")){
			holder.unitText.setText(R.string.Minutes);
		} else if(rows.get(position).get("RANKTYPE").equals("3") || rows.get(position).get("RANKTYPE").equals("13")){
			holder.unitText.setText(R.string.Distance_Unit);
		} else {
			holder.unitText.setText(R.string.Minutes);
		}
		
		return convertView;
	}
	
	public class WalkRankHolder {
		
		public LinearLayout rowLayout = null;
		public TextView rankText = null;
		public ImageView photo = null;
		public TextView nameText = null;
		public TextView timeText = null;
		public TextView unitText = null;
	}

}
