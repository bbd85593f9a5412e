/*
 * Shows a list of events with a rotating image banner above it, both filled from the "3081"
 * request. onCreate builds the views and calls loadEvents with showBanner true. Its callback
 * passes the "OGAD" array to showBanners and appends each "Value" row, as a string map, to
 * eventList, which backs the list adapter. Pulling the header clears the list and reloads the
 * first ten rows, and pulling the footer appends ten more. A result code 1 from the detail screen
 * reloads both the banner and the list. autoScrollHandler and onPageSelected share currentPage to
 * drive the banner and its indicator dots.
 */
package cn.lanroren.gsjk.event;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.lanroren.base.net.RequestWorker;
import cn.lanroren.base.net.ResultCallback;
import cn.lanroren.base.util.UrlHelper;
import cn.lanroren.base.view.dialog.LoadingDialog;
import cn.lanroren.base.view.pulltorefresh.PullToRefreshView;
import cn.lanroren.gsjk.R;
import cn.lanroren.gsjk.adapter.ImagePagerAdapter;
import cn.lanroren.gsjk.adapter.SubjectEventAdapter;
import cn.lanroren.gsjk.base.BaseActivity;
import cn.lanroren.gsjk.base.Constants;
import cn.lanroren.gsjk.util.ThemeUtil;
import cn.lanroren.gsjk.web.WebViewAty;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SubjectEventAty extends BaseActivity implements ViewPager.OnPageChangeListener,
		PullToRefreshView.OnFooterRefreshListener, PullToRefreshView.OnHeaderRefreshListener {

	private ListView eventListView;
	private TextView titleView, emptyView;
	private ImageView backButton;
	private FrameLayout subjectFrame;
	private Button historyButton, certificateButton;
	private ViewPager bannerPager;
	private ViewGroup indicatorGroup;
	private PullToRefreshView refreshView;
	private ImageView[] bannerViews;
	private ImageView[] indicatorViews;
	/**
	 * Holds the banner position. The handler increments it without bound and wraps it with a
	 * modulo, and onPageSelected resets it to whichever page is shown.
	 */
	private int currentPage = 0;
	private List<HashMap<String,String>> eventList;
	private SubjectEventAdapter eventAdapter;
	ImageLoader imageLoader = ImageLoader.getInstance();
	DisplayImageOptions displayOptions;
	
	/**
	 * Each message advances the banner one page and wraps to the start. With 3 banners,
	 * currentPage 2 becomes 3, and 3 % 3 = 0 shows the first page. Pending messages are removed
	 * before reposting, so only one 2-second tick stays queued even if showBanners starts the loop
	 * again after a reload.
	 */
	Handler autoScrollHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			currentPage++;
			autoScrollHandler.removeMessages(1);
			bannerPager.setCurrentItem(currentPage % bannerViews.length);
			autoScrollHandler.sendEmptyMessageDelayed(1, 2000);
		}
	};
	
	View.OnClickListener clickListener = new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			if(v.getId() == R.id.imgBack){
				finish();
			}else if(v.getId() == R.id.btnHDJL){
				openActivity(EventHistoryAty.class);
			}else if(v.getId() == R.id.btnZJJL){
				Intent webIntent = new Intent(SubjectEventAty.this,WebViewAty.class);				
				webIntent.putExtra("url", UrlHelper.buildUrl("url=~/MT/ACT/ActHistory.aspx",getGuid()));
				startActivity(webIntent);
			}
		}
		
	};
	
	/**
	 * hdid doubles as the view id, so the click listener reads the event id back with v.getId().
	 * An hdid of 0 marks the placeholder, which shows the bundled logo and gets no click listener.
	 * Any other id loads the image from Constants.mediaUrl, with the banner string as the id
	 * query.
	 */
	private ImageView createBannerView(String banner,int hdid){
		ImageView iv = new ImageView(this);
		iv.setScaleType(ImageView.ScaleType.FIT_XY);
		iv.setId(hdid);
		iv.setTag(banner);
		if(hdid == 0){
			iv.setImageResource(R.drawable.logo_event);
		}else{
			imageLoader.displayImage(
					Constants.mediaUrl + "?id=" + banner,
					iv, displayOptions);
			iv.setOnClickListener(new View.OnClickListener(){

				@Override
				public void onClick(View v) {
					Intent intent = new Intent(SubjectEventAty.this,EventDetailAty.class);
					intent.putExtra("HDID", v.getId());
					// Request code 1 pairs with onActivityResult, which reloads everything when
					// the detail screen returns result code 1.
					startActivityForResult(intent, 1);
				}
			});
		}
		return iv;
	}
	
	/**
	 * Builds one view per banner entry, plus indicator dots and the auto-scroll loop only when
	 * there are at least two entries. A null or empty array yields a single placeholder view
	 * instead. The pager adapter is replaced on every call and reset to page 0.
	 */
	private void showBanners(JSONArray array){
		indicatorGroup.removeAllViews();
		if(array != null && array.length() > 0)
		{
			int bannerCount = array.length();
			bannerViews = new ImageView[bannerCount];
			if(bannerCount > 1) indicatorViews = new ImageView[bannerCount];
			JSONObject obj;
			try {
				for(int i=0;i<array.length();i++)
				{
					obj = array.getJSONObject(i);					
					bannerViews[i] = createBannerView(obj.optString("HDTB"),array.getJSONObject(i).optInt("HDID"));
					if(bannerCount > 1){
						indicatorViews[i] = createIndicator(i);
						indicatorGroup.addView(indicatorViews[i]);
					}
				}
				if(bannerCount > 1) autoScrollHandler.sendEmptyMessage(1);
			} catch (JSONException e) {
				e.printStackTrace();
			}		
		}else{
			bannerViews = new ImageView[1];
			bannerViews[0] = createBannerView("",0);
		}
		bannerPager.setAdapter(new ImagePagerAdapter(bannerViews));
		bannerPager.setOnPageChangeListener(this);
		bannerPager.setCurrentItem(0);
	}
	
	/**
	 * p is the whole query string, including startRowIndex and maximumRows. Rows are always
	 * appended to eventList, never replacing it, so callers that want a fresh list clear it first.
	 * A false "Result" shows the server's Message, and the loading dialog is dismissed on both the
	 * result path and the error path.
	 */
	private void loadEvents(final boolean showBanner,String p){
		LoadingDialog.showProgressDialog(this, R.drawable.progress_circular, getResources().getString(R.string.Loading));
		RequestWorker.getInstance().submitRequest("3081", this, p, null, true, new ResultCallback(){
			@Override
			protected void onResult(Object response) {				
				if(response != null)
				{
					try {
						JSONObject result = (JSONObject)response;
						if(result.getBoolean("Result"))
						{
							if(showBanner) showBanners(result.optJSONArray("OGAD"));
							JSONArray array = result.getJSONArray("Value");
							if(array != null && array.length() > 0){
								JSONObject obj;
								HashMap<String,String> eventData;					
								for(int i=0;i<array.length();i++)
								{
									obj = array.getJSONObject(i);	
									eventData = new HashMap<String,String>();				
									eventData.put("HDID", obj.optString("HDID"));
									eventData.put("HDTB", obj.optString("HDTB"));
									eventData.put("HDMC", obj.optString("HDMC"));
									// The boolean flags are stored as the strings "true" or
									// "false" and parsed back in the item click listener.
									eventData.put("XSHD", String.valueOf(obj.optBoolean("XSHD")));
									// KSSJ and JSSJ use getString, so a row missing either one
									// throws and shows Load_Error. Rows added before that row stay
									// in the list.
									eventData.put("KSSJ", obj.getString("KSSJ"));
									eventData.put("JSSJ", obj.getString("JSSJ"));
									eventData.put("GFBZ", String.valueOf(obj.optBoolean("GFBZ")));
									eventData.put("SELF", String.valueOf(obj.optBoolean("SELF")));
	            					eventList.add(eventData);
								}
								eventAdapter.notifyDataSetChanged();
							}
						}else{
							showToast(result.optString("Message"));
						}
					} catch (JSONException e) {
						showToastRes(R.string.Load_Error);
					}
					
				}
				// Reached even when response is null, so the dialog is always closed.
				LoadingDialog.dismissDialog(SubjectEventAty.this);
			}


			@Override
			protected void onError(String msg) {
				LoadingDialog.dismissDialog(SubjectEventAty.this);
				showToast(msg);
			}
			
		});
	}
	
	/**
	 * Creates a 15x15 dot with a 5-pixel right margin. Index 0 starts focused to match
	 * setCurrentItem(0) in showBanners.
	 */
	private ImageView createIndicator(int currentIndex){
		ImageView indicatorView = new ImageView(this);
		LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(15,15);
		layout.setMargins(0, 0, 5, 0);
		indicatorView.setLayoutParams(layout);
		if(currentIndex == 0)
			indicatorView.setBackgroundResource(R.drawable.page_indicator_focused);
		else
			indicatorView.setBackgroundResource(R.drawable.page_indicator_unfocused);
		return indicatorView;
	}
	
	private void updateIndicator(int currentIndex){
		for(int i=0;i<indicatorViews.length;i++)
		{
			if(i == currentIndex)
				indicatorViews[i].setBackgroundResource(R.drawable.page_indicator_focused);
			else
				indicatorViews[i].setBackgroundResource(R.drawable.page_indicator_unfocused);
		}
	}
	
	private void initViews(){
		titleView = (TextView)findViewById(R.id.txtTitle);
		titleView.setText(R.string.Subject_Event);
		backButton = (ImageView)findViewById(R.id.imgBack);
		backButton.setOnClickListener(clickListener);
		subjectFrame = (FrameLayout)findViewById(R.id.frmSubjectEvent);
		// Posted to the view's queue so the 0.5 height ratio is applied after layout, not during
		// onCreate.
		subjectFrame.post(new Runnable(){
			@Override
			public void run() {
				cn.lanroren.base.util.ImageUtil.setHeightRatio(subjectFrame,0.5);
			}			
		});
        bannerPager = (ViewPager)findViewById(R.id.viewPager);
        indicatorGroup = (ViewGroup)findViewById(R.id.viewGroup);
		emptyView = (TextView)findViewById(R.id.txtNoSubectEvent);
        eventListView = (ListView)findViewById(R.id.lvSubectEvent);		
		eventList = new ArrayList<HashMap<String,String>>();
		eventListView.setEmptyView(emptyView);
		eventAdapter = new SubjectEventAdapter(this, eventList);
		eventListView.setAdapter(eventAdapter);
		eventListView.setOnItemClickListener(new AdapterView.OnItemClickListener(){

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Intent intent = new Intent(SubjectEventAty.this,EventDetailAty.class);
				// HDID and SELF were stored as strings in loadEvents and are converted back to int
				// and boolean here.
				intent.putExtra("HDID", Integer.parseInt(eventList.get(position).get("HDID")));
				intent.putExtra("SELF", Boolean.parseBoolean(eventList.get(position).get("SELF")));
				startActivityForResult(intent, 1);
			}			
		});
		refreshView = (PullToRefreshView)findViewById(R.id.mPullToRefreshView);
		refreshView.setOnHeaderRefreshListener(this);
		refreshView.setOnFooterRefreshListener(this);
		historyButton = (Button)findViewById(R.id.btnHDJL);
		historyButton.setOnClickListener(clickListener);
		certificateButton = (Button)findViewById(R.id.btnZJJL);
		certificateButton.setOnClickListener(clickListener);
	}
	
	@Override
	public void onPageSelected(int pos) {
		// Syncing currentPage makes the next automatic tick continue from the page the user swiped
		// to.
		this.currentPage = pos;
		updateIndicator(pos % bannerViews.length);
	}

	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2) {
	}

	@Override
	public void onFooterRefresh(PullToRefreshView view) {
		// The next page starts at the current list size. With 20 rows loaded, the request asks for
		// startRowIndex=20 with up to 10 rows. The refresh-complete call is made right after
		// loadEvents returns.
		refreshView.postDelayed(new Runnable() {
			@Override
			public void run() {	
				int index = eventList.size();
				loadEvents(false,"method=3081&startRowIndex=" + index + "&maximumRows=10");
				refreshView.onFooterRefreshComplete();
			}
		}, 1000);	
	}

	@Override
	public void onPageScrollStateChanged(int arg0) {
	}

	@Override
	public void onHeaderRefresh(PullToRefreshView view) {
		refreshView.postDelayed(new Runnable() {
			@Override
			public void run() {
				// The list is cleared first because loadEvents only appends. The banner is left as
				// it is (showBanner false).
				eventList.clear();
				eventAdapter.notifyDataSetChanged();
				loadEvents(false,"method=3081&startRowIndex=0&maximumRows=10");
				refreshView.onHeaderRefreshComplete();
			}
		}, 1000);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		// Only result code 1 on request 1 triggers a full reload, banner included.
		if(requestCode==1 && resultCode==1)
		{
			eventList.clear();
			eventAdapter.notifyDataSetChanged();
			loadEvents(true,"method=3081&startRowIndex=0&maximumRows=10");
		}
	}


	@Override
	protected void onDestroy() {
		// Drops any queued auto-scroll tick so it cannot move the pager after the activity is
		// gone.
		autoScrollHandler.removeMessages(1);
		super.onDestroy();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ThemeUtil.applyTheme(this);
		setContentView(R.layout.aty_subjectevent);
		initViews();
		loadEvents(true,"method=3081&startRowIndex=0&maximumRows=10");
		displayOptions = new DisplayImageOptions.Builder()
		.showImageOnLoading(R.drawable.logo_event)
		.showImageForEmptyUri(R.drawable.logo_event)
		.showImageOnFail(R.drawable.logo_event)
		.cacheInMemory(true).cacheOnDisk(true).build();
	}	
}
