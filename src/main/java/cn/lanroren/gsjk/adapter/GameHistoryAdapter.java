/*
 * Shows game records as rows with a photo, a date, project-specific difficulty text, a score, a
 * participant count, a rank and a title. getView reuses a row through its holder tag or inflates
 * item_gamehistory and caches its child views. It parses each record's date string with one
 * "yy-MM-dd" formatter and writes the result back out in that same pattern. The formatter and the
 * parsed date are instance fields shared by every bind. SimpleDateFormat is not thread-safe, so
 * this relies on the list view calling getView on its single UI thread.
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
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.lanroren.base.image.cache.ImageLoader;
import cn.lanroren.gsjk.R;
import cn.lanroren.gsjk.game.GameHistoryAty;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

/**
 * 功能描述：战报适配器
 */
@SuppressLint("SimpleDateFormat")
public class GameHistoryAdapter extends BaseAdapter {
    private List<GameHistoryAty.GameRecord> histories;
    private LayoutInflater inflater;
    /**
     * Used both to parse incoming strings and to format the parsed value, so a successful parse
     * always prints a two-digit year, month and day.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yy-MM-dd");
    /**
     * Holds only the latest parse result, or null after a failed parse.
     */
    private Date date = null;
    private ImageLoader imageLoader = null;

    public class GameHistoryViewHolder {
        ImageView photo = null;
        TextView time = null, bonus = null, score = null, ranking = null, status = null, title = null,
                rounds = null, duration = null;
        LinearLayout container = null;
    }

    public GameHistoryAdapter(List<GameHistoryAty.GameRecord> histories, Context context) {
        this.histories = histories;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        imageLoader = new ImageLoader(context);
        imageLoader.setLoadingDrawable(R.drawable.image_loading);
        imageLoader.setEmptyDrawable(R.drawable.image_error);
        imageLoader.setErrorDrawable(R.drawable.image_no);
    }

    @Override
    public int getCount() {
        return histories.size();
    }

    @Override
    public Object getItem(int position) {
        return histories.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        GameHistoryViewHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_gamehistory, null);
            holder = new GameHistoryViewHolder();
            holder.time = (TextView) convertView.findViewById(R.id.txtTime);
            holder.rounds = (TextView) convertView.findViewById(R.id.txtCSRS);
            holder.bonus = (TextView) convertView.findViewById(R.id.txtBonus);
            holder.ranking = (TextView) convertView.findViewById(R.id.txtRanked);
            holder.duration = (TextView) convertView.findViewById(R.id.txtBSDF);
            holder.title = (TextView) convertView.findViewById(R.id.txtBSJJ);
            holder.photo = (ImageView) convertView.findViewById(R.id.imgPhoto);
            convertView.setTag(holder);
        } else {
            holder = (GameHistoryViewHolder) convertView.getTag();
        }
        try {
            // parse reads from the start of the string and ignores trailing text, so a value with
            // a time after the day is cut down to the day. A one-digit month such as 3 comes back
            // as 03.
            date = dateFormat.parse(histories.get(position).getDate());
        } catch (ParseException e) {
            e.printStackTrace();
            // Cleared so the next step falls back to the raw string instead of showing the
            // previous row's date.
            date = null;
        }
        // Each bind swaps the shared loader's loading view to this row's progress bar.
        imageLoader.setLoadingView(convertView.findViewById(R.id.progressBar));
        // The tag is the photo id plus ".image", matching the key and suffix passed to display. Id
        // "abc" gives tag "abc.image".
        holder.photo.setTag(histories.get(position).getPhoto() + ".image");
        imageLoader.display(holder.photo, histories.get(position).getPhoto(), ".image", "method=2019&sPhotoId=" + histories.get(position).getPhoto() + "&sCode=base64", true, true);
        holder.time.setText(date == null ? histories.get(position).getDate() : dateFormat.format(date));
        // Project 1 appends "步" (steps) and project 2 appends "分钟" (minutes) to the difficulty, so
        // difficulty 30 becomes "30步" or "30分钟". For any other project, the text the view already
        // held stays as it is.
        switch (histories.get(position).getProject()) {
            case 1:
                holder.duration.setText(String.valueOf(histories.get(position).getDifficulty())+"步");
                break;
            case 2:
                holder.duration.setText(String.valueOf(histories.get(position).getDifficulty())+"分钟");
                break;
            default:
                break;
        }
        holder.bonus.setText(String.valueOf(histories.get(position).getScore()));
        holder.rounds.setText(String.valueOf(histories.get(position).getParticipantCount()));
        holder.ranking.setText(String.valueOf(histories.get(position).getRank()));
        // When content is null or empty, the title is the remark followed by "的比赛" ("'s match"),
        // so remark "abc" gives "abc的比赛".
        if(TextUtils.isEmpty(histories.get(position).getContent())){
            holder.title.setText(histories.get(position).getRemark()+"的比赛");
        }else{
            holder.title.setText(histories.get(position).getContent());
        }


        return convertView;
    }

}
