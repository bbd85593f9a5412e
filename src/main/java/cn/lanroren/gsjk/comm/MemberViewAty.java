/*
 * Shows a paged, searchable list of the members of one group, whose id comes from the GPID intent
 * extra. onCreate wires the views and the adapter over the members list, then calls loadMembers
 * for the first page. Search, pull-down and pull-up all go through loadMembers, which appends each
 * returned row to members and then calls notifyDataSetChanged. Search and pull-down clear members
 * before loading, while pull-up keeps them and asks for the next page. Tapping a member other than
 * the current user opens that user's profile screen.
 */
package cn.lanroren.gsjk.comm;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.lanroren.base.net.RequestWorker;
import cn.lanroren.base.net.ResultCallback;
import cn.lanroren.base.view.dialog.LoadingDialog;
import cn.lanroren.base.view.pulltorefresh.PullToRefreshView;
import cn.lanroren.gsjk.R;
import cn.lanroren.gsjk.adapter.MemberAdapter;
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
 * Implements both pull listeners so the refresh view calls back into this screen for page loads.
 */
public class MemberViewAty extends BaseActivity implements
		PullToRefreshView.OnFooterRefreshListener,
		PullToRefreshView.OnHeaderRefreshListener {
	// 所有控件
	// 返回按钮
	private ImageView backImage;
	// 标题
	private TextView titleView;
	// 搜索框
	private EditText searchInput;
	// 搜索按钮
	private Button searchButton;
	// 圈子成员列表
	private ListView memberList;
	// 圈子成员列表空提示
	private TextView emptyView;
	// 刷新组件
	private PullToRefreshView refreshView;
	// 圈子ID
	private int groupId;

	// 圈子成员集合
	private List<HashMap<String, String>> members;
	// 集合适配器
	private MemberAdapter memberAdapter;

	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ThemeUtil.applyTheme(this);
		setContentView(R.layout.aty_memberview);

		// 返回按钮
		this.backImage = (ImageView) this.findViewById(R.id.imgBack);
		// Back and search share one listener, which tells them apart by view id.
		this.backImage.setOnClickListener(clickListener);

		// 标题
		this.titleView = (TextView) this.findViewById(R.id.txtTitle);

		// 搜索框
		this.searchInput = (EditText) this.findViewById(R.id.edtNR);
		// 搜索按钮
		this.searchButton = (Button) this.findViewById(R.id.btnSeach);
		this.searchButton.setOnClickListener(clickListener);

		// 成员列表空提示
		this.emptyView = (TextView) this.findViewById(R.id.txtNoData);
		// 刷新组件
		this.refreshView = (PullToRefreshView) this
				.findViewById(R.id.refreshView);
		// 刷新组件监听事件
		this.refreshView.setOnHeaderRefreshListener(this);
		this.refreshView.setOnFooterRefreshListener(this);
		// 成员列表
		this.memberList = (ListView) this.findViewById(R.id.lvMemeber);
		// 空提示
		this.memberList.setEmptyView(emptyView);
		// 集合
		this.members = new ArrayList<HashMap<String, String>>();
		// 适配器
		this.memberAdapter = new MemberAdapter(this, 0, this.members, null);
		// members is handed to the adapter here and later filled in place by loadMembers, which
		// then calls notifyDataSetChanged.
		this.memberList.setAdapter(this.memberAdapter);
		this.memberList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// SELF holds "true" or "false" as written by loadMembers, so parseBoolean recovers
				// the flag. Rows for the current user do not open a profile.
				if (!Boolean.parseBoolean(members.get(position).get("SELF")))// 不是自己
				{
					Intent intent = new Intent(MemberViewAty.this,
							FriendInfoAty.class);
					// The member's UID string is passed on under the same key.
					intent.putExtra("UID", members.get(position).get("UID"));
					startActivity(intent);
				}
			}
		});

		// With no GPID extra the id falls back to 0, and that value is still sent in requests.
		this.groupId = this.getIntent().getIntExtra("GPID", 0);

		// 加载列表
		this.loadMembers(true);
	}

	// 按钮点击事件
	View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (v.getId() == R.id.imgBack) {
				finish();
			} else if (v.getId() == R.id.btnSeach) {
				// Clearing first makes the search results replace the current list instead of
				// being appended after it.
				MemberViewAty.this.members.clear();
				loadMembers(true);
			}
		}
	};

	/**
	 * 加载列表
	 */
	private void loadMembers(boolean showDialog) {
		if (showDialog)
			LoadingDialog.showProgressDialog(this, R.drawable.progress_circular, this
					.getResources().getString(R.string.Loading));

		// Builds a method 3221 query with type 3, the search text encoded by Uri.encode, and a
		// page window. startRowIndex is the adapter's current count and maximumRows is 10, so with
		// 20 rows shown the request asks for at most ten rows from row 20.
		String requestParas = "method=3221" + "&iGPID=" + this.groupId
				+ "&iType=3" + "&sQuery="
				+ Uri.encode(this.searchInput.getEditableText().toString())
				+ "&startRowIndex=" + this.memberAdapter.getCount()
				+ "&maximumRows=" + "10";

		RequestWorker.getInstance().submitRequest("3221", this, requestParas,
				null, true, new ResultCallback() {

					@Override
					protected void onResult(Object data) {
						// Null data, a false Result or a JSON error leave the list unchanged; the
						// dialog is still dismissed below.
						if (data != null) {
							JSONObject object = (JSONObject) data;
							try {
								if (object.getBoolean("Result")) {
									// 取值
									JSONArray jsonArray = object
											.getJSONArray("Value");
									// An empty page means nothing more to load, so a toast is
									// shown instead of adding rows.
									if (jsonArray != null
											&& jsonArray.length() > 0) {
										JSONObject tempJSONObject = null;
										for (int i = 0; i < jsonArray.length(); i++) {
											tempJSONObject = jsonArray
													.getJSONObject(i);
											// Each row becomes a string map, and missing fields
											// fall back to defaults (KHXB to "1", GLBZ to "false",
											// SELF to "false", the rest to empty), so every key is
											// present in each map.
											HashMap<String, String> tempMap = new HashMap<String, String>();
											tempMap.put("UID", tempJSONObject
													.optString("UID", ""));
											tempMap.put("PHOTO",
													tempJSONObject.optString(
															"PHOTO", ""));
											tempMap.put("KHXB", String.valueOf(
													tempJSONObject.optInt(
															"KHXB", 1)));
											tempMap.put("KHNC",
													tempJSONObject.optString(
															"KHNC", ""));
											tempMap.put("KHBZ",
													tempJSONObject.optString(
															"KHBZ", ""));
											tempMap.put("GLBZ",
													tempJSONObject.optString(
															"GLBZ", "false"));
											tempMap.put("TJSJ",
													tempJSONObject.optString(
															"TJSJ", ""));
											// The server field KHQY is stored under the key QY.
											tempMap.put("QY",
													tempJSONObject.optString(
															"KHQY", ""));
											tempMap.put("SELF",
													String.valueOf(tempJSONObject
															.optBoolean("SELF",
																	false)));
											MemberViewAty.this.members
													.add(tempMap);
										}
									} else {
										MemberViewAty.this
												.showToastRes(R.string.AllLoad);
									}
									// The title shows the total from RowCount, falling back to 0
									// when it is absent. For example, a RowCount of 25 gives the
									// Member label followed by "（25）".
									memberAdapter.notifyDataSetChanged();
									MemberViewAty.this.titleView
											.setText(MemberViewAty.this
													.getResources().getString(
															R.string.Member)
													+ "（"
													+ object.optInt("RowCount",
															0) + "）");
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
						// 结束
						LoadingDialog.dismissDialog(MemberViewAty.this);
					}

					@Override
					protected void onError(String errorMsg) {
						// 结束
						LoadingDialog.dismissDialog(MemberViewAty.this);
					}
				});
	}

	// 上拉加载更多
	@Override
	public void onFooterRefresh(PullToRefreshView view) {
		// Pull-up waits 1000 ms, then loads without the dialog. members is kept, so the offset
		// continues from the current count.
		this.refreshView.postDelayed(new Runnable() {

			@Override
			public void run() {
				loadMembers(false);
				refreshView.onFooterRefreshComplete();
			}
		}, 1000);
	}

	// 下拉刷新
	@Override
	public void onHeaderRefresh(PullToRefreshView view) {
		// Pull-down waits 1000 ms, clears members and reloads with the dialog shown.
		this.refreshView.postDelayed(new Runnable() {

			@Override
			public void run() {
				members.clear();
				loadMembers(true);
				refreshView.onHeaderRefreshComplete();
			}
		}, 1000);
	}
}
