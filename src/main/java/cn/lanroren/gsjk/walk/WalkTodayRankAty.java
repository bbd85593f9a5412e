/*
 * Shows today's ranking of the user's friends, or of a group when a positive GPID extra is passed,
 * by step count or by GPS value, fetched from server method 3124 in pages of ten rows. onCreate
 * reads GPID, builds the views, then calls loadRank, which clears the list, bumps requestSeq and
 * asks for the first page. Each response callback drops results whose captured sequence is stale;
 * loadRankItems and addRankItem turn JSON rows into string maps in rankItems, the list the adapter
 * draws. Likes go through method 3129 and patch the matching map in place. Pulling up asks for
 * rows after the current count, and sharing saves a screenshot of the title and list as a PNG.
 */
package cn.lanroren.gsjk.walk;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.lanroren.a.share.SharePopup;
import cn.lanroren.base.net.RequestWorker;
import cn.lanroren.base.net.ResultCallback;
import cn.lanroren.base.util.ImageUtil;
import cn.lanroren.base.util.StringUtils;
import cn.lanroren.base.view.dialog.LoadingDialog;
import cn.lanroren.base.view.pulltorefresh.PullToRefreshView;
import cn.lanroren.gsjk.R;
import cn.lanroren.gsjk.adapter.WalkRankAdapter2;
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
 * 今日好友排行
 */
