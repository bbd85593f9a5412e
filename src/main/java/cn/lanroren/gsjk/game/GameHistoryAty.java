/*
 * Shows a paged list of the user's past games, loaded from server request 3103 ten rows at a time
 * into the shared records list that the adapter displays. onCreate builds the views and then
 * reloads. Pulling the header resets to row 0 and reloads; pulling the footer asks for the rows
 * after those already held. Each response is kept in response, parsed by parseRecords into
 * GameRecord objects appended to records, and then the adapter is notified. Tapping a row opens
 * PlayByPlayAty with that game's BSID.
 */
package cn.lanroren.gsjk.game;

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
import cn.lanroren.base.view.pulltorefresh.PullToRefreshView.OnFooterRefreshListener;
import cn.lanroren.base.view.pulltorefresh.PullToRefreshView.OnHeaderRefreshListener;
import cn.lanroren.gsjk.R;
import cn.lanroren.gsjk.adapter.GameHistoryAdapter;
import cn.lanroren.gsjk.base.BaseActivity;
import cn.lanroren.gsjk.util.ThemeUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GameHistoryAty extends BaseActivity implements
		OnHeaderRefreshListener, OnFooterRefreshListener {
	private ImageView backButton;
	private TextView titleView;
	private TextView emptyView;
	private ListView listView;
	private PullToRefreshView refreshView;
	private Intent intent;
	private GameHistoryAdapter adapter;
	/**
	 * Backing list handed to the adapter in initViews; it is appended to and cleared in place,
	 * never replaced, so the adapter keeps seeing the same list.
	 */
	private List<GameRecord> records;
	/**
	 * Last successful response body; parseRecords reads it, so it must be set before that call.
	 */
	private JSONObject response = null;
	/**
	 * Offset of the first row to request; on a footer load it equals the number of records already
	 * held.
	 */
	private int rowIndex = 0;// 起始条数

	public GameHistoryAty() {
		records = new ArrayList<GameRecord>();
	}

	// 请求数据
	private void requestHistory(String requestId, String params,
			boolean isClosable) {
		// 加载中
		if (isClosable)
			LoadingDialog.showProgressDialog(this, R.drawable.progress_circular,
					getResources().getString(R.string.Loading));
		// The callback dismisses the loading dialog in both outcomes, even when isClosable was
		// false and no dialog was shown.
		RequestWorker.getInstance().submitRequest(requestId, this, params,
				null, true, new ResultCallback() {

					@Override
					protected void onResult(Object responseValue) {
						// 消掉Loading
						LoadingDialog.dismissDialog(GameHistoryAty.this);
						// A null body only dismisses the dialog and leaves the list as it was.
						if (responseValue != null) {
							response = (JSONObject) responseValue;
							try {
								// A "Result" of false shows the server's Message; a missing or
								// non-boolean "Result" throws and shows the generic load error
								// instead.
								if (response.getBoolean("Result")) {
									// 加入数据
									parseRecords();
									// 更新数据
									adapter.notifyDataSetChanged();
								} else {
									String message = response
											.optString("Message");
									showToast(message);
								}
							} catch (JSONException e) {
								showToastRes(R.string.Load_Error);
							}
						}
					}

					@Override
					protected void onError(String msg) {
						LoadingDialog.dismissDialog(GameHistoryAty.this);
						showToast(msg);
					}
				});

	}

	private void initViews() {
		// 返回按钮
		backButton = (ImageView) findViewById(R.id.imgBack);
		backButton.setOnClickListener(backClickListener);
		// 标题
		titleView = (TextView) findViewById(R.id.txtTitle);
		titleView.setText(R.string.History_Game);
		// 刷新视图
		refreshView = (PullToRefreshView) findViewById(R.id.GameHistoryRV);
		refreshView.setOnHeaderRefreshListener(this);
		refreshView.setOnFooterRefreshListener(this);
		// 空视图
		emptyView = (TextView) findViewById(R.id.noData);
		// 设置列表
		listView = (ListView) findViewById(R.id.lvGameHistory);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parentView, View view,
					int position, long id) {
				// The cast requires the adapter to return GameRecord objects from its items.
				GameRecord record = (GameRecord) parentView
						.getItemAtPosition(position);
				intent = new Intent(GameHistoryAty.this, PlayByPlayAty.class);
				intent.putExtra("BSID", record.getBsid());
				startActivity(intent);
			}
		});
		// With no rows, the noData text is shown in place of the list.
		listView.setEmptyView(emptyView);
		adapter = new GameHistoryAdapter(records, GameHistoryAty.this);
		listView.setAdapter(adapter);
	}

	/**
	 * Starts over from the first page: clears records and refreshes the adapter first so old rows
	 * vanish while the new page loads, then requests rows 0 to 9 with the loading dialog shown.
	 */
	private void reloadHistory() {
		rowIndex = 0;
		if (!records.isEmpty()) {
			records.clear();
			adapter.notifyDataSetChanged();
		}
		String params = "method=3103&startRowIndex=0&maximumRows=10";
		requestHistory("3103", params, true);
	}

	/**
	 * Appends each element of "Value" to records. If "Value" is absent or not an array, the
	 * exception is only printed and nothing is added.
	 */
	private void parseRecords() {
		try {
			JSONArray array = response.getJSONArray("Value");
			if (array != null && array.length() > 0) {

				JSONObject object = null;
				GameRecord record = null;
				for (int i = 0; i < array.length(); i++) {
					record = new GameRecord();
					object = array.getJSONObject(i);

					// BSID，BSPM，CJRS，JLJF，SELF，BSLX，BSDF，BSXM，PHOTO，FQKHNC，JSRQ
					// JSRQ，BSJJ，BSLX_Text
					record.setSelf(object.optBoolean("SELF", false));
					record.setBsid(object.optInt("BSID", 0));
					record.setRank(object.optInt("BSPM", 0));
					record.setParticipantCount(object.optInt("CJRS", 0));
					record.setScore(object.optInt("JLJF", 0));
					// Missing integer fields default to 0 except BSLX and BSXM, which default to
					// 1; missing strings become empty.
					record.setType(object.optInt("BSLX", 1));
					record.setDifficulty(object.optInt("BSDF", 0));
					record.setProject(object.optInt("BSXM", 1));
					record.setDate(object.optString("JSRQ", ""));
					record.setContent(object.optString("BSJJ", ""));
					record.setTypeText(object.optString("BSLX_Text", ""));
					record.setPhoto(object.optString("PHOTO", ""));
					record.setRemark(object.optString("FQKHNC", ""));
					records.add(record);
				}
			} else {
				// An empty page after earlier rows means paging has reached the end, so the
				// all-loaded message is shown; an empty first page shows nothing and leaves the
				// empty view visible.
				if (records.size() > 0)
					showToastRes(R.string.AllLoad);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	// 记录
	public class GameRecord {
		/**
		 * Fields mirror the JSON keys read in parseRecords, for example rank from BSPM and
		 * participantCount from CJRS.
		 */
		private int bsid;
		private boolean self;
		private int rank;// 排名
		private int participantCount;// 参与人数
		private int score;
		private int type;
		private int difficulty;
		private int project;
		private String date;// 日期
		private String content;// 介绍
		private String remark;
		private String typeText;// 类型文本说明
		private String photo;

		public int getBsid() {
			return bsid;
		}

		public void setBsid(int bsid) {
			this.bsid = bsid;
		}

		public void setDate(String date) {
			this.date = date;
		}

		public void setSelf(boolean self) {
			this.self = self;
		}

		public String getDate() {
			return this.date;
		}

		public void setParticipantCount(int count) {
			this.participantCount = count;
		}

		public void setContent(String content) {
			this.content = content;
		}

		public int getParticipantCount() {
			return this.participantCount;
		}

		public void setRank(int rank) {
			this.rank = rank;
		}

		public void setTypeText(String type) {
			this.typeText = type;
		}

		public int getRank() {
			return this.rank;
		}

		public void setScore(int score) {
			this.score = score;
		}

		public void setPhoto(String photo) {
			this.photo = photo;
		}

		public int getScore() {
			return this.score;
		}

		public void setType(int type) {
			this.type = type;
		}

		public void setRemark(String remark) {
			this.remark = remark;
		}

		public String getContent() {
			return this.content;
		}

		public void setDifficulty(int difficulty) {
			this.difficulty = difficulty;
		}

		public String getPhoto() {
			return this.photo;
		}

		public void setProject(int project) {
			this.project = project;
		}

		public String getRemark() {
			return this.remark;
		}

		public int getDifficulty() {
			return this.difficulty;
		}

		public int getProject() {
			return this.project;
		}
	}

	@Override
	public void onFooterRefresh(PullToRefreshView view) {
		// Waits one second, then asks for rows starting at the count already held; for example,
		// after two full pages records.size() is 20, so startRowIndex=20 and the next ten rows are
		// requested. The footer is marked complete right after the request is sent, not when the
		// response arrives.
		refreshView.postDelayed(new Runnable() {

			@Override
			public void run() {
				rowIndex = records.size();
				String params = "method=3103&startRowIndex=" + rowIndex
						+ "&maximumRows=10";
				requestHistory("3103", params, false);
				refreshView.onFooterRefreshComplete();
			}
		}, 1000);

	}

	@Override
	public void onHeaderRefresh(PullToRefreshView view) {
		// After one second, reloads from row 0 and ends the header refresh once the request has
		// been submitted.
		refreshView.postDelayed(new Runnable() {

			@Override
			public void run() {
				reloadHistory();
				refreshView.onHeaderRefreshComplete();
			}
		}, 1000);

	}

	private android.view.View.OnClickListener backClickListener = new android.view.View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if (v.getId() == R.id.imgBack)
				GameHistoryAty.this.finish();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ThemeUtil.applyTheme(GameHistoryAty.this);
		setContentView(R.layout.aty_gamehistory);
		// Views and the adapter must exist before reloadHistory, because its callback notifies the
		// adapter.
		initViews();
		reloadHistory();
	}

}
