/*
 * Shows the list of tasks fetched from the server and opens each one in a web page. onCreate wires
 * the views and a TaskAdapter over taskList, then refreshTasks clears the list and calls loadTasks
 * with method 3151. The callback stores the reply in response, parseTasks appends one TaskItem per
 * element of its "Value" array, and the adapter is told to redraw. Tapping a row builds a page
 * address from the item's type and id and starts WebViewAty for a result with request code 0.
 * onActivityResult reloads the list when that page returns IsRefresh set to 1.
 */
package cn.lanroren.gsjk.task;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.lanroren.base.net.RequestWorker;
import cn.lanroren.base.net.ResultCallback;
import cn.lanroren.base.util.UrlHelper;
import cn.lanroren.base.view.dialog.LoadingDialog;
import cn.lanroren.gsjk.R;
import cn.lanroren.gsjk.adapter.TaskAdapter;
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
 * 任务列表
 */
public class TaskAty extends BaseActivity {

    /**
     * Shown by the ListView in place of rows whenever the adapter holds no items.
     */
    private LinearLayout emptyView; // 空视图
    private ListView taskListView;
    /**
     * Backing list shared with TaskAdapter and changed in place, so the adapter must be notified
     * after every change.
     */
    private List<TaskItem> taskList = new ArrayList<TaskItem>();
    /**
     * Last server reply, stored by the load callback so parseTasks can read it.
     */
    private JSONObject response;
    private TaskAdapter adapter;
    private TextView titleView;
    private ImageView backButton, historyButton;
    private Intent intent;
    /**
     * Fallback for a missing RWID and for a missing IsRefresh extra.
     */
    private final int defaultValue = 0;

    /**
     * Shows a loading dialog and submits the request, and both callbacks dismiss it first. A null
     * response leaves the list untouched and shows nothing. When "Result" is true the items are
     * appended and the adapter refreshed. When it is false the server's "Message" is toasted. A
     * reply without a boolean "Result" throws JSONException and shows the load-error toast.
     */
    private void loadTasks(String method, String params) {
        LoadingDialog.showProgressDialog(this,
                R.drawable.progress_circular, getResources().getString(R.string.Loading));
        RequestWorker.getInstance().submitRequest(method, this, params, null, true, new ResultCallback() {
            @Override
            protected void onResult(Object response) {
                LoadingDialog.dismissDialog(TaskAty.this);
                if (response != null) {
                    TaskAty.this.response = (JSONObject) response;
                    try {
                        boolean result = TaskAty.this.response.getBoolean("Result");
                        if (result) {
                            parseTasks();
                            adapter.notifyDataSetChanged();
                        } else {
                            String errorMsg = TaskAty.this.response.optString("Message");
                            showToast(errorMsg);
                        }
                    } catch (JSONException e) {
                        showToastRes(R.string.Load_Error);
                    }
                }
            }

            @Override
            protected void onError(String error) {
                LoadingDialog.dismissDialog(TaskAty.this);
                showToast(error);
            }
        });
    }

    /**
     * The list is cleared first because parseTasks only appends, so without this a reload would
     * duplicate rows. The adapter is notified at once so the empty view shows while the request
     * runs.
     */
    private void refreshTasks() {
        // 清空集合
        if (!taskList.isEmpty()) {
            taskList.clear();
            adapter.notifyDataSetChanged();
        }
        String params = "method=3151";
        loadTasks("3151", params);
    }

