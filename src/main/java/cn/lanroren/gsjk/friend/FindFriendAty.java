/*
 * Implements a friend search screen that queries service "3132" page by page and lists the
 * matches, opening a friend's details on tap. A keyword search or header pull calls search(),
 * which resets paging and clears the list before requesting the first ten rows. A footer pull
 * requests the next ten, using the current list size as the offset. Each response is stored in
 * valueArray, parsed by loadResultItems() into friendList, and then shown either by building a new
 * adapter (first page) or by refreshing the existing one. A scanned QR code is parsed as URL
 * parameters and may open the friend info screen directly.
 */
package cn.lanroren.gsjk.friend;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.lanroren.base.net.RequestWorker;
import cn.lanroren.base.net.ResultCallback;
import cn.lanroren.base.qrcode.activity.CaptureActivity;
import cn.lanroren.base.util.UrlHelper;
import cn.lanroren.base.view.dialog.LoadingDialog;
import cn.lanroren.base.view.pulltorefresh.PullToRefreshView;
import cn.lanroren.gsjk.R;
import cn.lanroren.gsjk.adapter.FriendAdapter;
import cn.lanroren.gsjk.base.BaseActivity;
import cn.lanroren.gsjk.util.ThemeUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 查找好友界面
 */
public class FindFriendAty extends BaseActivity implements PullToRefreshView.OnFooterRefreshListener, PullToRefreshView.OnHeaderRefreshListener
{
    private TextView txtTitle;
    private ImageView imgBack;
    private ImageView imgQRCode;
    private Button btnSeach;
    private EditText edtQuery;
    private Intent intentFriendInfo;
    private ListView lvFriend;
    private FriendAdapter friendAdapter;
    private PullToRefreshView ptrvFindFriend;
    /**
     * Backing list shared with friendAdapter, so clearing or appending here changes what the list
     * view shows once the adapter is notified.
     */
    private List<FriendDetail> friendList = new ArrayList<>();//存放返回的信息
    /**
     * Holds the whole response object, not just its "Value" array; loadResultItems reads the array
     * from it.
     */
    private JSONObject valueArray = null;//返回结果
    /**
     * Offset sent as startRowIndex; 0 marks a first-page request, which makes sendRequest rebuild
     * the adapter instead of notifying it.
     */
    private int startRowIndex = 0;//默认起始项
    private TextView noData;//无数据

    private final int QR_REQUEST_CODE = 1;
    private final int FRIENDINFO_REQUEST_CODE = 0;

