/*
 * Renders one item_myhealthtree row per HealthTreeItem, showing the year, a tree picture chosen by
 * the item's size and a day count. Rows are recycled through a ViewHolder in the view's tag. The
 * tree bitmap is loaded from app assets on every bind through ImageUtil.loadAssetBitmap.
 */
package cn.lanroren.gsjk.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.lanroren.base.image.cache.ImageLoader;
import cn.lanroren.base.util.ImageUtil;
import cn.lanroren.gsjk.R;
import cn.lanroren.gsjk.sys.MyHealthTreeAty;

import java.util.List;

public class HealthTreeAdapter extends BaseAdapter {
	List<MyHealthTreeAty.HealthTreeItem> items;
	LayoutInflater inflater;
	Context context;
	
	private ImageLoader imageLoader = null;

	public HealthTreeAdapter(Context context, List<MyHealthTreeAty.HealthTreeItem> items) {

		this.context = context;
		this.items = items;
		
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return getEntry(position);
	}

	/**
	 * Gives typed access to the same list element getItem returns; an out-of-range position throws
	 * IndexOutOfBoundsException.
	 */
	public MyHealthTreeAty.HealthTreeItem getEntry(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;

		if (convertView == null) {

			holder = new ViewHolder();
			convertView = inflater.inflate(R.layout.item_myhealthtree, null);
			holder.treeImage = (ImageView) convertView.findViewById(R.id.imgTree);
			holder.dayText = (TextView) convertView.findViewById(R.id.txtTS);
			holder.yearText = (TextView) convertView.findViewById(R.id.txtYear);


			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		holder.yearText.setText(items.get(position).getYear());
		// The size is cast to int and shifted by one to pick the asset, so a size of 0 loads
		// jk/tree1.png and a size of 2 loads jk/tree3.png.
		int treeNum = (int) items.get(position).getSize();
		treeNum += 1;
		holder.treeImage.setImageBitmap(ImageUtil.loadAssetBitmap(context, "jk/tree" + treeNum + ".png"));
		// Empty or null days clear the text, so a recycled row does not keep an earlier count.
		if (!TextUtils.isEmpty(items.get(position).getDays()))
			holder.dayText.setText(items.get(position).getDays() + "天");
		else
			holder.dayText.setText("");
		return convertView;
	}

	public class ViewHolder {
		public ImageView treeImage = null;
		public TextView yearText = null;
		public TextView dayText = null;
	}
}
