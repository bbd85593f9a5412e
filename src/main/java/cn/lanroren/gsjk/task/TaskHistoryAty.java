/*
 * Shows the task history page by page, ten rows per request, with pull-to-refresh at both ends.
 * reloadHistory resets startRowIndex to 0, clears historyList and requests method 3152. The load
 * callback stores the reply in jorequest, parseHistory appends one TaskHistoryItem per element of
 * "Value", and the title is updated with the running item count. Pulling the footer requests the
 * next page starting at the current list size, while pulling the header reloads from the start.
 * Tapping a row opens the matching page in WebViewAty with RWZT=2.
 */
package cn.lanroren.gsjk.task;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.lanroren.base.net.RequestWorker;
import cn.lanroren.base.net.ResultCallback;
import cn.lanroren.base.util.UrlHelper;
import cn.lanroren.base.view.dialog.LoadingDialog;
import cn.lanroren.base.view.pulltorefresh.PullToRefreshView;
import cn.lanroren.gsjk.R;
import cn.lanroren.gsjk.adapter.TaskHistoryAdapter;
import cn.lanroren.gsjk.base.BaseActivity;
import cn.lanroren.gsjk.util.ThemeUtil;
import cn.lanroren.gsjk.web.WebViewAty;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 任务历史
 */
public class TaskHistoryAty extends BaseActivity implements PullToRefreshView.OnFooterRefreshListener, PullToRefreshView.OnHeaderRefreshListener {

    /**
     * Last server reply, written by the load callback and read by parseHistory.
     */
    private JSONObject jorequest;
    /**
     * Backing list shared with TaskHistoryAdapter and changed in place; its size also serves as
     * the offset for the next page.
     */
    private List<TaskHistoryItem> historyList = new ArrayList<TaskHistoryItem>();
    private TaskHistoryAdapter adapter;
    private TextView emptyView; // 空视图
    private ListView listView;
    private ImageView backButton;
    private TextView titleView;
    /**
     * Offset of the first row to request: 0 on reload, otherwise the number of rows already held.
     */
    private int startRowIndex = 0;
    private PullToRefreshView refreshView;
    private Intent intent;

    /**
     * isShowLoad is false for footer paging, so no dialog appears there, but both callbacks call
     * dismissDialog either way. A null response is ignored. When "Result" is true the rows are
     * appended and the title recounted. When it is false the server's "Message" is toasted. A
     * reply without a boolean "Result" shows the load-error toast.
     */
    private void loadHistory(String method, String params, boolean isShowLoad) {
        if (isShowLoad) {
            LoadingDialog.showProgressDialog(this,
                    R.drawable.progress_circular, getResources().getString(R.string.Loading));
        }
        RequestWorker.getInstance().submitRequest(method, this, params, null, true, new ResultCallback() {
            @Override
            protected void onResult(Object response) {
                LoadingDialog.dismissDialog(TaskHistoryAty.this);
                if (response != null) {
                    jorequest = (JSONObject) response;
                    try {
                        boolean result = jorequest.getBoolean("Result");
                        if (result) {
                            parseHistory();
                            adapter.notifyDataSetChanged();
                            // Counts every row held after appending, so a first page of 10
                            // followed by a page of 2 gives a title ending in （12）.
                            titleView.setText(getResources().getString(R.string.taskhistory) + "（" + String.valueOf(historyList.size()) + "）");
                        } else {
                            String errorMsg = jorequest.optString("Message");
                            showToast(errorMsg);
                        }
                    } catch (JSONException e) {
                        showToastRes(R.string.Load_Error);
                    }
                }
            }

            @Override
            protected void onError(String error) {
                LoadingDialog.dismissDialog(TaskHistoryAty.this);
                showToast(error);
            }
        });
    }

