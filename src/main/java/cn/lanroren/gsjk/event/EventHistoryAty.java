/*
 * Lists past events page by page and opens a chosen one in EventDetailAty. loadEvents sends
 * request 3082 with paging parameters and appends each returned row, as a map of strings, to
 * eventList, which backs SubjectEventAdapter; the empty view shows while the list has no rows.
 * onCreate loads the first ten rows. A header pull clears the list and loads those ten again, and
 * a footer pull asks for ten more starting after the rows already held.
 */
package cn.lanroren.gsjk.event;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.lanroren.base.net.RequestWorker;
import cn.lanroren.base.net.ResultCallback;
import cn.lanroren.base.view.dialog.LoadingDialog;
import cn.lanroren.base.view.pulltorefresh.PullToRefreshView;
import cn.lanroren.gsjk.R;
import cn.lanroren.gsjk.adapter.SubjectEventAdapter;
import cn.lanroren.gsjk.base.BaseActivity;
import cn.lanroren.gsjk.util.ThemeUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 查看历史事件页面
 */
public class EventHistoryAty extends BaseActivity implements
		PullToRefreshView.OnFooterRefreshListener, PullToRefreshView.OnHeaderRefreshListener {

	private ImageView backImage;
	private TextView titleText;
	private ListView eventListView;
	/**
	 * Backing list of the adapter: loadEvents only appends to it, and only onHeaderRefresh clears
	 * it.
	 */
	private List<HashMap<String, String>> eventList;
	private SubjectEventAdapter eventAdapter;
	private TextView emptyText;
	private PullToRefreshView pullRefreshView;

	View.OnClickListener clickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if (v.getId() == R.id.imgBack) {
				finish();
			}
		}
	};

	/**
	 * 加载事件列表
	 */
	private void loadEvents(String params) {
		// The progress dialog is dismissed on every result path and on error.
		LoadingDialog.showProgressDialog(EventHistoryAty.this, R.drawable.progress_circular,
				getResources().getString(R.string.Loading));
		RequestWorker.getInstance().submitRequest("3082", EventHistoryAty.this,
				params, null, true, new ResultCallback() {
					@Override
					protected void onResult(Object result) {
						if (result != null) {
							JSONObject jsonObject = (JSONObject) result;
							try {
								boolean bResult = jsonObject
										.getBoolean("Result");
								if (bResult) {
									JSONArray jsons = jsonObject
											.getJSONArray("Value");
									// An empty Value array changes nothing, so a footer pull past
									// the end of the data leaves the list as it is.
									if (jsons != null && jsons.length() > 0) {
										JSONObject jsoncb;
										for (int i = 0; i < jsons.length(); i++) {
											jsoncb = jsons.getJSONObject(i);
											HashMap<String, String> map = new HashMap<String, String>();
											map.put("HDID",
													jsoncb.optString("HDID"));
											map.put("HDTB",
													jsoncb.optString("HDTB"));
											map.put("HDMC",
													jsoncb.optString("HDMC"));
											// Flags are stored as the strings "true" or "false",
											// and optBoolean turns a missing flag into false.
											map.put("SELF",
													String.valueOf(jsoncb
															.optBoolean("SELF")));
											map.put("XSHD",
													String.valueOf(jsoncb
															.optBoolean("XSHD")));
											// KSSJ and JSSJ use getString, so a row missing either
											// one throws JSONException and ends in the Load_Error
											// toast.
											map.put("KSSJ", jsoncb.getString("KSSJ"));
											map.put("JSSJ", jsoncb.getString("JSSJ"));
											map.put("GFBZ",
													String.valueOf(jsoncb
															.optBoolean("GFBZ")));
											// Rows are appended rather than replaced; the header
											// refresh clears the list before asking for row 0
											// again.
											eventList.add(map);
										}
										eventAdapter.notifyDataSetChanged(); // 数据集变化后,通知adapter
									}
								} else {
									showToast(jsonObject.optString("Message"));
								}
							} catch (JSONException e) {
								showToastRes(R.string.Load_Error);
							}
						}
						LoadingDialog.dismissDialog(EventHistoryAty.this);
					}

					@Override
					protected void onError(String vollError) {
						LoadingDialog.dismissDialog(EventHistoryAty.this);
						showToast(vollError);
					}
				});
	}

	private void initViews() {
		backImage = (ImageView) findViewById(R.id.imgBack);
		backImage.setOnClickListener(clickListener);
		titleText = (TextView) findViewById(R.id.txtTitle);
		titleText.setText(R.string.Event_History);

		eventListView = (ListView) findViewById(R.id.lvEventHistory);
		eventList = new ArrayList<HashMap<String, String>>();
		eventAdapter = new SubjectEventAdapter(this, eventList);
		eventListView.setAdapter(eventAdapter);
		emptyText = (TextView) findViewById(R.id.txtNoEvent);
		eventListView.setEmptyView(emptyText);
		eventListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Only HDID is passed, with no SELF extra, so the detail screen hides its menu;
				// because this uses startActivity, no result from that screen reaches this one.
				Intent intent = new Intent(EventHistoryAty.this,
						EventDetailAty.class);
				intent.putExtra("HDID", Integer.parseInt(eventList
						.get(position).get("HDID")));
				startActivity(intent);
			}
		});

		pullRefreshView = (PullToRefreshView) findViewById(R.id.mPullToRefreshView);
		pullRefreshView.setOnHeaderRefreshListener(this);
		pullRefreshView.setOnFooterRefreshListener(this);
	}

	// 下拉到底部，刷新回调
	@Override
	public void onFooterRefresh(PullToRefreshView view) {
		pullRefreshView.postDelayed(new Runnable() {
			@Override
			public void run() {
				// The next page starts where the list ends: with 20 rows held, the request reads
				// startRowIndex=20&maximumRows=10.
				int startIndex = eventList.size();
				String param = "method=3082&startRowIndex=" + startIndex
						+ "&maximumRows=10";
				loadEvents(param);
				// The pull indicator completes as soon as the request is submitted, before its
				// result arrives.
				pullRefreshView.onFooterRefreshComplete();
			}
		}, 1000);
	}

	// 下拉刷新回调
	@Override
	public void onHeaderRefresh(PullToRefreshView view) {
		pullRefreshView.postDelayed(new Runnable() {
			@Override
			public void run() {

				// Clearing and notifying first empties the visible list before the reload from row
				// 0.
				eventList.clear();
				eventAdapter.notifyDataSetChanged();
				String param = "method=3082&startRowIndex=0&maximumRows=10";
				loadEvents(param);
				pullRefreshView.onHeaderRefreshComplete();
			}
		}, 1000);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ThemeUtil.applyTheme(this);

		setContentView(R.layout.aty_eventhistory);
		// initViews creates eventList and eventAdapter, which the loadEvents callback writes to,
		// so it has to run first.
		initViews();
		String param = "method=3082&startRowIndex=0&maximumRows=10";
		loadEvents(param);

	}

}
