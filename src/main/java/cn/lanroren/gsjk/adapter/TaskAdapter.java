/*
 * Binds TaskAty.TaskItem objects to task rows that show the name, a type icon from assets, the
 * reward points and an end date. Unlike the map-based adapters, getItem returns the TaskItem at
 * the position. getView recycles rows through a ViewHolder and reformats the end time on every
 * bind.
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
import cn.lanroren.gsjk.task.TaskAty;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.List;

public class TaskAdapter extends BaseAdapter {

	private Context context;
	private List<TaskAty.TaskItem> tasks;// 任务列表
	private LayoutInflater inflater;
	
	/**
	 * Used for both parse and format in getView, so the pattern sets both the accepted start of
	 * the input and the displayed output.
	 */
	private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
	
	public TaskAdapter(List<TaskAty.TaskItem> tasks, Context context) {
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
		ViewHolder holder;
		if (null == convertView) {
			convertView = inflater.inflate(R.layout.item_task, null);
			holder = new ViewHolder();
			holder.nameText = (TextView) convertView.findViewById(R.id.txtRWMC);
			holder.typeIcon = (ImageView) convertView.findViewById(R.id.imgTaskType);
			holder.pointsText = (TextView) convertView.findViewById(R.id.txtJLJF);
			holder.dateText = (TextView) convertView.findViewById(R.id.txtJSRQ);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		holder.nameText.setText(tasks.get(position).getName());
		// The icon path embeds the numeric type, so type 2 loads task/icon_task2.PNG; the
		// upper-case extension must match the asset file name exactly.
		holder.typeIcon.setImageBitmap(ImageUtil.loadAssetBitmap(context,"task/icon_task"+String.valueOf(tasks.get(position).getType())+".PNG"));
		holder.pointsText.setText(String.valueOf(tasks.get(position).getPoints()));
		// 格式化日期
		try {
			// Parsing then formatting keeps only the date part; any text after the day is ignored
			// by parse. On ParseException the date view is cleared.
			holder.dateText.setText(dateFormat.format(dateFormat.parse(tasks.get(position).getEndTime())));
		} catch (ParseException e) {
			holder.dateText.setText("");
			e.printStackTrace();
		}

		return convertView;
	}

	public class ViewHolder {
		ImageView typeIcon = null;
		TextView statusText = null;
		TextView dateText = null;
		TextView nameText = null;
		TextView pointsText = null;
	}
}
