/*
 * Builds walking-rank rows from string maps keyed PHOTO, PM, SELF, KHNC, PMSJ, RankType,
 * GOOD_COUNT, UID and GOOD_SELF. Each getView call inflates a fresh row and sets its photo, rank
 * badge, nickname, score, unit and like state from the map at that position. The first three ranks
 * get colored badges, and the user's own row below them is highlighted and tagged with its
 * position. The like area carries the row's UID as a tag for the single listener given at
 * construction.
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

public class WalkRankAdapter2  extends BaseAdapter {

	private Context context;
	private List<HashMap<String, String>> items;
	private View.OnClickListener clickListener;
	private LayoutInflater inflater;
	private ImageLoader imageLoader = null; // 图片装载

	public WalkRankAdapter2(Context context, List<HashMap<String, String>> items, View.OnClickListener listener) {
		this.context = context;
		this.items = items;
		this.clickListener=listener;
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.imageLoader = new ImageLoader(this.context);
		this.imageLoader.setLoadingDrawable(R.drawable.image_loading);
		this.imageLoader.setEmptyDrawable(R.drawable.image_error);
		this.imageLoader.setErrorDrawable(R.drawable.image_no);
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int arg0) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Because every call creates a new row, each branch starts from the layout's defaults, and
		// no earlier item's colors or tag carry over.
		View view = inflater.inflate(R.layout.item_walktodayrank, null);

		LinearLayout lineWalkRank = (LinearLayout) view.findViewById(R.id.lineWalkRank);
		TextView txtItemRank = (TextView) view.findViewById(R.id.txtItemRank);
		ImageView imgItemPhoto = (ImageView) view.findViewById(R.id.imgItemPhoto);
		TextView txtItemKHNC = (TextView) view.findViewById(R.id.txtItemKHNC);
		TextView txtItemPMSJ = (TextView) view.findViewById(R.id.txtItemPMSJ);
		TextView txtUnit=(TextView) view.findViewById(R.id.txtUnit);
		LinearLayout lineGood=(LinearLayout) view.findViewById(R.id.lineGood);
		TextView txtGoodCount=(TextView) view.findViewById(R.id.txtGoodCount);
		ImageView imgGood=(ImageView) view.findViewById(R.id.imgGood);

		//无头像时按本人性别显示默认头像
		if(TextUtils.isEmpty(items.get(position).get("PHOTO"))){
			// The context must be a BaseActivity, or the cast throws ClassCastException. A khxb
			// value of 1 picks photo1, and any other value, including the default 0, picks photo2.
			int sex = ((BaseActivity)context).getPrefs().getInt("khxb", 0);
			if (sex == 1) {
				imgItemPhoto.setImageResource(R.drawable.photo1);
			} else {
				imgItemPhoto.setImageResource(R.drawable.photo2);
			}
		}else{
			// 显示图片
			this.imageLoader.setLoadingView(view.findViewById(R.id.progressBar));
			imgItemPhoto.setTag(items.get(position).get("PHOTO") + ".image");
			this.imageLoader.display(imgItemPhoto, items.get(position).get("PHOTO"), ".image", "method=2019&sPhotoId=" + items.get(position).get("PHOTO") + "&sCode=base64", true, false);
		}
		//判断是否是前3名，显示前3名颜色
		if(Integer.parseInt(items.get(position).get("PM"))==1){
			txtItemRank.setTextColor(context.getResources().getColor(R.color.font_White));
			txtItemRank.setBackgroundResource(R.drawable.bg_rank_r);
		}else if(Integer.parseInt(items.get(position).get("PM"))==2){
			txtItemRank.setTextColor(context.getResources().getColor(R.color.font_White));
			txtItemRank.setBackgroundResource(R.drawable.bg_rank_o);
		}else if(Integer.parseInt(items.get(position).get("PM"))==3){
			txtItemRank.setTextColor(context.getResources().getColor(R.color.font_White));
			txtItemRank.setBackgroundResource(R.drawable.bg_rank_b);
		}else{
			txtItemRank.setTextColor(context.getResources().getColor(R.color.font_Black));
			// SELF is checked only for ranks after 1 to 3, so the user's own row at those ranks
			// keeps its colored badge and gets no position tag.
			if(Boolean.parseBoolean(items.get(position).get("SELF"))){
				lineWalkRank.setBackgroundResource(R.color.bg_LightGreen);
				txtItemRank.setBackgroundResource(R.color.bg_LightGreen);
				//把自己的位置通过标签带出去
				txtItemRank.setTag(String.valueOf(position));
			}else{
				lineWalkRank.setBackgroundResource(R.drawable.bg_selector_gray);
				txtItemRank.setBackgroundColor(context.getResources().getColor(android.R.color.transparent));
			}
		}
		//显示名次
		txtItemRank.setText(items.get(position).get("PM"));
		//显示昵称
		txtItemKHNC.setText(StringUtils.truncate(6,items.get(position).get("KHNC")));
		//显示成绩
		txtItemPMSJ.setText(items.get(position).get("PMSJ"));
		//显示单位
		if(items.get(position).get("RankType").equals("1")){
			// RankType "1" shows the step unit and any other value shows the distance unit. A map
			// without RankType throws NullPointerException here.
			txtUnit.setText(R.string.Step);
		}else{
			txtUnit.setText(R.string.Distance_Unit);
		}

		//显示点赞数量
		txtGoodCount.setText(items.get(position).get("GOOD_COUNT"));
		// 点赞区域的点击事件
		lineGood.setTag(items.get(position).get("UID"));
		// Every row gets the same listener; only the UID tag differs from row to row.
		lineGood.setOnClickListener(clickListener);
		//显示是否点过赞
		if(Boolean.parseBoolean(items.get(position).get("GOOD_SELF"))){
			// Boolean.parseBoolean is true only for "true" in any letter case, so a missing or
			// other GOOD_SELF value shows good_n.
			imgGood.setImageResource(R.drawable.good_f);
		}else{
			imgGood.setImageResource(R.drawable.good_n);
		}

		return view;
	}

}
