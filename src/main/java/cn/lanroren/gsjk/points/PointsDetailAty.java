/*
 * Shows the user's current points and a paged history of points changes. onCreate builds the
 * views, and onResume then reloads the first page and the balance, so both are fetched again each
 * time the screen comes back into view. A header pull starts the list over from row 0. A footer
 * pull asks for the next page, starting at the number of rows already held. Each list response is
 * stored in the shared response field. parseItems reads it and appends rows to items, the list
 * handed to the adapter. The adapter is then told to redraw.
 */
package cn.lanroren.gsjk.points;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.lanroren.base.net.RequestWorker;
import cn.lanroren.base.net.ResultCallback;
import cn.lanroren.base.view.dialog.LoadingDialog;
import cn.lanroren.base.view.pulltorefresh.PullToRefreshView;
import cn.lanroren.gsjk.R;
import cn.lanroren.gsjk.adapter.PointsDetailAdapter;
import cn.lanroren.gsjk.base.BaseActivity;
import cn.lanroren.gsjk.util.ThemeUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 名称：PointsDetailAty.java
 * 描述：积分明细
 *
 */
public class PointsDetailAty extends BaseActivity implements
        PullToRefreshView.OnFooterRefreshListener,
        PullToRefreshView.OnHeaderRefreshListener {

    /**
     * 顶部标题
     */
    private TextView titleView;
    /**
     * 顶部关闭按钮
     */
    private ImageView backButton;
    /**
     * 当前拥有积分
     */
    private TextView remainingPointsView;
    /**
     * 下拉刷新布局
     */
    private PullToRefreshView refreshView;
    /**
     * 积分详细列表
     */
    private ListView listView;
    /**
     * 无数据提示
     */
    private TextView emptyView;
    /**
     * 积分规则
     */
    private LinearLayout rulesLayout;
    /**
     * 列表适配器
     */
    private PointsDetailAdapter adapter;
    /**
     * 列表数据
     */
    private List<PointsDetailItem> items = new ArrayList<PointsDetailItem>();
    /**
     * 返回数据
     */
    private JSONObject response;
    /**
     * 列表数据对象
     */
    public class PointsDetailItem {
        // 类型
        private String type;
        // 积分
        private String count;
        // 合计
        private String total;
        // 日期
        private String date;

        public PointsDetailItem() {}

        public String getType() {
            return type;
        }

        public void setType(String type) {
            this.type = type;
        }

        public String getCount() {
            return count;
        }

        public void setCount(String count) {
            this.count = count;
        }

        public String getTotal() {
            return total;
        }

        public void setTotal(String total) {
            this.total = total;
        }

        public String getDate() {
            return date;
        }

        public void setDate(String date) {
            this.date = date;
        }
    }
    /**
     * 页面数据传输对象
     */
    private Intent intent;

    /**
     * 点击事件监听器
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            // The back icon closes this screen, and the rules row opens PointsRuleAty. No other
            // view is given this listener.
            if (v.getId() == R.id.imgBack) {
                finish();
            } else if (v.getId() == R.id.llPointRules) {
                openActivity(PointsRuleAty.class);
            }
        }
    };

    /**
     * 加载积分信息
     *
     * @param method
     * @param params
     * @param flag
     */
    private void loadPoints(String method, String params, final boolean flag) {
        // flag is true only when reloadList calls this, so a dialog appears for a first-page load
        // but not for a footer page.
        if (flag) {
            LoadingDialog.showProgressDialog(this, R.drawable.progress_circular,
                    getResources().getString(R.string.Loading));
        }
        RequestWorker.getInstance().submitRequest(method, this, params, null,
                true, new ResultCallback() {
                    @Override
                    protected void onResult(Object data) {
                        // The dialog is dismissed on every result, whatever flag was.
                        LoadingDialog.dismissDialog(PointsDetailAty.this);
                        // A null result is ignored without a toast, and the list keeps its current
                        // rows.
                        if (data != null) {
                            // The response is kept in a field because parseItems reads it from
                            // there instead of taking a parameter.
                            response = (JSONObject) data;
                            try {
                                // getBoolean throws when "Result" is missing, and the catch then
                                // shows Load_Error.
                                if (response.getBoolean("Result")) {
                                    parseItems();
                                    adapter.notifyDataSetChanged();
                                } else {
                                    showToast(response.optString("Message"));
                                }
                            } catch (JSONException e) {
                                showToastRes(R.string.Load_Error);
                            }
                        }
                    }

                    @Override
                    protected void onError(String errMsg) {
                        LoadingDialog.dismissDialog(PointsDetailAty.this);
                        showToast(errMsg);
                    }
                });
    }

    /**
     * 初始化界面
     */
    private void initViews() {
        titleView = (TextView) findViewById(R.id.txtTitle);
        titleView.setText(R.string.my_points);
        // 返回按钮
        backButton = (ImageView) findViewById(R.id.imgBack);
        backButton.setOnClickListener(clickListener);
        // 剩余积分
        remainingPointsView = (TextView) findViewById(R.id.txtRemainingPoints);
        // 获取页面传输对象数据
        remainingPointsView.setText(intent.getStringExtra("points"));
        // 下拉刷新布局
        refreshView = (PullToRefreshView) findViewById(R.id.PointsDetailRefreshView);
        refreshView.setOnFooterRefreshListener(this);
        refreshView.setOnHeaderRefreshListener(this);
        // 积分详细列表
        listView = (ListView) findViewById(R.id.lvPointsDetail);
        // 无数据提示
        emptyView = (TextView) findViewById(R.id.txtNoData);
        // 积分规则
        rulesLayout = (LinearLayout) findViewById(R.id.llPointRules);
        rulesLayout.setOnClickListener(clickListener);
        // 绑定列表适配器
        adapter = new PointsDetailAdapter(items, this);
        listView.setAdapter(adapter);
        // The no-data text is shown in place of the list while items holds no rows.
        listView.setEmptyView(emptyView);
    }

    /**
     * 当前起始行
     */
    private int rowIndex = 0;

    /**
     * 重新刷新列表数据
     */
    private void reloadList() {
        // Clearing and redrawing before the request keeps old rows off screen while the first page
        // loads.
        rowIndex = 0;
        if (!items.isEmpty()) {
            items.clear();
            adapter.notifyDataSetChanged();
        }
        // Each page asks for at most 10 rows, so the first page is startRowIndex=0&maximumRows=10.
        String params = "method=3161&startRowIndex=" + rowIndex + "&maximumRows=10";
        loadPoints("3161", params, true);
    }

    /**
     * 加载积分详细列表数据
     */
    private void parseItems() {
        JSONArray array;
        try {
            array = response.getJSONArray("Value");
            // An empty array on a later page means no more rows, so the user sees AllLoad. On the
            // first page items is already cleared, so no toast appears and the empty view shows.
            if (array != null && array.length() > 0) {
                for (int i = 0; i < array.length(); i++) {
                    PointsDetailItem pitem = new PointsDetailItem();
                    JSONObject jItem = array.getJSONObject(i);
                    // Missing fields become empty strings rather than null.
                    pitem.setType(jItem.optString("JFLX_Text", ""));
                    pitem.setDate(jItem.optString("JFSJ", ""));
                    pitem.setCount(jItem.optString("JFSL", ""));
                    pitem.setTotal(jItem.optString("LJJF", ""));
                    items.add(pitem);
                }
            } else {
                if (items.size() > 0) {  // 数据已经全部加载完时，提示“数据已经加载完”
                    showToastRes(R.string.AllLoad);
                }
            }
        } catch (JSONException e) {
            // A parse failure is only logged. Rows added before the failing element stay in items,
            // and the caller still redraws.
            e.printStackTrace();
        }
    }

    /**
     * 加载当前剩余积分
     */
    private void loadRemainingPoints() {
        // The balance is fetched apart from the list, without a loading dialog.
        RequestWorker.getInstance().submitRequest("3162", this,
                "method=3162", null, true, new ResultCallback() {

                    @Override
                    protected void onResult(final Object data) {
                        if (data != null) {
                            // This local variable hides the field, so a balance response never
                            // replaces the list response that parseItems reads.
                            JSONObject response = (JSONObject) data;
                            try {
                                if (response.getBoolean("Result")) {
                                    // The server value replaces the balance that came in the
                                    // intent extra.
                                    remainingPointsView.setText(response.getString("Value"));
                                } else {
                                    showToast(response.optString("Message"));
                                }
                            } catch (JSONException e) {
                                showToastRes(R.string.Load_Error);
                            }
                        } else {
                            showToastRes(R.string.Load_Error);
                        }
                    }

                    @Override
                    protected void onError(String errMsg) {
                        showToast(errMsg);
                    }
                });
    }

    @Override
    public void onFooterRefresh(PullToRefreshView view) {
        // The request is sent one second after the pull. The footer spinner is ended right after
        // the request is submitted, not when its result arrives.
        refreshView.postDelayed(new Runnable() {
            @Override
            public void run() {
                //添加完list记得刷新
                rowIndex = items.size();
                String params = "method=3161&startRowIndex=" + rowIndex + "&maximumRows=10";
                loadPoints("3161", params, false);
                refreshView.onFooterRefreshComplete();
            }
        }, 1000);
    }

    @Override
    public void onHeaderRefresh(PullToRefreshView view) {
        refreshView.postDelayed(new Runnable() {
            @Override
            public void run() {
                // reloadList clears the list and shows the loading dialog, then the header spinner
                // is ended straight away.
                reloadList();
                refreshView.onHeaderRefreshComplete();
            }
        }, 1000);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The theme is applied before setContentView so that the layout is inflated with it.
        ThemeUtil.applyTheme(this);
        setContentView(R.layout.aty_pointsdetail);
        intent = this.getIntent();
        initViews();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloading here instead of in onCreate also covers the first start, because onResume
        // follows onCreate.
        reloadList();
        loadRemainingPoints();
    }
}
