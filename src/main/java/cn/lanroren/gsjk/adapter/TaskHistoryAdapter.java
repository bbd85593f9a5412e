/*
 * Binds TaskHistoryAty.TaskHistoryItem objects to rows showing name, type icon, points and finish
 * time. It follows TaskAdapter's pattern: ViewHolder recycling, getItem returning the item itself,
 * and one yyyy-MM-dd SimpleDateFormat that turns the finish time into a plain date.
 */
package cn.lanroren.gsjk.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.lanroren.base.util.ImageUtil;
import cn.lanroren.gsjk.R;
import cn.lanroren.gsjk.task.TaskHistoryAty;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.List;

public class TaskHistoryAdapter extends BaseAdapter {

	private Context context;
	private List<TaskHistoryAty.TaskHistoryItem> tasks;// 任务列表
	private LayoutInflater inflater;
	
	/**
	 * Held per adapter and used both to parse getFinishTime and to format the result.
	 */
	private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
	
	public TaskHistoryAdapter(List<TaskHistoryAty.TaskHistoryItem> tasks, Context context) {
		this.context = context;
		this.tasks = tasks;
		inflater = (LayoutInflater)context.getSystemService(context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getCount() {
		return tasks.size();
	}

	@Override
	public Object getItem(int position) {
		return tasks.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Child views are looked up only on the first bind of a view and taken from the tag
		// afterwards, so item_taskhistory must contain every id read below.
		ViewHolder holder;
		if (null == convertView) {
			convertView = inflater.inflate(R.layout.item_taskhistory, null);
			holder = new ViewHolder();
			holder.nameText = (TextView) convertView.findViewById(R.id.txtRWMC);
			holder.typeIcon = (ImageView) convertView.findViewById(R.id.imgTaskType);
			holder.pointsText = (TextView) convertView.findViewById(R.id.txtJLJF);
			holder.finishTimeText = (TextView) convertView.findViewById(R.id.txtWCSJ);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		holder.nameText.setText(tasks.get(position).getName());
		// Uses the same asset naming as the task list, for example type 5 loads
		// task/icon_task5.PNG.
		holder.typeIcon.setImageBitmap(ImageUtil.loadAssetBitmap(context,"task/icon_task"+String.valueOf(tasks.get(position).getType())+".PNG"));
		holder.pointsText.setText(String.valueOf(tasks.get(position).getPoints()));
		// 格式化日期
		try {
			// The finish time is parsed and reformatted as yyyy-MM-dd, dropping anything after the
			// day. If parsing fails, the view shows the finish time as given.
			holder.finishTimeText.setText(dateFormat.format(dateFormat.parse(tasks.get(position).getFinishTime())));
		} catch (ParseException e) {
			e.printStackTrace();
			holder.finishTimeText.setText(tasks.get(position).getFinishTime());
		}
		return convertView;
	}

	public class ViewHolder {
		ImageView typeIcon = null;
		TextView statusText = null;
		TextView finishTimeText = null;
		TextView nameText = null;
		TextView pointsText = null;
	}
}
