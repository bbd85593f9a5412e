/*
 * Lists past walking tracks from string maps holding position, distance, duration and startTime,
 * recycling rows through a ViewHolder kept in the view tag. Every row shows the same photo, loaded
 * by the universal image loader from Constants.photoUrl with the given userId. Distance is shown
 * divided by 1000 with two decimals. Pace is the duration per 1000 distance units, formatted by
 * formatDuration.
 */
package cn.lanroren.gsjk.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.lanroren.base.util.DateUtils;
import cn.lanroren.base.view.displayer.ImageDisplayer;
import cn.lanroren.gsjk.R;
import cn.lanroren.gsjk.base.Constants;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

@SuppressLint("SimpleDateFormat")
public class WalkTrackHistoryAdapter extends BaseAdapter {

    private List<HashMap<String, String>> items = null;
    private LayoutInflater inflater; // 视图容器
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yy-MM-dd"); // 时间格式
    private Date date = null;
    private ImageLoader imageLoader;
    DisplayImageOptions displayOptions;
    private String userId;

    public WalkTrackHistoryAdapter(List<HashMap<String, String>> items, Context context, String userId) {

        this.items = items;
        this.userId = userId;
        this.inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // getInstance returns the process-wide loader, which must be initialized with a
        // configuration before displayImage is called.
        this.imageLoader = ImageLoader.getInstance();
        // Images are cached in memory and on disk, and they show ic_launcher while loading and
        // photo1 on failure.
        this.displayOptions = new DisplayImageOptions.Builder()
                .cacheInMemory(true).cacheOnDisk(true)
                .showImageOnFail(R.drawable.photo1)
                .showImageOnLoading(R.drawable.ic_launcher)
                .displayer(new ImageDisplayer())
                .build();
    }

    // 把秒数格式化为 分'秒" 的形式
    private String formatDuration(int duration) {
        String duStr = "";
        // Values up to 60 show as seconds only, so 60 gives 60". Larger values show minutes and
        // seconds with no zero padding, so 125 gives 2'5".
        if (duration <= 60) {
            duStr = String.valueOf(duration) + "\"";
        } else if (duration > 60) {
            duStr = String.valueOf(duration / 60) + "'"
                    + String.valueOf(duration % 60) + "\"";
        }
        return duStr;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int i) {
        return items.get(i);
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        ViewHolder holder = null;

        if (view == null) {
            view = inflater.inflate(R.layout.item_walktrackhistory, null);
            holder = new ViewHolder();
            holder.time = (TextView) view.findViewById(R.id.txtTime);
            holder.pace = (TextView) view.findViewById(R.id.txtPace);
            holder.distance = (TextView) view.findViewById(R.id.txtDistance);
            holder.runTime = (TextView) view.findViewById(R.id.txtRunTime);
            holder.addr = (TextView) view.findViewById(R.id.txtAddr);
            holder.photo= (ImageView) view.findViewById(R.id.imgPhoto);
            view.setTag(holder);// 绑定ViewHolder对象
        } else {
            holder = (ViewHolder) view.getTag();// 取出ViewHolder对象
        }
        // The URL depends only on userId, so every row requests the same image.
        imageLoader.displayImage(Constants.photoUrl+"?id="+userId, holder.photo, displayOptions);
        holder.addr.setText(items.get(i).get("position"));

        double dDis = Double.parseDouble(items.get(i).get("distance")) / 1000;
        // The distance is shown to two decimals; for example, a distance of 2340 gives 2.34.
        holder.distance.setText(String.format("%.2f", dDis));
        holder.runTime.setText(DateUtils.formatDuration(Integer.parseInt(items.get(i).get("duration"))));
        int duration=0;
        // Pace stays 0, shown as 0", when distance is empty or 0. For example, duration 1500 and
        // distance 5000 give 1500 / 5.0 = 300, shown as 5'0".
        if(!TextUtils.isEmpty(items.get(i).get("distance"))&&Integer.parseInt(items.get(i).get("distance"))!=0){
            duration=(int)(Integer.parseInt(items.get(i).get("duration"))/(Double.parseDouble(items.get(i).get("distance")) / 1000));
        }
        holder.pace.setText(formatDuration(duration));
        // startTime is parsed as an int and passed to DateUtils.formatTimestamp with the MM/dd
        // HH:mm pattern.
        holder.time.setText(DateUtils.formatTimestamp(Integer.parseInt(items.get(i).get("startTime")),"MM/dd HH:mm"));
        return view;
    }

    public class ViewHolder {
        ImageView photo = null;
        TextView pace = null;
        TextView distance = null;
        TextView runTime = null;
        TextView time = null;
        TextView addr = null;
    }
}
