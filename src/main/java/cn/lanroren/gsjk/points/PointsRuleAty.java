/*
 * Fetches the points rules with request 3163 and lists them as name and description pairs.
 * initViews binds the adapter to items. onCreate then calls loadRules, which shows a loading
 * dialog and submits the request. On success parseRules appends the rows and notifies the adapter.
 * The rules are loaded once for each creation of the activity and are never refreshed after that.
 */
package cn.lanroren.gsjk.points;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.lanroren.base.net.RequestWorker;
import cn.lanroren.base.net.ResultCallback;
import cn.lanroren.base.view.dialog.LoadingDialog;
import cn.lanroren.gsjk.R;
import cn.lanroren.gsjk.adapter.PointsRuleAdapter;
import cn.lanroren.gsjk.base.BaseActivity;
import cn.lanroren.gsjk.util.ThemeUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 名称：PointsRuleAty
 * 描述：积分规则
 *
 */
public class PointsRuleAty extends BaseActivity {

    /**
     * 页面顶部标题栏TextView
     */
    private TextView titleView;
    /**
     * 返回按钮
     */
    private ImageView backButton;
    /**
     * 积分规则列表
     */
    private ListView listView;
    /**
     * 积分规则列表适配器
     */
    private PointsRuleAdapter adapter;
    /**
     * 积分规则
     */
    private List<PointsRuleItem> items = new ArrayList<PointsRuleItem>();
    /**
     * 积分规则数据
     */
    private JSONObject response;
    /**
     * 积分规则数据对象
     */
    public class PointsRuleItem {
        // 积分名称
        private String name;
        // 积分规则
        private String rule;

        public PointsRuleItem() {}

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getRule() {
            return rule;
        }

        public void setRule(String rule) {
            this.rule = rule;
        }
    }

    /**
     * 点击事件处理器
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Only the back icon uses this listener, and it closes the screen.
            if (v.getId() == R.id.imgBack) {  // 返回按钮
                finish();
            }
        }
    };

    /**
     * 初始化界面
     */
    private void initViews() {
        // 顶部标题
        titleView = (TextView) findViewById(R.id.txtTitle);
        titleView.setText(R.string.points_rule);
        // 返回按妞
        backButton = (ImageView) findViewById(R.id.imgBack);
        backButton.setOnClickListener(clickListener);
        // 积分规则列表
        listView = (ListView) findViewById(R.id.lvPointsRule);
        // 绑定列表适配器
        adapter = new PointsRuleAdapter(this, items);
        // The adapter must be set before loadRules runs, because parseRules calls
        // notifyDataSetChanged on it. onCreate calls initViews first for this reason.
        listView.setAdapter(adapter);
    }

    /**
     * 加载积分规则
     */
    private void loadRules() {
        LoadingDialog.showProgressDialog(this, R.drawable.progress_circular,
                getResources().getString(R.string.Loading));
        RequestWorker.getInstance().submitRequest("3163", this, "method=3163",
                null, true, new ResultCallback() {
                    @Override
                    protected void onResult(Object data) {
                        // The dialog is closed on both the result path and the error path.
                        LoadingDialog.dismissDialog(PointsRuleAty.this);
                        // A null result leaves the list empty and shows no message.
                        if (data != null) {
                            // The response is stored in a field because parseRules reads it from
                            // there.
                            response = (JSONObject) data;
                            try {
                                if (response.getBoolean("Result")) {
                                    parseRules();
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
                        LoadingDialog.dismissDialog(PointsRuleAty.this);
                        showToast(errMsg);
                    }
                });
    }

    /**
     * 解析积分规则数据
     */
    private void parseRules() {
        JSONArray array;
        try {
            array = response.getJSONArray("Value");
            // When there are rows, each one is appended and the adapter is notified once after the
            // loop. loadRules only runs from onCreate, so items is still empty on that load, and
            // an empty array gives an empty list with no AllLoad toast.
            if (array != null && array.length() > 0) {
                for (int i = 0; i < array.length(); i++) {
                    PointsRuleItem pitem = new PointsRuleItem();
                    JSONObject jItem = array.getJSONObject(i);
                    // Missing name or description fields become empty strings.
                    pitem.setName(jItem.optString("JFMC", ""));
                    pitem.setRule(jItem.optString("GZSM", ""));
                    items.add(pitem);
                }
                adapter.notifyDataSetChanged();
            } else {
                if (items.size() > 0) {  // 数据已经全部加载完时，提示“数据已经加载完”
                    showToastRes(R.string.AllLoad);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            // Unlike the points detail screen, a parse failure here also shows Load_Error to the
            // user.
            showToastRes(R.string.Load_Error);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ThemeUtil.applyTheme(this);
        setContentView(R.layout.aty_pointsrule);
        initViews();
        // The request is sent only after initViews, so the adapter exists by the time the result
        // arrives.
        loadRules();
    }
}
