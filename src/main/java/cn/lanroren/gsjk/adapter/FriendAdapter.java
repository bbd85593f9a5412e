/*
 * Binds a list of FriendDetail records to list rows, one row per record. getView either reuses a
 * recycled row through its FriendViewHolder tag or inflates item_friends and caches its child
 * views. It then fills in the photo through one ImageLoader shared by every row, plus a sex icon,
 * a name and a region. The caller owns the list, so changes to it appear only after the list view
 * refreshes.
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
import cn.lanroren.base.util.StringUtils;
import cn.lanroren.gsjk.R;
import cn.lanroren.gsjk.friend.FriendDetail;

import java.util.List;

public class FriendAdapter extends BaseAdapter {
    List<FriendDetail> friends;
    LayoutInflater inflater;
    Context context;
    /**
     * Created once in the constructor with loading, empty and error drawables, and shared by all
     * rows.
     */
    private ImageLoader imageLoader = null;

    public class FriendViewHolder {
        public ImageView photo = null, sex = null;
        public TextView name = null, area = null;

    }

    public FriendAdapter(Context contents, List<FriendDetail> res) {
        context = contents;
        this.friends = res;
        inflater = (LayoutInflater) contents.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        imageLoader=new ImageLoader(context);
        imageLoader.setLoadingDrawable(R.drawable.image_loading);
        imageLoader.setEmptyDrawable(R.drawable.image_error);
        imageLoader.setErrorDrawable(R.drawable.image_no);
    }

    public FriendDetail getFriend(int position) {
        return friends.get(position);
    }

    @Override
    public int getCount() {
        return friends.size();
    }

    @Override
    public Object getItem(int i) {
        return getFriend(i);
    }

    @Override
    public long getItemId(int i) {
        // Every row reports id 0, so the list view gets no stable per-row ids.
        return 0;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        FriendViewHolder holder;
        if (view == null) {
            holder = new FriendViewHolder();
            view = inflater.inflate(R.layout.item_friends, null);
            holder.sex = (ImageView) view.findViewById(R.id.imgKHXB);
            holder.photo = (ImageView) view.findViewById(R.id.imgPhoto);
            holder.name = (TextView) view.findViewById(R.id.txtKHNC);
            holder.area = (TextView) view.findViewById(R.id.txtQY);
            view.setTag(holder);
        } else {
            holder = (FriendViewHolder) view.getTag();
        }

        // Each bind replaces the shared loader's loading view with this row's progress bar.
        imageLoader.setLoadingView(view.findViewById(R.id.progressBar));
        // The tag and the display call both use the nickname with the ".image" suffix. For
        // nickname "abc", the tag is "abc.image" and the query is
        // "method=2019&sPhotoId=abc&sCode=base64".
        holder.photo.setTag(friends.get(i).getNickname()+".image");
        imageLoader.display(holder.photo, friends.get(i).getNickname(), ".image","method=2019&sPhotoId=" + friends.get(i).getNickname() + "&sCode=base64", true, true);
        // A getRelation value of 1 picks the male icon, and any other value picks the female icon.
        // Both branches set an icon, so a recycled row never keeps the previous one.
        if (friends.get(i).getRelation() == 1) {
            holder.sex.setBackgroundResource(R.drawable.icon_male);
        } else {
            holder.sex.setBackgroundResource(R.drawable.icon_female);
        }
        // Shows getAddTime when it is non-empty and falls back to getRemark when it is null or
        // empty. Either value goes through StringUtils.truncate with limit 6.
        if(TextUtils.isEmpty(friends.get(i).getAddTime())){
            holder.name.setText(StringUtils.truncate(6, friends.get(i).getRemark()));
        }else{
            holder.name.setText(StringUtils.truncate(6, friends.get(i).getAddTime()));
        }
        holder.area.setText(friends.get(i).getRegion2());
        return view;
    }
}
