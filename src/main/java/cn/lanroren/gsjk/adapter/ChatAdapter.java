/*
 * Binds a list of ChatItem objects to chat rows and picks one of two bubble layouts for each item
 * from its read flag. The constructor sets up one ImageLoader with its placeholder drawables.
 * getView then inflates a fresh row on every call and fills photo, content and time from the item
 * at that position. It also parses the item's parameter string: when the first parameter's value
 * is BSXQ, both the content and an extra action label open PlayByPlayAty with the item's UID and a
 * parsed BSID.
 */
package cn.lanroren.gsjk.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.lanroren.base.image.cache.ImageLoader;
import cn.lanroren.gsjk.R;
import cn.lanroren.gsjk.game.PlayByPlayAty;
import cn.lanroren.gsjk.message.ChatItem;

import java.util.List;

public class ChatAdapter extends BaseAdapter {
    // 加载布局，初始化数据
    LayoutInflater inflater;
    Context context = null;
    List<ChatItem> items = null;
    // 图片装载
    private ImageLoader imageLoader = null;

    public ChatAdapter(Context context, List<ChatItem> list) {
        this.context = context;
        this.items = list;
        this.inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // One loader serves every row of this adapter, so the placeholder drawables set below
        // apply to all photos.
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
    public long getItemId(int arg0) {
        // The list position doubles as the row id.
        return arg0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View view = null;
        ViewHolder holder = new ViewHolder();
        // A true read flag selects item_otherchat and false selects item_mechat. Each branch looks
        // up its own view ids but fills the same four holder fields, so the code after the if
        // works for both.
        if (this.items.get(position).getRead()) {
            view = inflater.inflate(R.layout.item_otherchat, null);
            // 视图组件与对象绑定
            holder.photo = (ImageView) view
                    .findViewById(R.id.chatlist_image_other);
            holder.content = (TextView) view
                    .findViewById(R.id.chatlist_text_other);
            holder.time = (TextView) view.findViewById(R.id.txtOtherTime);
            holder.action = (TextView) view.findViewById(R.id.txtOtherAct);

        } else {
            view = LayoutInflater.from(context).inflate(R.layout.item_mechat,
                    null);
            // 视图组件与对象绑定
            holder.photo = (ImageView) view.findViewById(R.id.chatlist_image_me);
            holder.content = (TextView) view.findViewById(R.id.chatlist_text_me);
            holder.time = (TextView) view.findViewById(R.id.txtMeTime);
            holder.action = (TextView) view.findViewById(R.id.txtMeAct);
        }
        // 显示图片
        this.imageLoader.setLoadingView(view.findViewById(R.id.progressBar));
        // The tag is the category plus ".image", the same id and suffix passed to display below;
        // for example, category abc gives the tag abc.image.
        holder.photo.setTag(this.items.get(position).getCategory() + ".image");
        this.imageLoader.display(
                holder.photo,
                this.items.get(position).getCategory(),
                ".image",
                "method=2019&sPhotoId="
                        + this.items.get(position).getCategory()
                        + "&sCode=base64", true, false);
        // 显示内容和时间
        holder.content.setText(this.items.get(position).getContent());
        // Characters 5 to 15 are kept, which for a yyyy-MM-dd HH:mm:ss string leaves MM-dd HH:mm.
        // A time shorter than 16 characters throws StringIndexOutOfBoundsException.
        holder.time.setText(this.items.get(position).getTime()
                .substring(5, 16));
        // The value of the first &-separated pair becomes the type; for example, a=BSXQ&b=12 gives
        // type BSXQ. A first pair without '=' leaves type empty, which falls to the else branch.
        String[] paramstemp = this.items.get(position).getParams().split("&");
        String type = "";
        if (paramstemp != null && paramstemp.length > 0) {
            String[] typetemp = paramstemp[0].split("=");
            if (typetemp != null && typetemp.length > 1)
                type = typetemp[1];
        }
        if (type.equals("BSXQ")) {
            holder.action.setVisibility(View.VISIBLE);
            holder.action.setText("点击进入>>");
            // The BSID is the value of the second pair, so a BSXQ item needs a second pair holding
            // an integer, such as 12 from b=12, or this line throws.
            final int bsid = Integer.parseInt(paramstemp[1].split("=")[1]);
            holder.content.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(ChatAdapter.this.context, PlayByPlayAty.class);
                    intent.putExtra("UID", ChatAdapter.this.items.get(position).getUid());
                    intent.putExtra("BSID", bsid);
                    ChatAdapter.this.context.startActivity(intent);
                }
            });
            holder.action.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(ChatAdapter.this.context, PlayByPlayAty.class);
                    intent.putExtra("UID", ChatAdapter.this.items.get(position).getUid());
                    intent.putExtra("BSID", bsid);
                    ChatAdapter.this.context.startActivity(intent);
                }
            });
        } else {
            // Only the BSXQ branch sets click listeners, and each row is newly inflated, so a row
            // of another type carries no listener from an earlier item.
            holder.action.setVisibility(View.GONE);
        }
        return view;
    }

    class ViewHolder {
        public ImageView photo = null;
        public TextView content = null;
        public TextView time = null;
        public TextView action = null;
    }

}
