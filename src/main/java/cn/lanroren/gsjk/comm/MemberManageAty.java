/*
 * Shows the members and the pending applications of one group, whose ID arrives as the GPID intent
 * extra, as two swipeable pages with a sliding cursor under their tab labels. A page change,
 * search, pull-down or activity result reloads the visible tab from row 0, and a pull-up fetches
 * the next ten rows; each builds a method 3221 query and passes it to sendRequest. sendRequest
 * tags each request with its tab, drops replies that arrive after the user has switched tabs, and
 * hands the JSON to fillList, which appends parsed rows to memberData or applyData. Both tabs
 * share startRow, totalCount, responseJson and one adapter, so currentTab decides which list and
 * views each step touches. Row actions reach clickListener, which removes a member after
 * confirmation (method 3224) or sends method 3223 for an applicant, and on success the row is
 * dropped locally.
 */
package cn.lanroren.gsjk.comm;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.lanroren.base.net.RequestWorker;
import cn.lanroren.base.net.ResultCallback;
import cn.lanroren.base.view.dialog.ConfirmDialog;
import cn.lanroren.base.view.dialog.LoadingDialog;
import cn.lanroren.base.view.pulltorefresh.PullToRefreshView;
import cn.lanroren.gsjk.R;
import cn.lanroren.gsjk.adapter.MemberAdapter;
import cn.lanroren.gsjk.adapter.PagerViewAdapter;
import cn.lanroren.gsjk.base.BaseActivity;
import cn.lanroren.gsjk.friend.FriendInfoAty;
import cn.lanroren.gsjk.util.ThemeUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 成员管理界面
 */
