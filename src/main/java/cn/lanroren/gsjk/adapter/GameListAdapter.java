/*
 * Shows GameItem entries as joinable-game rows. getView reuses a row through its holder tag or
 * inflates item_joingame and caches seven child views. It then loads the photo through one shared
 * ImageLoader and fills in the summary, fee, join count and title. It maps the numeric type to a
 * label string and shows or removes an icon based on isGfbz. The caller owns the games list, and
 * getCount and getItem read it directly.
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

import cn.lanroren.base.image.cache.ImageLoader;
import cn.lanroren.gsjk.R;
import cn.lanroren.gsjk.game.GameItem;

import java.util.List;

/**
 * 功能描述：比赛列表适配器
 */
public class GameListAdapter extends BaseAdapter {
    private Context context;
    private LayoutInflater inflater;
    private List<GameItem> games;
    /**
     * Built once in the constructor with loading, empty and error drawables and reused for every
     * row.
     */
    private ImageLoader imageLoader = null;

    public class GameListViewHolder {
        ImageView photo = null, flag = null;
        TextView extra = null, title = null, type = null, countdown = null,
                totalBonus = null, peopleCount = null, extra2 = null, extra3 = null;
        LinearLayout container = null;
    }

    public GameListAdapter(List<GameItem> games, Context context) {
        this.context = context;
        this.games = games;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        imageLoader = new ImageLoader(context);
        imageLoader.setLoadingDrawable(R.drawable.image_loading);
        imageLoader.setEmptyDrawable(R.drawable.image_error);
        imageLoader.setErrorDrawable(R.drawable.image_no);
    }

    @Override
    public int getCount() {
        return games.size();
    }

    @Override
    public Object getItem(int position) {
        return games.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0, so no stable ids are exposed.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        GameListViewHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_joingame, null);
            holder = new GameListViewHolder();
            holder.countdown = (TextView) convertView.findViewById(R.id.txtCountdown);
            holder.peopleCount = (TextView) convertView.findViewById(R.id.txtNumberPeople);
            holder.totalBonus = (TextView) convertView.findViewById(R.id.txtAllBonus);
            holder.type = (TextView) convertView.findViewById(R.id.txtBSLX);
            holder.title = (TextView) convertView.findViewById(R.id.txtBSJJ);
            holder.photo = (ImageView) convertView.findViewById(R.id.imgPhoto);
            holder.flag = (ImageView) convertView.findViewById(R.id.imgGFBZ);
            convertView.setTag(holder);
        } else {
            holder = (GameListViewHolder) convertView.getTag();
        }
        // The shared loader's loading view is replaced on each bind with this row's progress bar.
        imageLoader.setLoadingView(convertView.findViewById(R.id.progressBar));
        // The tag is the photo URL plus ".image", the same key and suffix handed to display. The
        // query embeds the same value as sPhotoId, followed by "&sCode=base64".
        holder.photo.setTag(games.get(position).getPhotoUrl() + ".image");
        imageLoader.display(holder.photo, games.get(position).getPhotoUrl(), ".image", "method=2019&sPhotoId=" + games.get(position).getPhotoUrl() + "&sCode=base64", true, true);
        // The countdown view shows getSummary as given, and the total-bonus view shows getFee
        // converted with String.valueOf.
        holder.countdown.setText(games.get(position).getSummary());
        holder.totalBonus.setText(String.valueOf(games.get(position).getFee()));
        holder.peopleCount.setText(String.valueOf(games.get(position).getJoinCount()));
        // An empty or null intro falls back to the creator followed by "的比赛", so creator "abc"
        // gives "abc的比赛".
        if (TextUtils.isEmpty(games.get(position).getIntro())) {
            holder.title.setText(games.get(position).getCreator() + "的比赛");
        } else {
            holder.title.setText(games.get(position).getIntro());
        }
        // Types 1, 2 and 3 map to the Open_Game, Invite_Game and Circle_Game strings. Any other
        // type leaves the text the view already held.
        switch (games.get(position).getType()) {
            case 1:
                holder.type.setText(R.string.Open_Game);
                break;
            case 2:
                holder.type.setText(R.string.Invite_Game);
                break;
            case 3:
                holder.type.setText(R.string.Circle_Game);
                break;
        }
        // A true isGfbz shows the flag icon, and false sets it to GONE, which removes it from
        // layout rather than only hiding it. Both branches run on every bind, so a recycled row
        // follows the current item.
        if(games.get(position).isGfbz()){
            holder.flag.setVisibility(View.VISIBLE);
        }else{
            holder.flag.setVisibility(View.GONE);
        }
        return convertView;
    }


}
