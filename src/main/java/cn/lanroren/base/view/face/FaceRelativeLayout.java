/*
 * Emoji picker layout that works with an EditText, a toggle button and a ViewPager found among its
 * inflated children. After inflation it takes the pages from EmojiManager, wraps each in a
 * seven-column GridView, adds a blank placeholder page at each end and builds one dot indicator
 * per pager page. Swiping onto a placeholder sends the pager back to the nearest real page.
 * Tapping a cell either deletes before the cursor or appends the emoji as an image span, and the
 * button and text field show or hide the panel.
 */
package cn.lanroren.base.view.face;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.view.ViewPager;
import android.text.SpannableString;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.List;

import cn.lanroren.base.BaseResIds;

/**
 * 可以用于EditText上的表情选择
 */
public class FaceRelativeLayout extends RelativeLayout implements View.OnClickListener,AdapterView.OnItemClickListener{

    /** 游标显示布局 */
    private LinearLayout indicatorLayout;

    /** 表情页的监听事件 */
    private OnCorpusSelectedListener listener;

    /** 显示表情页的viewpager */
    private ViewPager viewPager;

    /** 表情页界面集合 */
    private ArrayList<View> pageViews;

    /** 游标 */
    private ArrayList<ImageView> indicators;

    /** 表情列表 */
    private List<List<FaceItem>> faceGroups;
    /**
     * One adapter per real page in pager order, without the leading placeholder; onItemClick picks
     * from it by currentPage.
     */
    private List<FaceGridAdapter> gridAdapters;
    private View facePanel;
    private EditText editText;
    /** 当前表情页 */
    private int currentPage = 0;
    private Context context;