public class MemberManageAty extends BaseActivity implements
		PullToRefreshView.OnFooterRefreshListener, PullToRefreshView.OnHeaderRefreshListener {
	private List<View> pageViews; // 存放主页面中的视图集合
	private PullToRefreshView memberRefresh; // 成员和申请两个分页面的刷新控件
	private PullToRefreshView applyRefresh;
	private LayoutInflater inflater; // 转换器，将布局文件转换为view对象
	private ViewPager viewPager; // 页面对象
	private ImageView imgBack; // 返回按钮
	private Button btnSearchMember, btnSearchApply; // 搜索按钮
	private TextView txtTitle, memberTab, applyTab; // 标题栏，成员和申请两个标签面板
	private ImageView cursorImage; // 成员和申请标签下方的游标图片
	/**
	 * Set by initCursor, either the tab_line bitmap width or half the screen width when the bitmap
	 * is wider than that.
	 */
	private int cursorWidth; // 游标图片的宽度
	private int cursorOffset = 0; // 游标的偏移位置
	/**
	 * Besides the slide direction, this index picks which list a response fills, which tab search,
	 * refresh and row actions act on, and whether a reply is still wanted: 0 is members, 1 is
	 * applications.
	 */
	private int currentTab = 0; // 记录当前所在的面板索引，用来判断滑动方向
	private View memberView, applyView; // 成员和申请两页的视图对象
	private ListView memberList, applyList; // 成员和申请数据的列表对象
	private TextView memberEmptyView, applyEmptyView; // 成员和申请数据为空时显示的视图
	private EditText memberSearchInput, applySearchInput; // 成员和申请的搜索输入框
	/**
	 * Falls back to 0 when the starting intent carries no GPID extra, and is sent as iGPID in
	 * every request.
	 */
	private int groupId; // 当前组ID
	/**
	 * Assigned only after a reply passes the tab check in sendRequest; fillList reads it rather
	 * than taking the JSON as a parameter.
	 */
	private JSONObject responseJson = null; // 存放请求结果的JSON对象
	/**
	 * Shared by both tabs: reloads reset it to 0 and loadPage sets it to the size of the list
	 * being extended, so fillList and updateTabs always see the offset of the last request sent.
	 */
	private int startRow = 0; // 分页索引
	/**
	 * Overwritten by every successful 3221 reply with RowCount, and decremented locally when a
	 * member or applicant row is removed.
	 */
	private int totalCount; // 总的记录条数
	/**
	 * The same list objects are handed to MemberAdapter, so they are cleared and refilled in place
	 * instead of replaced.
	 */
	private List<HashMap<String, String>> memberData = new ArrayList<HashMap<String, String>>(); // 存放成员数据的集合
	private List<HashMap<String, String>> applyData = new ArrayList<HashMap<String, String>>(); // 存放申请数据的集合
	/**
	 * One adapter is shared by both tabs. updateTabs replaces it on every first-page load, so it
	 * always belongs to the tab loaded last.
	 */
	private MemberAdapter listAdapter; // 列表的适配器

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ThemeUtil.applyTheme(this);
		setContentView(R.layout.aty_membermanage);
		// 接收传递的ID
		groupId = getIntent().getIntExtra("GPID", 0);
		// The calls below must keep this order: initCursor sets cursorWidth and cursorOffset,
		// which the page listener built in initViewPager copies once, and reloadMembers reads
		// memberSearchInput, which exists only after initViewPager.
		inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// 初始化标题
		initTitleBar();
		// 初始化游标
		initCursor();
		// 初始化viewPager
		initViewPager();
		// 加载成员数据
		reloadMembers();
	}

	// 初始化标题
	private void initTitleBar() {
		txtTitle = (TextView) findViewById(R.id.txtTitle);
		txtTitle.setText(R.string.Member);
		imgBack = (ImageView) findViewById(R.id.imgBack);
		// clickListener is a field initialised when the activity is constructed, so it is already
		// set here; the back button and both tabs share it and are told apart by view ID in
		// onClick.
		imgBack.setOnClickListener(clickListener);
		memberTab = (TextView) findViewById(R.id.txtMember);
		memberTab.setOnClickListener(clickListener);
		applyTab = (TextView) findViewById(R.id.txtApply);
		applyTab.setOnClickListener(clickListener);
	}

	// 初始化游标
	private void initCursor() {
		// Each tab takes half the screen. The cursor is centred in its half: with a 1080 px screen
		// and a 200 px bitmap, cursorOffset is (540 - 200) / 2 = 170.
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		int screenWidth = dm.widthPixels;// 获取手机屏幕的宽度
		// 初始化游标图片对象
		cursorImage = (ImageView) findViewById(R.id.cursor);
		Bitmap bitmap = BitmapFactory.decodeResource(getResources(),
				R.drawable.tab_line);
		// A bitmap wider than one tab is cut to exactly half the screen, so it fills the tab with
		// no offset; the uncropped original is recycled once the copy exists.
		if (bitmap.getWidth() > screenWidth / 2) {
			Bitmap croppedBitmap = Bitmap.createBitmap(bitmap, 0, 0, screenWidth / 2,
					bitmap.getHeight());
			bitmap.recycle();
			cursorImage.setImageBitmap(croppedBitmap);
			cursorWidth = croppedBitmap.getWidth(); // 获取游标的宽度
			cursorOffset = 0; // 计算游标的偏移位置
		} else {
			cursorWidth = bitmap.getWidth(); // 获取游标的宽度
			cursorOffset = (screenWidth / 2 - cursorWidth) / 2; // 计算游标的偏移位置
		}
		// Moves the cursor image to sit under the first tab before any page change animates it.
		Matrix matrix = new Matrix();
		// 初始化时偏移到第一个面板处
		matrix.postTranslate(cursorOffset, 0);
		cursorImage.setImageMatrix(matrix);
	}

	// 初始化ViewPager
	private void initViewPager() {
		viewPager = (ViewPager) findViewById(R.id.vPager);
		pageViews = new ArrayList<View>();
		// 布局转换为视图对象
		memberView = inflater.inflate(R.layout.view_member, null);
		// 初始化组成员分页面的各个部分
		memberList = (ListView) memberView.findViewById(R.id.lvFriends);
		memberRefresh = (PullToRefreshView) memberView
				.findViewById(R.id.FriendsRV);
		memberRefresh.setOnHeaderRefreshListener(this);
		memberRefresh.setOnFooterRefreshListener(this);
		// 设置搜索
		memberSearchInput = (EditText) memberView.findViewById(R.id.edtNR);
		btnSearchMember = (Button) memberView.findViewById(R.id.btnSeach);
		btnSearchMember.setOnClickListener(clickListener);
		// 绑定空视图对象，当列表没有数据时显示的样式
		memberEmptyView = (TextView) memberView.findViewById(R.id.txtNoData);
		memberEmptyView.setText(R.string.No_Member);
		memberList.setEmptyView(memberEmptyView);
		// position indexes memberData directly, so the adapter must show rows in list order. Rows
		// whose SELF value is "true" open nothing; parseMemberInto stores that flag as the string
		// "true" or "false".
		memberList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				if (!Boolean.parseBoolean(memberData.get(position).get("SELF"))) {
					Intent intent = new Intent(MemberManageAty.this,
							FriendInfoAty.class);
					intent.putExtra("UID", memberData.get(position).get("UID"));
					startActivity(intent);
				}
			}

		});
		// 入会申请分页面对象
		applyView = inflater.inflate(R.layout.view_member, null);
		// 初始化界面控件
		applyList = (ListView) applyView.findViewById(R.id.lvFriends);
		// The applications page inflates the same layout as the members page, so it finds its
		// views by the same IDs inside applyView.
		applyRefresh = (PullToRefreshView) applyView
				.findViewById(R.id.FriendsRV);
		applyRefresh.setOnHeaderRefreshListener(this);
		applyRefresh.setOnFooterRefreshListener(this);
		// 设置搜索
		applySearchInput = (EditText) applyView.findViewById(R.id.edtNR);
		btnSearchApply = (Button) applyView.findViewById(R.id.btnSeach);
		btnSearchApply.setOnClickListener(clickListener);
		applyEmptyView = (TextView) applyView.findViewById(R.id.txtNoData);
		applyEmptyView.setText(R.string.No_Apply);
		applyList.setEmptyView(applyEmptyView);
		// Unlike the member list, every application row opens the profile, with no SELF check.
		applyList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Intent intent = new Intent(MemberManageAty.this,
						FriendInfoAty.class);
				intent.putExtra("UID", applyData.get(position).get("UID"));
				startActivity(intent);
			}
		});
		// 将两个分页面对象添加进集合
		pageViews.add(memberView);
		pageViews.add(applyView);
		// 适配器绑定集合视图，为视图集合对象ArrayList中的每一项赋值
		viewPager.setAdapter(new PagerViewAdapter(pageViews));
		viewPager.setCurrentItem(0);
		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			// Computed once, when the listener is created. offsetOne is one tab width: with offset
			// 170 and width 200 it is 170 * 2 + 200 = 540, half of a 1080 px screen. offsetTwo is
			// two tab widths.
			int offsetOne = cursorOffset * 2 + cursorWidth;
			int offsetTwo = offsetOne * 2;

			@Override
			public void onPageSelected(int position) {
				// Animates the cursor from the previous tab's x position to the selected one and
				// reloads that tab from row 0, so switching tabs always shows fresh data and
				// restarts paging.
				Animation animation = null;
				switch (position) {
				case 0:
					if (currentTab == 1) {
						animation = new TranslateAnimation(offsetOne, 0, 0, 0);
					} else if (currentTab == 2) {
						animation = new TranslateAnimation(offsetTwo, 0, 0, 0);
					}
					// 重新加载数据
					reloadMembers();
					break;
				case 1:
					if (currentTab == 0) {
						animation = new TranslateAnimation(0,
								offsetOne, 0, 0);
					} else if (currentTab == 2) {
						animation = new TranslateAnimation(offsetTwo,
								offsetOne, 0, 0);
					}
					// 重新加载数据
					reloadApplies();
					break;
				default:
					break;
				}
				// 记录当前面板索引
				currentTab = position;
				// Without fill-after the cursor would jump back to its matrix position once the
				// 300 ms slide ends.
				animation.setFillAfter(true);// True:图片停在动画结束位置
				animation.setDuration(300);
				cursorImage.startAnimation(animation);
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

			}

			@Override
			public void onPageScrollStateChanged(int state) {

			}
		});
	}

	// 点击事件处理对象
	private View.OnClickListener clickListener = new View.OnClickListener() {

		@Override
		public void onClick(View view) {
			if (view.getId() == R.id.imgBack) {
				MemberManageAty.this.finish();
			} else if (view.getId() == R.id.txtMember) {
				viewPager.setCurrentItem(0);
			} else if (view.getId() == R.id.txtApply) {
				viewPager.setCurrentItem(1);
			} else if (view.getId() == R.id.btnSeach) {
				// Both search buttons share the btnSeach ID, so the tab in view decides which
				// search box and list are reloaded.
				if (currentTab == 0) {
					reloadMembers();
				} else {
					reloadApplies();
				}
			} else if (view.getId() == R.id.txtOpe1) {
				// 删除操作
				if (currentTab == 0) {
					// The row's tag is passed as the UID. Deleting a member waits for confirmation
					// in a dialog, while the applications tab sends method 3223 at once.
					LoadingDialog.showConfirmDialog(MemberManageAty.this,
							R.drawable.ic_launcher,
							getResources().getString(R.string.app_name),
							getResources()
									.getString(R.string.Delete_Member_Sure),
							false, true, true, new ConfirmDialog.ConfirmListener() {

								@Override
								public void onConfirm() {
									deleteMember(view.getTag().toString());
								}

								@Override
								public void onCancel() {
								}
							});
				} else {
					rejectApply(view.getTag().toString());
				}
			}
		}
	};

	// 重新加载成员数据
	private void reloadMembers() {
		// 重新加载
		startRow = 0;
		// Clearing the list and zeroing startRow makes the reply count as a first page, so
		// sendRequest calls updateTabs and a new adapter is bound.
		if (!memberData.isEmpty()) {
			memberData.clear();
		}
		// For group 5 with an empty search box this sends
		// method=3221&iGPID=5&iType=3&sQuery=&startRowIndex=0&maximumRows=10; the search text is
		// URL-encoded.
		sendRequest("3221", "method=3221&iGPID=" + groupId + "&iType=3&sQuery="
				+ Uri.encode(memberSearchInput.getEditableText().toString())
				+ "&startRowIndex=" + startRow + "&maximumRows=10", true);
	}

	// 重新加载成员申请数据
	private void reloadApplies() {
		// Same as reloadMembers, but with iType=1, applyData and the applications search box.
		startRow = 0;
		if (!applyData.isEmpty()) {
			applyData.clear();
		}
		sendRequest("3221", "method=3221&iGPID=" + groupId + "&iType=1&sQuery="
				+ Uri.encode(applySearchInput.getEditableText().toString())
				+ "&startRowIndex=" + startRow + "&maximumRows=10", true);
	}

	// 发送获取成员列表或申请列表的请求，isDialog:是否显示等待对话框
	private void sendRequest(String key, String paramsRight, boolean isDialog) {
		// Page loads from the footer pass false, so they show no dialog; reloads and searches show
		// one.
		if (isDialog) {
			// 显示等待进度对话框
			LoadingDialog.showProgressDialog(this, R.drawable.progress_circular,
					getResources().getString(R.string.Loading));
		}
		// 记录请求所属的面板
		final int requestTab = paramsRight.startsWith("method=3221&iGPID=" + groupId
				+ "&iType=3&") ? 0 : 1;
		// requestTab above is 0 only when the query starts with the iType=3 prefix that
		// reloadMembers and loadPage(3) build; any other query counts as the applications tab.
		RequestWorker.getInstance().submitRequest(key, MemberManageAty.this,
				paramsRight, null, true, new ResultCallback() {

					@Override
					protected void onResult(Object entity) {
						if (entity != null) {
							// The dialog is dismissed before the tab check, so it closes even when
							// the reply is dropped.
							LoadingDialog.dismissDialog(MemberManageAty.this);
							JSONObject json = (JSONObject) entity;
							try {
								// getBoolean throws JSONException when Result is missing or not
								// boolean; that is caught below and shown as a load error.
								if (json != null && json.getBoolean("Result")) {
									// 面板已切换时丢弃该结果
									if (requestTab != currentTab) {
										return;
									}
									responseJson = json;
									// 获取总的数据量
									totalCount = responseJson.getInt("RowCount");
									// A response for a tab no longer shown is dropped above, so
									// currentTab names the tab the request was sent for.
									switch (currentTab) {
									case 0:
										fillList(memberData);// 记录保存
										break;
									case 1:
										fillList(applyData);// 记录保存
										break;
									default:
										break;
									}
									// A first page rebinds a new adapter and refreshes the tab
									// title and colours; later pages only append to the list the
									// current adapter already holds.
									if (startRow == 0) {
										updateTabs();
									}
									// 首页尚未加载时尚未创建适配器
									if (listAdapter != null) {
										listAdapter.notifyDataSetChanged();
									}
								} else {
									// A failed reply shows the server's Message after the
									// load-error text, or the text alone when there is no JSON.
									if (json != null) {
										showToast(getResources().getString(
												R.string.Load_Error)
												+ ":"
												+ json.optString("Message"));
									} else {
										showToast(getResources().getString(
												R.string.Load_Error));
									}
								}
							} catch (JSONException e) {
								showToastRes(R.string.Load_Error);
							}
						} else {
							LoadingDialog.dismissDialog(MemberManageAty.this);
							showToastRes(R.string.Load_Error);
						}
					}

					@Override
					protected void onError(String message) {
						LoadingDialog.dismissDialog(MemberManageAty.this);
						showToast(message);
					}
				});
	}

	// 将从JSON对象获取的列表数据填充到list中
	private void fillList(List<HashMap<String, String>> list) {
		// Takes ten rows while more remain, else only those up to totalCount. With totalCount 23:
		// startRow 0 gives 23 > 10, so rows 0 to 9; startRow 20 gives 23 > 30 false, so i runs 20
		// to 22 and reads array indices 0 to 2.
		if (responseJson != null) {
			JSONArray data = responseJson.optJSONArray("Value");
			// An empty Value array means no rows are left, so the list is unchanged and an
			// all-loaded toast is shown.
			if (data.length() > 0) {
				// 是否是最后一页
				if (totalCount > startRow + 10) {
					// 还可以加载下一页
					for (int i = 0; i < 10; i++) {
						// 取前10条记录
						parseMemberInto(list, i, data);
					}
				} else {
					// 最后一页记录
					for (int i = startRow; i < totalCount; i++) {
						// 取从startRow索引到总数之间的记录
						parseMemberInto(list, i - startRow, data);
					}
				}
			} else {
				// JSON对象中的数组为空
				showToastRes(R.string.AllLoad);
			}
		}
	}

	// 解析一条成员数据对象，并添加到list中
	private void parseMemberInto(List<HashMap<String, String>> list, int index,
			JSONArray data) {
		// Copies one server object into a string map, filling any absent field with a default so
		// the adapter never reads a missing key.
		HashMap<String, String> map = new HashMap<String, String>();
		try {
			JSONObject obj = data.getJSONObject(index);
			map.put("UID", obj.optString("UID", ""));// 用户ID
			map.put("PHOTO", obj.optString("PHOTO", ""));// 头像
			// Gender is stored as a string, 1 when the field is absent.
			map.put("KHXB", String.valueOf(obj.optInt("KHXB", 1)));// 性别，默认为1
			map.put("KHNC", obj.optString("KHNC", ""));// 昵称
			map.put("KHBZ", obj.optString("KHBZ", ""));// 备注
			map.put("GLBZ", obj.optString("GLBZ", "false")); // 管理者标志
			map.put("TJSJ", obj.optString("TJSJ", ""));// 添加时间
			// The server field KHQY is stored under the key QY.
			map.put("QY", obj.optString("KHQY", ""));// 个性签名
			// 是否是用户自己
			map.put("SELF",
					String.valueOf(obj.optBoolean("SELF", false)));
			// Reached only when the object at this index was read; on a JSONException the row is
			// skipped and the list keeps its order.
			list.add(map);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	// 加载下一页的数据
	private void loadPage(int type) {
		// type is the iType sent to the server: 3 pages the members list, anything else the
		// applications list.
		StringBuilder contentBuilder = new StringBuilder();
		contentBuilder.append("method=3221&iGPID=" + groupId + "&iType=");
		contentBuilder.append(type);
		contentBuilder.append("&sQuery=");
		if (type == 3) {
			contentBuilder.append(Uri.encode(memberSearchInput.getEditableText()
					.toString()));
			// The next page starts after the rows already held, so 20 loaded members give
			// startRowIndex=20. startRow records the same index for fillList.
			startRow = memberData.size();
			contentBuilder.append("&startRowIndex=" + startRow);
		} else {
			contentBuilder.append(Uri.encode(applySearchInput.getEditableText().toString()));
			startRow = applyData.size();
			contentBuilder.append("&startRowIndex=" + startRow);
		}
		// The page size must stay 10, because fillList takes ten rows while more remain.
		contentBuilder.append("&maximumRows=10");
		// 底部加载更多时，不显示等待对话框
		sendRequest("3221", contentBuilder.toString(), false);
	}

	// 上拉加载更多数据
	@Override
	public void onFooterRefresh(PullToRefreshView view) {
		// Waits 1000 ms, then sends the next-page request and ends the footer animation at once,
		// before the reply arrives; the reply then appends rows through sendRequest.
		switch (currentTab) {
		case 0:
			memberRefresh.postDelayed(new Runnable() {

				@Override
				public void run() {
					loadPage(3);
					memberRefresh.onFooterRefreshComplete();
				}
			}, 1000);
			break;
		case 1:
			applyRefresh.postDelayed(new Runnable() {

				@Override
				public void run() {
					loadPage(1);
					applyRefresh.onFooterRefreshComplete();
				}
			}, 1000);
			break;
		default:
			break;
		}
	}

	// 下拉刷新数据
	@Override
	public void onHeaderRefresh(PullToRefreshView view) {
		// 重新加载数据
		switch (currentTab) {
		// Pull-down reloads the visible tab from row 0 after the same 1000 ms delay, ending the
		// header animation as soon as the request is sent.
		case 0:
			memberRefresh.postDelayed(new Runnable() {

				@Override
				public void run() {
					reloadMembers();
					memberRefresh.onHeaderRefreshComplete();
				}
			}, 1000);
			break;
		case 1:
			applyRefresh.postDelayed(new Runnable() {

				@Override
				public void run() {
					reloadApplies();
					applyRefresh.onHeaderRefreshComplete();
				}
			}, 1000);
			break;
		default:
			break;
		}
	}

	// 更新面板的标题
	private void updateTabs() {
		// Runs only for first-page replies. It binds a new adapter over the current tab's list,
		// shows the empty view when that list is empty, and sets the tab label to its name plus
		// totalCount, e.g. Member(23), coloured green against grey for the other tab.
		switch (currentTab) {
		case 0:
			// 刷新列表
			listAdapter = new MemberAdapter(this, 3, memberData,
					clickListener);
			memberList.setAdapter(listAdapter);
			if (!memberData.isEmpty()) {
				memberEmptyView.setVisibility(View.GONE);
			} else {
				memberEmptyView.setVisibility(View.VISIBLE);
			}
			// 获取成员总数
			memberTab.setText(getResources().getString(R.string.Member) + "("
					+ totalCount + ")");
			memberTab.setTextColor(getResources().getColor(R.color.font_Green));
			applyTab.setTextColor(getResources().getColor(R.color.font_Gray));
			break;
		case 1:
			// 刷新列表
			listAdapter = new MemberAdapter(this, 1, applyData,
					clickListener);
			applyList.setAdapter(listAdapter);
			if (!applyData.isEmpty()) {
				applyEmptyView.setVisibility(View.GONE);
			} else {
				applyEmptyView.setVisibility(View.VISIBLE);
			}
			// 获取申请总数
			applyTab.setText(getResources().getString(R.string.Apply) + "("
					+ totalCount + ")");
			applyTab.setTextColor(getResources().getColor(R.color.font_Green));
			memberTab.setTextColor(getResources().getColor(R.color.font_Gray));
			break;
		default:
			break;
		}
	}

	// 删除成员
	private void deleteMember(final String uid) {
		// Sends method 3224 for the given UID. On success it removes the first row in memberData
		// whose UID matches, lowers the count in the members label, and refreshes the shared
		// adapter.
		StringBuilder paramsBuilder = new StringBuilder();
		paramsBuilder.append("&method=3224&iGPID=" + groupId + "&sUID=" + uid);
		RequestWorker.getInstance().submitRequest("3224",
				MemberManageAty.this, paramsBuilder.toString(), null, true,
				new ResultCallback() {

					@Override
					protected void onResult(Object entity) {
						if (entity != null) {
							LoadingDialog.dismissDialog(MemberManageAty.this);
							JSONObject json = (JSONObject) entity;
							try {
								if (json != null && json.getBoolean("Result")) {
									// Only the first match is removed and counted; when no row
									// matches, the count is left as it was but the adapter is
									// still refreshed.
									for (int i = 0; i < memberData.size(); i++) {
										HashMap<String, String> user = memberData
												.get(i);
										if (uid.equals(user.get("UID"))) {
											// 记录数减一
											totalCount--;
											memberTab.setText(getResources()
													.getString(R.string.Member)
													+ "("
													+ totalCount
													+ ")");
											// 在列表中删除该用户
											memberData.remove(user);
											break;
										}
									}
									listAdapter.notifyDataSetChanged();
								} else {
									if (json != null) {
										showToast(getResources().getString(
												R.string.Delete_Member_Fail)
												+ ":"
												+ json.optString("Message"));
									} else {
										showToast(getResources().getString(
												R.string.Delete_Member_Fail));
									}
								}
							} catch (JSONException e) {
								showToastRes(R.string.Delete_Member_Fail);
							}
						} else {
							LoadingDialog.dismissDialog(MemberManageAty.this);
						}
					}

					@Override
					protected void onError(String errorString) {
						LoadingDialog.dismissDialog(MemberManageAty.this);
						showToast(errorString);
					}

				});
	}

	// 同意申请（3223：申请人成为成员）
	private void rejectApply(final String uid) {
		// Sends method 3223 for the given UID; on success it removes the matching row from
		// applyData and lowers the count in the applications label, just as deleteMember does for
		// members.
		StringBuilder paramsBuilder = new StringBuilder();
		paramsBuilder.append("&method=3223&iGPID=" + groupId + "&sUID=" + uid);
		RequestWorker.getInstance().submitRequest("3223",
				MemberManageAty.this, paramsBuilder.toString(), null, true,
				new ResultCallback() {

					@Override
					protected void onResult(Object entity) {
						if (entity != null) {
							JSONObject json = (JSONObject) entity;
							try {
								if (json != null && json.getBoolean("Result")) {
									// Stops after the first row whose UID matches; totalCount
									// drops by one only when a row is found.
									for (int i = 0; i < applyData.size(); i++) {
										HashMap<String, String> user = applyData
												.get(i);
										if (uid.equals(user.get("UID"))) {
											// 记录数减一
											totalCount--;
											applyTab.setText(getResources()
													.getString(R.string.Apply)
													+ "("
													+ totalCount
													+ ")");
											// 在列表中删除该用户
											applyData.remove(user);
											break;
										}
									}
									listAdapter.notifyDataSetChanged();
								} else {
									if (json != null) {
										showToast(getResources().getString(
												R.string.Load_Error)
												+ ":"
												+ json.optString("Message"));
									} else {
										showToast(getResources().getString(
												R.string.Load_Error));
									}
								}
							} catch (JSONException e) {
								showToastRes(R.string.Load_Error);
							}
						} else {
							LoadingDialog.dismissDialog(MemberManageAty.this);
						}
					}

					@Override
					protected void onError(String errorString) {
						LoadingDialog.dismissDialog(MemberManageAty.this);
						showToast(errorString);
					}

				});
	}

	/**
	 * 界面返回回调
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Reloads the visible tab from row 0 when a screen started with request code 0 returns an
		// IsRefresh extra equal to 1.
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case 0:
			if (data != null && data.getExtras().getInt("IsRefresh", 0) == 1) {
				// 刷新数据
				switch (currentTab) {
				case 0:
					reloadMembers();
					break;
				case 1:
					reloadApplies();
					break;
				default:
					break;
				}
			}
			break;

		default:
			break;
		}
	}
}
