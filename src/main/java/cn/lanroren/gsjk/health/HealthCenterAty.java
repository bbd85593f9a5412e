/*
 * Shows a menu screen whose eight tiles each open another screen, mostly web pages that receive
 * their URL as an intent extra. One click listener serves the back button and every tile, choosing
 * a branch by view ID. onCreate binds the views and then calls loadHealthId, whose asynchronous
 * reply fills healthId. The health-secretary tile reads that field and requests it again while it
 * is still null, so that page opens only after a reply has set the ID.
 */
package cn.lanroren.gsjk.health;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.lanroren.base.net.RequestWorker;
import cn.lanroren.base.net.ResultCallback;
import cn.lanroren.base.util.UrlHelper;
import cn.lanroren.gsjk.R;
import cn.lanroren.gsjk.base.AppKeys;
import cn.lanroren.gsjk.base.BaseActivity;
import cn.lanroren.gsjk.base.Constants;
import cn.lanroren.gsjk.task.TaskAty;
import cn.lanroren.gsjk.util.ThemeUtil;
import cn.lanroren.gsjk.web.BridgeWebViewAty;
import cn.lanroren.gsjk.web.DREWebViewAty;
import cn.lanroren.gsjk.web.TCMWebViewAty;
import cn.lanroren.gsjk.web.WebViewAty;
import cn.lanroren.gsjk.web.YJTWebViewAty;
import cn.lanroren.gsjk.web.YouZhanWebViewAty;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HealthCenterAty extends BaseActivity {
    private LinearLayout tcmLayout,
            dreLayout,
            zngwLayout,
            jkxmLayout,
            jkrwLayout,
            jzscLayout,
            zskLayout,
            yjtLayout;
    private ImageView backButton;
    private TextView titleView;
    /**
     * ID appended to the health-secretary URL; null until a reply from loadHealthId sets it, and
     * left unchanged when a later reply fails or has no entries.
     */
    private String healthId;

    /**
     * Shared by the back button and all eight tiles; each branch compares v.getId() with one
     * layout ID, so a view registered here with an unlisted ID does nothing.
     */
    View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.imgBack) { ///< Back
                HealthCenterAty.this.finish();
            } else if (v.getId() == R.id.lineTCM) {
                Intent intent = new Intent(HealthCenterAty.this, TCMWebViewAty.class);
                // The TCM and DRE pages get their URL from UrlHelper.buildUrl, which combines the
                // relative page path with the value of getGuid(); the other web tiles concatenate
                // Constants fields directly.
                intent.putExtra("url", UrlHelper.buildUrl("url=~/MT/HE/TCM.aspx", getGuid()));
                startActivity(intent);
            } else if (v.getId() == R.id.lineDRE) {
                Intent intent = new Intent(HealthCenterAty.this, DREWebViewAty.class);
                intent.putExtra("url", UrlHelper.buildUrl("url=~/MT/HE/DREList.aspx", getGuid()));
                startActivity(intent);
            } else if (v.getId() == R.id.lineZNGW) {
                Intent intent = new Intent(HealthCenterAty.this, WebViewAty.class);
                intent.putExtra("url", Constants.baseUrl + "MT/DP/dre_list.html");
                startActivity(intent);
            } else if (v.getId() == R.id.lineJKXM) { ///< 健康秘书
                // healthId is filled asynchronously by loadHealthId. Until that reply arrives, or
                // when it fails or returns an empty list, the field is null; the ID is then
                // requested again and the page is not opened.
                if (healthId == null) {
                    loadHealthId();
                    return;
                }
                Intent intent = new Intent(HealthCenterAty.this, BridgeWebViewAty.class);
                intent.putExtra("PageTitle", 1);
                intent.putExtra("url", Constants.baseUrl + "MT/CARD/HealthSecret.html?ID=" + healthId);
                startActivity(intent);
            } else if (v.getId() == R.id.lineJKRW) { ///< 健康任务
                Intent intent = new Intent(HealthCenterAty.this, TaskAty.class);
                startActivity(intent);
            } else if (v.getId() == R.id.lineJZSC) {
                Intent intent = new Intent(HealthCenterAty.this, YouZhanWebViewAty.class);
                intent.putExtra("url", Constants.shopUrl);
                startActivity(intent);
            } else if (v.getId() == R.id.lineZSK) { ///< 知识库
                Intent intent = new Intent(HealthCenterAty.this, WebViewAty.class);
                intent.putExtra("pageTitle", getString(R.string.ZSK));
                intent.putExtra("url", Constants.baseUrl + "MT/ubi/knowledge/txjknowlist.html");
                startActivity(intent);
            } else if (v.getId() == R.id.lineYJT) {
                Intent intent = new Intent(HealthCenterAty.this, YJTWebViewAty.class);
                intent.putExtra("url", Constants.weixinUrl);
                startActivity(intent);
            }
        }
    };

    /**
     * Init view
     */
    private void initViews() {
        // Every view looked up here must exist in aty_healthcenter, because each result is used at
        // once to attach the listener.
        backButton = (ImageView) findViewById(R.id.imgBack);
        backButton.setOnClickListener(clickListener);

        titleView = (TextView) findViewById(R.id.txtTitle);
        titleView.setText(R.string.Health_Centre);

        tcmLayout = (LinearLayout) findViewById(R.id.lineTCM);
        dreLayout = (LinearLayout) findViewById(R.id.lineDRE);
        zngwLayout = (LinearLayout) findViewById(R.id.lineZNGW);
        jkxmLayout = (LinearLayout) findViewById(R.id.lineJKXM);
        jkrwLayout = (LinearLayout) findViewById(R.id.lineJKRW);
        jzscLayout = (LinearLayout) findViewById(R.id.lineJZSC);
        zskLayout = (LinearLayout) findViewById(R.id.lineZSK);
        yjtLayout = (LinearLayout) findViewById(R.id.lineYJT);

        tcmLayout.setOnClickListener(clickListener);
        dreLayout.setOnClickListener(clickListener);
        zngwLayout.setOnClickListener(clickListener);
        jkxmLayout.setOnClickListener(clickListener);
        jkrwLayout.setOnClickListener(clickListener);
        jzscLayout.setOnClickListener(clickListener);
        zskLayout.setOnClickListener(clickListener);
        yjtLayout.setOnClickListener(clickListener);
    }

    /**
     * Load the ID used by the health secretary page
     */
    private void loadHealthId() {
        // Submits request code 3261 with the app key as sOrgSN; the reply arrives later in
        // onResult, so healthId is not yet set when this method returns.
        RequestWorker.getInstance().submitRequest("3261", this, "method=3261&sOrgSN=" + AppKeys.appKey, null, true, new ResultCallback() {
            @Override
            protected void onResult(Object result) {
                if (result != null) {
                    try {
                        JSONObject resJson = (JSONObject) result;
                        if (resJson.getBoolean("Result") == true) {
                            JSONArray jsonArray = resJson.getJSONArray("Value");
                            if (jsonArray != null && jsonArray.length() > 0) {
                                // Only the first entry of Value is used; optString returns an
                                // empty string when ID is absent, which still makes healthId
                                // non-null, so the tile then opens the page with an empty ID.
                                healthId = jsonArray.getJSONObject(0).optString("ID");
                            }
                        } else {
                            // When Result is false the server's Message is shown and healthId
                            // keeps its old value; a null result is ignored without any message.
                            showToast(resJson.optString("Message"));
                        }
                    } catch (JSONException e) {
                        // Reached when Result or Value is missing or has the wrong type, or when
                        // the first entry is not an object.
                        showToastRes(R.string.Load_Error);
                    }
                }
            }

            @Override
            protected void onError(String error) {
                showToast(error);
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ThemeUtil.applyTheme(this);
        setContentView(R.layout.aty_healthcenter);
        initViews();

        // Called after initViews so the listeners already exist; a tap on the secretary tile
        // before this reply returns sends a second request instead of opening the page.
        loadHealthId();
    }
}
