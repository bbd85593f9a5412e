/*
 * Shows images from local file paths, inflating a fresh item_healthpic row on every call with no
 * view reuse. A path that contains "thumb2" is decoded from disk and shown, while any other path
 * gets the ztpic_add background instead.
 */
package cn.lanroren.gsjk.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import cn.lanroren.gsjk.R;

import java.util.ArrayList;

public class HealthPicAdapter extends BaseAdapter {
	Context context;
	ArrayList<String> paths;
	private LayoutInflater inflater;

	public HealthPicAdapter(Context context, ArrayList<String> paths) {
		this.context = context;
		this.paths = paths;

		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getCount() {
		return paths.size();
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
		View view = inflater.inflate(R.layout.item_healthpic, null);

		ImageView itemImage = (ImageView) view.findViewById(R.id.imgItemPC);
		
		// indexOf returns -1 when "thumb2" is absent, so "/a/b.jpg" shows the add image while
		// "/a/thumb2_b.jpg" is decoded.
		if (paths.get(position).indexOf("thumb2") == -1) {
			itemImage.setBackgroundResource(R.drawable.ztpic_add);
		} else {
			Bitmap bmp = BitmapFactory.decodeFile(paths.get(position));		
			// decodeFile returns null when the file cannot be read or decoded. The image is then
			// left blank and no tag is set.
			if (bmp != null) {
				itemImage.setImageBitmap(bmp);
				itemImage.setTag(paths.get(position));
			} 
		}
		return view;
	}

}
