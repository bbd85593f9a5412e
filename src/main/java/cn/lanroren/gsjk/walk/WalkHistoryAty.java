/*
 * Shows walking-history records on three ViewPager pages (positions 0, 1 and 2, labelled day, week
 * and month), fetching each page's rows as JSON through the request worker and turning them into
 * string maps for one shared WalkHistoryAdapter. onResume submits a "3125" request and, when it
 * succeeds, reloads the current page from row 0. Selecting a page or pulling the footer does the
 * same, while pulling the header appends the next batch starting at the adapter's current count.
 * The three lists share dataList, columnVisible and the adapter, and currentPage decides which
 * list, refresh view and iType value a load uses. A cursor image under the tab labels is sized in
 * initCursor and slides between thirds of the screen when the page changes.
 */
package cn.lanroren.gsjk.walk;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.lanroren.base.net.RequestWorker;
import cn.lanroren.base.net.ResultCallback;
import cn.lanroren.base.util.StringUtils;
import cn.lanroren.base.view.dialog.LoadingDialog;
import cn.lanroren.base.view.pulltorefresh.PullToRefreshView;
import cn.lanroren.gsjk.R;
import cn.lanroren.gsjk.adapter.ViewListPagerAdapter;
import cn.lanroren.gsjk.adapter.WalkHistoryAdapter;
import cn.lanroren.gsjk.base.BaseActivity;
import cn.lanroren.gsjk.util.ThemeUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 运动数据历史
 */
