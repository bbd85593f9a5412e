/*
 * Lists ChatItem entries as message rows in which every sender is shown as the system. getView
 * reuses a row through its holder tag or inflates item_message and caches five child views. On
 * each bind, the sender label, its green color and the system icon are the same for every row.
 * Only the time and the content come from the item. The caller owns the list, and getCount reads
 * its size directly.
 */
package cn.lanroren.gsjk.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.lanroren.base.util.DateUtils;
import cn.lanroren.gsjk.R;
import cn.lanroren.gsjk.message.ChatItem;

import java.util.List;

public class MessageAdapter extends BaseAdapter {
    private Context context;
    private List<ChatItem> messages;
    private LayoutInflater inflater;

    public class MessageViewHolder {
        public LinearLayout container = null;
        public ImageView icon = null;
        public TextView from = null, time = null, content = null;
    }

    public MessageAdapter(Context context, List<ChatItem> messages) {
        this.context = context;
        this.messages = messages;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return messages.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns null for every position, so callers index their own list to reach a ChatItem.
        return null;
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        MessageViewHolder holder;
        if (convertView == null) {
            holder = new MessageViewHolder();
            convertView = inflater.inflate(R.layout.item_message, null);
            holder.container = (LinearLayout) convertView.findViewById(R.id.lineMessage);
            holder.icon = (ImageView) convertView.findViewById(R.id.imgItemPhoto);
            holder.from = (TextView) convertView.findViewById(R.id.txtFrom);
            holder.time = (TextView) convertView.findViewById(R.id.txtTime);
            holder.content = (TextView) convertView.findViewById(R.id.txtContent);
            convertView.setTag(holder);
        } else {
            holder = (MessageViewHolder) convertView.getTag();
        }
        // Set on every bind rather than once at inflation. This keeps the label, color and icon
        // fixed even when a row is recycled.
        holder.from.setTextColor(context.getResources().getColor(R.color.font_LightGreen));
        holder.from.setText(R.string.Message_System);
        holder.icon.setImageResource(R.drawable.photo_sys);
        // The time text comes from DateUtils.formatTimeAgo applied to the item's getTime value,
        // and the content is shown as given.
        holder.time.setText(DateUtils.formatTimeAgo(messages.get(position).getTime()));
        holder.content.setText(messages.get(position).getContent());
        return convertView;
    }
}
