/*
 * Shows a ranking of circles filtered by ranking type, start date and an optional circle category,
 * loaded page by page from request method 3217 into a pull-to-refresh list. The filters live in
 * iType, dtKSRQ and query, and every request string is built from them plus startRow. refreshViews
 * clears the rows and asks for the first page, onFooterRefresh asks for the next page at the
 * current row count, and parseRank appends each page to the single list that RankAdapter displays.
 * The share button stacks screenshots of the title, filter bar, separator and ranking area into
 * one image for SharePopup.
 */
package cn.lanroren.gsjk.comm;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.lanroren.a.share.SharePopup;
import cn.lanroren.base.image.cache.ImageLoader;
import cn.lanroren.base.net.RequestWorker;
import cn.lanroren.base.net.ResultCallback;
import cn.lanroren.base.util.DensityUtil;
import cn.lanroren.base.util.ImageUtil;
import cn.lanroren.base.util.StringUtils;
import cn.lanroren.base.view.ActionPopupWindow;
import cn.lanroren.base.view.dialog.LoadingDialog;
import cn.lanroren.base.view.pulltorefresh.PullToRefreshView;
import cn.lanroren.gsjk.R;
import cn.lanroren.gsjk.adapter.RankAdapter;
import cn.lanroren.gsjk.base.BaseActivity;
import cn.lanroren.gsjk.base.Constants;
import cn.lanroren.gsjk.util.ThemeUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements both pull-to-refresh callbacks: a header pull reloads from the first row, a footer
 * pull loads the next page.
 */
