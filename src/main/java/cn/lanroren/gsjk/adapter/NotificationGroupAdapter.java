/*
 * Lists notification groups, each row showing the group's title over a nested SFListView of its
 * items. Every bind builds a fresh NotificationItemAdapter for the group's items and a fresh click
 * listener for the inner list, so a recycled row reflects the group it currently shows. Item
 * clicks are forwarded to the listener given to the constructor.
 */
package cn.lanroren.gsjk.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.lanroren.base.view.SFListView;
import cn.lanroren.gsjk.R;
import cn.lanroren.gsjk.sys.NotificationSettingAty;

import java.util.List;

public class NotificationGroupAdapter extends BaseAdapter {
	List<NotificationSettingAty.NotificationGroup> groups;
	Context context;
	private LayoutInflater inflater;
	AdapterView.OnItemClickListener itemClickListener;

	public NotificationGroupAdapter(Context context, List<NotificationSettingAty.NotificationGroup> groups, AdapterView.OnItemClickListener itemClickListener) {
		
		this.groups = groups;
		this.context = context;
		inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.itemClickListener = itemClickListener;
	}

	@Override
	public int getCount() {
		return groups.size();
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
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder;

		if (convertView == null) {
			holder = new ViewHolder();
			convertView = inflater.inflate(R.layout.group_notification, null);
			holder.groupNameText = (TextView) convertView.findViewById(R.id.txtGroupName);
			holder.itemListView = (SFListView) convertView.findViewById(R.id.lvNotification);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		holder.groupNameText.setText(this.groups.get(position).getTitle());
		List<NotificationSettingAty.NotificationItem> items = this.groups.get(position).getItems();
		NotificationItemAdapter adapter = new NotificationItemAdapter(context, items);
		
		holder.itemListView.setAdapter(adapter);
		// report the group position as the id
		holder.itemListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int pos, long id) {
				// The inner list is passed as parent and the item index as pos, so clicking the
				// third item of group 1 calls onItemClick(innerList, view, 2, 1). The outer
				// listener must be non-null.
				itemClickListener.onItemClick(parent, view, pos, position);
				
			}
			
		});

		return convertView;
	}

	public class ViewHolder {
		TextView groupNameText = null;
		SFListView itemListView = null;
	}
}
