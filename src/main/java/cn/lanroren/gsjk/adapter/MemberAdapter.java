/*
 * Binds member rows held as string maps keyed by PHOTO, KHXB, KHNC, KHBZ, QY, UID and GLBZ.
 * getView reuses a row through its holder tag or inflates item_member and captures the operation
 * view's original colors. It then fills in the photo, sex icon, name and region. The role fixed at
 * construction decides what the operation view does: role 1 shows an agree action, and role 3
 * shows either a delete action or a grayed admin label. Any other role hides it. Clicks go to the
 * caller's listener, which can read the member's UID from the clicked view's tag.
 */
package cn.lanroren.gsjk.adapter;

import android.content.Context;
import android.content.res.ColorStateList;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;

import cn.lanroren.base.util.StringUtils;
import cn.lanroren.gsjk.R;
import cn.lanroren.gsjk.base.Constants;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.HashMap;
import java.util.List;

public class MemberAdapter extends BaseAdapter {
    List<HashMap<String, String>> members;
    LayoutInflater inflater;
    Context context;
    /**
     * Fixed for the adapter's lifetime. Values 1 and 3 show the operation view, and any other
     * value hides it.
     */
    int role = 0;
    /**
     * The Universal Image Loader singleton, which the library requires to be initialized before
     * displayImage is called.
     */
    ImageLoader imageLoader = ImageLoader.getInstance();
    OnClickListener clickListener;

    public class MemberViewHolder {
        public ImageView photo = null, sex = null;
        public TextView name = null, area = null, operation = null;
        public ColorStateList operationColors = null;
    }

    public MemberAdapter(Context contents, int roles, List<HashMap<String, String>> res, OnClickListener clickListener) {
        context = contents;
        this.role = roles;
        this.members = res;
        this.clickListener = clickListener;
        inflater = (LayoutInflater) contents.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public HashMap<String, String> getMember(int position) {
        return members.get(position);
    }

    @Override
    public int getCount() {
        return members.size();
    }

    @Override
    public Object getItem(int i) {
        return getMember(i);
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        MemberViewHolder holder;
        if (view == null) {
            holder = new MemberViewHolder();
            view = inflater.inflate(R.layout.item_member, null);
            holder.sex = (ImageView) view.findViewById(R.id.imgKHXB);
            holder.photo = (ImageView) view.findViewById(R.id.imgPhoto);
            holder.name = (TextView) view.findViewById(R.id.txtKHNC);
            holder.area = (TextView) view.findViewById(R.id.txtQY);
            holder.operation = (TextView) view.findViewById(R.id.txtOpe1);
            // Captured once from the freshly inflated view, before any bind recolors it. This lets
            // role 3 restore the original colors on rows that were earlier grayed for an admin.
            holder.operationColors = holder.operation.getTextColors();
            view.setTag(holder);
        } else {
            holder = (MemberViewHolder) view.getTag();
        }
        // The URL is Constants.photoUrl + "?id=" + the PHOTO value. A missing PHOTO key
        // concatenates as "?id=null".
        imageLoader.displayImage(Constants.photoUrl + "?id=" + members.get(i).get("PHOTO"), holder.photo);
        // "1".equals works with a null value, so a missing or non-"1" KHXB shows the female icon.
        if ("1".equals(members.get(i).get("KHXB"))) {
            holder.sex.setBackgroundResource(R.drawable.icon_male);
        } else {
            holder.sex.setBackgroundResource(R.drawable.icon_female);
        }
        // Prefers KHBZ and falls back to KHNC when KHBZ is null or empty. Either value goes
        // through StringUtils.truncate with limit 6.
        if (TextUtils.isEmpty(members.get(i).get("KHBZ"))) {
            holder.name.setText(StringUtils.truncate(6, members.get(i).get("KHNC")));
        } else {
            holder.name.setText(StringUtils.truncate(6, members.get(i).get("KHBZ")));
        }
        holder.area.setText(members.get(i).get("QY"));
        if (role == 1) {
            holder.operation.setVisibility(View.VISIBLE);
            holder.operation.setText(R.string.Agree);
            // The UID is stored as the view's tag so the shared click listener can tell which
            // member was tapped.
            holder.operation.setTag(members.get(i).get("UID"));
            holder.operation.setOnClickListener(clickListener);
            holder.operation.setBackgroundResource(R.drawable.bg_solid_green_f);
        } else if (role == 3) {
            holder.operation.setVisibility(View.VISIBLE);
            // Boolean.parseBoolean is true only for "true" in any letter case. A null value or any
            // other string takes the delete branch.
            if (Boolean.parseBoolean(members.get(i).get("GLBZ"))) {
                holder.operation.setTextColor(context.getResources().getColor(R.color.font_Gray));
                holder.operation.setText(R.string.Admin);
                holder.operation.setOnClickListener(null);
                // Resource 0 clears the background, and the null listener makes the admin label
                // inert.
                holder.operation.setBackgroundResource(0);
            } else {
                // Restores the captured colors, because this recycled view may have been grayed
                // for an admin row earlier.
                holder.operation.setTextColor(holder.operationColors);
                holder.operation.setText(R.string.Delete_Member);
                holder.operation.setTag(members.get(i).get("UID"));
                holder.operation.setOnClickListener(clickListener);
                holder.operation.setBackgroundResource(R.drawable.bg_solid_green_f);
            }
        } else {
            // For roles other than 1 and 3, the operation view is removed and the region view is
            // aligned to the parent's right edge to take its place.
            holder.operation.setVisibility(View.GONE);
            LayoutParams params = (LayoutParams) holder.area.getLayoutParams();
            params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            holder.area.setLayoutParams(params);
        }
        return view;
    }
}