    // 初始化视图
    private void initViews() {
        backButton = (ImageView) findViewById(R.id.imgBack);
        backButton.setOnClickListener(backClickListener);

        titleView = (TextView) findViewById(R.id.txtTitle);
        // Shows zero until the first successful reply sets the real count.
        titleView.setText(getResources().getString(R.string.taskhistory) + "（0）");

        refreshView = (PullToRefreshView) findViewById(R.id.TaskHistoryRefreshView);
        refreshView.setOnFooterRefreshListener(this);
        refreshView.setOnHeaderRefreshListener(this);

        listView = (ListView) findViewById(R.id.lvTaskHistory);
        adapter = new TaskHistoryAdapter(historyList, TaskHistoryAty.this);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Chooses the page by type 1 or 2, as the task list does, but with RWZT=2 in the
                // encoded param. Any other type leaves lookurl empty.
                TaskHistoryItem taskHistory = (TaskHistoryItem) parent.getItemAtPosition(position);
                String lookurl = "";
                try {
                    if (taskHistory.getType() == 1) {
                        lookurl = "url=~/MT/Task/TaskSport.aspx&param="
                                + URLEncoder.encode("RWID=" + taskHistory.getId() + "&RWZT=2", "utf-8");
                    } else if (taskHistory.getType() == 2) {
                        lookurl = "url=~/MT/Task/TaskSurvey.aspx&param="
                                + URLEncoder.encode("RWID=" + taskHistory.getId() + "&RWZT=2", "utf-8");
                    }
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                intent = new Intent(TaskHistoryAty.this, WebViewAty.class);
                intent.putExtra("url", UrlHelper.buildUrl(lookurl, getGuid()));
                // Started without a result, so returning from the page does not reload the
                // history.
                startActivity(intent);
            }
        });

        emptyView = (TextView) findViewById(R.id.txtNoData);
        listView.setEmptyView(emptyView);
    }

    // 刷新数据
    private void reloadHistory() {
        // Reset before the params are built so a reload always asks for the first page, for
        // example "method=3152&startRowIndex=0&maximumRows=10".
        startRowIndex = 0;
        // 清空集合
        if (!historyList.isEmpty()) {
            // Cleared because parseHistory only appends; the adapter is notified so the list
            // empties at once.
            historyList.clear();
            adapter.notifyDataSetChanged();
        }
        String params = "method=3152&startRowIndex="
                + startRowIndex + "&maximumRows=10";
        loadHistory("3152", params, true);
    }

    // 解析历史任务
    private void parseHistory() {
        // Missing fields fall back to id 0, type 1, points 100 from JLJF and an empty finish time
        // from WCSJ. An empty "Value" array while rows are already held means paging has run past
        // the end, and the all-loaded toast is shown. A missing "Value" key is caught and only
        // printed.
        try {
            JSONArray actArray = jorequest.getJSONArray("Value");

            if (actArray != null && actArray.length() > 0) {
                for (int i = 0; i < actArray.length(); i++) {
                    TaskHistoryItem task = new TaskHistoryItem();
                    JSONObject item = actArray.getJSONObject(i);
                    task.setId(item.optInt("RWID", 0));
                    task.setType(item.optInt("RWLX", 1));
                    task.setPoints(item.optInt("JLJF", 100));
                    task.setFinishTime(item.optString("WCSJ", ""));
                    task.setName(item.optString("RWMC", ""));
                    historyList.add(task);
                }
            } else {
                if (historyList.size() > 0) {
                    showToastRes(R.string.AllLoad);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onFooterRefresh(PullToRefreshView view) {
        // Fetches after a one-second delay. The offset is read inside the runnable, so with 10
        // rows held the request asks for startRowIndex=10. The footer indicator is closed right
        // after the request is submitted, before the reply arrives.
        refreshView.postDelayed(new Runnable() {
            @Override
            public void run() {
                startRowIndex = historyList.size();
                String params = "method=3152&startRowIndex="
                        + startRowIndex + "&maximumRows=10";
                loadHistory("3152", params, false);
                refreshView.onFooterRefreshComplete();
            }
        }, 1000);
    }

    @Override
    public void onHeaderRefresh(PullToRefreshView view) {
        // After one second this reloads from the first row, then closes the header indicator right
        // after the request is submitted.
        refreshView.postDelayed(new Runnable() {
            @Override
            public void run() {
                reloadHistory();
                refreshView.onHeaderRefreshComplete();
            }
        }, 1000);
    }

    private View.OnClickListener backClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The listener only acts when the clicked view is the back image.
            if (v.getId() == R.id.imgBack) {
                TaskHistoryAty.this.finish();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ThemeUtil.applyTheme(this);
        setContentView(R.layout.aty_taskhistory);
        // Must run before reloadHistory, because the load path uses adapter and titleView.
        initViews();
        // 加载历史任务
        reloadHistory();
    }

    /**
     * 任务历史项
     */
    public class TaskHistoryItem {
        /**
         * Read from RWID; 0 when absent.
         */
        private int id;
        private String name;// 任务名称
        private int points; // 奖励积分
        private String finishTime; // 完成时间
        private int type; // 任务类型（1运动，2调查）

        public int getId() {
            return id;
        }

        public void setId(int id) {
            this.id = id;
        }

        public void setName(String value) {
            this.name = value;
        }

        public String getName() {
            return this.name;
        }

        public void setFinishTime(String value) {
            this.finishTime = value;
        }

        public void setPoints(int value) {
            this.points = value;
        }

        public int getPoints() {
            return this.points;
        }

        public void setType(int value) {
            this.type = value;
        }

        public int getType() {
            return this.type;
        }

        public String getFinishTime() {
            return this.finishTime;
        }
    }
}