public class QQXWAty extends BaseActivity implements PullToRefreshView.OnFooterRefreshListener,
        PullToRefreshView.OnHeaderRefreshListener {

    private RelativeLayout relRank;
    private LinearLayout lineSelType, lineLeft, lineRight;
    private ImageView imgOpe1, imgOpe2, imgBack;
    private TextView txtTitle;
    private TextView txtType, txtTime, txtType1, txtType2, txtType3, txtType4, txtTime1, txtTime2, txtTime3, txtTime4, txtTime5;
    private PullToRefreshView mPullToRefreshview;
    private ActionPopupWindow mTypePop, mTimePop;

    private ListView lvRank;
    private TextView txtNoRank;
    private List<HashMap<String, String>> listRank;
    private RankAdapter rankAdap;
    private ImageLoader mRequestTask;
    private LinearLayout llQQXW;
    private SharePopup sharePopup;
    private View sepline;
    /**
     * Row offset sent as startRowIndex: 0 for a fresh load, the current row count for a further
     * page.
     */
    private int startRow = 0;
    /**
     * Category filter, appended as sQuery only when non-empty; the dialog's last choice sets it to
     * null, which TextUtils.isEmpty treats as empty.
     */
    private String query = "";
    /**
     * Checked position in the category dialog, restored when the dialog reopens; starts at 5.
     */
    private int queryIndex = 5;
    /**
     * Ranking type sent as iType; parseRank rounds scores only when it is 1 and stamps it on each
     * row as RANKTYPE.
     */
    private int iType = 1;
    /**
     * Start date sent as dtKSRQ in yyyy-MM-dd form; onCreate replaces this initial value with the
     * start of the current week, and time option 5 restores it.
     */
    private String dtKSRQ = "2015-01-01";

    /**
     * Submits one ranking request; isShowdialog is true for refreshViews and false for footer
     * paging. The dialog is closed in both callbacks, and only a true Result leads to parseRank
     * appending rows and the adapter being notified.
     */
    private void getRankDate(String method, String myurl, boolean isShowdialog) {

        //显示正在加载
        if (isShowdialog) {
            LoadingDialog.showProgressDialog(QQXWAty.this, R.drawable.progress_circular,
                    getResources().getString(R.string.Loading));
        }


        RequestWorker.getInstance().submitRequest(method, QQXWAty.this, myurl, null, true, new ResultCallback() {

            @Override
            protected void onResult(Object result) {

                //关闭加载
                LoadingDialog.dismissDialog(QQXWAty.this);

                //成功调用接口
                try {
                    JSONObject res = (JSONObject) result;
                    //返回成功
                    if (res.getBoolean("Result")) {
                        parseRank(res);
                        rankAdap.notifyDataSetChanged();
                    }
                    //返回错误
                    else {
                        String msg = res.getString("Message");
                        showToast(msg);
                    }
                } catch (JSONException e) {
                    // A missing Result or Message field ends here with the generic Load_Error
                    // toast.
                    showToastRes(R.string.Load_Error);
                }

            }

            @Override
            protected void onError(String msg) {
                //关闭加载
                LoadingDialog.dismissDialog(QQXWAty.this);
                showToast(msg);
            }

        });

    }

    /**
     * Appends one row map per Value entry to listRank and never clears it; refreshViews does the
     * clearing when a fresh first page is wanted. Fields use optString, so absent keys become
     * empty strings rather than errors.
     */
    private void parseRank(JSONObject res) {
        HashMap<String, String> map;
        try {
            JSONArray rankitemarray = res.getJSONArray("Value");
            // An empty page after earlier rows means paging has reached the end, so AllLoad is
            // shown; an empty first page shows nothing here and the list's empty view takes over.
            if (rankitemarray != null && rankitemarray.length() > 0) {
                for (int i = 0; i < rankitemarray.length(); i++) {
                    map = new HashMap<String, String>();
                    map.put("PM", rankitemarray.getJSONObject(i).optString("IDX"));
                    if (iType == 1) {
                        try {
                            // For type 1 the score is parsed and passed to StringUtils.round with
                            // 1 as second argument; text that is not a number keeps its raw form
                            // through the NumberFormatException branch.
                            map.put("SCORE", String.valueOf(StringUtils.round(Double.parseDouble(rankitemarray.getJSONObject(i).optString("SCORE")), 1)));
                        } catch (NumberFormatException e) {
                            map.put("SCORE", rankitemarray.getJSONObject(i).optString("SCORE"));
                        }
                    } else {
                        map.put("SCORE", rankitemarray.getJSONObject(i).optString("SCORE"));
                    }
                    map.put("GPID", rankitemarray.getJSONObject(i).optString("GPID"));
                    map.put("ICON", rankitemarray.getJSONObject(i).optString("ICON"));
                    map.put("GNAME", rankitemarray.getJSONObject(i).optString("GNAME"));
                    map.put("RANKTYPE", String.valueOf(iType));
                    listRank.add(map);
                }
            } else {
                //全部载入完成
                if (listRank.size() > 0) {
                    showToastRes(R.string.AllLoad);
                }
            }

        } catch (JSONException e) {
            // A JSONException stops the loop but keeps the rows appended before it.
            e.printStackTrace();
        }
    }

    /**
     * Sets dtKSRQ from today's date for time option i: 1 start of year, 2 start of quarter, 3
     * start of month, 4 Monday of this week, 5 the fixed initial value. Any other value leaves
     * dtKSRQ unchanged.
     */
    private void setDtKSRQ(int i) {
        Calendar c = Calendar.getInstance();
        switch (i) {
            case 1:
                //本年第一天
                c.set(Calendar.MONTH, 0);
                c.set(Calendar.DAY_OF_MONTH, 1);
                dtKSRQ = new SimpleDateFormat("yyyy-MM-dd").format(c.getTime());
                break;
            case 2:
                //本季度第一天
                int month = c.get(Calendar.MONTH) + 1;
                if (month >= 1 && month <= 3) {
                    c.set(Calendar.MONTH, 0);
                } else if (month >= 4 && month <= 6) {
                    c.set(Calendar.MONTH, 3);
                } else if (month >= 7 && month <= 9) {
                    c.set(Calendar.MONTH, 6);
                } else if (month >= 10 && month <= 12) {
                    c.set(Calendar.MONTH, 9);
                }
                c.set(Calendar.DAY_OF_MONTH, 1);
                dtKSRQ = new SimpleDateFormat("yyyy-MM-dd").format(c.getTime());
                break;
            case 3:
                //本月第一天
                c.set(Calendar.DAY_OF_MONTH, 1);
                dtKSRQ = new SimpleDateFormat("yyyy-MM-dd").format(c.getTime());
                break;
            case 4:
                //本周一（周日算作本周最后一天）
                int day_of_week = (c.get(Calendar.DAY_OF_WEEK) + 5) % 7;
                c.add(Calendar.DATE, -day_of_week);
                dtKSRQ = new SimpleDateFormat("yyyy-MM-dd").format(c.getTime());
                break;
            case 5:
                //全部
                dtKSRQ = "2015-01-01";
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ThemeUtil.applyTheme(this);
        setContentView(R.layout.aty_qqxw);
        // Views, listRank and the adapter must exist before refreshViews runs; the first load then
        // covers the current week.
        initViews();
        setDtKSRQ(4);
        refreshViews();
    }

    private void initViews() {
        relRank = (RelativeLayout) findViewById(R.id.relTitleLay);
        imgBack = (ImageView) findViewById(R.id.imgBack);
        imgBack.setOnClickListener(clickListener);
        imgOpe1 = (ImageView) findViewById(R.id.imgOpe1);
        imgOpe1.setBackgroundResource(R.drawable.bg_selector_share);
        imgOpe1.setOnClickListener(clickListener);
        imgOpe2 = (ImageView) findViewById(R.id.imgOpe2);
        imgOpe2.setBackgroundResource(R.drawable.bg_selector_search);
        imgOpe2.setOnClickListener(clickListener);
        txtTitle = (TextView) findViewById(R.id.txtTitle);
        txtTitle.setText(R.string.Circle_QQXW);
        sepline=findViewById(R.id.linesep);
        lineSelType = (LinearLayout) findViewById(R.id.lineSelType);
        lineLeft = (LinearLayout) findViewById(R.id.lineLeft);
        lineLeft.setOnClickListener(clickListener);
        txtType = (TextView) findViewById(R.id.txtType);

        View typelay = LayoutInflater.from(getApplicationContext()).inflate(R.layout.item_qqxw_type, null);
        // Popup holding the ranking type choices, dropped under the filter bar when the left row
        // is tapped; its items report to the shared clickListener.
        mTypePop = new ActionPopupWindow(QQXWAty.this, typelay,
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, typelay.findViewById(R.id.pop_layout).getTop());
        mTypePop.setTouchable(true);
        mTypePop.setOutsideTouchable(true);
        mTypePop.setBackgroundDrawable(null);
        txtType1 = (TextView) typelay.findViewById(R.id.txtType1);
        txtType2 = (TextView) typelay.findViewById(R.id.txtType2);
        txtType3 = (TextView) typelay.findViewById(R.id.txtType3);
        txtType4 = (TextView) typelay.findViewById(R.id.txtType4);
        txtType1.setOnClickListener(clickListener);
        txtType2.setOnClickListener(clickListener);
        txtType3.setOnClickListener(clickListener);
        txtType4.setOnClickListener(clickListener);
        lineRight = (LinearLayout) findViewById(R.id.lineRight);
        txtTime = (TextView) findViewById(R.id.txtTime);
        lineRight.setOnClickListener(clickListener);

        View timelay = LayoutInflater.from(getApplicationContext()).inflate(R.layout.item_qqxw_time, null);
        // Popup holding the time range choices, built like the type popup and opened from the
        // right row.
        mTimePop = new ActionPopupWindow(QQXWAty.this, timelay,
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, timelay.findViewById(R.id.pop_layout).getTop());
        mTimePop.setTouchable(true);
        mTimePop.setOutsideTouchable(true);
        mTimePop.setBackgroundDrawable(null);
        txtTime1 = (TextView) timelay.findViewById(R.id.txtTime1);
        txtTime2 = (TextView) timelay.findViewById(R.id.txtTime2);
        txtTime3 = (TextView) timelay.findViewById(R.id.txtTime3);
        txtTime4 = (TextView) timelay.findViewById(R.id.txtTime4);
        txtTime5 = (TextView) timelay.findViewById(R.id.txtTime5);
        txtTime1.setOnClickListener(clickListener);
        txtTime2.setOnClickListener(clickListener);
        txtTime3.setOnClickListener(clickListener);
        txtTime4.setOnClickListener(clickListener);
        txtTime5.setOnClickListener(clickListener);

        // This one list instance is shared with RankAdapter for the activity's lifetime; it is
        // only cleared and appended to, never replaced, so notifyDataSetChanged is enough to
        // redraw.
        listRank = new ArrayList<>();
        rankAdap = new RankAdapter(this, listRank);
        txtNoRank = (TextView) findViewById(R.id.txtNoRank);
        lvRank = (ListView) findViewById(R.id.lvRank);
        // The ListView shows txtNoRank whenever the adapter has no rows.
        lvRank.setEmptyView(txtNoRank);
        lvRank.setAdapter(rankAdap);
        mPullToRefreshview = (PullToRefreshView) findViewById(R.id.RefreshView);
        mPullToRefreshview.setOnFooterRefreshListener(this);
        mPullToRefreshview.setOnHeaderRefreshListener(this);
        llQQXW = (LinearLayout) findViewById(R.id.llQQXW);
    }

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.imgBack) {
                finish();
            }
            //分享
            else if (v.getId() == R.id.imgOpe1) {
                // Each tap builds a fresh SharePopup and hands it the path of a PNG composed from
                // the visible screen.
                sharePopup = new SharePopup(QQXWAty.this, Constants.wxAppId, Constants.qqAppId, 2);
                String imgName = StringUtils.createFileName();
                List<Bitmap> lstRes = new ArrayList<Bitmap>();
                //标题栏
                Bitmap titleBitmap = ImageUtil.captureView(relRank);
                lstRes.add(titleBitmap);
                //筛选栏
                Bitmap typeBitmap = ImageUtil.captureView(lineSelType);
                lstRes.add(typeBitmap);
                //分隔线
                Bitmap separatorBitmap=ImageUtil.captureView(sepline);
                lstRes.add(separatorBitmap);
                //排行列表
                Bitmap rankBitmap = ImageUtil.captureView(llQQXW);
                lstRes.add(rankBitmap);
                //合成
                Bitmap merged = ImageUtil.mergeBitmaps(lstRes, QQXWAty.this, 0xffe9e9e9);
                ImageUtil.saveBitmap(merged, Constants.imageDir, imgName + ".png");
                sharePopup.bindSimpleShare(Constants.imageDir + imgName + ".png");
            }
            //筛选类别
            else if (v.getId() == R.id.imgOpe2) {
                showTypeDialog();
            } else if (v.getId() == R.id.lineLeft) {
                // Both popups open below the filter bar, shifted up by 15 dp converted to pixels.
                mTypePop.showAsDropDown(findViewById(R.id.lineSelType), 0, (int) DensityUtil.dipToPx(QQXWAty.this, -15.0F));
            } else if (v.getId() == R.id.lineRight) {
                mTimePop.showAsDropDown(findViewById(R.id.lineSelType), 0, (int) DensityUtil.dipToPx(QQXWAty.this, -15.0F));

            } else if (v.getId() == R.id.txtType1 || v.getId() == R.id.txtType2 || v.getId() == R.id.txtType3
                    || v.getId() == R.id.txtType4) {
                // The tapped item's tag must hold numeric text, which becomes the ranking type;
                // the label copies the item's text and the list reloads from the first page.
                iType = Integer.parseInt(v.getTag().toString());
                txtType.setText(((TextView) v).getText().toString());
                refreshViews();
                mTypePop.dismiss();
            } else if (v.getId() == R.id.txtTime1 || v.getId() == R.id.txtTime2 || v.getId() == R.id.txtTime3
                    || v.getId() == R.id.txtTime4 || v.getId() == R.id.txtTime5) {
                // The parsed tag selects a case of setDtKSRQ, whose handled values are 1 to 5,
                // before the list reloads from the first page.
                setDtKSRQ(Integer.parseInt(v.getTag().toString()));
                txtTime.setText(((TextView) v).getText().toString());
                refreshViews();
                mTimePop.dismiss();
            }
        }
    };

    /**
     * Starts a fresh load: empties the rows so the adapter redraws blank, resets startRow to 0 and
     * requests the first page with the loading dialog. For type 2 with no category the string is
     * method=3217&iType=2&dtKSRQ= followed by the start date and &startRowIndex=0; &sQuery= is
     * added only when a category is set.
     */
    private void refreshViews() {
        if (!listRank.isEmpty()) {
            listRank.clear();
            rankAdap.notifyDataSetChanged();
        }
        startRow = 0;
        String mystr = "method=3217" + "&iType=" + iType + "&dtKSRQ=" + dtKSRQ + "&startRowIndex=" + startRow;
        if (!TextUtils.isEmpty(query)) {
            mystr += ("&sQuery=" + query);
        }
        getRankDate("3217", mystr, true);
    }

    private View mView;
    private TextView txtDialogTitle;
    private ListView lvChoice;
    private Button btnOK, btnCancel;

    /**
     * Builds the category dialog anew on each call, overwriting the mView and control fields, and
     * shows it through LoadingDialog.showViewDialog.
     */
    private void showTypeDialog() {

        mView = LayoutInflater.from(getBaseContext()).inflate(R.layout.dialog_select, null);

        txtDialogTitle = (TextView) mView.findViewById(R.id.txtDialogTitle);
        txtDialogTitle.setText(R.string.Circle_Type);

        // The last array entry stands for no filter; any other position uses its entry text as the
        // sQuery value.
        final String[] idsA = getResources().getStringArray(R.array.Circle_Type);
        lvChoice = (ListView) mView.findViewById(R.id.lvChoice);
        lvChoice.setAdapter(new ArrayAdapter<String>(QQXWAty.this,
                android.R.layout.simple_list_item_single_choice, idsA) {
            // Forces black row text on the stock single-choice row layout.
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View v = super.getView(position, convertView, parent);
                // 然后更改它的颜色
                TextView tv = (TextView) v.findViewById(android.R.id.text1);
                tv.setTextColor(Color.BLACK);
                return v;
            }
        });
        lvChoice.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        // Preselects the last confirmed position, so reopening the dialog shows the current
        // choice.
        lvChoice.setItemChecked(queryIndex, true);

        btnOK = (Button) mView.findViewById(R.id.btnOK);
        btnOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only OK stores the choice and reloads; e.g. with six entries, positions 0 to 4
                // set a category and position 5 clears it.
                queryIndex = lvChoice.getCheckedItemPosition();
                if (queryIndex < idsA.length - 1) {
                    query = idsA[queryIndex];
                } else {
                    query = null;
                }
                refreshViews();
                // The dialog is shown through LoadingDialog.showViewDialog, so it is closed through
                // LoadingDialog as well.
                LoadingDialog.dismissDialog(mView.getContext());
            }
        });

        btnCancel = (Button) mView.findViewById(R.id.btnCancel);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Cancel closes the dialog without touching queryIndex or query.
                LoadingDialog.dismissDialog(mView.getContext());
            }
        });

        LoadingDialog.showViewDialog(mView);

    }

    /**
     * After a 1 s delay, requests the next page from offset listRank.size() without the loading
     * dialog; with 20 rows loaded, startRowIndex is 20 and parseRank appends the answer. The
     * footer indicator is closed right after the request is submitted, not when the response
     * arrives.
     */
    @Override
    public void onFooterRefresh(PullToRefreshView v) {
        mPullToRefreshview.postDelayed(new Runnable() {
            @Override
            public void run() {
                startRow = listRank.size();
                String mystr = "method=3217" + "&iType=" + iType + "&dtKSRQ=" + dtKSRQ + "&startRowIndex=" + startRow;
                if (!TextUtils.isEmpty(query)) {
                    mystr += ("&sQuery=" + query);
                }
                getRankDate("3217", mystr, false);
                mPullToRefreshview.onFooterRefreshComplete();
            }
        }, 1000);
    }

    /**
     * After a 1 s delay, reloads from the first page through refreshViews, which shows the loading
     * dialog, then closes the header indicator.
     */
    @Override
    public void onHeaderRefresh(PullToRefreshView v) {
        mPullToRefreshview.postDelayed(new Runnable() {
            @Override
            public void run() {
                refreshViews();
                mPullToRefreshview.onHeaderRefreshComplete();
            }
        }, 1000);
    }


}
