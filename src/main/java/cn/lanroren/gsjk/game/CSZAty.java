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
import cn.lanroren.base.util.UrlHelper;
import cn.lanroren.base.view.dialog.LoadingDialog;
import cn.lanroren.base.view.pulltorefresh.PullToRefreshView;
import cn.lanroren.gsjk.R;
import cn.lanroren.gsjk.adapter.GameRankAdapter;
import cn.lanroren.gsjk.base.BaseActivity;
import cn.lanroren.gsjk.friend.FriendInfoAty;
import cn.lanroren.gsjk.util.ThemeUtil;
import cn.lanroren.gsjk.web.WebViewAty;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lists the entries of a game, loaded page by page with pull-to-refresh.
 */
public class CSZAty extends BaseActivity implements PullToRefreshView.OnFooterRefreshListener,
		PullToRefreshView.OnHeaderRefreshListener {

	private Intent intent;

	private ImageView backButton;
	private TextView titleView;

	private PullToRefreshView refreshView;
	private ListView listView;

	private JSONObject response;
	private GameRankAdapter adapter;

	/** Initial start data **/
	private int startRowIndex = 0;

	/** Loaded list entries **/
	private List<AwardItem> items = new ArrayList<AwardItem>();

	/** Game id passed by the caller **/
	private int bsid = 0;
	/** Game status passed by the caller **/
	private int bszt = 0;
	/** Game item passed by the caller **/
	private int bsxm = 1;
	/** Award type passed by the caller **/
	private int awardType = 0;
	/** Lottery id passed by the caller **/
	private int cjid = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ThemeUtil.applyTheme(this);
		setContentView(R.layout.aty_csz);
		intent = getIntent();

		bsid = intent.getIntExtra("BSID", 0);
		bszt = intent.getIntExtra("BSZT", 0);
		bsxm = intent.getIntExtra("BSXM", 1);
		awardType = intent.getIntExtra("AWardType", 0);
		cjid = intent.getIntExtra("CJID", 0);

		// Views and the adapter must exist before the first load, because the result callback uses
		// them.
		initViews();

		reloadData();
	}

	private void loadData(String action, String params, boolean showLoading) {
		// show the progress dialog if requested
		if (showLoading) {
			LoadingDialog.showProgressDialog(this, R.drawable.progress_circular,
					getResources().getString(R.string.Loading));
		}
		RequestWorker worker = RequestWorker.getInstance();
		worker.submitRequest(action, this, params, null, true,
				new ResultCallback() {
					@Override
					protected void onResult(Object result) {
						LoadingDialog.dismissDialog(CSZAty.this);
						// A null result only dismisses the dialog, with no message.
						if (result != null) {
							response = (JSONObject) result;
							try {
								if (response.getBoolean("Result")) {
									// handle the returned data
									parseItems();
									adapter.notifyDataSetChanged();
									titleView.setText(getResources().getString(
											R.string.CSZ)
											+ "（"
											+ String.valueOf(items.size()) + "）");
									// Scrolls so the newest rows are in view; with 30 rows loaded
									// this selects position 20.
									listView.setSelection(adapter.getCount()-10);
								} else {
									showToast(response.optString("Message"));
								}
							} catch (JSONException e) {
								showToastRes(R.string.Load_Error);
							}
						}
					}

					@Override
					protected void onError(String ex) {
						LoadingDialog.dismissDialog(CSZAty.this);
						showToast(ex);
					}
				});
	}

	/**
	 * Finds the views and sets up the listeners and the adapter
	 */
	private void initViews() {
		// BACK RETURN BUTTON
		backButton = (ImageView) findViewById(R.id.imgBack);
		backButton.setOnClickListener(clickListener);
		// TITLE
		titleView = (TextView) findViewById(R.id.txtTitle);
		titleView.setText(R.string.CSZ);
		// pull-down refresh control
		refreshView = (PullToRefreshView) findViewById(R.id.CSZRefreshView);
		refreshView.setOnFooterRefreshListener(this);
		refreshView.setOnHeaderRefreshListener(this);
		// pull-down refresh list control
		listView = (ListView) findViewById(R.id.lvCSZ);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				AwardItem awardItem = (AwardItem) parent
						.getItemAtPosition(position);
				// open the friend info page of the entry's user
				if (!awardItem.isFinished()) {
					// This replaces the launch intent field; its extras were already read in
					// onCreate.
					intent = new Intent(CSZAty.this, FriendInfoAty.class);
					// The title holds the entry's UID.
					intent.putExtra("UID", awardItem.getTitle());
					startActivity(intent);
				}
			}
		});
		
		// The adapter shares the items list, so parseItems only has to call notifyDataSetChanged
		// to show new rows.
		adapter = new GameRankAdapter(this, items, bszt, bsxm, awardType, cjid,
				clickListener);
		listView.setAdapter(adapter);

	}

	/**
	 * Clears the list and loads the first page
	 */
	private void reloadData() {
		startRowIndex = 0;
		// Pages are appended to items, so a reload must empty the list first or the first page
		// would be added twice.
		if (!items.isEmpty()) {
			items.clear();
			adapter.notifyDataSetChanged();
		}
		loadData(
				"3111",
				"method=3111&startRowIndex=" + startRowIndex
						+ "&maximumRows=10&iBSID=" + bsid, true);
	}

	/**
	 * Analyse and load data into the array
	 */
	private void parseItems() {
		try {
			JSONArray jsonArray = response.getJSONArray("Value");
			if (jsonArray != null && jsonArray.length() > 0) {
				for (int i = 0; i < jsonArray.length(); i++) {
					AwardItem item = new AwardItem();
					JSONObject jsonObject = jsonArray.getJSONObject(i);

					item.setTitle(jsonObject.optString("UID", ""));
					item.setDescription(jsonObject.optString("KHNC", ""));
					item.setFinished(jsonObject.optBoolean("SELF", false));
					item.setEnabled(jsonObject.optBoolean("FQRBZ", false));
					// Count is the 1-based position in the whole list, so a later page goes on
					// from the rows already held.
					item.setCount(items.size() + 1);
					item.setSortOrder(jsonObject.optInt("BSDF", 0));
					item.setRank(jsonObject.optInt("JLJF", 0));
					item.setScore(jsonObject.optInt("BSPM", 0));
					item.setImageUrl(jsonObject.optString("PHOTO"));
					items.add(item);
				}
			} else {
				// The "all loaded" notice appears only when earlier pages exist; an empty first
				// page shows nothing.
				if (items.size() > 0) {
					showToastRes(R.string.AllLoad);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (v.getId() == R.id.imgBack) {
				// return to the previous form
				finish();

			}
			// open the lottery information page for the clicked reward points
			else if (v.getId() == R.id.txtJLJF) {
				Intent intent = new Intent(CSZAty.this, WebViewAty.class);
				try {
					// The CJID comes from the clicked view's tag and is URL-encoded as a single
					// param value.
					String strUrl = "url=~/MT/ACT/ActLotteryInfo.aspx&param="
							+ URLEncoder.encode(
									"CJID=" + v.getTag().toString(),
									"utf-8");
					intent.putExtra("url", UrlHelper.buildUrl(strUrl,
							getGuid()));
					startActivity(intent);
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			}
		}
	};

	@Override
	public void onFooterRefresh(PullToRefreshView view) {
		refreshView.postDelayed(new Runnable() {
			@Override
			public void run() {

				// The next page starts right after the rows already held, so with 20 rows loaded
				// the request asks for rows from index 20.
				startRowIndex = items.size();

				String params = "method=3111&startRowIndex=" + startRowIndex
						+ "&maximumRows=10&iBSID=" + bsid;

				loadData("3111", params, false);
				// The request is asynchronous, so the footer indicator closes once the request is
				// submitted, not when its result arrives.
				refreshView.onFooterRefreshComplete();
			}
		}, 1000);
	}

	@Override
	public void onHeaderRefresh(PullToRefreshView view) {
		refreshView.postDelayed(new Runnable() {
			@Override
			public void run() {
				reloadData();
				refreshView.onHeaderRefreshComplete();
			}
		}, 1000);
	}

}
