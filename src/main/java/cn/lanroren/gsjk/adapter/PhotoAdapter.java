/*
 * Shows one image per string in imageUrls through the Universal Image Loader singleton, with
 * display options built once in the constructor that cache in memory and on disk and set
 * placeholder drawables. A non-blank entry is fetched from Constants.photoUrl with the entry as
 * its id parameter, and a blank one shows a fixed placeholder.
 */
package cn.lanroren.gsjk.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import cn.lanroren.base.view.displayer.ImageDisplayer;
import cn.lanroren.gsjk.R;
import cn.lanroren.gsjk.base.Constants;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

public class PhotoAdapter extends BaseAdapter {

	Context context;	
	private LayoutInflater inflater;
	List<String> imageUrls;

	ImageLoader imageLoader = ImageLoader.getInstance();
	DisplayImageOptions displayOptions;
	
	public PhotoAdapter(Context context,List<String> imageUrls)
	{
		this.context = context;
		this.imageUrls = imageUrls;
		
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		displayOptions = new DisplayImageOptions.Builder()
		.showImageOnLoading(R.drawable.image_loading)
		.showImageForEmptyUri(R.drawable.photo1)
    	.showImageOnFail(R.drawable.image_error)
    	.displayer(new ImageDisplayer())
    	.cacheInMemory(true)
    	.cacheOnDisk(true)
    	.build();
	}
	
	@Override
	public int getCount() {
		return imageUrls.size();
	}

	@Override
	public Object getItem(int position) {
		// Returns null for every position, so callers must read items from the list they passed
		// in.
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		
		PhotoHolder holder = null;
		
		if (convertView == null) {			
			holder = new PhotoHolder();						
			convertView = inflater.inflate(R.layout.item_photo, null);			
			holder.photo = (ImageView) convertView.findViewById(R.id.imgPhoto);				
												
			convertView.setTag(holder);
		}
		else
		{
			holder = (PhotoHolder) convertView.getTag();
		}
				
		// Entries must be non-null; one that is blank after trim first cancels any load bound to
		// this recycled ImageView, so an older request cannot replace the placeholder set next.
		if(!(TextUtils.isEmpty(imageUrls.get(position).toString().trim())))
		{
			// The untrimmed entry goes into the query, e.g. "abc" gives photoUrl + "?id=abc".
			imageLoader.displayImage(Constants.photoUrl+"?id="+imageUrls.get(position).toString(),holder.photo,this.displayOptions);		
			
		}
		else
		{
			imageLoader.cancelDisplayTask(holder.photo);
			holder.photo.setImageResource(R.drawable.photo1);
		}
		
		return convertView;
	}

	public class PhotoHolder {
		
		public ImageView photo = null;
	}

	
}
