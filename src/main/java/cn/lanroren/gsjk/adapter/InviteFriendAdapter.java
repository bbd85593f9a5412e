/*
 * Binds FriendDetail records to selectable invite rows, each with a photo, a sex icon, a name, a
 * region and a checkbox. getView reuses a row through its holder tag or inflates item_invitegame
 * and caches five child views. It then loads the photo through one shared ImageLoader and sets the
 * checkbox from each record. This adapter attaches no listener to the checkbox, so any selection
 * change it records must be handled elsewhere.
 */
package cn.lanroren.gsjk.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import cn.lanroren.base.image.cache.ImageLoader;
import cn.lanroren.base.util.StringUtils;
import cn.lanroren.gsjk.R;
import cn.lanroren.gsjk.friend.FriendDetail;

import java.util.List;

public class InviteFriendAdapter extends BaseAdapter {
    List<FriendDetail> friends;
    LayoutInflater inflater;
    Context context;
    /**
     * Created in the constructor with loading, empty and error drawables and shared across rows.
     */
    private ImageLoader imageLoader = null;

    public class InviteFriendViewHolder {
        public ImageView photo = null, sex = null;
        public TextView name = null, area = null;
        public CheckBox selected = null;

    }

    public InviteFriendAdapter(Context contents, List<FriendDetail> res) {
        context = contents;
        this.friends = res;
        inflater = (LayoutInflater) contents.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        imageLoader = new ImageLoader(context);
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
        // Every row reports id 0.
        return 0;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        InviteFriendViewHolder holder;
        if (view == null) {
            holder = new InviteFriendViewHolder();
            view = inflater.inflate(R.layout.item_invitegame, null);
            holder.sex = (ImageView) view.findViewById(R.id.imgKHXB);
            holder.photo = (ImageView) view.findViewById(R.id.imgPhoto);
            holder.area = (TextView) view.findViewById(R.id.txtQY);
            holder.name = (TextView) view.findViewById(R.id.txtKHNC);
            holder.selected = (CheckBox) view.findViewById(R.id.cbSelItem);
            view.setTag(holder);
        } else {
            holder = (InviteFriendViewHolder) view.getTag();
        }
        // Each bind repoints the shared loader's loading view at this row's progress bar.
        imageLoader.setLoadingView(view.findViewById(R.id.progressBar));
        // The tag and the request derive from the nickname, so nickname "abc" gives tag
        // "abc.image" and sPhotoId=abc.
        holder.photo.setTag(friends.get(i).getNickname() + ".image");
        imageLoader.display(holder.photo, friends.get(i).getNickname(), ".image", "method=2019&sPhotoId=" + friends.get(i).getNickname() + "&sCode=base64", true, true);
        // A getRelation value of 1 selects the male icon, and any other value selects the female
        // icon.
        if (friends.get(i).getRelation() == 1) {
            holder.sex.setBackgroundResource(R.drawable.icon_male);
        } else {
            holder.sex.setBackgroundResource(R.drawable.icon_female);
        }
        // Unlike a fallback scheme, the name always comes from getRemark, passed through
        // StringUtils.truncate with limit 6.
        holder.name.setText(StringUtils.truncate(6, friends.get(i).getRemark()));
        holder.area.setText(friends.get(i).getRegion2());
        // The check state is set on every bind from isMale, so a recycled row never keeps the
        // previous row's state.
        holder.selected.setChecked(friends.get(i).isMale());
        return view;
    }
}