    public FaceRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    public FaceRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
    }

    public FaceRelativeLayout(Context context) {
        super(context);
        this.context = context;
    }

    /**
     * Order matters: views are bound before dots go into indicatorLayout, pages exist before dots
     * are counted from them, and the pager is set up last with the finished lists.
     */
    private void initViews() {
        bindViews();
        buildPages();
        buildIndicators();
        setupPager();
    }

    /**
     * 初始化表情选择控制View
     */
    private void bindViews() {

        // These ids must exist among this layout's children, which is why binding waits for
        // onFinishInflate.
        viewPager = (ViewPager) findViewById(BaseResIds.ViewIds.vp_contains);
        editText = (EditText) findViewById(BaseResIds.ViewIds.et_sendmessage);
        indicatorLayout = (LinearLayout) findViewById(BaseResIds.ViewIds.iv_image);
        editText.setOnClickListener(this);
        findViewById(BaseResIds.ViewIds.btn_face).setOnClickListener(this);
        facePanel = findViewById(BaseResIds.ViewIds.ll_facechoose);
    }

    /**
     * 创建ViewPager
     */
    private void buildPages() {
        pageViews = new ArrayList<View>();

        // Placeholder at pager position 0, so real page i sits at position i + 1.
        View nullView1 = new View(context);
        // 设置透明背景
        nullView1.setBackgroundColor(Color.TRANSPARENT);
        pageViews.add(nullView1);

        gridAdapters = new ArrayList<>();

        // 左右各添加一页作为占位
        for (int i = 0; i < faceGroups.size(); i++) {
            GridView view = new GridView(context);
            FaceGridAdapter adapter = new FaceGridAdapter(context, faceGroups.get(i));
            view.setAdapter(adapter);
            gridAdapters.add(adapter);
            view.setOnItemClickListener(this);
            // Seven columns fit a page's 21 items as three full rows.
            view.setNumColumns(7);
            view.setBackgroundColor(Color.TRANSPARENT);
            view.setHorizontalSpacing(1);
            view.setVerticalSpacing(1);
            view.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
            view.setCacheColorHint(0);
            view.setPadding(5, 0, 5, 0);
            view.setSelector(new ColorDrawable(Color.TRANSPARENT));
            view.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                    LayoutParams.WRAP_CONTENT));
            view.setGravity(Gravity.CENTER);
            pageViews.add(view);
        }

        // Trailing placeholder; with 3 emoji pages the pager holds 5 views.
        View nullView2 = new View(context);
        //设置透明背景
        nullView2.setBackgroundColor(Color.TRANSPARENT);
        pageViews.add(nullView2);
    }

    /**
     * 创建游标
     */
    private void buildIndicators() {
        indicators = new ArrayList<ImageView>();
        // One dot per pager page, placeholders included; the end dots are hidden, and dot 1 starts
        // highlighted to match the pager opening on its first real page.
        for (int i = 0; i < pageViews.size(); i++) {
            ImageView imageView = new ImageView(context);
            imageView.setBackgroundResource(BaseResIds.DrawableIds.d1);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    new ViewGroup.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
            params.leftMargin = 10;
            params.rightMargin = 10;
            // Dot size and margins are raw pixel values.
            params.width = 8;
            params.height = 8;
            indicatorLayout.addView(imageView, params);
            if (i==0 || i == pageViews.size() - 1) {
                imageView.setVisibility(View.GONE);
            }
            if (i == 1) {
                imageView.setBackgroundResource(BaseResIds.DrawableIds.d2);
            }
            indicators.add(imageView);
        }
    }

    /**
     * 填充ViewPager的数据适配器
     */
    private void setupPager() {
        viewPager.setAdapter(new FacePagerAdapter(pageViews));
        viewPager.setCurrentItem(1);
        currentPage = 0;
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int arg0) {
                // Converts the pager position into a gridAdapters index by skipping the leading
                // placeholder.
                currentPage = arg0 - 1;
                updateIndicators(arg0);
                // Landing on a placeholder moves the pager to its neighbor and highlights that
                // dot. Example: with 5 views, position 4 moves to 3 and position 0 moves to 1.
                if (arg0 == indicators.size() - 1 || arg0 == 0) {
                    if (arg0 == 0) {
                        viewPager.setCurrentItem(arg0 + 1);
                        indicators.get(1).setBackgroundResource(BaseResIds.DrawableIds.d2);
                    } else {
                        viewPager.setCurrentItem(arg0 - 1);
                        indicators.get(arg0 - 1).setBackgroundResource(BaseResIds.DrawableIds.d2);
                    }
                }
            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {
            }

            @Override
            public void onPageScrollStateChanged(int arg0) {
            }
        });
    }

    /**
     * 游标显示转换
     */
    public void updateIndicators(int index) {
        // Starts at 1 because dot 0 belongs to the hidden leading placeholder; the selected dot is
        // highlighted and all others are reset.
        for (int i = 1; i < indicators.size(); i++) {
            if (index == i) {
                indicators.get(i).setBackgroundResource(BaseResIds.DrawableIds.d2);
            } else {
                indicators.get(i).setBackgroundResource(BaseResIds.DrawableIds.d1);
            }
        }
    }

    @Override
    public void onClick(View v) {
        // The face button toggles the panel, while tapping the text field only hides it.
        if(v.getId() == BaseResIds.ViewIds.btn_face){
            if (facePanel.getVisibility() == View.VISIBLE){
                facePanel.setVisibility(View.GONE);
            }else{
                facePanel.setVisibility(View.VISIBLE);
            }
        }else if(v.getId() == BaseResIds.ViewIds.et_sendmessage){
            if(facePanel.getVisibility() == View.VISIBLE){
                facePanel.setVisibility(View.GONE);
            }
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Reads the shared pages list directly, so EmojiManager.load must run before this layout
        // is inflated; otherwise only the two placeholders are built.
        faceGroups = EmojiManager.getInstance().pages;
        initViews();
    }

    /**
     * 表情点击：删除键删除光标前的字符或表情编码，其余插入表情
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        FaceItem item = (FaceItem) gridAdapters.get(currentPage).getItem(position);
        if (item.getResId() == BaseResIds.DrawableIds.face_selector_del) {
            int selectionCursor = this.editText.getSelectionStart();
            String text = this.editText.getText().toString();
                // Nothing is deleted at cursor 0. A "]" before the cursor with an earlier "["
                // removes the whole bracketed code; otherwise one character goes. Example:
                // "ab[smile]" with cursor 9 deletes 2 to 9, leaving "ab".
                if (selectionCursor > 0) {
                    if ("]".equals(text.substring(selectionCursor - 1, selectionCursor))) {

                        int start = text.lastIndexOf("[", selectionCursor - 1);
                        if (start >= 0) {
                            int end = selectionCursor;
                            this.editText.getText().delete(start, end);
                            return;
                        }
                    }
                    this.editText.getText().delete(selectionCursor - 1,
                            selectionCursor);
                }
        }

        // The delete key and blanks have no code, so only real emojis get here: the listener is
        // told first, then the span is appended at the end of the text, not at the cursor.
        if (!TextUtils.isEmpty(item.getCode())) {
            if (listener != null) {
                listener.onCorpusSelected(item);
            }
            SpannableString spannableString = EmojiManager
                    .getInstance()
                    .createSpannable(getContext(),
                            item
                                    .getImageName() + ".png",
                            item.getCode());
            this.editText.append(spannableString);
        }
    }
    /**
     * 表情选择监听
     *
     */
    public interface OnCorpusSelectedListener {
        /**
         * Receives each emoji the user taps, before it is inserted.
         */
        void onCorpusSelected(FaceItem item);
    }
    /**
     * 表情选择监听
     *
     */
    public void setOnCorpusSelectedListener(OnCorpusSelectedListener listener) {
        this.listener = listener;
    }
}