    /**
     * 响应按钮点击事件
     */
    private View.OnClickListener clickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            if(v.getId() == R.id.imgBack)
            {
                FindFriendAty.this.finish();
            }
            else if(v.getId() == R.id.btnSeach)
            {
                // Checks the raw Editable, so a query made only of spaces still passes and is
                // sent.
                if(TextUtils.isEmpty(edtQuery.getText()))
                {
                    showToast("请输入关键字！");
                }
                else
                {
                    // Hides the soft keyboard before searching so the results list is not covered.
                    InputMethodManager imm = (InputMethodManager)btnSeach.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(btnSeach.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                    search();
                }
            }
            else if(v.getId() == R.id.imgQRCode)
            {
                Intent qrScanIntent = new Intent(FindFriendAty.this,CaptureActivity.class);
	            // The scan result comes back through onActivityResult under QR_REQUEST_CODE.
	            startActivityForResult(qrScanIntent,QR_REQUEST_CODE);
            }
        }
    };

    /**
     * 根据获得的json填充每一项
     * @param i   每一项的下标
     * @param valueArray  返回的json数组
     */
    private void addFriendFromJson(int i, JSONArray valueArray)
    {
        FriendDetail friendItem = new FriendDetail();
        try
        {
            // If the entry at i is not a JSON object, the exception is caught below and that row
            // is skipped without stopping the loop in the caller.
            JSONObject item = valueArray.getJSONObject(i);
            friendItem.setUserId(item.optString("UID", ""));
            friendItem.setRelation(item.optInt("KHXB", 1));
            friendItem.setNickname(item.optString("PHOTO",""));
            friendItem.setRemark(item.optString("KHNC", ""));
            friendItem.setAddTime(item.optString("KHBZ", ""));
            friendItem.setRegion1(item.optString("TJSJ",""));
            // Joins the two region fields with a space, e.g. "A" and "B" give "A B"; when both are
            // missing the result is a single space.
            friendItem.setRegion2(item.optString("QY1", "")+" "+item.optString("QY2",""));
            friendList.add(friendItem);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 发送请求
     *
     * @param serviceCode 接口编号
     * @param postString  参数
     */
    private void sendRequest(final String serviceCode, String postString)
    {
	    LoadingDialog.showProgressDialog(FindFriendAty.this, R.drawable.progress_circular, getResources().getString(R.string.Loading));//load开启
        // The loading dialog is dismissed on every path of the callback: success, null result and
        // error.
        RequestWorker.getInstance().submitRequest(serviceCode, this, postString, null,true, new ResultCallback()
	    {
		    @Override
		    protected void onResult(Object result)
		    {
			    if (result != null)
			    {
				    LoadingDialog.dismissDialog(FindFriendAty.this);//load结束

				    JSONObject rsJsonObject = (JSONObject) result;
				    try
				    {
					    // getBoolean throws when "Result" is missing or not boolean, which sends
					    // control to the catch block's generic error toast.
					    if ((null != rsJsonObject) && rsJsonObject.getBoolean("Result"))
					    {                          //result为true
						    valueArray = rsJsonObject;
						    loadResultItems();
						    // A first page needs a fresh adapter (or the empty view), while later
						    // pages only append to friendList, which the existing adapter already
						    // references.
						    if (startRowIndex == 0)
						    {
							    showResultList();
						    }
						    else
						    {
							    //如果为其他页则局部刷新
							    friendAdapter.notifyDataSetChanged();
						    }
					    }
					    else if (null != rsJsonObject)
					    {                     //result为false
						    showToast(getResources().getString(R.string.Seach_Error) + ":" + rsJsonObject.optString("Message"));//根据错误返回结果显示错误提示
					    }
					    else
					    {                                         //json为空
						    showToast(getResources().getString(R.string.Seach_Error));
					    }
				    }
				    catch (JSONException e)
				    {
					    showToastRes(R.string.Seach_Error);//数据解析错误
				    }
			    }
			    else
			    {
				    LoadingDialog.dismissDialog(FindFriendAty.this);//load结束
				    showToastRes(R.string.Seach_Error);
			    }
		    }

		    @Override
		    protected void onError(String errorMsg)
		    {
			    LoadingDialog.dismissDialog(FindFriendAty.this);//load结束
			    showToast(errorMsg);
		    }
	    });
    }

    /**
     * 根据二维码处理并跳转
     * @param resultString 结果字符串
     */
    private void handleQrResult(String resultString)
    {
        HashMap<String,String> urlParameters = UrlHelper.parseUrl(resultString);
        // Only parameter sets with IFID equal to "4" are accepted; a null map or any other IFID
        // shows the invalid-QR toast.
        if(urlParameters!=null && "4".equals(urlParameters.get("IFID")))
        {
            String act = urlParameters.get("act");
            // With IFID "4" but an act other than "HYGZ", nothing happens and no toast is shown.
            if("HYGZ".equals(act))
            {
                Intent friendInfoIntent = new Intent(this,FriendInfoAty.class);
                friendInfoIntent.putExtra("UID",urlParameters.get("UID"));
                startActivity(friendInfoIntent);
            }
        }
        else
        {
            showToastRes(R.string.Ivalid_QR);//不符合使用规范
        }
    }

    /**
     * 变量初始化
     */
    private void initViews()
    {
        this.txtTitle = (TextView) findViewById(R.id.txtTitle);
        this.txtTitle.setText(R.string.Friend_Manual);
        this.imgBack = (ImageView) findViewById(R.id.imgBack);
        this.imgBack.setOnClickListener(clickListener);
        this.imgQRCode = (ImageView)findViewById(R.id.imgQRCode);
        this.imgQRCode.setOnClickListener(clickListener);
        this.btnSeach = (Button) findViewById(R.id.btnSeach);
        this.btnSeach.setOnClickListener(clickListener);
        this.edtQuery = (EditText) findViewById(R.id.edtNR);
        this.ptrvFindFriend = (PullToRefreshView) findViewById(R.id.FindFriendRV);
        this.ptrvFindFriend.setOnFooterRefreshListener(this);
        this.ptrvFindFriend.setOnHeaderRefreshListener(this);
        this.lvFriend = (ListView) findViewById(R.id.lvFindFriend);
        noData = (TextView) findViewById(R.id.noData);
        //listView 点击事件
        this.lvFriend.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                FriendDetail item = (FriendDetail) parent.getItemAtPosition(position);
                intentFriendInfo = new Intent(FindFriendAty.this, FriendInfoAty.class);
                intentFriendInfo.putExtra("UID", item.getUserId());
                startActivityForResult(intentFriendInfo, FRIENDINFO_REQUEST_CODE);
            }
        });
    }

    /**
     * 查找好友
     */
    private void search()
    {
        this.startRowIndex = 0;
        // The adapter exists only once a first page with entries has been shown, so it is notified
        // only when the list is non-empty.
        if (!friendList.isEmpty())
        {
            friendList.clear();
            friendAdapter.notifyDataSetChanged();
        }
        // Requests ten rows from offset 0; the query text is URL-encoded so spaces and symbols
        // survive the form body.
        String postString = "method=3132&sQuery=" + Uri.encode(edtQuery.getText().toString()) + "&startRowIndex=" + startRowIndex + "&maximumRows=10";
        sendRequest("3132", postString);
    }

    /**
     * 表单项数据捕获
     */
    private void loadResultItems()
    {
        if (valueArray != null)
        {
            JSONArray array = valueArray.optJSONArray("Value");
            // A full page of ten means more rows may remain, so no end-of-data toast is shown; a
            // shorter non-empty page or an empty one shows it.
            if(array.length() == 10)
            {
                for(int i=0;i<10;i++)
                {
                    addFriendFromJson(i,array);
                }
            }
            else if(array.length()>0 && array.length()<10)
            {
                for(int i=0;i<array.length();i++)
                {
                    addFriendFromJson(i,array);
                }
                showToastRes(R.string.AllLoad);//到底
            }
            else if(array.length()==0)
            {
                showToastRes(R.string.AllLoad);//到底
            }
        }
    }

    /**
     * 显示查询列表
     */
    private void showResultList()
    {
	    // With results, the list is shown and the no-data view hidden; otherwise the whole
	    // pull-to-refresh container is hidden in favour of the no-data view.
	    if(!friendList.isEmpty()) {
		    friendAdapter = new FriendAdapter(this, friendList);
		    this.lvFriend.setAdapter(friendAdapter);
		    noData.setVisibility(View.GONE);
		    ptrvFindFriend.setVisibility(View.VISIBLE);
	    }
	    else{
		    lvFriend.setEmptyView(noData);//设置空数据界面
		    noData.setVisibility(View.VISIBLE);
		    ptrvFindFriend.setVisibility(View.GONE);
	    }
    }

    @Override
    public void onFooterRefresh(PullToRefreshView view) {
        // Waits one second before sending the next-page request.
        ptrvFindFriend.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The next offset equals the rows already loaded, e.g. after two full pages of ten
                // the request asks for rows from 20.
                startRowIndex = (int) friendList.size();
                String postString = "method=3132&sQuery=" + Uri.encode(edtQuery.getText().toString()) + "&startRowIndex=" + startRowIndex + "&maximumRows=10";
                sendRequest("3132", postString);
                // The footer spinner is cleared as soon as the request is sent, not when its
                // response arrives.
                ptrvFindFriend.onFooterRefreshComplete();
            }
        }, 1000);
    }

    @Override
    public void onHeaderRefresh(PullToRefreshView view) {
        ptrvFindFriend.postDelayed(new Runnable() {
            @Override
            public void run() {
                // A header pull repeats the search from offset 0, replacing the list rather than
                // adding to it.
                search();
                ptrvFindFriend.onHeaderRefreshComplete();
            }
        },1000);
    }

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only scan results are handled; results returned under FRIENDINFO_REQUEST_CODE are
		// ignored.
		switch (requestCode) {
			case QR_REQUEST_CODE:
				if (resultCode == RESULT_OK && null != data) {
					final Bundle bundle = data.getExtras();
					// The scanner returns its decoded text under the "result" extra.
					String resultString = bundle.getString("result");
					handleQrResult(resultString);
				}
				break;
		}
	}

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The theme is applied before setContentView so the inflated layout picks it up.
        ThemeUtil.applyTheme(this);
        setContentView(R.layout.aty_findfriend);
        // Keeps the keyboard closed on entry and resizes the window when it opens, so the list
        // area shrinks instead of being overlapped.
        this.getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN
                        | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        initViews();
    }
}
