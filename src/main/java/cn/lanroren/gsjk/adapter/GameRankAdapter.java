/*
 * Renders AwardItem entries as ranking rows, using kind, unit, status, prizeId and a click
 * listener that are fixed at construction and read by every getView call. Rows are recycled
 * through a ViewHolder, so each call resets the value, award column, rank badge and nickname for
 * the item at that position. The award column is visible only when kind is 4, and with a nonzero
 * status it can turn into a 领奖 button tagged with prizeId and wired to the caller's listener. The
 * nickname section runs last and can clear or reassign that button again, depending on the item's
 * enabled and finished flags.
 */
package cn.lanroren.gsjk.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.text.Html;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.lanroren.base.image.cache.ImageLoader;
import cn.lanroren.base.util.StringUtils;
import cn.lanroren.gsjk.R;
import cn.lanroren.gsjk.game.AwardItem;

import java.util.List;

@SuppressLint("NewApi")
public class GameRankAdapter extends BaseAdapter {

    // 数据
    List<AwardItem> items;
    // 视图容器
    LayoutInflater inflater;
    // 上下文
    Context context;
    private int kind = 1; //kind=4时显示奖励积分栏
    private int unit=1; //unit=1,步;unit=2,分钟
    private ImageLoader imageLoader = null; // 图片装载

    /**
     * A status of 0 shows each item's getRank value in the award column. Any other value switches
     * that column to claim mode, and 1 also clears the button on every row except finished,
     * not-enabled ones.
     */
    private int status;
    /**
     * A prizeId of 0 means no 领奖 button is ever wired.
     */
    private int prizeId;
    private View.OnClickListener clickListener;

