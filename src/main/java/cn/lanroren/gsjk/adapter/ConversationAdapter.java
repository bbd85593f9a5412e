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
import cn.lanroren.base.util.DateUtils;
import cn.lanroren.base.util.StringUtils;
import cn.lanroren.gsjk.R;
import cn.lanroren.gsjk.message.MessageRecord;

import java.util.List;

/**
 * Conversation list from MessageRecord; views are recycled through ViewHolder.
 */
public class ConversationAdapter extends BaseAdapter {
    // 数据
    List<MessageRecord> items;
    // 视图容器
    LayoutInflater inflater;
    // 上下文
    Context context;
    // 图片装载
    private ImageLoader imageLoader = null;

    public ConversationAdapter(Context context, List<MessageRecord> items) {
        this.context = context;
        this.items = items;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.imageLoader = new ImageLoader(context);
        imageLoader.setLoadingDrawable(R.drawable.image_loading);
        imageLoader.setEmptyDrawable(R.drawable.image_error);
        imageLoader.setErrorDrawable(R.drawable.image_no);
    }

    @Override
    public int getCount() {

        return items.size();
    }

    @Override
    public Object getItem(int arg0) {

        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        ViewHolder holder = null;
        if (view == null) {
            // 取得视图
            holder = new ViewHolder();
            view = inflater.inflate(R.layout.item_conversation, null);

            // 视图组件与对象绑定
            holder.container = (LinearLayout) view.findViewById(R.id.lineMessage);
            holder.photo = (ImageView) view.findViewById(R.id.imgItemPhoto);
            holder.badgeLayout = (LinearLayout) view.findViewById(R.id.lineNew);
            holder.badge = (TextView) view.findViewById(R.id.txtWDSL);
            holder.sender = (TextView) view.findViewById(R.id.txtFrom);
            holder.genderIcon = (ImageView) view.findViewById(R.id.imgFlag);
            holder.time = (TextView) view.findViewById(R.id.txtTime);
            holder.content = (TextView) view.findViewById(R.id.txtContent);
            holder.total = (TextView) view.findViewById(R.id.txtTotal);
            view.setTag(holder);// 绑定ViewHolder对象
        } else {
            holder = (ViewHolder) view.getTag();// 取出ViewHolder对象
        }

        // A uid starting with "sa" marks a system sender. It gets a fixed name and photo, no
        // gender icon and no image loading. A null uid throws.
        if (items.get(position).getUid().startsWith("sa")) {
            holder.sender.setTextColor(context.getResources().getColor(R.color.font_LightGreen));
            holder.sender.setText(R.string.Message_System);
            holder.genderIcon.setVisibility(View.GONE);
            holder.photo.setImageResource(R.drawable.photo_sys);
        } else {
            holder.sender.setTextColor(context.getResources().getColor(R.color.font_Black));
            holder.sender.setText(StringUtils.truncate(6, items.get(position).getTitle()));
            // 显示图片
            this.imageLoader.setLoadingView(view.findViewById(R.id.progressBar));
            // getSendTime serves as the photo id; the tag matches the id and suffix passed to
            // display.
            holder.photo.setTag(items.get(position).getSendTime() + ".image");
            this.imageLoader.display(holder.photo, items.get(position).getSendTime(), ".image", "method=2019&sPhotoId=" + items.get(position).getSendTime() + "&sCode=base64",
                    true, false);
            holder.genderIcon.setVisibility(View.VISIBLE);
            // getType is read as sex: 1 shows the male icon, any other value the female icon.
            int sex = items.get(position).getType();
            if (sex == 1) {
                holder.genderIcon.setImageResource(R.drawable.icon_male);
            } else {
                holder.genderIcon.setImageResource(R.drawable.icon_female);
            }
        }

        // getMsgId is shown as the unread count. Above 9 it shows "9+", e.g. 12. 1 to 9 show the
        // number. 0 or below hides the badge and clears its text.
        if (items.get(position).getMsgId() > 0) {
            holder.badgeLayout.setVisibility(View.VISIBLE);
            if (items.get(position).getMsgId() > 9) {
                holder.badge.setText("9+");
            } else {
                holder.badge.setText(String.valueOf(items.get(position).getMsgId()));
            }
        } else {
            holder.badgeLayout.setVisibility(View.GONE);
            holder.badge.setText("");
        }

        // getParams is formatted by formatTimeAgo only when non-empty; otherwise the time text is
        // left as it was.
        if (!TextUtils.isEmpty(items.get(position).getParams())) {
            holder.time.setText(DateUtils.formatTimeAgo(items.get(position).getParams()));
        }
        holder.content.setText(items.get(position).getContent());
        // getStatus is shown as a count with the suffix " 条", e.g. "3 条".
        holder.total.setText(String.valueOf(items.get(position).getStatus()) + " 条");

        return view;
    }

    public class ViewHolder {
        public LinearLayout container = null;
        public ImageView photo = null;
        public TextView sender = null;
        public ImageView genderIcon = null;
        public LinearLayout badgeLayout = null;
        public TextView badge = null;
        public TextView time = null;
        public TextView content = null;
        public TextView total = null;
    }
}
