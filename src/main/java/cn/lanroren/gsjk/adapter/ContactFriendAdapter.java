/*
 * Shows FriendPayload entries as rows of a name text and a checkbox, recycling rows through a
 * ViewHolder kept in each view's tag. The checkbox mirrors each item's isSuccess flag, and getItem
 * returns the same element as getFriend.
 */
package cn.lanroren.gsjk.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import cn.lanroren.gsjk.R;
import cn.lanroren.gsjk.friend.FriendPayload;

import java.util.List;

public class ContactFriendAdapter extends BaseAdapter {
    // 数据
    List<FriendPayload> items;
    // 视图容器
    LayoutInflater inflater;
    // 上下文
    Context context;

    public ContactFriendAdapter(Context context, List<FriendPayload> items) {
        this.context = context;
        this.items = items;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public FriendPayload getFriend(int position) {
        return items.get(position);
    }

    @Override
    public int getCount() {

        return items.size();
    }

    @Override
    public Object getItem(int arg0) {

        return getFriend(arg0);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(final int position, View view, ViewGroup parent) {
        ViewHolder holder = null;
        // Only a new row is inflated and has its views looked up; a recycled row reuses the holder
        // stored in its tag.
        if (view == null) {
            // 取得视图
            holder = new ViewHolder();
            view = inflater.inflate(R.layout.item_contactfriend, null);
            // 视图组件与对象绑定
            holder.nameView = (TextView) view.findViewById(R.id.txtLXXM);
            holder.checkBox = (CheckBox) view.findViewById(R.id.cbSelItem);
            view.setTag(holder);// 绑定ViewHolder对象
        } else {
            holder = (ViewHolder) view.getTag();// 取出ViewHolder对象
        }

        // Title and content are joined with a full-width space (U+3000).
        holder.nameView.setText(items.get(position).getTitle() + "　" + items.get(position).getContent());
        // The checked state is set on every bind because a recycled row still shows the previous
        // item's state. Ticks made by tapping the box are not written back to the item here.
        holder.checkBox.setChecked(items.get(position).isSuccess());
        return view;
    }

    public class ViewHolder {
        public TextView nameView = null;
        public CheckBox checkBox = null;
    }
}