    public GameRankAdapter(Context context, List<AwardItem> items, int kind, int unit, int status, int prizeId, View.OnClickListener listener) {
        this.context = context;
        this.items = items;
        this.unit = unit;
        this.kind=kind;
        this.status=status;
        this.prizeId=prizeId;
        this.clickListener=listener;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.imageLoader = new ImageLoader(this.context);
        this.imageLoader.setLoadingDrawable(R.drawable.image_loading);
        this.imageLoader.setEmptyDrawable(R.drawable.image_error);
        this.imageLoader.setErrorDrawable(R.drawable.image_no);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int arg0) {

        return items.get(arg0);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        ViewHolder holder = null;

        if (view == null) {
            // 取得视图
            holder = new ViewHolder();
            view = inflater.inflate(R.layout.item_csz, null);
            // 视图组件与对象绑定
            holder.photo = (ImageView) view.findViewById(R.id.imgPhoto);
            holder.rank = (TextView) view.findViewById(R.id.txtRowID);
            // The layout's original rank text size, in pixels, is saved once per inflated row so
            // it can be restored after a large rank shrinks it to 12sp.
            holder.rankTextSize = holder.rank.getTextSize();
            holder.nickname = (TextView) view.findViewById(R.id.txtKHNC);
            holder.value = (TextView) view.findViewById(R.id.txtBSDF);
            holder.point=(TextView) view.findViewById(R.id.txtPoint);
            holder.award=(TextView) view.findViewById(R.id.txtJLJF);
            holder.awardLayout=(LinearLayout) view.findViewById(R.id.llJLJF);
            view.setTag(holder);// 绑定ViewHolder对象
        } else {
            holder = (ViewHolder) view.getTag();// 取出ViewHolder对象
        }

        // 显示图片
        this.imageLoader.setLoadingView(view.findViewById(R.id.progressBar));
        holder.photo.setTag(items.get(position).getImageUrl() + ".image");
        this.imageLoader.display(holder.photo, items.get(position).getImageUrl(), ".image", "method=2019&sPhotoId=" + items.get(position).getImageUrl() + "&sCode=base64", true, true);

        // Unit 1 shows the sort order as steps, and unit 2 divides it by 60; for an integer value,
        // 185 gives 3 分钟. Any other unit leaves the text as it is, so a recycled row keeps its old
        // value.
        switch (unit) {
            case 1:
                holder.value.setText(String.valueOf(items.get(position).getSortOrder()) + "步");
                break;
            case 2:
                holder.value.setText(String.valueOf(Integer.parseInt(String.valueOf(items.get(position).getSortOrder() / 60))) + "分钟");
                break;
            default:
                break;
        }
        if(kind==4) {
            if (status == 0) {
                holder.awardLayout.setVisibility(View.VISIBLE);
                holder.award.setText(String.valueOf(items.get(position).getRank()));
            } else {
                // Claim mode hides the point view and, when prizeId is nonzero, tags the award
                // text with prizeId as a string before attaching the caller's listener.
                holder.awardLayout.setVisibility(View.VISIBLE);
                holder.point.setVisibility(View.GONE);
                if (prizeId != 0) {
                    holder.award.setText("领奖");
                    holder.award.setTag(String.valueOf(prizeId));
                    holder.award.setOnClickListener(clickListener);
                }
            }
        }else{
            holder.awardLayout.setVisibility(View.GONE);
        }

        // getScore is the rank shown here. A score of 0 or below clears the rank view.
        // Scores 1, 2 and 3 get colored backgrounds.
        if(items.get(position).getScore()>0){
            if(items.get(position).getScore()==1){
                holder.rank.setBackgroundResource(R.drawable.bg_rank_r);
                holder.rank.setTextColor(Color.WHITE);
            }else if(items.get(position).getScore()==2){
                holder.rank.setBackgroundResource(R.drawable.bg_rank_o);
                holder.rank.setTextColor(Color.WHITE);
            }else if(items.get(position).getScore()==3){
                holder.rank.setBackgroundResource(R.drawable.bg_rank_b);
                holder.rank.setTextColor(Color.WHITE);
            }else{
                holder.rank.setBackground(null);
                holder.rank.setTextColor(Color.BLACK);
            }
            // Ranks above 99 shrink to 12sp. Smaller ranks restore the saved size with
            // COMPLEX_UNIT_PX because getTextSize returns pixels, which also undoes a shrink left
            // on a recycled row.
            if(items.get(position).getScore()>99){
                holder.rank.setTextSize(TypedValue.COMPLEX_UNIT_SP,12);
            }else{
                holder.rank.setTextSize(TypedValue.COMPLEX_UNIT_PX, holder.rankTextSize);
            }
            holder.rank.setText(String.valueOf(items.get(position).getScore()));
        }else{
            // A rank of 0 or below blanks the text and background but keeps the text color from
            // the previous bind.
            holder.rank.setText("");
            holder.rank.setBackground(null);
        }

        // 显示其它数据
        if (items.get(position).isEnabled()) {
            // Enabled items get a grey （发起人） suffix after the description cut by
            // StringUtils.truncate with 10. Finished items get （我）, and all others get the plain
            // truncated description.
            holder.nickname.setText(Html.fromHtml("<font color=\"#000000\">"
                    + StringUtils.truncate(10, items.get(position).getDescription())
                    + "</font><font color=\"#999999\">（发起人）</font>"));
            // With status 1 this clears the 领奖 text set in the kind block, so only finished,
            // not-enabled rows keep the claim button.
            if (status == 1) {
                holder.award.setText("");
                holder.award.setOnClickListener(null);
            }
        } else {
            if (items.get(position).isFinished()) {
                holder.nickname.setText(Html.fromHtml("<font color=\"#000000\">"
                        + StringUtils
                        .truncate(10, items.get(position).getDescription())
                        + "</font><font color=\"#999999\">（我）</font>"));
                // The claim button is reassigned here even when kind is not 4, but the award
                // layout is GONE in that case, so the button stays hidden.
                if(prizeId!=0){
                    holder.award.setText("领奖");
                    holder.award.setTag(String.valueOf(prizeId));
                    holder.award.setOnClickListener(clickListener);
                }
            } else {
                holder.nickname.setText(StringUtils
                        .truncate(10, items.get(position).getDescription()));
                if (status == 1) {
                    holder.award.setText("");
                    holder.award.setOnClickListener(null);
                }
            }
        }

        return view;
    }

    public class ViewHolder {
        public ImageView photo = null;
        public TextView nickname = null;
        public TextView rank = null;
        public TextView value = null;
        public TextView award = null;
        public TextView point = null;
        public LinearLayout awardLayout=null;
        public float rankTextSize;
    }
}
