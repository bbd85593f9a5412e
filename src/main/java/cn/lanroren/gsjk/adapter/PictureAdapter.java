/*
 * Feeds SimpleAdapter rows whose image value is a media id, loading a thumbnail from the server
 * instead of treating the value as a resource or URI. The id is also kept as the view's tag. For
 * an id value "x", the request is Constants.mediaUrl + "?id=x&type=thumb2".
 */
package cn.lanroren.gsjk.adapter;

import android.content.Context;
import android.widget.ImageView;
import android.widget.SimpleAdapter;

import cn.lanroren.gsjk.base.Constants;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;
import java.util.Map;

public class PictureAdapter extends SimpleAdapter {

	Context context;
	ImageLoader imageLoader = ImageLoader.getInstance();
	DisplayImageOptions displayOptions;
	
	public PictureAdapter(Context context, List<? extends Map<String, ?>> data,
			int resource, String[] from, int[] to) {
		
		super(context, data, resource, from, to);
		this.context = context;
		displayOptions = new DisplayImageOptions.Builder()
		.cacheInMemory(true)
		.cacheOnDisk(true).build();
	}
	
	@Override
	public void setViewImage( ImageView v, String value) {
		v.setTag(value);
		imageLoader.displayImage(Constants.mediaUrl + "?id=" + value + "&type=thumb2", v, displayOptions);
	}
	
}
