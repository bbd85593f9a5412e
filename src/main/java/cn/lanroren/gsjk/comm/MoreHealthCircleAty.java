/*
 * Lists recommended groups page by page with an optional search, and lets the user join a group
 * from the list. loadClubs builds the request from the search text and the adapter's count,
 * appends the parsed rows to clubs, and shows or hides the heading bar and the empty hint. Each
 * onResume calls loadClubs, so returning to the screen requests rows starting after those already
 * listed. One clickListener handles back and search. It is also handed to the adapter, and any
 * click on a txtJoin view is sent as a join request. A successful join either removes the group
 * and lowers the count, or marks the group as requested.
 */
package cn.lanroren.gsjk.comm;

import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.lanroren.base.net.RequestWorker;
import cn.lanroren.base.net.ResultCallback;
import cn.lanroren.base.view.dialog.LoadingDialog;
import cn.lanroren.base.view.pulltorefresh.PullToRefreshView;
import cn.lanroren.gsjk.R;
import cn.lanroren.gsjk.adapter.MoreCircleAdapter;
import cn.lanroren.gsjk.base.BaseActivity;
import cn.lanroren.gsjk.util.ThemeUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * @category 更多健康圈
 */
public class MoreHealthCircleAty extends BaseActivity implements
		PullToRefreshView.OnFooterRefreshListener,
		PullToRefreshView.OnHeaderRefreshListener {
	// 返回按钮
	private ImageView backImage;
	// 标题
	private TextView titleView;
	// 搜索
	private EditText searchInput;
	// 搜索按钮
	private Button searchButton;
	// 列表大标题布局
	private RelativeLayout titleLayout;
	// 列表大标题 类型
	private TextView typeView;
	// 列表大标题 数量
	private TextView countView;
	// listView显示控件
	private ListView clubList;
	// 列表空提示
	private TextView emptyView;
	// 列表集合
	private List<HashMap<String, String>> clubs = new ArrayList<HashMap<String, String>>();
	// 列表适配器
	private MoreCircleAdapter clubAdapter;

	// 刷新组件
	private PullToRefreshView refreshView;
	// 列表 每页显示 行数
	private int pageSize = 10;

	/**
	 * Only wires the views; the first load happens in onResume, which the activity lifecycle runs
	 * right after onCreate.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ThemeUtil.applyTheme(this);
		setContentView(R.layout.aty_morehealthcircle);

		// 标题栏
		this.backImage = (ImageView) this.findViewById(R.id.imgBack);
		this.backImage.setOnClickListener(this.clickListener);
		this.titleView = (TextView) this.findViewById(R.id.txtTitle);
		this.titleView.setText(R.string.More_Heathcircle);
		// 搜索框
		this.searchInput = (EditText) this.findViewById(R.id.edtNR);
		// 搜索按钮
		this.searchButton = (Button) this.findViewById(R.id.btnSeach);
		this.searchButton.setOnClickListener(this.clickListener);
		// 列表大标题栏
		this.titleLayout = (RelativeLayout) this
				.findViewById(R.id.relMoreCircleTitle);
		this.typeView = (TextView) this.findViewById(R.id.txtCircleType);
		this.countView = (TextView) this.findViewById(R.id.txtCirleCount);
		// 列表
		this.clubList = (ListView) this.findViewById(R.id.lvClub);
		// clickListener is passed to the adapter, and clicks on views with id txtJoin that reach
		// it are treated as join requests.
		this.clubAdapter = new MoreCircleAdapter(
				this.getApplicationContext(), this.clubs, this.clickListener);
		this.clubList.setEmptyView(this.emptyView);// 空数据提示
		this.clubList.setAdapter(this.clubAdapter);// 适配器
		this.emptyView = (TextView) this.findViewById(R.id.txtMorelvempty);
		this.clubList.setEmptyView(emptyView);
		// 刷新组件
		this.refreshView = (PullToRefreshView) this
				.findViewById(R.id.refreshView);
		this.refreshView.setOnHeaderRefreshListener(this);// 下拉刷新
		this.refreshView.setOnFooterRefreshListener(this);// 上拉刷新
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Nothing is cleared here, so each resume appends the page that starts at the current
		// adapter count.
		this.loadClubs();
	}

	// 加载推荐圈子列表
	private void loadClubs() {
		LoadingDialog.showProgressDialog(this, R.drawable.progress_circular, this
				.getResources().getString(R.string.Loading));
		StringBuilder sb = new StringBuilder("method=3212");
		// sQuery is added only when the search box has text; otherwise it is left out of the
		// request.
		if (!TextUtils.isEmpty(this.searchInput.getText().toString()))
			sb.append("&sQuery=").append(Uri.encode(this.searchInput.getText().toString()));
		// Paging window: startRowIndex is the adapter's count and maximumRows is pageSize. With 10
		// clubs shown, the next call asks for at most 10 rows from row 10.
		sb.append("&startRowIndex=").append(this.clubAdapter.getCount())
				.append("&maximumRows=").append(this.pageSize);
		// 请求
		RequestWorker.getInstance().submitRequest("3212", this, sb.toString(),
				null, true, new ResultCallback() {
					@Override
					protected void onResult(Object data) {
						if (data != null) {
							JSONObject jsonObject = (JSONObject) data;
							try {
								if (jsonObject != null
										&& jsonObject.getBoolean("Result")) {
									JSONArray clubJsonArray = jsonObject
											.getJSONArray("Value");
									if (clubJsonArray.length() > 0) {// 有数据
										// The heading bar and total are set only while the adapter
										// is empty, so a RowCount of 8 shows "8个". getInt throws
										// if RowCount is missing, which jumps to the outer catch
										// and a Load_Error toast.
										if (clubAdapter.getCount() == 0) {// 设置大标题栏
											titleLayout
													.setVisibility(View.VISIBLE);
											countView.setText(String
													.valueOf(jsonObject
															.getInt("RowCount"))
													+ "个");
										}
										emptyView.setVisibility(View.GONE);
										HashMap<String, String> tempHashMap;
										for (int i = 0; i < clubJsonArray
												.length(); i++) {// 迭代加入适配器
											// Each row has its own try, so a row missing GPID,
											// GNAME, ICON, GDESC or JRYZ is skipped while the rest
											// are still added. CYSL and SFBZ default to 0.
											try {
												tempHashMap = new HashMap<String, String>();
												tempHashMap
														.put("GPID",
																String.valueOf(clubJsonArray
																		.getJSONObject(
																				i)
																		.getInt(
																				"GPID")));
												tempHashMap
														.put("GNAME",
																clubJsonArray
																		.getJSONObject(
																				i)
																		.getString(
																				"GNAME"));
												tempHashMap
														.put("ICON",
																clubJsonArray
																		.getJSONObject(
																				i)
																		.getString(
																				"ICON"));
												tempHashMap
														.put("GDESC",
																clubJsonArray
																		.getJSONObject(
																				i)
																		.getString(
																				"GDESC"));
												tempHashMap
														.put("CYSL",
																String.valueOf(clubJsonArray
																		.getJSONObject(
																				i)
																		.optInt(
																				"CYSL",
																				0)));
												tempHashMap
														.put("JRYZ",
																clubJsonArray
																		.getJSONObject(
																				i)
																		.getString(
																				"JRYZ"));
												tempHashMap
														.put("SFBZ",
																String.valueOf(clubJsonArray
																		.getJSONObject(
																				i)
																		.optInt("SFBZ",
																				0)));
												clubs.add(tempHashMap);
											} catch (JSONException e) {
												e.printStackTrace();
											}
										}
										clubAdapter.notifyDataSetChanged();
									} else {
										// 刷新
										clubAdapter.notifyDataSetChanged();
										// An empty page with nothing listed hides the heading and
										// shows the empty hint. With rows already listed, it only
										// means there are no more pages.
										if (clubAdapter.getCount() == 0) {
											titleLayout
													.setVisibility(View.GONE);
											emptyView.setVisibility(View.VISIBLE);
										}
									}
								} else {
									// A false Result shows Load_Error followed by the server's
									// Message text.
									if (jsonObject != null) {
										showToast(getResources().getString(
												R.string.Load_Error)
												+ ":"
												+ jsonObject
														.optString("Message"));
									} else {
										showToast(getResources().getString(
												R.string.Load_Error));
									}
								}
							} catch (JSONException e) {
								// A JSON error, such as a missing Result or Value, shows
								// Load_Error; the dialog is dismissed after this either way.
								showToastRes(R.string.Load_Error);
							}
							// 结束
							LoadingDialog.dismissDialog(MoreHealthCircleAty.this);
						} else {
							// 结束
							LoadingDialog.dismissDialog(MoreHealthCircleAty.this);
							// Null data also dismisses the dialog and reports a load error.
							showToastRes(R.string.Load_Error);
						}
					}
				});
	}

	// 上拉加载更多
	@Override
	public void onFooterRefresh(PullToRefreshView view) {
		// Pull-up waits 1000 ms and loads without clearing, so the offset continues from the
		// current count.
		refreshView.postDelayed(new Runnable() {
			@Override
			public void run() {
				// 加载列表
				loadClubs();
				refreshView.onFooterRefreshComplete();
			}
		}, 1000);
	}

	// 下拉刷新
	@Override
	public void onHeaderRefresh(PullToRefreshView view) {
		// Pull-down waits 1000 ms, then clears clubs before reloading, so the new rows replace the
		// old ones and the same search text is kept.
		refreshView.postDelayed(new Runnable() {
			@Override
			public void run() {
				clubs.clear();
				// 加载列表
				loadClubs();
				refreshView.onHeaderRefreshComplete();
			}
		}, 1000);
	}

	// 按钮点击事件
	View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(final View v) {
			if (v.getId() == R.id.imgBack) {// 返回按钮
				finish();
			} else if (v.getId() == R.id.btnSeach) {// 搜索
				// Search relabels the heading as search results and clears clubs so the results
				// replace the current rows.
				typeView.setText(R.string.Search_Circle);
				clubs.clear();
				loadClubs();
			} else if (v.getId() == R.id.txtJoin) {// 加入
				// The clicked view's tag must hold the numeric group id. It is parsed to an int
				// for iGPID and later compared as a string with each row's GPID.
				String requestParas = "method=3228" + "&iGPID="
						+ Integer.parseInt(v.getTag().toString());
				RequestWorker.getInstance().submitRequest("3228", MoreHealthCircleAty.this,
						requestParas, null, true, new ResultCallback() {

							@Override
							protected void onResult(Object data) {
								if (data != null) {
									JSONObject jsonObject = (JSONObject) data;
									try {
										// On success the count is read back from countView by
										// dropping its last character, so "12个" gives 12. Text
										// that is not a number lands in the NumberFormatException
										// catch, and nothing is updated.
										if (jsonObject.getBoolean("Result")) {
											// 数量
											int currentCount = Integer
													.parseInt(countView
															.getText()
															.toString()
															.substring(
																	0,
																	countView
																			.getText()
																			.toString()
																			.length() - 1));
											// Finds the first row whose GPID equals the tag and
											// stops there. If none matches, the count text is
											// rewritten unchanged.
											for (HashMap<String, String> hashMap : clubs) {
												if (hashMap.containsKey("GPID")
														&& String
																.valueOf(
																		hashMap.get("GPID"))
																.equals(v
																		.getTag()
																		.toString())) {
													// A true Value removes the row and lowers the count
													// by one, so "12个" becomes "11个"; removing the last
													// row also hides the heading and shows the empty
													// hint. A false Value keeps the row but sets SFBZ to
													// "1".
													if (jsonObject
															.getBoolean("Value")) {// 加入成功
														// The removal inside the for-each loop is followed
														// at once by the break below, so the iterator is not
														// advanced after the change.
														clubs.remove(hashMap);
														if (clubs.size() == 0) {
															titleLayout
																	.setVisibility(View.GONE);
															emptyView
																	.setVisibility(View.VISIBLE);
														}
														currentCount--;
													} else {// 申请加入成功
														hashMap.put("SFBZ", "1");
													}
													break;
												}
											}
											countView
													.setText(String
															.valueOf(currentCount)
															+ "个");
											clubAdapter.notifyDataSetChanged();
										}
									} catch (NumberFormatException e) {
										e.printStackTrace();
									} catch (JSONException e) {
										e.printStackTrace();
									}
								}
							}
						});
			}

		}
	};
}
