/*
 * Shows a searchable, paged list of games the user can join, and opens a game in PlayByPlayAty
 * from a list tap or a scanned QR code. loadGameList builds a method 3104 query for the first ten
 * rows, filtered by the search text when there is any. sendRequest submits it behind a loading
 * dialog and stores the reply in resp. On success, parseGameList appends the reply's "Value" rows
 * to items, the list the adapter shows. Footer refresh asks for the next page, while header
 * refresh and search clear the list and reload it. When a child screen returns IsRefresh, the back
 * button passes that flag on to the caller.
 */
package cn.lanroren.gsjk.game;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.lanroren.base.qrcode.activity.CaptureActivity;
import cn.lanroren.base.util.UrlHelper;
import cn.lanroren.base.net.RequestWorker;
import cn.lanroren.base.net.ResultCallback;
import cn.lanroren.base.view.dialog.LoadingDialog;
import cn.lanroren.base.view.pulltorefresh.PullToRefreshView;
import cn.lanroren.gsjk.R;
import cn.lanroren.gsjk.adapter.GameListAdapter;
import cn.lanroren.gsjk.base.BaseActivity;
import cn.lanroren.gsjk.base.Constants;
import cn.lanroren.gsjk.sys.MainAty;
import cn.lanroren.gsjk.util.ThemeUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JoinGameAty extends BaseActivity implements PullToRefreshView.OnHeaderRefreshListener, PullToRefreshView.OnFooterRefreshListener {

    private Intent intent;
    /**
     * The adapter holds this same list instance, so it is cleared and appended to in place and
     * never reassigned.
     */
    private List<GameItem> items = new ArrayList<>();
    private GameListAdapter adapter;
    /**
     * Holds the latest successful reply; parseGameList reads it, so it must be assigned before
     * that call.
     */
    private JSONObject resp = null;
    private ImageView imgBack, imgQRcode;
    private TextView txtTitle;
    private EditText edtNR;
    private Button btnSearch;
    private PullToRefreshView gamesRefreshView;
    private TextView noGameData;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        ThemeUtil.applyTheme(this);
        setContentView(R.layout.aty_joingame);

        initViews();

        // initViews must run first, because loadGameList reads edtNR and notifies the adapter.
        loadGameList();
    }

    private ListView lvAllGame;
    /**
     * The detail screen and the create screen both use this code, so an IsRefresh result from
     * either one triggers a reload.
     */
    private final int REQUEST_CODE_DETAIL = 0;
    private final int REQUEST_CODE_CAPTURE = 1;

    /**
     * method names the server call and parm is the full query string. The loading dialog is
     * dismissed on both the result and the error path. A null result only closes the dialog.
     */
    private void sendRequest(String method, String parm) {
        LoadingDialog.showProgressDialog(this, R.drawable.progress_circular, getResources().getString(R.string.Loading));
        RequestWorker.getInstance().submitRequest(method, this, parm, null, true, new ResultCallback() {
            @Override
            protected void onResult(Object resultObj) {
                LoadingDialog.dismissDialog(JoinGameAty.this);
                if (resultObj != null) {
                    resp = (JSONObject) resultObj;
                    try {
                        // getBoolean throws if "Result" is missing or not a boolean, which ends in
                        // the Load_Error toast.
                        boolean isSuccess = resp.getBoolean("Result");
                        if (isSuccess) {
                            // Rows are appended before the notify call so the adapter sees them in
                            // the same pass.
                            parseGameList();
                            adapter.notifyDataSetChanged();
                        } else {
                            showToast(resp.optString("Message"));
                        }
                    } catch (JSONException e) {
                        showToastRes(R.string.Load_Error);
                    }
                }
            }

            @Override
            protected void onError(String errorMessage) {
                LoadingDialog.dismissDialog(JoinGameAty.this);
                showToast(errorMessage);
            }
        });
    }

    private void handleScanResult(String result) {

        // Only codes issued for this app (matching IFID) are accepted
        HashMap<String, String> map = UrlHelper.parseUrl(result);
        if (map == null || !map.containsKey("IFID") || !map.get("IFID").equals(Constants.categoryId)) {
            showToastRes(R.string.Ivalid_QR);
            return;
        }
        // A code that passes the IFID check but carries an act other than BSXQ is ignored with no
        // message.
        String act = map.get("act");
        if ("BSXQ".equals(act)) {
            Intent intent = new Intent(this, PlayByPlayAty.class);
            // The bsid text is parsed to an int and sent under the same BSID key the list tap
            // uses.
            intent.putExtra("BSID", Integer.parseInt(map.get("bsid")));
            startActivityForResult(intent, REQUEST_CODE_DETAIL);
        }
    }

    private void initViews() {
        imgBack = (ImageView) findViewById(R.id.imgBack);
        imgBack.setOnClickListener(clickListener);

        txtTitle = (TextView) findViewById(R.id.txtTitle);
        txtTitle.setText(R.string.Join_Game);

        imgQRcode = (ImageView) findViewById(R.id.imgQRCode);
        imgQRcode.setOnClickListener(clickListener);
        btnSearch = (Button) findViewById(R.id.btnSeach);
        btnSearch.setOnClickListener(clickListener);
        edtNR = (EditText) findViewById(R.id.edtNR);

        gamesRefreshView = (PullToRefreshView) findViewById(R.id.AllGameRefreshView);
        gamesRefreshView.setOnHeaderRefreshListener(this);
        gamesRefreshView.setOnFooterRefreshListener(this);
        noGameData = (TextView) findViewById(R.id.noGameData);
        noGameData.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(JoinGameAty.this, CreatGameAty.class);
                startActivityForResult(intent,
                        REQUEST_CODE_DETAIL);
            }

        });

        lvAllGame = (ListView) findViewById(R.id.lvJoinGame);
        lvAllGame.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                GameItem item = (GameItem) parent.getItemAtPosition(position);
                intent = new Intent(JoinGameAty.this, PlayByPlayAty.class);
                intent.putExtra("BSID", item.getBsid());
                startActivityForResult(intent,
                        REQUEST_CODE_DETAIL);
            }
        });
        adapter = new GameListAdapter(items, this);
        lvAllGame.setAdapter(adapter);
        // While items is empty the list shows noGameData, and tapping it opens the game creation
        // screen.
        lvAllGame.setEmptyView(noGameData);
    }

    /**
     * Set once any child screen reports IsRefresh 1, and never reset while this activity lives.
     */
    private boolean isRefresh = false;
    private View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.imgBack) {
                // Without the flag, no result is set and the caller gets the default cancelled
                // result.
                if (isRefresh) {
                    intent = new Intent(JoinGameAty.this, MainAty.class);
                    intent.putExtra("IsRefresh", 1);
                    setResult(RESULT_OK, intent);
                }

                finish();
            } else if (v.getId() == R.id.imgQRCode) {
                Intent intent = new Intent(JoinGameAty.this,
                        CaptureActivity.class);
                startActivityForResult(intent, REQUEST_CODE_CAPTURE);
            } else if (v.getId() == R.id.btnSeach) {
                // An empty search box sends no request, so a search cannot clear the filter; a
                // header refresh with the box emptied loads the unfiltered list.
                if (TextUtils.isEmpty(edtNR.getText())) {
                    showToast("请输入关键字！");
                } else {
                    // Hides the soft keyboard before reloading so the results are not covered.
                    InputMethodManager imm = (InputMethodManager) btnSearch.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(btnSearch.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                    loadGameList();
                }
            }
        }
    };

    private void loadGameList() {

        // Old rows are removed and the view is notified before the request, so stale rows are not
        // shown while loading.
        if (!items.isEmpty()) {
            items.clear();
            adapter.notifyDataSetChanged();
        }
        String param = "";
        if (TextUtils.isEmpty(edtNR.getText())) {
            // iBSZT=1 with startRowIndex=0 and maximumRows=10 asks for rows 0 to 9 of the
            // unfiltered list.
            param = "method=3104&iBSZT=1&startRowIndex=0&maximumRows=10";
        } else {
            try {
                // The search text is form-encoded as UTF-8, so "a b" is sent as "a+b".
                param = "method=3104&iBSZT=1&sQuery="
                        + URLEncoder.encode(edtNR.getText().toString(), "UTF-8")
                        + "&startRowIndex=0&maximumRows=10";
            } catch (UnsupportedEncodingException e) {
                // Java guarantees that UTF-8 is supported, so this branch is not reached in
                // practice.
                e.printStackTrace();
            }

        }
        // The method number is passed separately and is also repeated inside param.
        sendRequest("3104", param);
    }

    private void parseGameList() {
        JSONArray res;
        try {
            res = resp.getJSONArray("Value");

            // getJSONArray throws rather than returning null when "Value" is missing, so that case
            // ends in the catch. An empty page shows AllLoad only when earlier rows are present.
            // With no rows at all, the empty view shows.
            if (res != null && res.length() > 0) {

                for (int i = 0; i < res.length(); i++) {
                    GameItem item = new GameItem();
                    JSONObject obj = res.getJSONObject(i);

                    // The opt getters return the given default when a key is missing or cannot be
                    // converted. For example, a row without BSLX gets type 1, and one without RSXZ
                    // gets level 5.
                    item.setSelf(obj.optBoolean("SELF", false));
                    item.setGfbz(obj.optBoolean("GFBZ", false));
                    item.setBsid(obj.optInt("BSID", 0));
                    item.setFee(obj.optInt("ZJF", 0));
                    item.setJoinCount(obj.optInt("CJRS", 0));
                    item.setCreator(obj.optString("FQKHNC", ""));
                    item.setType(obj.optInt("BSLX", 1));
                    item.setExtra(obj.optInt("CJBZ", 0));
                    item.setLevel(obj.optInt("RSXZ", 5));
                    item.setSummary(obj.optString("SJSM", ""));
                    item.setIntro(obj.optString("BSJJ", ""));
                    item.setPhotoUrl(obj.optString("PHOTO", ""));
                    items.add(item);
                }
            } else if (items.size() > 0) {

                showToastRes(R.string.AllLoad);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onFooterRefresh(PullToRefreshView view) {
        // Waits one second, then requests the next page, starting after the rows already held. The
        // footer is marked complete as soon as the request is submitted, before any response
        // arrives. Unlike loadGameList, items is not cleared here, so parsed rows are added to the
        // current list.
        gamesRefreshView.postDelayed(new Runnable() {

            @Override
            public void run() {
                // The row offset is the count already held. With 10 items, startRowIndex=10 asks
                // for rows 10 to 19.
                int dataStartIndex = items.size();
                String param = "";
                if (TextUtils.isEmpty(edtNR.getText())) {
                    param = "method=3104&iBSZT=1&startRowIndex=" + dataStartIndex + "&maximumRows=10";
                } else {
                    try {
                        param = "method=3104&iBSZT=1&sQuery="
                                + URLEncoder.encode(edtNR.getText().toString(), "UTF-8")
                                + "&startRowIndex=" + dataStartIndex + "&maximumRows=10";
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }

                }
                sendRequest("3104", param);
                gamesRefreshView.onFooterRefreshComplete();
            }
        }, 1000);

    }

    @Override
    public void onHeaderRefresh(PullToRefreshView view) {
        // Header refresh also waits one second and then reloads the first ten rows through
        // loadGameList.
        gamesRefreshView.postDelayed(new Runnable() {

            @Override
            public void run() {
                loadGameList();

                gamesRefreshView.onHeaderRefreshComplete();
            }
        }, 1000);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Bundle bundle;
        switch (requestCode) {
            case REQUEST_CODE_DETAIL:
                // The resultCode is not checked; only an IsRefresh extra of 1 from the child
                // triggers the reload.
                if (data != null && data.getExtras().getInt("IsRefresh", 0) == 1) {
                    isRefresh = true;
                    loadGameList();
                }
                break;
            case REQUEST_CODE_CAPTURE:
                if (data != null) {
                    bundle = data.getExtras();
                    // The scanner returns the decoded text under the "result" extra.
                    String result = bundle.getString("result");
                    handleScanResult(result);
                }
                break;
        }
    }
}