    /**
     * Missing fields fall back to id 0, type 1, points 100 and empty strings for end time and
     * name. An empty "Value" array toasts the all-loaded message only when the list already holds
     * items. A missing "Value" key, or an element that is not an object, is caught and only
     * printed, keeping any items added before it.
     */
    private void parseTasks() {
        try {
            JSONArray taskArray = response.getJSONArray("Value");
            if (taskArray != null && taskArray.length() > 0) {
                for (int i = 0; i < taskArray.length(); i++) {
                    TaskItem task = new TaskItem();
                    JSONObject item = taskArray.getJSONObject(i);
                    task.setId(item.optInt("RWID", defaultValue));
                    task.setType(item.optInt("RWLX", 1));
                    task.setPoints(item.optInt("RWJF", 100));
                    task.setEndTime(item.optString("JSSJ", ""));
                    task.setName(item.optString("RWMC", ""));
                    taskList.add(task);
                }
            } else {
                if (taskList.size() > 0) {
                    showToastRes(R.string.AllLoad);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 任务页面返回后按需刷新
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Only request code 0, used when opening a task page, is handled.
        switch (requestCode) {
            // 任务网页返回
            case 0:
                if (intent != null) {
                    Bundle bundle = intent.getExtras();
                    // A missing extra reads as 0, so only an explicit 1 from the page triggers a
                    // reload.
                    int isRefresh = bundle.getInt("IsRefresh", defaultValue);
                    if (isRefresh == 1) {
                        refreshTasks();
                    }
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ThemeUtil.applyTheme(this);
        setContentView(R.layout.aty_task);

        // 标题
        titleView = (TextView) findViewById(R.id.txtTitle);
        titleView.setText(R.string.Join_Sport);

        // 返回
        backButton = (ImageView) findViewById(R.id.imgBack);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TaskAty.this.finish();
            }
        });

        // 历史
        historyButton = (ImageView) findViewById(R.id.imgOpe);
        historyButton.setBackgroundResource(R.drawable.bg_selector_taskhistory);
        historyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TaskAty.this.openActivity(TaskHistoryAty.class);
            }
        });

        // 任务列表
        taskListView = (ListView) findViewById(R.id.lvTask);
        emptyView = (LinearLayout) findViewById(R.id.lineTaskFinish);

        adapter = new TaskAdapter(taskList, TaskAty.this);
        taskListView.setAdapter(adapter);

        // taskList is still empty here, so the empty view shows until the first load fills it.
        taskListView.setEmptyView(emptyView);

        taskListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Type 1 opens TaskSport.aspx and type 2 opens TaskSurvey.aspx, both with the id
                // and RWZT=1 URL-encoded into param; for id 7, param becomes RWID%3D7%26RWZT%3D1.
                // Any other type leaves lookurl empty, and that empty value is still passed to
                // buildUrl.
                TaskItem task = (TaskItem) parent.getItemAtPosition(position);
                String lookurl = "";
                try {
                    if (task.getType() == 1) {
                        lookurl = "url=~/MT/Task/TaskSport.aspx&param="
                                + URLEncoder.encode("RWID=" + task.getId() + "&RWZT=1", "utf-8");
                    } else if (task.getType() == 2) {
                        lookurl = "url=~/MT/Task/TaskSurvey.aspx&param="
                                + URLEncoder.encode("RWID=" + task.getId() + "&RWZT=1", "utf-8");
                    }
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                intent = new Intent(TaskAty.this, WebViewAty.class);
                intent.putExtra("url", UrlHelper.buildUrl(lookurl, getGuid()));
                // Started for a result so onActivityResult can reload the list when the page asks
                // for it.
                startActivityForResult(intent, 0);
            }
        });

        // 加载任务
        refreshTasks();
    }

    /**
     * 任务项
     */
    public class TaskItem {
        /**
         * Read from RWID; 0 when absent.
         */
        private int id;
        private String name; // 任务名称
        /**
         * Read from RWJF; 100 when absent.
         */
        private int points;
        private String endTime; // 截止时间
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

        public void setPoints(int value) {
            this.points = value;
        }

        public void setEndTime(String value) {
            this.endTime = value;
        }

        public void setType(int value) {
            this.type = value;
        }

        public int getPoints() {
            return this.points;
        }

        public int getType() {
            return this.type;
        }

        public String getEndTime() {
            return this.endTime;
        }
    }
}
