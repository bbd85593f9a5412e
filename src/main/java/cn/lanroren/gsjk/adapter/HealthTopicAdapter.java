/*
 * Binds a list of topic maps to rows that show the poster's avatar and name, the content, a
 * thumbnail grid, the posting time, like and comment counts, a like list and a reply list. Every
 * value is read from the row's map by key and turned into text with toString, so each key read for
 * a row must be present and non-null. The like, operate and top views carry the row's GTID as
 * their tag and share the one clickListener passed in, so that listener tells rows apart by tag. A
 * comment click shows the shared replyLayout and writes the GTID into commentBox. manageMode
 * switches the top and operate controls between their manager and ordinary forms.
 */
package cn.lanroren.gsjk.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.lanroren.base.util.DateUtils;
import cn.lanroren.base.util.ImageUtil;
import cn.lanroren.base.view.SFListView;
import cn.lanroren.base.view.gallery.ViewIMGAty;
import cn.lanroren.gsjk.R;
import cn.lanroren.gsjk.base.BaseActivity;
import cn.lanroren.gsjk.base.Constants;
import cn.lanroren.gsjk.comm.HealthTopicAty;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HealthTopicAdapter extends BaseAdapter {

	BaseActivity activity;
	LayoutInflater inflater;

	/**
	 * Held by reference, not copied, so changes the caller makes to this list show up once the
	 * adapter is notified.
	 */
	List<HashMap<String,Object>> items;
	
	RelativeLayout headerLayout;
	/**
	 * The activity's shared reply panel, not the per-row holder.replyLayout; a comment click makes
	 * it visible.
	 */
	LinearLayout replyLayout;
	TextView commentBox = null;
	boolean manageMode;
	/**
	 * Used for the like, operate and top views of every row and also passed to each ReplyAdapter,
	 * so one listener handles all of them and tells them apart by view and tag.
	 */
	View.OnClickListener clickListener;
	
	PictureAdapter picAdapter;
	ReplyAdapter replyAdapter;
	
	Handler handler = new Handler();
	byte[] imageBytes = null;
	
	ImageLoader imageLoader = ImageLoader.getInstance();
	/**
	 * Memory and disk caching for avatars, so rows scrolled back into view can be shown without
	 * fetching again.
	 */
	DisplayImageOptions displayOptions;

	public HealthTopicAdapter(BaseActivity activity, List<HashMap<String,Object>> items, RelativeLayout headerLayout,LinearLayout replyLayout,TextView commentBox, boolean manageMode,View.OnClickListener clickListener) {

		this.activity = activity;
		this.items = items;
		this.headerLayout = headerLayout;
		this.replyLayout = replyLayout;
		inflater = (LayoutInflater) this.activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.commentBox = commentBox;
		this.manageMode = manageMode;
		this.clickListener = clickListener;
		
		displayOptions = new DisplayImageOptions.Builder()
		.cacheInMemory(true)
		.cacheOnDisk(true)
		.build();
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		// Returns null for every position, so rows can't be read back through the adapter; callers
		// use the GTID tags instead.
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	List<HashMap<String, Object>> replies;

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		HealthTopicHolder holder;
		// Views are recycled, so the steps below set every visibility and text in both branches; a
		// value left unset would keep whatever the previous row put there.
		if (convertView == null) {
			holder = new HealthTopicHolder();
			convertView = inflater.inflate(R.layout.item_healthtopic, null);
			
			holder.photo = (ImageView) convertView.findViewById(R.id.itemImg);
			holder.nameText = (TextView) convertView.findViewById(R.id.tvZTName);
			holder.contentText = (TextView) convertView.findViewById(R.id.tvZTNR);
			holder.picLayout = (LinearLayout) convertView.findViewById(R.id.itemLZTPIC);
			holder.picGrid = (GridView) convertView.findViewById(R.id.gvZTPIC);
			holder.timeText = (TextView) convertView.findViewById(R.id.tvFBSJ);
			holder.replyLayout = (LinearLayout) convertView.findViewById(R.id.lineHF);
			holder.commentLayout = (LinearLayout) convertView.findViewById(R.id.linePL);
			holder.commentCountText= (TextView) convertView.findViewById(R.id.txtCommentCount);
			holder.operateText = (TextView) convertView.findViewById(R.id.txtOpeZT);
			holder.goodLayout = (LinearLayout) convertView.findViewById(R.id.lineGood);
			holder.goodIcon = (ImageView) convertView.findViewById(R.id.imgGood);
			holder.goodCountText= (TextView) convertView.findViewById(R.id.txtGoodCount);
			holder.goodListLayout= (LinearLayout) convertView.findViewById(R.id.lineGoodLst);
			holder.goodListText= (TextView) convertView.findViewById(R.id.txtGoodLst);
			holder.replyList = (SFListView) convertView.findViewById(R.id.lvPL);
			holder.separator = convertView.findViewById(R.id.vSep);
			holder.topText = (TextView) convertView.findViewById(R.id.txtTOP);
			holder.topTagText = (TextView) convertView.findViewById(R.id.txtTOPBZ);
			
			convertView.setTag(holder);
		} else {
			holder = (HealthTopicHolder) convertView.getTag();
		}
		
		holder.nameText.setText(items.get(position).get("KHNC").toString());
		
		//设置头像
		imageLoader.displayImage(Constants.photoUrl + "?id=" + items.get(position).get("PHOTO").toString(), holder.photo, displayOptions);
		
		String text = items.get(position).get("ZTNR").toString();
		if(!TextUtils.isEmpty(text)) {
			holder.contentText.setVisibility(View.VISIBLE);
			holder.contentText.setText(ImageUtil.formatContent(activity, text));
		} else {
			holder.contentText.setVisibility(View.GONE);
		}
		
		//如果主题有图片，则显示在内容下面
		if (items.get(position).containsKey("TPLIST")) {
			List<Map<String, Object>> data = new ArrayList<Map<String, Object>>();
			// The TPLIST value is cast to a list of image id strings; the grid only appears when
			// the key exists.
			final List<String> picList = (List<String>) items.get(position).get("TPLIST");
			
			holder.picLayout.setVisibility(View.VISIBLE);
			holder.picGrid.setVisibility(View.VISIBLE);
			holder.picGrid.setSelector(new ColorDrawable(Color.TRANSPARENT));
			
			// Wraps each id in a one-entry map under "ZTPIC", the key that PictureAdapter's
			// from/to arrays bind to imgItemPC.
			for (int i = 0; i < picList.size(); i++) {
				Map<String, Object> pic = new HashMap<String, Object>();
				pic.put("ZTPIC", picList.get(i));
				data.add(pic);
			}

			picAdapter = new PictureAdapter(activity, data,
					R.layout.item_healthpic, new String[] { "ZTPIC"},
					new int[] { R.id.imgItemPC });
			
			holder.picGrid.setAdapter(picAdapter);
			// The position parameter here shadows the row position and is the thumbnail's index in
			// the grid; clicking the third thumbnail sends ImageIndex 2 together with the full id
			// array.
			holder.picGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parentView, View view,
						int position, long id) {
					
					Intent intent = new Intent(activity, ViewIMGAty.class);
					intent.putExtra("LocalPath", Constants.mediaUrl);
					intent.putExtra("FileName", (String[]) picList.toArray(new String[] { }));
					intent.putExtra("ImageIndex", position);
					activity.startActivity(intent);
					((HealthTopicAty) activity).setSkipRecord(true);
				}
			});
		} else {
			holder.picLayout.setVisibility(View.GONE);
			holder.picGrid.setVisibility(View.GONE);
		}
		
		holder.timeText.setText(DateUtils.formatTimeAgo(items.get(position).get("FTSJ").toString()));
		
		//点赞
		holder.goodLayout.setTag(items.get(position).get("GTID"));
		holder.goodLayout.setOnClickListener(clickListener);
		
		//是否已点赞
		if (Boolean.parseBoolean(items.get(position).get("GOOD_FLAG").toString())) {
			holder.goodIcon.setImageResource(R.drawable.good_f);
		} else {
			holder.goodIcon.setImageResource(R.drawable.good_n);
		}
		
		// Counts over 99 are capped for display: 150 shows "99+", while 99 shows "99". A
		// non-numeric value throws NumberFormatException.
		if(Integer.parseInt(items.get(position).get("GOOD_COUNT").toString())>99)
			holder.goodCountText.setText("99+");
		else
			holder.goodCountText.setText(items.get(position).get("GOOD_COUNT").toString());
		
		//评论
		holder.commentLayout.setTag(items.get(position).get("GTID"));
		// Reads the tag when clicked rather than capturing the row, so the GTID that goes into
		// commentBox is the one bound to this view last.
		holder.commentLayout.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				if(replyLayout.getVisibility() == View.GONE)
					replyLayout.setVisibility(View.VISIBLE);
				commentBox.setText(v.getTag().toString());
			}
		});
		
		//评论数量
		if(Integer.parseInt(items.get(position).get("REPLY_COUNT").toString())>99)
			holder.commentCountText.setText("99+");
		else
			holder.commentCountText.setText(items.get(position).get("REPLY_COUNT").toString());
		
		//操作（举报/删除)
		holder.operateText.setTag(items.get(position).get("GTID"));
		holder.operateText.setOnClickListener(clickListener);
		// Both top views carry the GTID so the shared listener can act on the right topic from
		// either one.
		holder.topTagText.setTag(items.get(position).get("GTID"));
		holder.topText.setTag(items.get(position).get("GTID"));
		
		//TOP（置顶）
		if (Boolean.parseBoolean(items.get(position).get("TOP").toString())) {
			holder.topTagText.setVisibility(View.VISIBLE);
		} else {
			holder.topTagText.setVisibility(View.GONE);
		}

		// In manage mode a pinned row makes topTagText clickable and an ordinary row makes topText
		// clickable, and the operate text is always Delete. Otherwise topText is hidden, and the
		// operate text is Delete only when SELF is "true", else Complain.
		if(manageMode){
			//管理模式
			if (Boolean.parseBoolean(items.get(position).get("TOP").toString())) {//置顶
				holder.topTagText.setVisibility(View.VISIBLE);
				holder.topTagText.setOnClickListener(clickListener);
			} else {//普通
				holder.topText.setOnClickListener(clickListener);
				holder.topTagText.setVisibility(View.GONE);
			}
			holder.operateText.setText(R.string.Delete);
		} else {
			holder.topText.setVisibility(View.GONE);
			if(Boolean.parseBoolean(items.get(position).get("SELF").toString()))
				holder.operateText.setText(R.string.Delete);
			else
				holder.operateText.setText(R.string.Complain);
		}
		
		//赞列表
		if(Integer.parseInt(items.get(position).get("GOOD_COUNT").toString())>0) {
			holder.replyLayout.setVisibility(View.VISIBLE);
			holder.goodListLayout.setVisibility(View.VISIBLE);
			if (items.get(position).get("GOOD_LIST").toString().split("，").length < Integer.parseInt(items.get(position).get("GOOD_COUNT").toString())) {
				holder.goodListText.setText(items.get(position).get("GOOD_LIST").toString()+" ...");
			} else {
				holder.goodListText.setText(items.get(position).get("GOOD_LIST").toString());
			}
		} else {
			holder.goodListLayout.setVisibility(View.GONE);
		}
		
		//评论列表
		if(items.get(position).get("HFLIST")!=null) {
			replies= (List<HashMap<String, Object>>) items.get(position).get("HFLIST");
			if(replies.size()>0) {
				holder.replyLayout.setVisibility(View.VISIBLE);
				replyAdapter = new ReplyAdapter(activity, replies,manageMode,clickListener);
				holder.replyLayout.setVisibility(View.VISIBLE);
				holder.replyList.setVisibility(View.VISIBLE);
				holder.replyList.setDividerHeight(0);
				holder.replyList.setAdapter(replyAdapter);
			} else {
				holder.replyList.setVisibility(View.GONE);
			}
			
		} else {
			holder.replyList.setVisibility(View.GONE);
		}
		
		// Must run after both sections above because it reads their visibility. If both are
		// hidden, the whole container goes; if both are shown, the separator divides them; if only
		// one is shown, the container is shown without a separator.
		if(holder.replyList.getVisibility() == View.GONE
				&& holder.goodListLayout.getVisibility() == View.GONE) {
			holder.replyLayout.setVisibility(View.GONE);
		} else if (holder.replyList.getVisibility() == View.VISIBLE
				&& holder.goodListLayout.getVisibility() == View.VISIBLE) {
			holder.separator.setVisibility(View.VISIBLE);
		} else {
			holder.replyLayout.setVisibility(View.VISIBLE);
			holder.separator.setVisibility(View.GONE);
		}

		return convertView;
	}

	/**
	 * Caches the row's child views after one findViewById pass per inflated row, reached again
	 * through the view's tag.
	 */
	public class HealthTopicHolder {
		public ImageView photo = null;
		public TextView nameText = null;
		public TextView contentText = null;
		public LinearLayout picLayout = null;
		public GridView picGrid = null;
		public TextView timeText = null;
		public LinearLayout replyLayout = null;
		public LinearLayout goodLayout = null;
		public View separator = null;
		public LinearLayout commentLayout = null;
		public ImageView goodIcon = null;
		public TextView goodCountText = null;
		public TextView commentCountText = null;
		public TextView operateText = null;
		public TextView topText = null;
		public TextView topTagText = null;
		public ImageButton moreButton = null;
		public LinearLayout goodListLayout = null;
		public TextView goodListText = null;
		public SFListView replyList = null;
	}

}
