/*
 * Lists circles described by string maps in item_morecircle rows, each with an icon, name, member
 * count, description and join button. Icons load through the Universal Image Loader singleton,
 * using options built once in the constructor and a URL built on Constants.mediaUrl. The join
 * button's label and enabled state come from the SFBZ and JRYZ values. Its tag holds the circle's
 * GPID, and every row shares the one click listener passed in.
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

import cn.lanroren.gsjk.R;
import cn.lanroren.gsjk.base.Constants;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.HashMap;
import java.util.List;

public class MoreCircleAdapter extends BaseAdapter {
	List<HashMap<String, String>> circles = null;
	private LayoutInflater inflater;
	ImageLoader imageLoader = ImageLoader.getInstance();
	DisplayImageOptions imageOptions;
	View.OnClickListener clickListener;
	
	Context context;
	
	public MoreCircleAdapter(Context context,
			List<HashMap<String, String>> circles,
			View.OnClickListener btnClickListener) {
		this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.circles = circles;
		this.context = context;
		this.clickListener = btnClickListener;
		
		imageOptions = new DisplayImageOptions.Builder()
		.showStubImage(R.drawable.image_loading)
		.showImageForEmptyUri(R.drawable.image_error)
		.showImageOnFail(R.drawable.comm_logo)
		.cacheInMemory(true)
		.cacheOnDisk(true).build();
	}

	@Override
	public int getCount() {
		return circles.size();
	}

	@Override
	public Object getItem(int position) {
		return getCircle(position);
	}

	public HashMap<String, String> getCircle(int position) {
		return circles.get(position);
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
			convertView = inflater.inflate(R.layout.item_morecircle, null);
			holder.icon = (ImageView) convertView.findViewById(R.id.imgCircle);
			holder.nameText = (TextView) convertView.findViewById(R.id.txtGNAME);
			holder.countText = (TextView) convertView.findViewById(R.id.txtCount);
			holder.descText = (TextView) convertView.findViewById(R.id.txtGDESC);
			holder.joinButton = (TextView) convertView.findViewById(R.id.txtJoin);

			convertView.setTag(holder);
		} else {
			holder = (MoreCircleAdapter.ViewHolder) convertView.getTag();
		}
		// A blank ICON, after trimming, skips the network. The pending load for a recycled row is
		// cancelled so it cannot land later in this view, and the default logo is set. An ICON of
		// 42 would request mediaUrl + "?id=42&type=image".
		if (!TextUtils.isEmpty(circles.get(position).get("ICON").trim())) {
			imageLoader.displayImage(
					Constants.mediaUrl
							+ "?id="
							+ circles.get(position).get("ICON").toString()
							+ "&type=image",
				holder.icon, imageOptions);
		} else {
			imageLoader.cancelDisplayTask(holder.icon);
			holder.icon.setTag("");
			holder.icon.setImageResource(R.drawable.comm_logo);
		}

		holder.nameText.setText(circles.get(position).get("GNAME"));
		holder.descText.setText(circles.get(position).get("GDESC"));
		holder.countText.setText(circles.get(position).get("CYSL"));
		// The GPID is stored as text on the button so the shared click listener can tell which
		// circle was tapped. A missing GPID becomes the string "null".
		holder.joinButton.setTag(String.valueOf(circles.get(position).get("GPID")));
		
		// SFBZ must parse as an integer. A value of 1 shows the check-required label and disables
		// the button. Any other number enables it, labelled Apply_Join when JRYZ reads "true" in
		// any case, and Join otherwise.
		if (1 == Integer.parseInt(circles.get(position).get("SFBZ"))) {
			holder.joinButton.setText(R.string.Require_Check);
			holder.joinButton.setEnabled(false);
		} else {
			if (Boolean.parseBoolean(circles.get(position).get("JRYZ"))) {
				holder.joinButton.setText(R.string.Apply_Join);
			} else {
				holder.joinButton.setText(R.string.Join);
			}
			holder.joinButton.setEnabled(true);
		}
		holder.joinButton.setOnClickListener(clickListener);

		return convertView;
	}

	public class ViewHolder {
		public ImageView icon = null;
		public TextView nameText = null;
		public TextView countText = null;
		public TextView descText = null;
		public TextView joinButton = null;
	}
}
