/*
 * Shows the user's friends, followed users and fans as three swipeable pages with an animated
 * underline, loading each list through request code 3131, ten rows at a time. Changing page,
 * pulling down, or a started screen returning IsRefresh 1 clears the shown list and requests it
 * from row 0. Pulling up requests the next rows from the list's current size. A response is bound
 * into the list of the page shown, and is dropped if the user has moved to another page. One
 * loadedCount, totalCount and friendData are shared by all three pages, so they describe only the
 * page loaded last. An SMS content observer sets a flag that makes the next resume send one invite
 * request (3171).
 */
package cn.lanroren.gsjk.friend;

import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.lanroren.base.net.RequestWorker;
import cn.lanroren.base.net.ResultCallback;
import cn.lanroren.base.util.DensityUtil;
import cn.lanroren.base.view.ActionPopupWindow;
import cn.lanroren.base.view.dialog.ConfirmDialog;
import cn.lanroren.base.view.dialog.LoadingDialog;
import cn.lanroren.base.view.pulltorefresh.PullToRefreshView;
import cn.lanroren.gsjk.R;
import cn.lanroren.gsjk.adapter.FriendAdapter;
import cn.lanroren.gsjk.adapter.PagerViewAdapter;
import cn.lanroren.gsjk.base.BaseActivity;
import cn.lanroren.gsjk.util.ThemeUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FriendAty extends BaseActivity implements
		PullToRefreshView.OnFooterRefreshListener,
		PullToRefreshView.OnHeaderRefreshListener {
	// UI
	private LayoutInflater inflater;
	private Intent intent;
	private List<View> pageViews;
	private ViewPager pager;
	private ImageView cursorImage;
	/**
	 * cursorWidth is the underline bitmap's width in pixels and cursorOffset the left margin that
	 * centres it within one third of the screen; initCursor sets both, and the page listener reads
	 * them once when it is built.
	 */
	private int cursorWidth, cursorOffset = 0;
	/**
	 * Index of the page shown: 0 friends, 1 followed, 2 fans, matching the pager order and iType
	 * 1, 2 and 3. onPageSelected updates it only after starting that page's reload.
	 */
	private int currentTab = 0;
	private ImageView backIcon, addIcon;
	private TextView titleText, friendTab, fansTab, attentionTab;
	private View friendPage, fansPage, attentionPage;
	private ListView friendListView, fansListView, attentionListView;
	private PullToRefreshView friendRefresh, fansRefresh, attentionRefresh;
	private TextView friendEmptyText, fansEmptyText, attentionEmptyText;

	// Data
	private FriendAdapter adapter;
	// 获取到的朋友列表
	private JSONObject friendData = null;
	// 偏移量
	private int loadedCount = 0, totalCount;
	/**
	 * Each page keeps its own list, which also backs that page's adapter once updateTabs has
	 * created one, so adding or clearing rows here changes the list view after a notify.
	 */
	private List<FriendDetail> friendList = new ArrayList<FriendDetail>(),
			fansList = new ArrayList<FriendDetail>(),
			attentionList = new ArrayList<FriendDetail>();

	private final int tabFriendIndex = 0, tabFansIndex = 1;

	private ActionPopupWindow popupWindow;
	// 临时记录，短信内容是否发生变化
	private boolean smsRefreshPending = false;
	// 短信内容观察者
	private SmsObserver smsObserver;

	/**
	 * Created with the activity, so it runs on the thread that built the activity; message 1 from
	 * SmsObserver only sets a flag, and onResume does the work.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 1:
				smsRefreshPending = true;
				break;
			}
		}
	};

	/**
	 * The offset is the list's current size. Example: friendList holds 10 rows and totalCount is
	 * 23, so startRowIndex=10&maximumRows=10 is requested; with 23 of 23 rows loaded, the
	 * all-loaded toast is shown instead.
	 */
	private void loadNextPage(int iType, List<FriendDetail> list) {
		// 偏移量读取，从加载完成的数据长度开始
		loadedCount = list.size();
		if (loadedCount < totalCount) {
			// 加载下一页
			requestList(
					"3131",
					"method=3131&iType=" + iType + "&startRowIndex="
							+ loadedCount + "&maximumRows=10", false);

		} else {
			// 如果已经全部读取，提示信息
			showToastRes(R.string.AllLoad);
		}
	}

	private void requestList(String reqCode, String param, final boolean showLoading) {
		// The page this request belongs to, from iType 1, 2 and 3 for pages 0, 1 and 2, and the
		// row index it starts at.
		final int requestTab = param.contains("iType=3") ? 2
				: (param.contains("iType=2") ? 1 : 0);
		// Snapshot of the start row at submit time, restored on success, so a later change to the
		// shared loadedCount does not shift where this response's rows are treated as starting.
		final int requestStart = loadedCount;
		if (showLoading)
			LoadingDialog.showProgressDialog(FriendAty.this, R.drawable.progress_circular,
				getResources().getString(R.string.Loading));
		// 请求列表数据
		RequestWorker.getInstance().submitRequest(reqCode, FriendAty.this,
				param, null, true, new ResultCallback() {
					@Override
					protected void onResult(Object data) {
						if (data != null) {
							LoadingDialog.dismissDialog(FriendAty.this);
							JSONObject json = (JSONObject) data;
							try {
								// totalCount is updated from every successful response for the
								// tab still shown. The tab label and the paging limit follow the
								// latest RowCount.
								if (json != null && json.getBoolean("Result")) {
									// A response for a page no longer shown is dropped here, after
									// the dialog has already been dismissed, and leaves every list
									// unchanged.
									if (requestTab != currentTab) {
										return;
									}
									loadedCount = requestStart;
									friendData = json;
									// 总条数
									totalCount = friendData.getInt("RowCount");

									// 绑定到相应的列表
									switch (currentTab) {
									case 0:
										bindListData(friendList);
										break;
									case 1:
										bindListData(attentionList);
										break;
									case 2:
										bindListData(fansList);
										break;
									}

									// 首次加载，初始化列表
									if (loadedCount == 0) {
										updateTabs();
									} else {
										// 否则，刷新数据
										adapter.notifyDataSetChanged();
									}
								} else if (json != null) {
									// A false Result appends the server's Message to the error
									// text.
									showToast(getResources().getString(
											R.string.Load_Error)
											+ ":" + json.optString("Message"));
								} else {
									showToast(getResources().getString(
											R.string.Load_Error));
								}
							} catch (JSONException e) {
								showToastRes(R.string.Load_Error);
							}
						} else {
							LoadingDialog.dismissDialog(FriendAty.this);
							showToastRes(R.string.Load_Error);
						}
					}

					@Override
					protected void onError(String error) {
						LoadingDialog.dismissDialog(FriendAty.this);
						showToast(error);
					}
				});
	}

	/**
	 * 绑定用户数据到指定的列表对象
	 * 
	 * @param list
	 *            朋友、关注列或者粉丝列表
	 */
	private void bindListData(List<FriendDetail> list) {
		// Copies at most 10 rows, always from index 0 of Value. Example: totalCount 23 and
		// loadedCount 10 gives 23 > 20, so 10 rows; loadedCount 20 gives 23 > 30 false, so i runs
		// 20..22 and indices 0..2 are copied. When totalCount equals loadedCount + 10, the else
		// branch also copies 10.
		if (friendData != null) {
			JSONArray jsonArray = friendData.optJSONArray("Value");
			// An empty Value array leaves the list untouched, so on a first load updateTabs shows
			// the no-data text.
			if (jsonArray.length() > 0) {
				//如果总个数比当前已经加载的个数+1页数量多
				//就加载1页
				if (totalCount > loadedCount + 10) {
					for (int i = 0; i < 10; i++) {
						parseFriendItem(list, i, jsonArray);
					}
				}
				//否则，加载最后剩余的部分
				else {
					for (int i = loadedCount; i < totalCount; i++) {
						parseFriendItem(list, i - loadedCount, jsonArray);
					}
				}
			}
		}
	}

	/**
	 * 解析用户信息 存入到列表
	 */
	private void parseFriendItem(List<FriendDetail> list, int i,
			JSONArray jsonArray) {
		FriendDetail item = new FriendDetail();
		JSONObject jsonObject;
		try {
			// An index past the end of the array throws JSONException, which is logged and the row
			// skipped, so the list can end up shorter than RowCount implies. Missing keys give
			// empty strings, or relation 1.
			jsonObject = jsonArray.getJSONObject(i);
			// 记录用户ID
			item.setUserId(jsonObject.optString("UID", ""));
			item.setNickname((jsonObject.optString("PHOTO", "")));
			item.setRelation(jsonObject.optInt("KHXB", 1));
			item.setRemark(jsonObject.optString("KHNC", ""));
			item.setAddTime(jsonObject.optString("KHBZ", ""));
			item.setRegion1(jsonObject.optString("TJSJ", ""));
			//地区名
			item.setRegion2(jsonObject.optString("QY1", "") + " "
					+ jsonObject.optString("QY2", ""));
			list.add(item);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 初始化title bar
	 */
	private void initTitleBar() {
		// Every clickable view here shares clickListener, which branches on the view id.
		titleText = (TextView) findViewById(R.id.txtTitle);
		titleText.setText(R.string.Friend);
		backIcon = (ImageView) findViewById(R.id.imgBack);
		backIcon.setOnClickListener(clickListener);
		addIcon = (ImageView) findViewById(R.id.imgOpe);
		addIcon.setOnClickListener(clickListener);
		addIcon.setBackgroundResource(R.drawable.img_selector_newfriend);
		friendTab = (TextView) findViewById(R.id.txtFriend);
		friendTab.setOnClickListener(clickListener);
		fansTab = (TextView) findViewById(R.id.txtFans);
		fansTab.setOnClickListener(clickListener);
		attentionTab = (TextView) findViewById(R.id.txtAttention);
		attentionTab.setOnClickListener(clickListener);
	}

	/**
	 * 初始化菜单下的导航线光标
	 */
	private void initCursor() {
		// Each tab spans one third of the screen width. Example: a 1080-px screen gives 360; a
		// 200-px bitmap gets offset (360-200)/2 = 80, while a 500-px bitmap is cropped to 360 px
		// with offset 0 and the original recycled.
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		int screenWidth = dm.widthPixels;// 获取分辨率宽度
		//计算并设置光标图片
		cursorImage = (ImageView) findViewById(R.id.cursor);
		Bitmap bmp = BitmapFactory.decodeResource(getResources(),
				R.drawable.tab_line);
		if (bmp.getWidth() > screenWidth / 3) {
			Bitmap bitmap = Bitmap.createBitmap(bmp, 0, 0, screenWidth / 3,
					bmp.getHeight());
			bmp.recycle();
			cursorImage.setImageBitmap(bitmap);
			cursorWidth = bitmap.getWidth();
			cursorOffset = 0;
		} else {
			cursorWidth = bmp.getWidth();
			cursorOffset = (screenWidth / 3 - cursorWidth) / 2;// 计算偏移量
		}
		Matrix matrix = new Matrix();
		// Places the underline under the first tab, which is the page shown at start.
		matrix.postTranslate(cursorOffset, 0);// 设置初始位置
		cursorImage.setImageMatrix(matrix);// 下划线平移到初始位置
	}
	
	private void initPager(){
		// 将要分页显示的View装入数组中
		pager = (ViewPager) findViewById(R.id.vPager);
		pageViews = new ArrayList<View>();
		// All three pages inflate the same layout. The order friend, attention, fans fixes the
		// index used by currentTab, iType and the tab clicks. Every refresh view reports to this
		// activity, which picks the page from currentTab, not from the view passed in.
		friendPage = inflater.inflate(R.layout.view_friend, null);
		friendListView = (ListView) friendPage.findViewById(R.id.lvFriends);
		friendRefresh = (PullToRefreshView) friendPage
				.findViewById(R.id.FriendsRV);
		friendRefresh.setOnHeaderRefreshListener(this);
		friendRefresh.setOnFooterRefreshListener(this);
		friendEmptyText = (TextView) friendPage.findViewById(R.id.noData);
		friendEmptyText.setText(R.string.No_Haoyou);

		fansPage = inflater.inflate(R.layout.view_friend, null);
		fansListView = (ListView) fansPage.findViewById(R.id.lvFriends);
		fansRefresh = (PullToRefreshView) fansPage.findViewById(R.id.FriendsRV);
		fansRefresh.setOnHeaderRefreshListener(this);
		fansRefresh.setOnFooterRefreshListener(this);
		fansEmptyText = (TextView) fansPage.findViewById(R.id.noData);
		fansEmptyText.setText(R.string.No_Fensi);

		attentionPage = inflater.inflate(R.layout.view_friend, null);
		attentionListView = (ListView) attentionPage
				.findViewById(R.id.lvFriends);
		attentionRefresh = (PullToRefreshView) attentionPage
				.findViewById(R.id.FriendsRV);
		attentionRefresh.setOnHeaderRefreshListener(this);
		attentionRefresh.setOnFooterRefreshListener(this);
		attentionEmptyText = (TextView) attentionPage.findViewById(R.id.noData);
		attentionEmptyText.setText(R.string.No_Guanzhu);

		pageViews.add(friendPage);
		pageViews.add(attentionPage);
		pageViews.add(fansPage);

		pager.setAdapter(new PagerViewAdapter(pageViews));
		pager.setCurrentItem(0);
		pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			// offset is one tab's width (80*2 + 200 = 360 in the cursor example) and one is two
			// tabs. Both are computed when the listener is created, so initCursor has to run
			// before initPager.
			int offset = cursorOffset * 2 + cursorWidth;
			int one = offset * 2;// 页卡1 -> 页卡3 偏移量

			@Override
			public void onPageSelected(int arg0) {
				// The underline slides from the previous tab's x to the new tab's x, and fillAfter
				// keeps it there; selecting any page reloads it from row 0.
				Animation animation = null;
				switch (arg0) {
				case 0:
					if (currentTab == 1) {
						animation = new TranslateAnimation(offset, 0, 0, 0);
					} else if (currentTab == 2) {
						animation = new TranslateAnimation(one, 0, 0, 0);
					}
					reloadFriends();
					break;
				case 1:
					if (currentTab == 0) {
						animation = new TranslateAnimation(0,
								offset, 0, 0);
					} else if (currentTab == 2) {
						animation = new TranslateAnimation(one, offset, 0, 0);
					}
					reloadAttention();
					break;
				case 2:
					if (currentTab == 0) {
						animation = new TranslateAnimation(0, one,
								0, 0);
					} else if (currentTab == 1) {
						animation = new TranslateAnimation(offset, one, 0, 0);
					}
					reloadFans();
					break;
				}
				currentTab = arg0;
				animation.setFillAfter(true);// True:图片停在动画结束位置
				animation.setDuration(300);
				cursorImage.startAnimation(animation);
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {

			}

			@Override
			public void onPageScrollStateChanged(int arg0) {
			}
		});
	}

	private void initItemListeners() {
		// 点击列表项
		friendListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View v, int position,
					long id) {
				FriendDetail item = (FriendDetail) parent
						.getItemAtPosition(position);
				// 查看朋友信息
				intent = new Intent(FriendAty.this, FriendInfoAty.class);
				intent.putExtra("UID", item.getUserId());
				startActivityForResult(intent, 0);
			}
		});
		// 点击列表项
		fansListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View v, int position,
					long id) {
				FriendDetail item = (FriendDetail) parent
						.getItemAtPosition(position);
				// 查看朋友信息
				intent = new Intent(FriendAty.this, FriendInfoAty.class);
				intent.putExtra("UID", item.getUserId());
				startActivityForResult(intent, 0);
			}
		});
		// 点击列表项
		attentionListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View v, int position,
					long id) {
				FriendDetail item = (FriendDetail) parent
						.getItemAtPosition(position);
				// 查看朋友信息
				intent = new Intent(FriendAty.this, FriendInfoAty.class);
				intent.putExtra("UID", item.getUserId());
				startActivityForResult(intent, 0);
			}
		});

	}

	// 列表数据清空后通知其列表视图
	private void notifyCleared(ListView listView) {
		// A list view has a FriendAdapter only after a first non-empty load; before that, nothing
		// is bound and no notify is needed.
		if (listView.getAdapter() instanceof FriendAdapter) {
			((FriendAdapter) listView.getAdapter()).notifyDataSetChanged();
		}
	}

	// 重新加载朋友列表
	private void reloadFriends() {
		// Resetting the shared offset to 0 before building the query sends the response through
		// updateTabs, which gives a fresh adapter. Clearing first means old rows do not stay
		// visible while the loading dialog is shown.
		loadedCount = 0;
		if (!friendList.isEmpty()) {
			friendList.clear();
			notifyCleared(friendListView);
		}
		requestList(
				"3131",
				"method=3131&iType=1&startRowIndex=" + loadedCount
						+ "&maximumRows=10", true);
	}

	// 重新加载粉丝列表
	private void reloadFans() {
		// Same reset-and-request as reloadFriends, for the fans page with iType 3.
		loadedCount = 0;
		if (!fansList.isEmpty()) {
			fansList.clear();
			notifyCleared(fansListView);
		}
		requestList(
				"3131",
				"method=3131&iType=3&startRowIndex=" + loadedCount
						+ "&maximumRows=10", true);
	}

	// 重新加载关注列表
	private void reloadAttention() {
		// Same reset-and-request as reloadFriends, for the followed page with iType 2.
		loadedCount = 0;
		if (!attentionList.isEmpty()) {
			attentionList.clear();
			notifyCleared(attentionListView);
		}
		requestList(
				"3131",
				"method=3131&iType=2&startRowIndex=" + loadedCount
						+ "&maximumRows=10", true);
	}

	/**
	 * 更新tab菜单
	 */
	private void updateTabs() {
		// Replaces the shared adapter field with one over the current page's list, so later page
		// notifies in requestList reach that page. An empty list shows the no-data text and hides
		// the refresh container. The label becomes the name plus "(" + totalCount + ")", e.g.
		// "(23)", in green, with the other two tabs gray.
		switch (currentTab) {
		case 0: // 好友标签
			if (!friendList.isEmpty()) {
				adapter = new FriendAdapter(FriendAty.this, friendList);
				friendListView.setAdapter(adapter);
				friendEmptyText.setVisibility(View.GONE);
				friendRefresh.setVisibility(View.VISIBLE);
			} else {
				friendListView.setEmptyView(friendEmptyText);
				friendEmptyText.setVisibility(View.VISIBLE);
				friendRefresh.setVisibility(View.GONE);
			}
			friendTab.setText(getResources().getString(R.string.Friend) + "("
					+ totalCount + ")");

			friendTab.setTextColor(getResources()
					.getColor(R.color.font_Green));
			fansTab.setTextColor(getResources().getColor(R.color.font_Gray));
			attentionTab.setTextColor(getResources().getColor(R.color.font_Gray));
			break;
		case 1: // 关注标签
			if (!attentionList.isEmpty()) {
				adapter = new FriendAdapter(FriendAty.this, attentionList);
				attentionListView.setAdapter(adapter);
				attentionEmptyText.setVisibility(View.GONE);
				attentionRefresh.setVisibility(View.VISIBLE);
			} else {
				attentionListView.setEmptyView(attentionEmptyText);
				attentionEmptyText.setVisibility(View.VISIBLE);
				attentionRefresh.setVisibility(View.GONE);
			}
			attentionTab.setText(getResources().getString(R.string.Attention)
					+ "(" + totalCount + ")");

			friendTab.setTextColor(getResources().getColor(R.color.font_Gray));
			fansTab.setTextColor(getResources().getColor(R.color.font_Gray));
			attentionTab.setTextColor(getResources()
					.getColor(R.color.font_Green));
			break;
		case 2: // 粉丝标签
			if (!fansList.isEmpty()) {
				adapter = new FriendAdapter(FriendAty.this, fansList);
				fansListView.setAdapter(adapter);
				fansEmptyText.setVisibility(View.GONE);
				fansRefresh.setVisibility(View.VISIBLE);
			} else {
				fansListView.setEmptyView(fansEmptyText);
				fansEmptyText.setVisibility(View.VISIBLE);
				fansRefresh.setVisibility(View.GONE);
			}
			fansTab.setText(getResources().getString(R.string.Fans) + "("
					+ totalCount + ")");

			friendTab.setTextColor(getResources().getColor(R.color.font_Gray));
			fansTab.setTextColor(getResources().getColor(R.color.font_Green));
			attentionTab.setTextColor(getResources().getColor(R.color.font_Gray));
			break;
		}

	}

	@Override
	public void onFooterRefresh(PullToRefreshView view) {
		// Work runs 1000 ms later on the page's refresh view; onFooterRefreshComplete is called as
		// soon as loadNextPage returns, not from the response callback.
		switch (currentTab) {
		case 0:
			friendRefresh.postDelayed(new Runnable() {
				@Override
				public void run() {
					// 加载下一页
					loadNextPage(1, friendList);
					// 加载完成后隐藏进度
					friendRefresh.onFooterRefreshComplete();
				}
			}, 1000);
			break;
		case 1:
			attentionRefresh.postDelayed(new Runnable() {
				@Override
				public void run() {
					// 加载下一页
					loadNextPage(2, attentionList);
					// 加载完成后隐藏进度
					attentionRefresh.onFooterRefreshComplete();
				}
			}, 1000);
			break;
		case 2:
			fansRefresh.postDelayed(new Runnable() {
				@Override
				public void run() {
					// 加载下一页
					loadNextPage(3, fansList);
					// 加载完成后隐藏进度
					fansRefresh.onFooterRefreshComplete();
				}
			}, 1000);
			break;
		}
	}

	@Override
	public void onHeaderRefresh(PullToRefreshView view) {
		// After 1000 ms the current page reloads from row 0 with the loading dialog; the header is
		// completed right after the reload call returns.
		switch (currentTab) {
		case 0:
			friendRefresh.postDelayed(new Runnable() {

				@Override
				public void run() {
					reloadFriends();
					// 加载完毕后调用
					friendRefresh.onHeaderRefreshComplete();
				}
			}, 1000);
			break;
		case 1:
			attentionRefresh.postDelayed(new Runnable() {

				@Override
				public void run() {
					reloadAttention();
					// 加载完毕后调用
					attentionRefresh.onHeaderRefreshComplete();
				}
			}, 1000);
			break;
		case 2:
			fansRefresh.postDelayed(new Runnable() {

				@Override
				public void run() {
					reloadFans();
					// 加载完毕后调用
					fansRefresh.onHeaderRefreshComplete();
				}
			}, 1000);
			break;
		}
	}

	// 邀请好友
	protected void sendInvite(String param) {
		// 请求数据
		RequestWorker.getInstance().requestCached("3171", this, param, true,
				new ResultCallback() {
					@Override
					protected void onResult(Object data) {
						JSONObject json;
						try {
							json = (JSONObject) data;
							// Only a successful Result shows the dialog, with the points taken
							// from Value; its listener does nothing on confirm or cancel. A false
							// Result shows nothing.
							if (json != null && json.getBoolean("Result")) {
								String msg = "邀请好友成功，获得"
										+ json.optString("Value", "") + "积分";
								LoadingDialog.showConfirmDialog(FriendAty.this, R.drawable.ic_launcher,"提示", msg, true, true,false,	new ConfirmDialog.ConfirmListener() {

													@Override
													public void onConfirm() {

													}

													@Override
													public void onCancel() {

													}
												});
							}
						}catch (JSONException e) {
							e.printStackTrace();
						}
					}

					@Override
					protected void onError(String error) {
						super.onError(error);
						showToast(error);
					}

				});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request code 0 is shared by FriendInfoAty, ContactsFriendAty and FindFriendAty, so any
		// of them can trigger the reload by returning IsRefresh 1.
		switch (requestCode) {
		case 0:
			if (data != null)
				if (data.getExtras().getInt("IsRefresh", 0) == 1) {
					switch (currentTab) {
					case 0:
						reloadFriends();
						break;
					case 1:
						reloadAttention();
						break;
					case 2:
						reloadFans();
						break;
					}
				}
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The order matters: the inflater is needed by initPager, initCursor must set the offsets
		// before initPager builds its listener, and initPager creates the list views
		// initItemListeners uses. reloadFriends then loads page 0, which currentTab already
		// selects.
		super.onCreate(savedInstanceState);
		//应用主题
		ThemeUtil.applyTheme(this);
		//应用布局
		setContentView(R.layout.aty_friend);
		//获取布局填充器
		inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		//初始化标题栏
		initTitleBar();
		//初始化导航线光标
		initCursor();
		//初始化视图翻页
		initPager();
		//初始化列表及其事件
		initItemListeners();
		// 加载朋友列表
		reloadFriends();
		// 注册短信观察者
		Uri smsUri = Uri.parse("content://sms");
		smsObserver = new SmsObserver(handler);
		getContentResolver().registerContentObserver(smsUri, true, smsObserver);
	}

	@Override
	protected void onDestroy() {
		// Unregisters the observer registered in onCreate, so it stops posting to the handler.
		super.onDestroy();
		//注销短信观察者
		getContentResolver().unregisterContentObserver(smsObserver);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Any number of SMS changes while the activity was away collapse into one invite, sent
		// with sYQLX=QQ, and then the flag is cleared.
		if (smsRefreshPending) {
			// 短信内容有变化，等到焦点切回来之后再发送邀请好友请求
			sendInvite("method=3171&sYQLX=QQ");
			smsRefreshPending = false;
		}
	}

	/**
	 * 标题栏、弹出菜单及标签的点击事件
	 */
	private View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Shared by the title bar, the three tab labels and the popup menu items.
			if (v.getId() == R.id.imgBack) {
				FriendAty.this.finish();
			} else if (v.getId() == R.id.imgOpe) {
				// The menu is inflated again on each click, and popupWindow holds the popup shown
				// last; the two item branches below dismiss it after starting their screen.
				View view = LayoutInflater.from(FriendAty.this).inflate(
						R.layout.item_menu_relation, null);
				LinearLayout lineContact = (LinearLayout) view
						.findViewById(R.id.lineContact);
				LinearLayout lineManual = (LinearLayout) view
						.findViewById(R.id.lineManual);

				// 菜单项点击事件
				lineContact.setOnClickListener(clickListener);
				lineManual.setOnClickListener(clickListener);
				View popView = view.findViewById(R.id.pop_layout);
				int top = popView.getTop();
				
				popupWindow = new ActionPopupWindow(FriendAty.this, view,
						ViewGroup.LayoutParams.WRAP_CONTENT,
						ViewGroup.LayoutParams.WRAP_CONTENT, top);
				// Drops the menu below the add icon, shifted 85 dp to the left after converting to
				// pixels.
				popupWindow.showAsDropDown(findViewById(R.id.imgOpe),
						(int) DensityUtil.dipToPx(FriendAty.this, -85.0F), 0);
			} else if (v.getId() == R.id.lineContact) {
				// 跳转到添加通信录朋友
				intent = new Intent(FriendAty.this, ContactsFriendAty.class);
				startActivityForResult(intent, 0);
				popupWindow.dismiss();
			} else if (v.getId() == R.id.lineManual) {
				// 跳转到查找朋友
				intent = new Intent(FriendAty.this, FindFriendAty.class);
				startActivityForResult(intent, 0);
				popupWindow.dismiss();
			} else if (v.getId() == R.id.txtFriend) {
				// Tab clicks only move the pager, and the load happens in onPageSelected; fans is
				// page 2 and followed is page 1, following the page order.
				pager.setCurrentItem(tabFriendIndex);
			} else if (v.getId() == R.id.txtFans) {
				pager.setCurrentItem(tabFriendIndex + 2);
			} else if (v.getId() == R.id.txtAttention) {
				pager.setCurrentItem(tabFriendIndex + 1);
			}
		}
	};

	/**
	 * 监听短信内容变化的内部类
	 */
	private final class SmsObserver extends ContentObserver {
		private Handler handler = null;

		public SmsObserver(Handler handler) {
			// Passing the handler to the superclass makes onChange run on the handler's thread;
			// each change posts message 1, which only sets the pending flag.
			super(handler);
			this.handler = handler;
		}

		@Override
		public void onChange(boolean selfChange) {
			Message message = this.handler.obtainMessage();
			message.what = 1;
			this.handler.sendMessage(message);
		}
	}
}
