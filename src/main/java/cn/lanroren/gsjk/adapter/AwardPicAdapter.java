/*
 * Binds a list of string maps to award tiles: each tile shows a picture fetched by id through the
 * shared ImageLoader and a count. getView inflates item_awardpic only when no recycled view is
 * supplied, and caches the child views in a ViewHolder stored as the view's tag.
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

public class AwardPicAdapter extends BaseAdapter {

	private LayoutInflater inflater;
	Context context;
	DisplayImageOptions displayOptions;
	List<HashMap<String, String>> data;
	ImageLoader imageLoader = ImageLoader.getInstance();

	public AwardPicAdapter(Context context, List<HashMap<String, String>> list) {
		this.context = context;
		this.data = list;
		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Built once and reused for every row; images are cached in memory and on disk, with
		// separate placeholders while loading, for an empty URI and on failure.
		displayOptions = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.image_loading)
				.showImageForEmptyUri(R.drawable.defaultaward)
				.showImageOnFail(R.drawable.image_error)
				.cacheInMemory(true)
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
			convertView = inflater.inflate(R.layout.item_awardpic, null);
			holder.imageView = (ImageView) convertView
					.findViewById(R.id.imgAward);
			holder.countView = (TextView) convertView
					.findViewById(R.id.txtAwardNum);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// The image URL is Constants.mediaUrl followed by ?id= and the map's PIC value; a missing
		// PIC becomes the text null inside the URL.
		imageLoader.displayImage(Constants.mediaUrl + "?id="+data.get(position).get("PIC"), holder.imageView, displayOptions);
		// Num is shown with a fixed unit suffix; the list must hold a map at every index below
		// getCount.
		holder.countView.setText(data.get(position).get("Num") + "个");
		return convertView;
	}

	public class ViewHolder {
		public ImageView imageView = null;
		public TextView countView = null;
	}

}
