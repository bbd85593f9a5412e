/*
 * Screen that shows walking rankings, by global ranking or within one group. A group id in the
 * launching intent decides the mode. With no group the user picks a ranking type and a range
 * (friends or whole site). With a group the range stays fixed to the group. loadRank clears the
 * shared rankItems list, shows the panel for the current range and sends request 3124.
 * requestRank's callback parses the JSON reply and sends it to fillRankList (whole site) or
 * fillFriendRankList (friends or group). Both ListViews use the same adapter over rankItems.
 * Pull-to-refresh reloads from the header or appends the next page from the footer.
 */
package cn.lanroren.gsjk.walk;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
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
import cn.lanroren.base.view.pulltorefresh.PullToRefreshView.OnFooterRefreshListener;
import cn.lanroren.base.view.pulltorefresh.PullToRefreshView.OnHeaderRefreshListener;
import cn.lanroren.gsjk.R;
import cn.lanroren.gsjk.adapter.WalkRankAdapter;
import cn.lanroren.gsjk.base.BaseActivity;
import cn.lanroren.gsjk.base.Constants;
import cn.lanroren.gsjk.friend.FriendInfoAty;
import cn.lanroren.gsjk.util.ThemeUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 功能：排名
 *
 */

public class WalkRankAty extends BaseActivity implements OnFooterRefreshListener,
        OnHeaderRefreshListener {

    private RelativeLayout titleLayout;// 标题布局
    private ImageView backButton;// 后退
    private TextView titleText;// 标题
    private ImageView shareButton;// 分享
    private ScrollView rankScrollView; //排名
    private LinearLayout rankTypeLayout;//排名布局
    private LinearLayout leftRankLayout;//左边
    private LinearLayout rightRankLayout;//右边
    private TextView rankTypeText;//排名类型
    private TextView rangeTypeText;//范围类型
    private LinearLayout friendRankLayout;//好友排名
    private ActionPopupWindow rankTypePopup; // 排行类型弹出框
    private TextView rankType1Text; // 排行类型1
    private TextView rankType2Text; // 排行类型2
    private TextView rankType3Text; // 排行类型3
    private TextView rankType4Text; // 排行类型4
    private TextView rankType5Text; // 排行类型5
    private ActionPopupWindow rangeTypePopup; // 排行范围弹出框
    private TextView rangeType1Text; // 排行范围1
    private TextView rangeType2Text; // 排行范围2
    private ListView rankListView;
    private ListView friendRankListView;
    /**
     * Backing list for rankAdapter, shared by rankListView and friendRankListView, so an item
     * position in either list indexes this list directly.
     */
    private List<HashMap<String, String>> rankItems;
    private WalkRankAdapter rankAdapter;
    private TextView myRankText;//我的排名
    private ImageView myPhotoView;//我的头像
    private TextView myScoreText;//我的分数
    private TextView unitText;//我的单位
    private LinearLayout myRankLayout;//我的布局
    private TextView noDataText; //没有数据
    private TextView noFriendRankText; //没有好友排名
    private SharePopup shareDialog;//分享窗口
    private View separatorView; //分隔线

    /**
     * Stays 0 when the intent carries no GPID extra; a non-zero value switches the title, fixes
     * rangeType to 3 and adds iGPID to every request.
     */
    private int groupId = 0; // 部落ID
    /**
     * Default 3 matches the Distance_Unit label set in initViews; it is replaced by the tag of the
     * chosen rank-type item and sent as iTJXM.
     */
    private int rankType = 3; //排行类型
    private int rangeType = 2; //排行范围 1-好友 2-全站 3-部落
    /**
     * Only created in fillRankList, when the user's own row is shown in the separate "me" bar.
     */
    private ImageLoader imageLoader = null;
    /**
     * Row offset sent as startRowIndex; reset to 0 on a full reload and set to the current row
     * count before a footer page request.
     */
    private int startRowIndex = 0;//起始行
    private PullToRefreshView refreshView; // 刷新

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ThemeUtil.applyTheme(this);
        setContentView(R.layout.aty_walkrank);
        // Read before initViews because initViews branches on groupId, and initViews must run
        // before loadRank, which uses rankItems, the adapter and the layouts it looks up.
        groupId = getIntent().getIntExtra("GPID", 0);
        initViews();
        loadRank();
    }

    /**
     * 功能：初始化组件
     */
    private void initViews() {
        titleLayout = (RelativeLayout) findViewById(R.id.relTitleLay);
        backButton = (ImageView) findViewById(R.id.imgBack);
        backButton.setOnClickListener(clickListener);
        shareButton = (ImageView) findViewById(R.id.imgOpe);
        shareButton.setOnClickListener(clickListener);
        shareButton.setBackgroundResource(R.drawable.bg_selector_share);
        titleText = (TextView) findViewById(R.id.txtTitle);
        // Group mode (non-zero groupId) gets the group-ranking title, otherwise the plain
        // walking-rank title.
        if (groupId == 0)
            titleText.setText(R.string.WalkRank);
        else
            titleText.setText(R.string.CircleRank);
        separatorView = findViewById(R.id.linesep);

        rankScrollView = (ScrollView) findViewById(R.id.scrWalkRank);
        rankTypeLayout = (LinearLayout) findViewById(R.id.lineRank);
        leftRankLayout = (LinearLayout) findViewById(R.id.lineLeft);
        leftRankLayout.setOnClickListener(clickListener);
        rankTypeText = (TextView) findViewById(R.id.txtRankType);

        View rankTypeView = LayoutInflater.from(getApplicationContext())
                .inflate(R.layout.item_walkrank_type, null);
        // The rank-type menu is inflated once and reused; its five entries share clickListener and
        // are told apart by view id and tag.
        rankTypePopup = new ActionPopupWindow(this, rankTypeView,
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                rankTypeView.findViewById(R.id.pop_layout).getTop());
        rankTypePopup.setTouchable(true);
        rankTypePopup.setOutsideTouchable(true);
        rankTypePopup.setBackgroundDrawable(null);
        rankType1Text = (TextView) rankTypeView.findViewById(R.id.txtRankType1);
        rankType2Text = (TextView) rankTypeView.findViewById(R.id.txtRankType2);
        rankType3Text = (TextView) rankTypeView.findViewById(R.id.txtRankType3);
        rankType4Text = (TextView) rankTypeView.findViewById(R.id.txtRankType4);
        rankType5Text = (TextView) rankTypeView.findViewById(R.id.txtRankType5);
        rankType1Text.setOnClickListener(clickListener);
        rankType2Text.setOnClickListener(clickListener);
        rankType3Text.setOnClickListener(clickListener);
        rankType4Text.setOnClickListener(clickListener);
        rankType5Text.setOnClickListener(clickListener);

        // The range selector and its popup exist only without a group, so the lineRight click that
        // shows rangeTypePopup is only wired when the popup was created.
        if (groupId == 0) {
            rightRankLayout = (LinearLayout) findViewById(R.id.lineRight);
            rangeTypeText = (TextView) findViewById(R.id.txtRangeType);
            rightRankLayout.setOnClickListener(clickListener);
            View rangeTypeView = LayoutInflater.from(getApplicationContext())
                    .inflate(R.layout.item_walkrank_range, null);
            rangeTypePopup = new ActionPopupWindow(this, rangeTypeView,
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                    rangeTypeView.findViewById(R.id.pop_layout).getTop());
            rangeTypePopup.setTouchable(true);
            rangeTypePopup.setOutsideTouchable(true);
            rangeTypePopup.setBackgroundDrawable(null);
            rangeType1Text = (TextView) rangeTypeView.findViewById(R.id.txtRangeType1);
            rangeType2Text = (TextView) rangeTypeView.findViewById(R.id.txtRangeType2);
            rangeType1Text.setOnClickListener(clickListener);
            rangeType2Text.setOnClickListener(clickListener);

        } else {
            // In a group the range is forced to 3, so loadRank and the refresh handlers always
            // take the group branch, and the range label is fixed text.
            rangeType = 3;
            rangeTypeText = (TextView) findViewById(R.id.txtRangeType);
            rangeTypeText.setText(R.string.Group_Rank);
        }
        rankListView = (ListView) findViewById(R.id.lvWalkRank);
        rankItems = new ArrayList<HashMap<String, String>>();
        rankAdapter = new WalkRankAdapter(this, rankItems);
        noDataText = (TextView) findViewById(R.id.txtNoData);
        noFriendRankText = (TextView) findViewById(R.id.txtNoFriendRank);
        rankListView.setAdapter(rankAdapter);
        // Opens the tapped user's profile, passing the UID stored for that row by addRankItem.
        rankListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                Intent pIntent = new Intent();
                pIntent.setClass(WalkRankAty.this, FriendInfoAty.class);
                pIntent.putExtra("UID", rankItems.get(arg2).get("UID"));
                startActivity(pIntent);
            }
        });

       myRankText = (TextView) findViewById(R.id.txtRank);
        myPhotoView = (ImageView) findViewById(R.id.imgPhoto);
        myScoreText = (TextView) findViewById(R.id.txtPMSJ);
        unitText = (TextView) findViewById(R.id.txtUnit);
        // Initial unit label for the default rankType 3; it changes when another rank type is
        // chosen.
        unitText.setText(R.string.Distance_Unit);
        myRankLayout = (LinearLayout) findViewById(R.id.lineme);

        friendRankListView = (ListView) findViewById(R.id.lvFriendRank);
        // Shares rankAdapter with rankListView; only one of the two panels is visible at a time,
        // chosen in loadRank.
        friendRankListView.setAdapter(rankAdapter);
        friendRankListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                Intent pIntent = new Intent();
                pIntent.setClass(WalkRankAty.this, FriendInfoAty.class);
                pIntent.putExtra("UID", rankItems.get(arg2).get("UID"));
                startActivity(pIntent);
            }
        });

        // This activity handles both pull directions: header pulls reload, footer pulls fetch the
        // next page.
        refreshView = (PullToRefreshView) findViewById(R.id.TaskHistoryRefreshView);
        refreshView.setOnFooterRefreshListener(this);
        refreshView.setOnHeaderRefreshListener(this);
        friendRankLayout = (LinearLayout) findViewById(R.id.llFriendRank);
    }

    /**
     * 功能：点击事件监听
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (view.getId() == R.id.imgBack) { // 后退
                finish();
            } else if (view.getId() == R.id.imgOpe) { // 分享
                // Sharing builds one image from screenshots of the visible parts, stacked top to
                // bottom, saves it as a PNG under Constants.imageDir and passes that path to the
                // share popup.
                shareDialog = new SharePopup(WalkRankAty.this, Constants.wxAppId, Constants.qqAppId, 2);
                String shareName = StringUtils.createFileName();
                List<Bitmap> bitmapList = new ArrayList<Bitmap>();
                bitmapList.add(ImageUtil.captureView(titleLayout));
                bitmapList.add(ImageUtil.captureView(rankTypeLayout));
                bitmapList.add(ImageUtil.captureView(separatorView));
                // Only the panel for the current range is captured: the scroll view for the whole
                // site, the friend layout for friends, and neither for the group range 3.
                if (rangeType==2)
                    bitmapList.add(ImageUtil.captureView(rankScrollView));
                if (rangeType==1)
                    bitmapList.add(ImageUtil.captureView(friendRankLayout));
                // The same generated name is used to save and to share, so both calls must build
                // the path the same way.
                ImageUtil.saveBitmap(ImageUtil.mergeBitmaps(bitmapList, WalkRankAty.this, -1447447),Constants.imageDir,shareName + ".png");
                shareDialog.bindSimpleShare(Constants.imageDir+shareName + ".png");
            } else if (view.getId() == R.id.lineLeft) { // 排行类型
                // The popup drops below the rank bar, moved up by 15dp converted to pixels for
                // this screen's density.
                rankTypePopup.showAsDropDown(findViewById(R.id.lineRank), 0,
                        (int) DensityUtil.dipToPx(WalkRankAty.this, -15.0F));

            } else if (view.getId() == R.id.lineRight) { // 排行范围
                rangeTypePopup.showAsDropDown(findViewById(R.id.lineRank), 0,
                        (int) DensityUtil.dipToPx(WalkRankAty.this, -15.0F));

            } else if (view.getId() == R.id.txtRankType1 || // 排行类型1-5
                    view.getId() == R.id.txtRankType2 ||
                    view.getId() == R.id.txtRankType3 ||
                    view.getId() == R.id.txtRankType4 ||
                    view.getId() == R.id.txtRankType5) {
                // Each rank-type item's tag holds the numeric type sent to the server, and its
                // text becomes the selector's label.
                rankType = Integer.parseInt(view.getTag().toString());
                rankTypeText.setText(((TextView) view).getText().toString());
                // Unit label by tag: "1" is steps, "2" minutes, "3" and "13" distance, and any
                // other tag minutes.
                if (view.getTag().toString().equals("1"))
                    unitText.setText(R.string.Step);
                else if (view.getTag().toString().equals("2"))
                    unitText.setText(R.string.Minutes);
                else if (view.getTag().toString().equals("3"))
                    unitText.setText(R.string.Distance_Unit);
                else if (view.getTag().toString().equals("13"))
                    unitText.setText(R.string.Distance_Unit);
                else
                    unitText.setText(R.string.Minutes);
                // Changing the type reloads from the first row, because loadRank clears the list
                // and resets paging.
                loadRank();
                rankTypePopup.dismiss();
            } else if (view.getId() == R.id.txtRangeType1 || // 排行范围1-2
                    view.getId() == R.id.txtRangeType2) {
                // Range items carry 1 (friends) or 2 (whole site) as tags, which loadRank uses to
                // pick a panel and request shape.
                rangeType = Integer.parseInt(view.getTag().toString());
                rangeTypeText.setText(((TextView) view).getText().toString());
                loadRank();
                rangeTypePopup.dismiss();
            }
        }
    };

    /**
     * 加载排行
     */
    private void loadRank() {
        // The old rows are dropped before the request goes out. The adapter is notified right
        // away, and again when the response arrives.
        if (!rankItems.isEmpty()) {
            rankItems.clear();
            rankAdapter.notifyDataSetChanged();
        }
        // The "me" bar stays hidden unless fillRankList later finds the user's own row ranked
        // beyond 10.
        myRankLayout.setVisibility(View.GONE);

        if(rangeType == 1) //好友
        {
            friendRankLayout.setVisibility(View.VISIBLE);
            rankScrollView.setVisibility(View.GONE);
            startRowIndex =0;
            // The friends request asks for the first page of 10 rows; bOnlyGZKH is true here since
            // this branch only runs for range 1.
            requestRank("3124","method=3124&iTJXM=" + rankType + "&bOnlyGZKH=" + (rangeType == 1 ? true : false)+ "&bIncludeMe=false"+ "&startRowIndex=" + startRowIndex+ "&maximumRows=" + 10, true);
        } else if (rangeType == 2) { //全站
            friendRankLayout.setVisibility(View.GONE);
            rankScrollView.setVisibility(View.VISIBLE);
            // The whole-site request sends no paging fields and bOnlyGZKH evaluates to false;
            // every returned row goes through fillRankList.
            requestRank("3124","method=3124&iTJXM=" + rankType + "&bOnlyGZKH=" + (rangeType == 1 ? true : false), true);
        }else //部落
        {
            friendRankLayout.setVisibility(View.VISIBLE);
            rankScrollView.setVisibility(View.GONE);
            startRowIndex =0;
            // The group request is like the friends one but has bOnlyGZKH false and adds iGPID so
            // the server ranks within the group.
            requestRank("3124","method=3124&iTJXM=" + rankType + "&bOnlyGZKH=false"+ "&bIncludeMe=false"+"&iGPID=" + groupId + "&startRowIndex=" + startRowIndex+ "&maximumRows=" + 10, true);
        }
    }

    /**
     * 请求排行榜
     */
    private void requestRank(String pMethodID, String pParams, boolean showLoading) {
        // Full reloads show a blocking progress dialog; footer paging passes false and loads
        // without it.
        if (showLoading)
            LoadingDialog.showProgressDialog(this, R.drawable.progress_circular, getResources().getString(R.string.Loading));
        // Results arrive through ResultCallback; both paths dismiss the dialog first so it never
        // stays open after a reply or error.
        RequestWorker.getInstance().submitRequest(pMethodID, this, pParams, null, true,
                new ResultCallback() {
                    @Override
                    protected void onError(String pMessage) {
                        LoadingDialog.dismissDialog(WalkRankAty.this);
                        showToast(pMessage);
                    }

                    @Override
                    protected void onResult(Object pResult) {
                        LoadingDialog.dismissDialog(WalkRankAty.this);
                        if (pResult != null) {
                            JSONObject result = (JSONObject) pResult;
                            try {
                                // A reply is used only when its Result flag is true; the rows are
                                // in the Value array, otherwise the server's Message is shown.
                                if (result.getBoolean("Result")) {
                                    JSONArray ranks = result.getJSONArray("Value");
                                    if (ranks != null)
                                    {
                                        // The range in effect when the reply arrives picks the
                                        // filler; friends and group both use the paged filler.
                                        if(rangeType == 1) //好友
                                             fillFriendRankList(ranks);
                                        else if(rangeType == 2)//全站
                                             fillRankList(ranks);
                                        else //部落
                                             fillFriendRankList(ranks);
                                    }
                                    // One notify after the rows are added refreshes whichever list
                                    // is visible, since both lists share the adapter.
                                    rankAdapter.notifyDataSetChanged();

                                } else {
                                    showToast(result.getString("Message"));
                                }
                            } catch (JSONException e) {
                                showToastRes(R.string.Load_Error);
                            }
                        } else {
                            showToastRes(R.string.Load_Error);
                        }
                    }
                }
        );
    }

    /**
     * 填充排行榜
     */
    private void fillRankList(JSONArray ranks) throws JSONException {

        // PMSJ is turned into display text by rankType: type 1 keeps the raw value, types 2 and 4
        // divide by 60 with integer division (e.g. 125 gives 2), and the rest divide by 1000 and
        // round to 2 places (e.g. 12345 gives 12.345 before rounding).
        for (int i = 0; i < ranks.length(); i++) {
            String pmsj;
            if (rankType == 1)
                pmsj = ranks.getJSONObject(i).getString("PMSJ");
            else if (rankType == 2 || rankType == 4)
                pmsj = String.valueOf(Integer.parseInt(ranks.getJSONObject(i).getString("PMSJ")) / 60);
            else {
                 pmsj =String.valueOf(StringUtils.round(Integer.parseInt(ranks.getJSONObject(i).getString("PMSJ")) / 1000.00,2));
            }
            // The user's own row, once ranked beyond 10, goes into the separate "me" bar with
            // rank, score and photo instead of the list; a top-10 own row stays in the list.
            if (Boolean.parseBoolean(ranks.getJSONObject(i).getString("SELF")) && Integer.parseInt(ranks.getJSONObject(i).getString("PM")) > 10) {
                myRankLayout.setVisibility(View.VISIBLE);
                myRankText.setText(ranks.getJSONObject(i).getString("PM"));
                myScoreText.setText(pmsj);

                // A new loader is set up each time the own row is found; the photo is fetched by
                // method 2019 with the PHOTO id, and the view tag is set to that id plus the same
                // ".image" suffix passed to display.
                imageLoader = new ImageLoader(this);
                imageLoader.setLoadingDrawable(R.drawable.image_loading);
                imageLoader.setEmptyDrawable(R.drawable.image_error);
                imageLoader.setErrorDrawable(R.drawable.image_no);
                imageLoader.setLoadingView(findViewById(R.id.progressmeBar));
                myPhotoView.setTag(ranks.getJSONObject(i).getString("PHOTO") +".image");
                imageLoader.display(myPhotoView, ranks.getJSONObject(i).getString("PHOTO"), ".image",
                        "method=2019&sPhotoId=" + ranks.getJSONObject(i).getString("PHOTO")+"&sCode=base64",
                        true, false);
            } else {
                addRankItem(ranks, i, pmsj);
            }
        }
        // With no rows the empty-data text is attached as the list's empty view and made visible;
        // otherwise it is hidden.
        if (rankItems.size() == 0) {
            rankListView.setEmptyView(noDataText);
            noDataText.setVisibility(View.VISIBLE);
        } else {
            noDataText.setVisibility(View.GONE);
        }
    }

    /**
     * Copies one row's fields into a map keyed as the adapter reads them; PMSJ holds the already
     * converted score, not the raw server value.
     */
    private void addRankItem(JSONArray ranks, int i, String pmsj) throws JSONException {
        HashMap<String, String> rankItem = new HashMap<String, String>();
        rankItem.put("PM", ranks.getJSONObject(i).getString("PM"));
        rankItem.put("UID", ranks.getJSONObject(i).getString("UID"));
        rankItem.put("PHOTO", ranks.getJSONObject(i).getString("PHOTO"));
        rankItem.put("KHNC", ranks.getJSONObject(i).getString("KHNC"));
        rankItem.put("PMSJ", pmsj);
        // Records the rank type in effect when the row was parsed, so rows are tagged with the
        // type they were converted under.
        rankItem.put("RANKTYPE", String.valueOf(rankType));
        rankItem.put("SELF", ranks.getJSONObject(i).getString("SELF"));
        rankItems.add(rankItem);
    }

    //填充好友排行榜
    private void fillFriendRankList(JSONArray ranks) throws JSONException {
        // A full page of exactly 10 rows and a shorter page of 1 to 9 rows are both appended in
        // full; an empty page means paging reached the end; a page longer than 10 matches none of
        // these branches and adds nothing.
        if (ranks.length() == 10)//还有更多
        {
            for (int i = 0; i < 10; i++) {
                String pmsj;
                if (rankType == 1)
                    pmsj = ranks.getJSONObject(i).getString("PMSJ");
                else if (rankType == 2 || rankType == 4)
                    pmsj = String.valueOf(Integer.parseInt(ranks.getJSONObject(i).getString("PMSJ")) / 60);
                else
                    pmsj = String.valueOf(StringUtils.round((Integer.parseInt(ranks.getJSONObject(i).getString("PMSJ"))/ 1000.0),2));

                addRankItem(ranks, i, pmsj);
            }
        } else if (ranks.length() > 0 && ranks.length() < 10) {
            for (int i = 0; i < ranks.length(); i++) {
                String pmsj;
                if (rankType == 1)
                    pmsj = ranks.getJSONObject(i).getString("PMSJ");
                else if (rankType == 2 || rankType == 4)
                    pmsj = String.valueOf(Integer.parseInt(ranks.getJSONObject(i).getString("PMSJ")) / 60);
                else
                    pmsj = String.valueOf(StringUtils.round((Integer.parseInt(ranks.getJSONObject(i).getString("PMSJ"))/ 1000.0),2));

                addRankItem(ranks, i, pmsj);
            }
        } else if (ranks.length() == 0){ //全部加载
            // Reached mostly on footer paging, when the offset is past the last row and the server
            // returns nothing.
            showToastRes(R.string.AllLoad);
        }

        // Same empty-view handling as the site list, applied to the friend and group list with its
        // own message.
        if (rankItems.size() == 0) {
            friendRankListView.setEmptyView(noFriendRankText);
            noFriendRankText.setVisibility(View.VISIBLE);
        } else {
            noFriendRankText.setVisibility(View.GONE);
        }
    }

    @Override
    public void onFooterRefresh(PullToRefreshView view) {
        // Waits one second before requesting the next page; rows are appended because requestRank
        // never clears rankItems.
        refreshView.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The next page starts after the rows already held, e.g. 10 loaded rows request
                // startRowIndex=10 with maximumRows=10.
                startRowIndex = rankItems.size();
                if (rangeType ==1||rangeType ==2)
                {
                    String pParams = "method=3124&iTJXM=" + rankType + "&bOnlyGZKH=" + (rangeType ==1 ? true : false)+ "&bIncludeMe=false" + "&startRowIndex=" + startRowIndex+ "&maximumRows=" + 10;
                    requestRank("3124",pParams, false);
                }else{
                    String pParams = "method=3124&iTJXM=" + rankType + "&bOnlyGZKH=false"+ "&bIncludeMe=false"+"&iGPID=" + groupId + "&startRowIndex=" + startRowIndex+ "&maximumRows=" + 10;
                    requestRank( "3124",pParams, false);
                }
                // Ends the footer animation right after the request is submitted, without waiting
                // for the reply.
                refreshView.onFooterRefreshComplete();
            }
        }, 1000L);
    }

    @Override
    public void onHeaderRefresh(PullToRefreshView view) {
        // After a one-second delay a header pull does a full reload through loadRank, which clears
        // the list and resets paging.
        refreshView.postDelayed(new Runnable() {
            @Override
            public void run() {
                loadRank();
                refreshView.onHeaderRefreshComplete();
            }
        }, 1000L);
    }
}