public class WalkHistoryAty extends BaseActivity implements
        PullToRefreshView.OnHeaderRefreshListener, PullToRefreshView.OnFooterRefreshListener {
    // H\日周月header-View
    private TextView dateHeader;
    // B\步数数据Header-View
    private TextView sjbsHeader;
    // 步行距离Header-View
    private TextView bxjlHeader;
    // 消耗卡路里Header-View
    private TextView rlxhHeader;
    // 有效时间Header-View
    private TextView yxsjHeader;
    // 活动时间Header-View
    private TextView hdsjHeader;
    // 返回按钮
    private ImageView backButton;
    // 对比按钮
    private ImageView operateButton;
    // 列表标题文字
    private TextView titleView;
    // 上下切换ImageView
    private ImageView pullIcon;

    // 列表是否显示（用于控制列表切换）
    private int[] columnVisible = new int[] {
            1, 1, 1, 0, 0
    };
    // 动画图片偏移量
    private int cursorOffset = 0;
    // 动画图片宽度
    private int cursorWidth;
    // 当前页卡编号
    private int currentPage = 0;
    // 页卡内容
    private ViewPager viewPager;
    // 列表页面
    private List<View> pageViews;
    // 数据集合
    private List<HashMap<String, String>> dataList = new ArrayList<HashMap<String, String>>();
    // 列表加载批次（每次首次加载递增）
    private int loadGeneration = 0;
    /**
     * Batch size for every request: a from-scratch load asks for maximumRows=10 from row 0, and
     * each header pull asks for another 10 starting at the adapter's count.
     */
    private int pageSize = 10;
    /**
     * Obtained in onCreate before initPages, which needs it to inflate the three page layouts.
     */
    private LayoutInflater inflater;
    // 日记录、周记录、月记录
    private View dayPage, weekPage, monthPage;
    // 上方标题布局
    private LinearLayout headerLayout;
    // 上方按钮
    private TextView txtDay, txtWeek, txtMonth;
    // 刷新
    private PullToRefreshView dayRefreshView, weekRefreshView, monthRefreshView;
    // liseview
    private ListView dayListView, weekListView, monthListView;
    // 查询不到数据列表
    private TextView dayEmptyView, weekEmptyView, monthEmptyView;
    // 适配器
    private WalkHistoryAdapter adapter;
    // 按钮点击事件
    android.view.View.OnClickListener clickListener = new View.OnClickListener() {

        // Dispatches by view id. Back finishes and the operate button opens WalkContrastAty. The
        // three labels select ViewPager pages 0 to 2, which runs onPageSelected and its reload.
        // The header layout swaps the visible column set.
        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.imgBack) {
                finish();
            } else if (v.getId() == R.id.imgOpe) {
                // 步数对比
                openActivity(WalkContrastAty.class);
            } else if (v.getId() == R.id.txtDay) {
                // 日按钮
                viewPager.setCurrentItem(0);
            } else if (v.getId() == R.id.txtWeek) {
                // 周按钮
                viewPager.setCurrentItem(1);
            } else if (v.getId() == R.id.txtMonth) {
                // 月按钮
                viewPager.setCurrentItem(2);
            } else if (v.getId() == R.id.lineWalkHistoryHeader) {
                // The icon's tag is "0" while the first three columns show and "1" while the other
                // two show, as set by setColumnsVisible, so this switches to the opposite set.
                if (pullIcon.getTag().equals("0")) {
                    setColumnsVisible(false);
                } else {
                    setColumnsVisible(true);
                }
                // Invalidating makes the list redraw its rows after columnVisible was changed in
                // place.
                adapter.notifyDataSetInvalidated();
            }
        }
    };

    /**
     * 加载数据列表
     * 
     * @param url url参数
     * @param isFirst 是否第一次加载
     */
    private void loadData(String url, final boolean isFirst) {
        // A first load starts a new generation. The callback keeps the number it started with and
        // drops any reply whose number no longer matches, so a reply to an earlier page or reload
        // cannot append into a list that a newer load has cleared. Appending loads keep the
        // current generation.
        if (isFirst)
            loadGeneration++;
        final int generation = loadGeneration;
        // Only first loads show the progress dialog; appending loads from a header pull do not.
        if (isFirst)
            LoadingDialog.showProgressDialog(this,
                    R.drawable.progress_circular,
                    getResources().getString(R.string.Loading)); // 显示进度条
        // The request id "3123" and the caller's query string are passed on; the outcome arrives
        // in onResult or onError below.
        RequestWorker.getInstance().submitRequest("3123", this,
                url, null, true, new ResultCallback() {

                    // A stale generation returns at once, leaving the dialog open for the newer
                    // load. Otherwise the dialog is dismissed, rows are parsed and appended to
                    // dataList, and the current page's list is bound or notified.
                    @Override
                    protected void onResult(Object object) {
                        // 列表已重新加载，忽略旧的返回结果
                        if (generation != loadGeneration)
                            return;
                        // 取消加载动画提示框
                        LoadingDialog.dismissDialog(WalkHistoryAty.this);
                        // 返回结果
                        if (object != null) {
                            // A non-null reply is cast to JSONObject; its boolean "Result" chooses
                            // between reading "Value" and showing "Message".
                            JSONObject resultObject = (JSONObject) object;
                            try {
                                // 请求服务正常响应
                                if (resultObject.getBoolean("Result")) {
                                    JSONArray dataArray = resultObject.getJSONArray("Value");
                                    // An empty array means no more rows. For a first load this
                                    // leaves dataList empty, so once the adapter is set the page's
                                    // empty view shows.
                                    if (dataArray.length() == 0) {
                                        showToastRes(R.string.AllLoad); // 没有更多加载
                                    } else {
                                        // Each array element becomes one map of strings. Numbers
                                        // are read with getInt, so a missing or non-numeric field
                                        // throws JSONException and ends the loop, keeping the rows
                                        // already added.
                                        for (int i = 0; i < dataArray.length(); i++) {
                                            // The Type value is currentPage + 1, read when the
                                            // reply is handled, giving 1, 2 or 3 for the three
                                            // pages.
                                            HashMap<String, String> map = new HashMap<String, String>();
                                            // 列表类别
                                            map.put("Type", String.valueOf(currentPage + 1));
                                            // 时间日期
                                            map.put("TJRQ", dataArray.getJSONObject(i).getString(
                                                    "TJRQ"));
                                            // 步数
                                            map.put("SJBS", String.valueOf(dataArray
                                                    .getJSONObject(i).getInt("SJBS")));
                                            // 步行距离，转化为千米（只需要一位小数点）
                                            float pushUps = dataArray.getJSONObject(i).getInt(
                                                    "BXJL");
                                            // Distance is divided as a float: 2345 becomes 2.345
                                            // before StringUtils.round(…, 1). The two time fields
                                            // below use integer division by 60, so 150 becomes 2
                                            // and the remainder is dropped.
                                            map.put("BXJL", String.valueOf(
                                                    StringUtils.round(pushUps / 1000, 1)));
                                            // 活动时间，转化为分钟
                                            map.put("HDSJ", String.valueOf(dataArray
                                                    .getJSONObject(i).getInt("HDSJ") / 60));
                                            // 有效时间，转化为分钟
                                            map.put("YXSJ", String.valueOf(dataArray
                                                    .getJSONObject(i).getInt("YXSJ") / 60));
                                            // 消耗卡路里
                                            map.put("RLXH", String.valueOf(dataArray
                                                    .getJSONObject(i).getInt("RLXH")));
                                            // dataList is the list the adapter was built on, so
                                            // rows appended here reach the adapter without
                                            // copying.
                                            dataList.add(map);
                                        }
                                    }
                                } else {
                                    // A false Result shows the Message and appends nothing, but
                                    // the binding step below still runs.
                                    showToast(resultObject.getString("Message"));
                                }
                            } catch (JSONException e) {
                                // A parse error keeps the rows added before it and still falls
                                // through to the binding step.
                                e.printStackTrace();
                                showToastRes(R.string.Load_Error);
                            }
                        } else {
                            // 请求服务异常响应
                            showToastRes(R.string.Load_Error);
                        }
                        // 加载数据列表
                        if (isFirst) {
                            // A first load attaches the single shared adapter to the list of the
                            // page that is current when the reply is handled.
                            if (currentPage == 0)
                                dayListView.setAdapter(adapter);
                            else if (currentPage == 1)
                                weekListView.setAdapter(adapter);
                            else
                                monthListView.setAdapter(adapter);
                        } else {
                            // An appending load only notifies the adapter of the rows just added
                            // to dataList.
                            adapter.notifyDataSetChanged();
                        }
                    }

                    // Dismisses the dialog and shows the message without checking the generation
                    // and without touching dataList.
                    @Override
                    protected void onError(String errorMsg) {
                        // 取消加载动画提示框
                        LoadingDialog.dismissDialog(WalkHistoryAty.this);
                        showToast(errorMsg);
                    }
                });
    }

    /**
     * 设置列表的可见性
     * @param visible
     */
    private void setColumnsVisible(boolean visible) {
        // true selects the first set: columnVisible entries 0 to 2 become 1 and 3 to 4 become 0,
        // the SJBS, BXJL and RLXH headers show, the YXSJ and HDSJ headers hide, and the tag
        // becomes "0". false selects the reverse set with tag "1". The array is written in place,
        // so the array object given to the adapter in onCreate stays the one in use.
        if (visible) {
            columnVisible[0] = 1;
            columnVisible[1] = 1;
            columnVisible[2] = 1;
            columnVisible[3] = 0;
            columnVisible[4] = 0;
            pullIcon.setTag("0");
            sjbsHeader.setVisibility(View.VISIBLE);
            bxjlHeader.setVisibility(View.VISIBLE);
            rlxhHeader.setVisibility(View.VISIBLE);
            yxsjHeader.setVisibility(View.GONE);
            hdsjHeader.setVisibility(View.GONE);
            pullIcon.setImageResource(R.drawable.toedit2);
        } else {
            columnVisible[0] = 0;
            columnVisible[1] = 0;
            columnVisible[2] = 0;
            columnVisible[3] = 1;
            columnVisible[4] = 1;
            pullIcon.setTag("1");
            sjbsHeader.setVisibility(View.GONE);
            bxjlHeader.setVisibility(View.GONE);
            rlxhHeader.setVisibility(View.GONE);
            yxsjHeader.setVisibility(View.VISIBLE);
            hdsjHeader.setVisibility(View.VISIBLE);
            pullIcon.setImageResource(R.drawable.toedit_back);
        }
    }

    /**
     * 加载天数据列表
     * @param isFirst
     */
    private void loadDayData(boolean isFirst) {
        // Highlights the day label and sets the other two to black. It then empties dataList and
        // notifies the adapter before requesting from row 0 with iType=1, so rows from the
        // previous page or load are not shown while the request is pending.
        txtDay.setTextColor(getResources().getColor(R.color.font_LightGreen));
        txtWeek.setTextColor(getResources().getColor(R.color.font_Black));
        txtMonth.setTextColor(getResources().getColor(R.color.font_Black));
        // Clearing in place keeps the same list object the adapter holds; the notify runs only
        // when there were rows to remove.
        if (!dataList.isEmpty()) {
            dataList.clear();
            adapter.notifyDataSetChanged();
        }
        // With pageSize 10 this reads method=3123&iType=1&startRowIndex=0&maximumRows=10.
        String url = "method=3123&iType=1&startRowIndex=0&maximumRows=" + pageSize;
        loadData(url, isFirst);
    }

    /**
     * 加载周数据列表
     * @param isFirst
     */
    private void loadWeekData(boolean isFirst) {
        // Same steps as loadDayData, with the week label highlighted and iType=2.
        txtDay.setTextColor(getResources().getColor(R.color.font_Black));
        txtWeek.setTextColor(getResources().getColor(R.color.font_LightGreen));
        txtMonth.setTextColor(getResources().getColor(R.color.font_Black));
        if (!dataList.isEmpty()) {
            dataList.clear();
            adapter.notifyDataSetChanged();
        }
        String url = "method=3123&iType=2&startRowIndex=0&maximumRows=" + pageSize;
        loadData(url, isFirst);
    }

    /**
     * 加载月数据列表
     * @param isFirst
     */
    private void loadMonthData(boolean isFirst) {
        // Same steps as loadDayData, with the month label highlighted and iType=3.
        txtDay.setTextColor(getResources().getColor(R.color.font_Black));
        txtWeek.setTextColor(getResources().getColor(R.color.font_Black));
        txtMonth.setTextColor(getResources().getColor(R.color.font_LightGreen));
        if (!dataList.isEmpty()) {
            dataList.clear();
            adapter.notifyDataSetChanged();
        }
        String url = "method=3123&iType=3&startRowIndex=0&maximumRows=" + pageSize;
        loadData(url, isFirst);
    }

    /**
     * 绑定上方TAB按钮
     */
    private void bindTabClicks() {
        // All three labels share clickListener, which tells them apart by view id.
        txtDay.setOnClickListener(clickListener);
        txtWeek.setOnClickListener(clickListener);
        txtMonth.setOnClickListener(clickListener);
    }

    /**
     * Fits the tab cursor into one third of the screen width. cursorView must already be found,
     * and cursorOffset and cursorWidth must be set here before initPages reads them.
     */
    private void initCursor() {
        cursorWidth = BitmapFactory.decodeResource(getResources(),
                R.drawable.tab_line).getWidth();// 获取图片宽度
        // 获取分辨率宽度
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        int screenW = dm.widthPixels;// 获取分辨率宽度
        Bitmap bm = BitmapFactory.decodeResource(getResources(),
                R.drawable.tab_line);
        // An image wider than a third is cut from its left edge to exactly screenW / 3 and shown
        // with zero offset. For example, a 500-pixel image on a 1080-pixel screen is cut to 360.
        if (bm.getWidth() > screenW / 3) {
            Bitmap adaptBm = Bitmap.createBitmap(bm, 0, 0, screenW / 3,
                    bm.getHeight());
            bm.recycle();
            bm = adaptBm;
            cursorView.setImageBitmap(bm);
            cursorWidth = bm.getWidth();
            cursorOffset = 0;
        } else {
            // A narrower image is centred in the first third: on a 1080-pixel screen with a
            // 120-pixel image the offset is (360 - 120) / 2 = 120.
            cursorOffset = ((screenW / 3) - cursorWidth) / 2;// 计算偏移量
            Matrix matrix = new Matrix();
            matrix.postTranslate(cursorOffset, 0);// 将动画图片平移到初始位置，距离左边屏幕距
            cursorView.setImageMatrix(matrix);
        }
    }

    /**
     * Found in onCreate before initCursor and initPages; both the sizing and the page-change
     * animation draw on it.
     */
    private ImageView cursorView;

    /**
     * Builds the three pages from the same layout, so each page's list, refresh view and empty
     * text are looked up inside its own inflated view. The activity listens for header and footer
     * pulls on all three.
     */
    private void initPages() {
        pageViews = new ArrayList<View>();
        // 日
        dayPage = inflater.inflate(R.layout.item_walkhistory_statis, null);
        dayListView = (ListView) dayPage.findViewById(R.id.lvDayWalk);
        dayRefreshView = (PullToRefreshView) dayPage.findViewById(R.id.refreshViewDay);
        dayRefreshView.setOnHeaderRefreshListener(this);
        dayRefreshView.setOnFooterRefreshListener(this);
        dayEmptyView = (TextView) dayPage.findViewById(R.id.txtNoDayWalk);
        dayListView.setEmptyView(dayEmptyView);
        // 周
        weekPage = inflater.inflate(R.layout.item_walkhistory_statis, null);
        weekListView = (ListView) weekPage.findViewById(R.id.lvDayWalk);
        weekRefreshView = (PullToRefreshView) weekPage.findViewById(R.id.refreshViewDay);
        weekRefreshView.setOnHeaderRefreshListener(this);
        weekRefreshView.setOnFooterRefreshListener(this);
        weekEmptyView = (TextView) weekPage.findViewById(R.id.txtNoDayWalk);
        weekListView.setEmptyView(weekEmptyView);
        // 月
        monthPage = inflater.inflate(R.layout.item_walkhistory_statis, null);
        monthListView = (ListView) monthPage.findViewById(R.id.lvDayWalk);
        monthRefreshView = (PullToRefreshView) monthPage.findViewById(R.id.refreshViewDay);
        monthRefreshView.setOnHeaderRefreshListener(this);
        monthRefreshView.setOnFooterRefreshListener(this);
        monthEmptyView = (TextView) monthPage.findViewById(R.id.txtNoDayWalk);
        monthListView.setEmptyView(monthEmptyView);
        // 添加到容器中
        pageViews.add(dayPage);
        pageViews.add(weekPage);
        pageViews.add(monthPage);
        // The page order day, week, month must match positions 0 to 2 as used by the label clicks,
        // onPageSelected and every currentPage check.
        viewPager.setAdapter(new ViewListPagerAdapter(pageViews));
        viewPager.setCurrentItem(0);
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            // Both offsets are computed once, when the listener is created, which is why
            // initCursor must run first. With offset 120 and width 120, tabOneOffset is 360 (one
            // third of a 1080 screen) and tabTwoOffset is 720.
            int tabOneOffset = cursorOffset * 2 + cursorWidth; // 页卡1 -> 页卡2
                                                               // offset
            int tabTwoOffset = tabOneOffset * 2; // 页卡1 -> 页卡3 offset

            // Chooses a slide from the previous page's x position to the new one, updates the date
            // header, reloads the new page from row 0 and resets the columns to the first set.
            // currentPage changes only after the switch, because the branches read the previous
            // page.
            @Override
            public void onPageSelected(int position) {
                Animation animation = null;
                switch (position) {
                case 0:
                    dateHeader.setText(R.string.Date_Day);
                    if (currentPage == 1)
                        animation = new TranslateAnimation(tabOneOffset, 0, 0, 0);
                    else if (currentPage == 2)
                        animation = new TranslateAnimation(tabTwoOffset, 0, 0, 0);
                    loadDayData(true);
                    break;
                case 1:
                    dateHeader.setText(R.string.Date_Week);
                    if (currentPage == 0)
                        animation = new TranslateAnimation(cursorOffset, tabOneOffset, 0, 0);
                    else if (currentPage == 2)
                        animation = new TranslateAnimation(tabTwoOffset, tabOneOffset, 0, 0);
                    loadWeekData(true);
                    break;
                case 2:
                    dateHeader.setText(R.string.Date_Month);
                    if (currentPage == 0)
                        animation = new TranslateAnimation(cursorOffset, tabTwoOffset, 0, 0);
                    else if (currentPage == 1)
                        animation = new TranslateAnimation(tabOneOffset, tabTwoOffset, 0, 0);
                    loadMonthData(true);
                    break;
                }
                setColumnsVisible(true);
                currentPage = position;
                animation.setFillAfter(true);// True:图片停在动画结束位置
                animation.setDuration(300);
                cursorView.startAnimation(animation);
            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {
            }

            @Override
            public void onPageScrollStateChanged(int arg0) {
            }
        });
    }

    @Override
    public void onHeaderRefresh(final PullToRefreshView view) {
        // 开始刷新
        if (currentPage == 0) {
            // After a one-second wait, requests the next batch for the current page's iType
            // starting at the adapter's count. For example, with 10 rows loaded it asks for
            // startRowIndex=10&maximumRows=10 and appends without the dialog. Completion is
            // reported right after loadData returns. The view argument is not used; currentPage
            // picks the refresh view.
            dayRefreshView.postDelayed(new Runnable() {

                @Override
                public void run() {
                    // 加载更多
                    loadData("method=3123&iType=1&startRowIndex="
                            + adapter.getCount() + "&maximumRows=" + pageSize, false);
                    // 刷新完成
                    dayRefreshView.onHeaderRefreshComplete();
                }
            }, 1000);
        } else if (currentPage == 1) {
            weekRefreshView.postDelayed(new Runnable() {

                @Override
                public void run() {
                    // 加载更多
                    loadData("method=3123&iType=2&startRowIndex="
                            + adapter.getCount() + "&maximumRows=" + pageSize, false);
                    // 刷新完成
                    weekRefreshView.onHeaderRefreshComplete();
                }
            }, 1000);
        } else {
            monthRefreshView.postDelayed(new Runnable() {

                @Override
                public void run() {
                    // 加载更多
                    loadData("method=3123&iType=3&startRowIndex="
                            + adapter.getCount() + "&maximumRows=" + pageSize, false);
                    // 刷新完成
                    monthRefreshView.onHeaderRefreshComplete();
                }
            }, 1000);
        }
    }

    /**
     * A footer pull reloads the current page from row 0 as a first load: the list is cleared, a
     * new generation starts, the dialog shows and the adapter is attached again. Posting with zero
     * delay runs this on a later pass of the message queue, not inside the pull callback.
     */
    @Override
    public void onFooterRefresh(final PullToRefreshView view) {
        // 开始加载
        if (currentPage == 0) {
            dayRefreshView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // 加载数据列表,这里默认加载10条
                    loadDayData(true);
                    // 加载完成
                    dayRefreshView.onFooterRefreshComplete();
                }
            }, 0);
        } else if (currentPage == 1) {
            weekRefreshView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // 加载数据列表,这里默认加载10条
                    loadWeekData(true);
                    // 加载完成
                    weekRefreshView.onFooterRefreshComplete();
                }
            }, 0);
        } else {
            monthRefreshView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // 加载数据列表,这里默认加载10条
                    loadMonthData(true);
                    // 加载完成
                    monthRefreshView.onFooterRefreshComplete();
                }
            }, 0);
        }
    }

    /**
     * Order matters here. Theme and content view come first so the lookups succeed. inflater is
     * set before initPages, cursorView before initCursor, and initCursor before initPages so the
     * page listener captures real offsets. The adapter is created last, around dataList and
     * columnVisible.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ThemeUtil.applyTheme(this);
        setContentView(R.layout.aty_walkhistory);
        inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        // 绑定按钮
        backButton = (ImageView) findViewById(R.id.imgBack);
        backButton.setOnClickListener(clickListener);
        operateButton = (ImageView) findViewById(R.id.imgOpe);
        operateButton.setBackgroundResource(R.drawable.button_selector_duibi);
        operateButton.setOnClickListener(clickListener);
        titleView = (TextView) findViewById(R.id.txtTitle);
        titleView.setText(R.string.WalkHistory);
        pullIcon = (ImageView) findViewById(R.id.imgPull);
        headerLayout = (LinearLayout) findViewById(R.id.lineWalkHistoryHeader);
        headerLayout.setOnClickListener(clickListener);
        // H\日周月
        dateHeader = (TextView) findViewById(R.id.txtDateHeader);
        dateHeader.setText(R.string.Date_Day);

        // B\步数数据
        sjbsHeader = (TextView) findViewById(R.id.txtSJBSHeader);
        // 步行距离
        bxjlHeader = (TextView) findViewById(R.id.txtBXJLHeader);
        // 消耗卡路里
        rlxhHeader = (TextView) findViewById(R.id.txtRLXHHeader);
        // 有效时间
        yxsjHeader = (TextView) findViewById(R.id.txtYXSJHeader);
        // 活动时间
        hdsjHeader = (TextView) findViewById(R.id.txtHDSJHeader);
        // 页卡内容
        txtDay = (TextView) findViewById(R.id.txtDay);
        txtWeek = (TextView) findViewById(R.id.txtWeek);
        txtMonth = (TextView) findViewById(R.id.txtMonth);
        cursorView = (ImageView) findViewById(R.id.cursor);
        viewPager = (ViewPager) findViewById(R.id.vPager);

        bindTabClicks();
        initCursor();
        initPages();
        adapter = new WalkHistoryAdapter(this, dataList, columnVisible);
    }

    /**
     * Each resume submits a "3125" request. Only when its Result is true are the columns reset and
     * the current page reloaded from row 0.
     */
    @Override
    protected void onResume() {
        super.onResume();
        RequestWorker.getInstance().submitRequest("3125", this,
                "method=3125", null, true, new ResultCallback() {

                    @Override
                    protected void onResult(Object object) {
                        // 返回结果
                        if (object != null) {
                            JSONObject resultObject = (JSONObject) object;
                            try {
                                // 请求服务正常响应
                                if (resultObject.getBoolean("Result")) {
                                    // This also sets pullIcon's tag, which the header click reads
                                    // to decide which set to show.
                                    setColumnsVisible(true);
                                    if (currentPage == 0)
                                        loadDayData(true);
                                    else if (currentPage == 1)
                                        loadWeekData(true);
                                    else
                                        loadMonthData(true);
                                } else {
                                    // A false Result shows the Message and leaves the current list
                                    // as it was.
                                    showToast(resultObject.getString("Message"));
                                }
                            } catch (JSONException e) {
                                showToastRes(R.string.Load_Error);
                                e.printStackTrace();
                            }
                        } else {
                            // 请求服务异常响应
                            showToastRes(R.string.Load_Error);
                        }
                    }

                    @Override
                    protected void onError(String errorMsg) {
                        // A failure only shows the message; no reload follows.
                        showToast(errorMsg);
                    }
                });
    }
}