public class WalkTodayRankAty extends BaseActivity implements
		PullToRefreshView.OnFooterRefreshListener, PullToRefreshView.OnHeaderRefreshListener {

	private RelativeLayout titleLayout;
	private LinearLayout rankContainer;
	private ImageView backButton;// 返回按钮
	private Button rankButton;// 排行榜按钮
	private ImageView shareButton;// 分享按钮
	private TextView titleView;// 标题
	private RadioButton stepRadio;// 步数排行
	private RadioButton gpsRadio;// GPS排行
	private RadioGroup rankTypeGroup;// 排行类型分组
	private ListView rankListView;// 排行列表
	private WalkRankAdapter2 rankAdapter;// 排行适配器
	private List<HashMap<String, String>> rankItems;// 排行数据项
	private TextView emptyView;// 无数据
	private PullToRefreshView pullRefreshView;
	private SharePopup shareHelper;

	private int rankType = 1; // 1步数,13GPS
	private int pageIndex = 1;
	private int gpid = 0; // 大于0 为圈子
	private int startRowIndex = 0;
	private boolean selfRowAdded = false; // 已添加自身记录
	/**
	 * Incremented by loadRank; each request captures the current value so that responses from
	 * before a reload or rank-type switch are ignored.
	 */
	private int requestSeq = 0;

	private View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// 返回
			if (v.getId() == R.id.imgBack) {
				finish();
			}
			// 分享
			else if (v.getId() == R.id.imgOpe) {

				// The title bar and the rank area are captured separately, merged into one bitmap,
				// saved as fileName.png under Constants.imageDir, and that same path is handed to
				// the share popup.
				shareHelper = new SharePopup(WalkTodayRankAty.this,
						Constants.wxAppId, Constants.qqAppId, 2);
				String fileName = StringUtils.createFileName();
				List<Bitmap> list = new ArrayList<Bitmap>();
				// 截标题
				list.add(ImageUtil.captureView(titleLayout));
				// 截内容
				list.add(ImageUtil.captureView(rankContainer));
				Bitmap bitmap = ImageUtil.mergeBitmaps(list,
						WalkTodayRankAty.this, -1447447);
				ImageUtil.saveBitmap(bitmap, Constants.imageDir, fileName + ".png");

				shareHelper.bindSimpleShare(Constants.imageDir + fileName
						+ ".png");
			}
			// 跳转到排行榜
			else if (v.getId() == R.id.btnOpe) {
				Intent intent = new Intent(WalkTodayRankAty.this,
						WalkRankAty.class);
				intent.putExtra("GPID", gpid);
				startActivity(intent);
			}
			// 点赞
			else if (v.getId() == R.id.lineGood) {
				// The clicked view's tag is sent as sUID and later matched against each item's UID
				// to find the row to update.
				RequestWorker
						.getInstance()
						.submitRequest(
								"3129",
								WalkTodayRankAty.this,
								"method=3129&sUID="
										+ v.getTag().toString(), null, true,
								new ResultCallback() {
									@Override
									protected void onResult(Object response) {
										if (response != null) {
											JSONObject jo = (JSONObject) response;
											try {
												if (jo.getBoolean("Result")) {
													// 刷新点赞状态
													HashMap<String, String> rankItem = null;
													for (int i = 0; i < rankItems
															.size(); i++) {
														rankItem = rankItems
																.get(i);
														if (v.getTag()
																.toString()
																.equals(rankItem
																		.get("UID"))) {
															break;
														}
													}
													// After the loop rankItem is the last item checked,
													// so this second test tells a real match from
													// running off the end; with no match, or an empty
													// list, nothing changes and the adapter is not
													// notified.
													if (rankItem == null || !v.getTag().toString().equals(rankItem.get("UID"))) {
														return;
													}
													int goodCount = Integer
															.parseInt(rankItem
																	.get("GOOD_COUNT"));
													// 加1
													if (jo.getBoolean("Value")) {
														goodCount = goodCount + 1;
														rankItem.put(
																"GOOD_SELF",
																"true");
													}
													// 减1
													else {
														goodCount = goodCount - 1;
														rankItem.put(
																"GOOD_SELF",
																"false");
													}
													rankItem.put(
															"GOOD_COUNT",
															String.valueOf(goodCount));
												}
											} catch (JSONException e) {
												e.printStackTrace();
											}
											rankAdapter.notifyDataSetChanged();
										}
									}

									@Override
									protected void onError(String errorMessage) {
										showToast(errorMessage);
									}
								});
			}
		}
	};

	/**
	 * For step ranking PMSJ is passed through unchanged; for the other type it is parsed as an
	 * int, divided by 1000 and rounded to two places by StringUtils.round, e.g. "2500" becomes
	 * 2.5. A non-numeric PMSJ makes parseInt throw NumberFormatException, which the callers do not
	 * catch.
	 */
	private String getRankValue(JSONArray array, int pos) throws JSONException {
		if (rankType == 1) {
			return array.getJSONObject(pos).getString("PMSJ");
		} else {
			return String.valueOf(StringUtils.round(Integer.parseInt(array
					.getJSONObject(pos).getString("PMSJ")) / 1000.0, 2));
		}
	}

	private void requestRank(String method, String paras, boolean showLoading) {
		if (showLoading) {
			LoadingDialog.showProgressDialog(this, R.drawable.progress_circular, getResources()
					.getString(R.string.Loading));
		}
		// The sequence is captured before submitting, so a later loadRank makes this response
		// stale even if it arrives.
		final int seq = requestSeq;
		RequestWorker.getInstance().submitRequest(method, this, paras, null,
				true, new ResultCallback() {
					@Override
					protected void onResult(Object response) {
						// The dialog is dismissed on every response, including requests that never
						// showed it.
						LoadingDialog.dismissDialog(WalkTodayRankAty.this);
						if (seq != requestSeq) {
							return;
						}
						if (response != null) {
							JSONObject jo = (JSONObject) response;
							try {
								if (jo.getBoolean("Result")) {

									JSONArray array = jo.getJSONArray("Value");
									// pageIndex is never changed in this class, so every non-null
									// page is appended to rankItems, both first pages and footer
									// pages.
									if (array != null && pageIndex == 1) {
										loadRankItems(array);
									}
									rankAdapter.notifyDataSetChanged();
								} else {
									showToast(jo.getString("Message"));
								}
							} catch (JSONException ex) {
								showToastRes(R.string.Load_Error);
							}
						} else
							showToastRes(R.string.Load_Error);
					}

					@Override
					protected void onError(String errorMessage) {
						LoadingDialog.dismissDialog(WalkTodayRankAty.this);
						showToast(errorMessage);
					}
				});
	}

	/**
	 * At most the first ten rows are used: 15 rows add 10 items, 4 rows add 4, and 0 rows only
	 * show the all-loaded toast. The empty view is shown whenever the list is still empty
	 * afterwards, including after a footer load that returned nothing onto an empty list.
	 */
	private void loadRankItems(JSONArray rankArray) throws JSONException {
		if (rankArray.length() >= 10) {
			for (int i = 0; i < 10; i++) {
				addRankItem(rankArray, i, getRankValue(rankArray, i));
			}
		} else if (rankArray.length() > 0 && rankArray.length() < 10) {
			for (int i = 0; i < rankArray.length(); i++) {
				addRankItem(rankArray, i, getRankValue(rankArray, i));
			}
		}

		if (rankArray.length() == 0) {
			showToastRes(R.string.AllLoad);
		}

		if (rankItems.size() == 0) {
			rankListView.setEmptyView(emptyView);
			emptyView.setVisibility(View.VISIBLE);
		} else {
			emptyView.setVisibility(View.GONE);
		}
	}

	/**
	 * PM, UID, PHOTO, KHNC and SELF are required, and getString throws JSONException if one is
	 * missing, while GOOD_COUNT and GOOD_SELF default to 0 and "false".
	 */
	private void addRankItem(JSONArray rankArray, int pos, String rankValue)
			throws JSONException {
		HashMap<String, String> rankItem = new HashMap<String, String>();
		rankItem.put("PM", rankArray.getJSONObject(pos).getString("PM"));
		rankItem.put("RankType", String.valueOf(rankType));
		rankItem.put("UID", rankArray.getJSONObject(pos).getString("UID"));
		rankItem.put("PHOTO", rankArray.getJSONObject(pos).getString("PHOTO"));
		rankItem.put("KHNC", rankArray.getJSONObject(pos).getString("KHNC"));
		rankItem.put("PMSJ", rankValue);
		rankItem.put("SELF", rankArray.getJSONObject(pos).getString("SELF"));
		rankItem.put("GOOD_COUNT",
				String.valueOf(rankArray.getJSONObject(pos).optInt(
						"GOOD_COUNT", 0)));
		rankItem.put("GOOD_SELF",
				rankArray.getJSONObject(pos).optString("GOOD_SELF", "false"));
		// 自己
		if (Boolean.parseBoolean(rankItem.get("SELF"))) {
			// The user's own row is kept at most once until selfRowAdded is reset by a rank-type
			// change or a header refresh, so later pages repeating it do not add a duplicate.
			if (!selfRowAdded) {
				rankItems.add(rankItem);
				selfRowAdded = true;
			}
		}
		// 朋友
		else {
			rankItems.add(rankItem);
		}
	}

	private void initViews() {
		titleLayout = (RelativeLayout) this.findViewById(R.id.relTitleLay);
		rankContainer = (LinearLayout) this.findViewById(R.id.lTodayRank);

		backButton = (ImageView) this.findViewById(R.id.imgBack);
		backButton.setOnClickListener(clickListener);

		shareButton = (ImageView) this.findViewById(R.id.imgOpe);
		shareButton.setOnClickListener(clickListener);
		shareButton.setBackgroundResource(R.drawable.bg_selector_share);

		titleView = (TextView) this.findViewById(R.id.txtTitle);

		// gpid must already be read from the intent, which onCreate does before calling initViews.
		if (gpid == 0)
			titleView.setText(R.string.WalkTodayRank);
		else
			titleView.setText(R.string.CircleTodayRank);
		// 默认为步数排行
		stepRadio = (RadioButton) this.findViewById(R.id.rb_Step);
		gpsRadio = (RadioButton) this.findViewById(R.id.rb_GPS);
		// The radio is checked before the change listener is attached, so this initial selection
		// does not start a load.
		if (rankType == 1)
			stepRadio.setChecked(true);
		else
			gpsRadio.setChecked(true);
		rankTypeGroup = (RadioGroup) this.findViewById(R.id.rdoRankType);
		rankTypeGroup
				.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(RadioGroup group, int checkedId) {
						if (checkedId == R.id.rb_Step) {
							rankType = 1;
							// Switching rank type clears the self flag so the new ranking can add
							// its own row again, then loadRank replaces the list.
							selfRowAdded = false;
						} else {
							rankType = 13;
							selfRowAdded = false;
						}
						loadRank();
					}
				});

		rankListView = (ListView) this.findViewById(R.id.lvTodayRank);

		// This list is shared with the adapter; the code mutates it in place and then calls
		// notifyDataSetChanged rather than replacing it.
		rankItems = new ArrayList<HashMap<String, String>>();
		rankAdapter = new WalkRankAdapter2(this, rankItems, clickListener);

		emptyView = (TextView) this.findViewById(R.id.txtNoFriendRank);

		rankListView.setAdapter(rankAdapter);

		rankListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Tapping the user's own row does nothing; any other row opens FriendInfoAty with
				// that row's UID.
				if (!Boolean.parseBoolean(rankItems.get(position).get("SELF"))) {
					Intent intent = new Intent();
					intent.setClass(WalkTodayRankAty.this,
							FriendInfoAty.class);
					intent.putExtra("UID", rankItems.get(position).get("UID"));
					startActivity(intent);
				}
			}
		});

		pullRefreshView = (PullToRefreshView) this
				.findViewById(R.id.TodayRankRefreshView);
		pullRefreshView.setOnFooterRefreshListener(this);
		pullRefreshView.setOnHeaderRefreshListener(this);

		rankButton = (Button) this.findViewById(R.id.btnOpe);
		rankButton.setOnClickListener(clickListener);
	}

	private void loadRank() {
		// The list is cleared before the request, so the old ranking disappears even if the new
		// request fails.
		if (!rankItems.isEmpty()) {
			rankItems.clear();
			rankAdapter.notifyDataSetChanged();
		}
		requestSeq++;
		startRowIndex = 0;
		// With no group the query asks for followed users only (bOnlyGZKH=true); for a group it
		// sends bOnlyGZKH=false plus iGPID. Both always start at row 0 and request 10 rows.
		requestRank("3124",
				gpid == 0 ? "method=3124&iTJXM="
						+ rankType
						+ "&bOnlyGZKH=true&bIncludeMe=false&bOnlyToday=true&bShowGood=true&"
						+ "startRowIndex=" + startRowIndex + "&maximumRows=10"
						: "method=3124&iTJXM=" + rankType
								+ "&bOnlyGZKH=false&bIncludeMe=false&bOnlyToday=true&bShowGood=true"
								+ "&iGPID=" + gpid + "&startRowIndex="
								+ startRowIndex + "&maximumRows=10", true);
	}

	@Override
	public void onFooterRefresh(PullToRefreshView view) {
		pullRefreshView.postDelayed(new Runnable() {
			@Override
			public void run() {
				// The next page starts after the rows already shown, e.g. 10 items give
				// startRowIndex=10. requestSeq is not bumped, so this response is accepted unless
				// a reload happens first.
				startRowIndex = rankItems.size();
				String requestParas = gpid == 0 ? "method=3124"
						+ "&iTJXM="
						+ rankType
						+ "&bOnlyGZKH=true&bIncludeMe=false&bOnlyToday=true&bShowGood=true"
						+ "&startRowIndex="
						+ startRowIndex
						+ "&maximumRows=10"
						: "method=3124&iTJXM=" + rankType
								+ "&bOnlyGZKH=false&bIncludeMe=false&bOnlyToday=true&"
								+ "bShowGood=true" + "&iGPID=" + gpid
								+ "&startRowIndex=" + startRowIndex
								+ "&maximumRows=10";
				requestRank("3124", requestParas, false);
				// The footer spinner is cleared right after submitting, without waiting for the
				// response.
				pullRefreshView.onFooterRefreshComplete();
			}
		}, 1000);
	}

	@Override
	public void onHeaderRefresh(PullToRefreshView view) {
		pullRefreshView.postDelayed(new Runnable() {
			@Override
			public void run() {
				// Resetting the flag lets the reloaded first page add the user's own row again.
				selfRowAdded = false;
				loadRank();
				pullRefreshView.onHeaderRefreshComplete();
			}
		}, 1000);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A missing GPID extra defaults to 0, which means the friends ranking rather than a group.
		gpid = getIntent().getIntExtra("GPID", 0);
		ThemeUtil.applyTheme(this);
		setContentView(R.layout.aty_walktodayrank);
		initViews();
		// Runs after initViews because loadRank uses rankItems and the adapter created there.
		loadRank();
	}
}
