/*
 * Adapter for one picker page: each cell shows the delete key, a blank, or an emoji bitmap loaded
 * from assets, depending on the FaceItem at that position.
 */
package cn.lanroren.base.view.face;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import java.util.List;

import cn.lanroren.base.BaseResIds;
import cn.lanroren.base.util.ImageUtil;

public class FaceGridAdapter extends BaseAdapter{
	Context context;
	private int count = 0;
	private List<FaceItem> faces;
	private LayoutInflater inflater;

	public FaceGridAdapter(Context context, List<FaceItem> faces) {
		this.context = context;
		this.inflater = LayoutInflater.from(context);
		this.faces = faces;
		// The count is fixed here, so later changes to the list do not change getCount.
		this.count = faces.size();
	}

	@Override
	public int getCount() {
		return count;
	}

	@Override
	public Object getItem(int position) {
		return faces.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		FaceItem item =  faces.get(position);
		final ViewHolder holder;
		// Keeps the ImageView in a ViewHolder tag so findViewById runs only once per cell view,
		// and recycled views reuse it.
		if(convertView == null ){
			holder = new ViewHolder();
			convertView = inflater.inflate(BaseResIds.LayoutIds.face_item, null);
			holder.icon = (ImageView)convertView.findViewById(BaseResIds.ViewIds.item_iv_face);
			convertView.setTag(holder);
		}else{
			holder = (ViewHolder)convertView.getTag();
		}

		// Every branch sets the image, so a recycled cell never keeps an earlier emoji: the delete
		// key is matched by resource id, an item with no code is padding and shows nothing, and
		// other items load imageName plus ".png" from assets.
		if (item.getResId() == BaseResIds.DrawableIds.face_selector_del){
			holder.icon.setImageResource(item.getResId());
		}else if (TextUtils.isEmpty(item.getCode())){
			holder.icon.setImageDrawable(null);
		}else{
			holder.icon.setTag(item);
			holder.icon.setImageBitmap(ImageUtil.loadAssetBitmap(context, item.getImageName() + ".png"));
		}
		return convertView;
	}

	class ViewHolder
	{
		public ImageView icon;
	}

}
