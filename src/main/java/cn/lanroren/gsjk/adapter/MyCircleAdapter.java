/*
 * Shows the user's circles, each an object map, in item_mycircle rows with an icon, name, member
 * count, content preview, flag image and new badge. A circle gets the new badge when its GPID is a
 * key in myCircleIds, the second map passed in. Icons load through the Universal Image Loader
 * singleton with options built once in the constructor. Rows are recycled through a ViewHolder in
 * the tag.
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

import cn.lanroren.base.util.ImageUtil;
import cn.lanroren.gsjk.R;
import cn.lanroren.gsjk.base.Constants;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.HashMap;
import java.util.List;

public class MyCircleAdapter extends BaseAdapter {

	ImageLoader imageLoader = ImageLoader.getInstance();
	Context context;
	/**
	 * Each map needs non-null ICON, GPID, GNAME, CYSL and FLAG values, because getView calls
	 * toString on them. GDESC is read only when ZTNR is absent or empty.
	 */
	List<HashMap<String, Object>> circles;
	/**
	 * Only the keys are read; this adapter ignores the values.
	 */
	HashMap<String, String> myCircleIds;
	LayoutInflater inflater;
	DisplayImageOptions imageOptions;

	public MyCircleAdapter(Context context,
			List<HashMap<String, Object>> circles, HashMap<String, String> myCircleIds) {
		this.context = context;
		this.circles = circles;
		this.myCircleIds = myCircleIds;
		
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		imageOptions = new DisplayImageOptions.Builder()
		.showImageOnLoading(R.drawable.image_loading)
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
		return null;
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
			convertView = inflater.inflate(R.layout.item_mycircle, null);
			holder.icon = (ImageView) convertView.findViewById(R.id.imgMyCircle);
			holder.flagImage = (ImageView) convertView.findViewById(R.id.imgGFBZ);
			holder.newBadge = (LinearLayout) convertView.findViewById(R.id.lineNew);
			holder.nameText = (TextView) convertView.findViewById(R.id.txtGNAME);
			holder.countText = (TextView) convertView.findViewById(R.id.txtCount);
			holder.peopleText = (TextView) convertView.findViewById(R.id.txtPeople);
			holder.contentText = (TextView) convertView.findViewById(R.id.txtZTNR);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// A blank ICON cancels any pending load for the recycled ImageView, so an earlier row's
		// image cannot arrive later, and shows comm_logo instead. Otherwise the URL is mediaUrl +
		// "?id=" + ICON + "&type=image".
		if (!TextUtils.isEmpty(circles.get(position).get("ICON").toString().trim())) {

			imageLoader.displayImage(Constants.mediaUrl
					+ "?id=" + circles.get(position).get("ICON").toString()
					+ "&type=image", holder.icon, imageOptions);
		} else {
			imageLoader.cancelDisplayTask(holder.icon);
			holder.icon.setTag("");
			holder.icon.setImageResource(R.drawable.comm_logo);
		}

		// Badge visibility is set in both branches because a recycled row may carry the state of
		// the previous circle.
		if (myCircleIds.containsKey(circles.get(position).get("GPID").toString())) {
			holder.newBadge.setVisibility(View.VISIBLE);
		} else {
			holder.newBadge.setVisibility(View.GONE);
		}
		holder.nameText.setText(circles.get(position).get("GNAME").toString());
		
		// CYSL must parse as an integer. A value of "0" or a negative value hides both countText
		// and peopleText, while "12" shows 12.
		if (Integer.parseInt(circles.get(position).get("CYSL").toString()) > 0) {
			holder.countText.setText(circles.get(position).get("CYSL").toString());
			// recycled rows may have hidden these
			holder.countText.setVisibility(View.VISIBLE);
			holder.peopleText.setVisibility(View.VISIBLE);
		} else {
			holder.countText.setVisibility(View.GONE);
			holder.peopleText.setVisibility(View.GONE);
		}
		
		// Falls back to GDESC when ZTNR is absent or its text is empty. Otherwise ZTNR is passed
		// through ImageUtil.formatContent.
		if (!circles.get(position).containsKey("ZTNR") || (TextUtils.isEmpty(circles.get(position).get("ZTNR").toString()))) {
			holder.contentText.setText(circles.get(position).get("GDESC").toString());
		} else {
			holder.contentText.setText(ImageUtil.formatContent(context, circles.get(position).get("ZTNR").toString()));
		}

		// FLAG must parse as an integer: 0 hides the flag image and any other value shows it.
		if (Integer.parseInt(circles.get(position).get("FLAG").toString()) == 0) {
			holder.flagImage.setVisibility(View.GONE);
		} else {
			holder.flagImage.setVisibility(View.VISIBLE);
		}

		return convertView;
	}

	public class ViewHolder {
		public ImageView icon = null;
		public ImageView flagImage = null;
		public LinearLayout newBadge = null;
		public TextView nameText = null;
		public TextView contentText = null;
		public TextView countText = null;
		public TextView peopleText = null;
	}
}
