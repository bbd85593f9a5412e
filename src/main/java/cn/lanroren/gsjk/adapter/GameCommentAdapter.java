/*
 * Turns a list of GameCommentAty.CommentItem entries into comment rows. getView reuses a row
 * through its holder tag or inflates item_gamecomment once and caches six child views. It then
 * loads the photo through one shared ImageLoader and sets the truncated user name, the content, a
 * sex icon and a relative time. It also applies a striped background chosen by position.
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

import cn.lanroren.base.image.cache.ImageLoader;
import cn.lanroren.base.util.DateUtils;
import cn.lanroren.base.util.StringUtils;
import cn.lanroren.gsjk.R;
import cn.lanroren.gsjk.game.GameCommentAty;

import java.util.List;

public class GameCommentAdapter extends BaseAdapter{
	Context context;
	List<GameCommentAty.CommentItem> comments;
	LayoutInflater inflater;
	/**
	 * Created once with loading, empty and error drawables and reused for every row.
	 */
	private ImageLoader imageLoader = null;
	
	public GameCommentAdapter(Context contents, List<GameCommentAty.CommentItem> res) {
		context = contents;
		this.comments = res;
	    inflater = (LayoutInflater) contents.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    imageLoader=new ImageLoader(context);
	    imageLoader.setLoadingDrawable(R.drawable.image_loading);
	    imageLoader.setEmptyDrawable(R.drawable.image_error);
	    imageLoader.setErrorDrawable(R.drawable.image_no);
	}
	
	public class GameCommentViewHolder {
	    public ImageView photo = null, sex=null;
	    public TextView name = null, content = null, time = null;
	    public LinearLayout background;
	}

	@Override
	public int getCount() {
		return comments.size();
	}

	@Override
	public Object getItem(int position) {
		// Returns null for every position, so callers read comments from the list they passed in
		// rather than through the adapter.
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		 GameCommentViewHolder holder;
		if(convertView==null){
			holder=new GameCommentViewHolder();
			convertView=inflater.inflate(R.layout.item_gamecomment, null);
			holder.photo=(ImageView)convertView.findViewById(R.id.imgPhoto);
			holder.time=(TextView)convertView.findViewById(R.id.txtPLSJ);
			holder.name=(TextView)convertView.findViewById(R.id.txtKHNC);
			holder.content=(TextView)convertView.findViewById(R.id.txtPLNR);
			holder.background=(LinearLayout)convertView.findViewById(R.id.llGameComment);
			holder.sex=(ImageView)convertView.findViewById(R.id.imgKHXB);
			convertView.setTag(holder);
		}else{
			holder=(GameCommentViewHolder)convertView.getTag();
		}
		// Each bind points the shared loader's loading view at this row's progress bar.
		imageLoader.setLoadingView(convertView.findViewById(R.id.progressBar));
		// The tag and the request both derive from getPhoto. A photo id "abc" gives tag
		// "abc.image" and query "method=2019&sPhotoId=abc&sCode=base64".
		holder.photo.setTag(comments.get(position).getPhoto()+".image");
		imageLoader.display(holder.photo, comments.get(position).getPhoto(), ".image","method=2019&sPhotoId=" + comments.get(position).getPhoto() + "&sCode=base64", true, true);
		holder.name.setText(StringUtils.truncate(6, comments.get(position).getUserName()));
		holder.content.setText(comments.get(position).getContent());
		// A getSex value of 1 shows the male icon, and any other value shows the female icon.
		if(comments.get(position).getSex()==1){
			holder.sex.setBackgroundResource(R.drawable.icon_male);
		}else{
			holder.sex.setBackgroundResource(R.drawable.icon_female);
		}
		// The time text comes from DateUtils.formatTimeAgo applied to the comment's getTime value.
		holder.time.setText(DateUtils.formatTimeAgo(comments.get(position).getTime()));
		// Even positions (0, 2, 4) get bg_selector_gray, and odd positions (1, 3) get
		// bg_selector_alternate_gray. Both branches set a background, so a recycled row never
		// keeps the other stripe.
		if(position%2==0){
			holder.background.setBackgroundResource(R.drawable.bg_selector_gray);
		}else{
			holder.background.setBackgroundResource(R.drawable.bg_selector_alternate_gray);
		}
		return convertView;
	}

	
	
}
