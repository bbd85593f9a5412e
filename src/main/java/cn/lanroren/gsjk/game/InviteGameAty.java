/*
 * Lets the user pick friends from a paged list and invite them either to a competition or to a
 * circle, depending on how the screen was opened. onCreate reads GPID or BSID from the intent,
 * then loads friends with request 3131 ten rows at a time into friends, which the adapter shows.
 * Tapping rows toggles a check and keeps the chosen user ids in selectedIds. The invite button
 * joins them with commas and sends request 3107 for a competition or 3226 for a circle, closing
 * the screen on success. A header pull restarts paging and clears the selection; a footer pull
 * appends the next page.
 */
package cn.lanroren.gsjk.game;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.lanroren.base.net.RequestWorker;
import cn.lanroren.base.net.ResultCallback;
import cn.lanroren.base.util.StringUtils;
import cn.lanroren.base.view.dialog.LoadingDialog;
import cn.lanroren.base.view.pulltorefresh.PullToRefreshView;
import cn.lanroren.base.view.pulltorefresh.PullToRefreshView.OnFooterRefreshListener;
import cn.lanroren.base.view.pulltorefresh.PullToRefreshView.OnHeaderRefreshListener;
import cn.lanroren.gsjk.R;
import cn.lanroren.gsjk.adapter.InviteFriendAdapter;
import cn.lanroren.gsjk.base.BaseActivity;
import cn.lanroren.gsjk.friend.FriendDetail;
import cn.lanroren.gsjk.util.ThemeUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InviteGameAty extends BaseActivity implements
		OnHeaderRefreshListener, OnFooterRefreshListener {
	private Button inviteButton;
	private ImageView backButton;
	private ListView listView;
	private TextView titleView;
	private TextView emptyView;
	private PullToRefreshView refreshView;
	/**
	 * Adapter's backing list, appended to and cleared in place.
	 */
	private List<FriendDetail> friends;
	private JSONObject response = null;
	private int rowIndex = 0;// 起始条数
	/**
	 * User ids of checked rows, in tap order; they survive footer loads but are cleared by
	 * reloadFriends.
	 */
	private List<String> selectedIds;
	/**
	 * Set only when no GPID extra is present; a nonzero value selects the competition flow for
	 * both the title and the invite.
	 */
	private int battleId;// 竞赛ID
	/**
	 * Set from GPID; when nonzero it is added to the friend query as iGPID.
	 */
	private int groupId; // 或者群组
	private Intent intent;
	private InviteFriendAdapter adapter;
	/**
	 * Comma-joined form of selectedIds, built just before an invite is sent; for example, ids "12"
	 * and "34" give "12,34".
	 */
	private String selectedUids;

	public InviteGameAty() {

		friends = new ArrayList<FriendDetail>();
		selectedIds = new ArrayList<String>();
	}

	// 请求好友列表
	private void requestFriends(String requestId, String params) {
		// 加载中
		LoadingDialog.showProgressDialog(this, R.drawable.progress_circular,
				getResources().getString(R.string.Loading));
		// On success the friends are appended and the title count is rewritten from
		// friends.size(), so after two full pages it reads (20). The dialog is dismissed in every
		// outcome.
		RequestWorker.getInstance().submitRequest(requestId, this, params,
				null, true, new ResultCallback() {

					@Override
					protected void onResult(Object responseValue) {
						// 消掉Loading
						LoadingDialog.dismissDialog(InviteGameAty.this);
						if (responseValue != null) {
							response = (JSONObject) responseValue;
							try {
								// A false "Result" shows the server's Message; a missing "Result"
								// throws and shows the load error.
								if (response.getBoolean("Result")) {
									// 加入好友
									parseFriends();
									// 更新适配器
									adapter.notifyDataSetChanged();
									// 标题数量更新
									if (battleId != 0) {
										titleView
												.setText(getResources()
														.getString(
																R.string.Invite_Friends_Compete)
														+ "（"
														+ friends.size() + "）");
									} else {
										titleView
												.setText(getResources()
														.getString(
																R.string.Invite_Friends_Circle)
														+ "（"
														+ friends.size() + "）");
									}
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
						LoadingDialog.dismissDialog(InviteGameAty.this);
						showToast(msg);
					}
				});

	}

	private void initViews() {
		titleView = (TextView) findViewById(R.id.txtTitle);
		backButton = (ImageView) findViewById(R.id.imgBack);
		backButton.setOnClickListener(clickListener);
		inviteButton = (Button) findViewById(R.id.btnInvite);
		inviteButton.setOnClickListener(clickListener);
		refreshView = (PullToRefreshView) findViewById(R.id.InviteGameRV);
		refreshView.setOnFooterRefreshListener(this);
		refreshView.setOnHeaderRefreshListener(this);
		listView = (ListView) findViewById(R.id.lvInviteGame);
		emptyView = (TextView) findViewById(R.id.noData);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parentView, View view,
					int position, long id) {
				// Relies on the adapter setting an InviteFriendViewHolder as each row's tag, with
				// a checkable selected view.
				InviteFriendAdapter.InviteFriendViewHolder vh = (InviteFriendAdapter.InviteFriendViewHolder) view.getTag();
				FriendDetail detail = (FriendDetail) parentView
						.getItemAtPosition(position);
				// The check state is flipped on the view, then copied onto the FriendDetail
				// through setMale and mirrored in selectedIds: checking adds the id, and
				// unchecking removes every copy of it.
				vh.selected.toggle();
				if (vh.selected.isChecked()) {
					detail.setMale(true);
					selectedIds.add(detail.getUserId());
				} else {
					detail.setMale(false);
					for (Iterator<String> iterator = selectedIds.iterator(); iterator
							.hasNext();) {
						String string = (String) iterator.next();
						if (string.equals(detail.getUserId())) {
							iterator.remove();
						}
					}
				}
				selectedIds.toString();
			}
		});
		adapter = new InviteFriendAdapter(this, friends);
		listView.setAdapter(adapter);
		// With no friends, the noData text is shown in place of the list.
		listView.setEmptyView(emptyView);
	}

	/**
	 * Starts a fresh load: resets the selection, the joined ids and the offset and empties
	 * friends, then asks for rows 0 to 9, adding iGPID only in circle mode.
	 */
	private void reloadFriends() {
		selectedUids = "";
		if (!selectedIds.isEmpty())
			selectedIds.clear();
		rowIndex = 0;
		if (!friends.isEmpty())
			friends.clear();
		String params = "method=3131&iType=1&startRowIndex=" + rowIndex
				+ "&maximumRows=10";
		if (groupId != 0) {
			params += ("&iGPID=" + groupId);
		}
		requestFriends("3131", params);
	}

	/**
	 * Maps each element of "Value" to a FriendDetail and appends it; a missing or non-array
	 * "Value" is only printed.
	 */
	private void parseFriends() {
		try {
			JSONArray array = response.getJSONArray("Value");
			if (array != null && array.length() > 0) {

				JSONObject object = null;
				FriendDetail detail = null;
				for (int i = 0; i < array.length(); i++) {
					detail = new FriendDetail();
					object = array.getJSONObject(i);

					detail.setUserId(object.optString("UID", ""));
					detail.setNickname(object.optString("PHOTO", ""));
					// The remark is KHBZ when it is non-empty, otherwise KHNC.
					if (TextUtils.isEmpty(object.optString("KHBZ", "")))
						detail.setRemark(object.optString("KHNC", ""));
					else
						detail.setRemark(object.optString("KHBZ", ""));
					detail.setRelation(object.optInt("KHXB", 1));
					detail.setCount(object.optInt("Z_BXJL", 0));
					// QY1 and QY2 are joined with a space, so two missing values give a single
					// space.
					detail.setRegion2(object.optString("QY1", "") + " "
							+ object.optString("QY2", ""));
					friends.add(detail);
				}
			} else {
				// An empty page after earlier rows shows the all-loaded message; an empty first
				// page leaves the empty view visible.
				if (friends.size() > 0)
					showToastRes(R.string.AllLoad);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private android.view.View.OnClickListener clickListener = new android.view.View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if (v.getId() == R.id.imgBack)
				InviteGameAty.this.finish();
			else if (v.getId() == R.id.btnInvite) {
				// Pressing invite with nothing checked only shows a prompt.
				if (selectedIds.isEmpty()) {
					showToast("请选择好友！");
				} else {
					selectedUids = StringUtils.join(selectedIds, ",");
					// With neither extra in the intent both ids stay 0, so the circle request is
					// sent with iGPID=0.
					if (battleId != 0) {
						submitCompetitionInvite();
					} else {
						submitCircleInvite();
					}
				}

			}
		}
	};

	// 竞赛邀请
	private void submitCompetitionInvite() {
		LoadingDialog.showProgressDialog(this, R.drawable.progress_circular, "处理中...");
		// Sends the competition id, with the comma-separated user ids as asUIDLIST.
		String params = "method=3107&iBSID=" + battleId + "&asUIDLIST="
				+ selectedUids;
		RequestWorker.getInstance().submitRequest("3107", this, params, null,
				true, new ResultCallback() {

					@Override
					protected void onResult(Object responseValue) {
						LoadingDialog.dismissDialog(InviteGameAty.this);
						if (responseValue != null) {
							JSONObject response = (JSONObject) responseValue;

							try {
								// Success shows a toast and closes the screen; a false or missing
								// Result shows the send error and keeps the selection, so the user
								// can press invite again.
								if (response != null
										&& response.getBoolean("Result")) {
									showToastRes(R.string.Send_Success);
									// 返回
									finish();
								} else {
									showToastRes(R.string.Send_Error);
								}
							} catch (JSONException e) {
								showToastRes(R.string.Send_Error);
							}
						}
					}

					@Override
					protected void onError(String msg) {
						LoadingDialog.dismissDialog(InviteGameAty.this);
						showToast(msg);
					}
				});
	}

	// 圈子邀请
	private void submitCircleInvite() {
		LoadingDialog.showProgressDialog(this, R.drawable.progress_circular, "处理中...");
		// Same flow as the competition invite, but posts the circle id and the user ids as asUID
		// under request 3226.
		String params = "method=3226&iGPID=" + groupId + "&asUID="
				+ selectedUids;
		RequestWorker.getInstance().submitRequest("3226", this, params, null,
				true, new ResultCallback() {

					@Override
					protected void onResult(Object responseValue) {
						LoadingDialog.dismissDialog(InviteGameAty.this);
						if (responseValue != null) {
							JSONObject response = (JSONObject) responseValue;

							try {
								if (response != null
										&& response.getBoolean("Result")) {
									showToastRes(R.string.Send_Success);
									// 返回
									finish();
								} else {
									showToastRes(R.string.Send_Error);
								}
							} catch (JSONException e) {
								showToastRes(R.string.Send_Error);
							}
						}
					}

					@Override
					protected void onError(String msg) {
						LoadingDialog.dismissDialog(InviteGameAty.this);
						showToast(msg);
					}
				});
	}

	@Override
	public void onFooterRefresh(PullToRefreshView view) {
		// After one second, requests the page starting at the number of friends already loaded,
		// keeping the current selection and group filter; the footer is marked complete as soon as
		// the request is sent.
		refreshView.postDelayed(new Runnable() {

			@Override
			public void run() {
				// 起始条数为已加载数量
				rowIndex = friends.size();
				String params = "method=3131&iType=1&startRowIndex=" + rowIndex
						+ "&maximumRows=10";
				if (groupId != 0) {
					params += ("&iGPID=" + groupId);
				}
				requestFriends("3131", params);
				refreshView.onFooterRefreshComplete();
			}
		}, 1000);

	}

	@Override
	public void onHeaderRefresh(PullToRefreshView view) {
		// After one second, reloads from row 0, which also drops every checked friend.
		refreshView.postDelayed(new Runnable() {

			@Override
			public void run() {
				reloadFriends();
				refreshView.onHeaderRefreshComplete();
			}
		}, 1000);

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ThemeUtil.applyTheme(InviteGameAty.this);
		setContentView(R.layout.aty_invitegame);
		initViews();
		intent = getIntent();
		// 是否由圈子进入
		if (intent.hasExtra("GPID")) {
			groupId = intent.getIntExtra("GPID", 0);
			titleView.setText(getResources().getString(
					R.string.Invite_Friends_Circle)
					+ "（0）");
		} else {
			battleId = intent.getIntExtra("BSID", 0);
			titleView.setText(getResources().getString(
					R.string.Invite_Friends_Compete)
					+ "（0）");
		}
		// Runs after groupId or battleId is set, because reloadFriends reads groupId for the
		// query.
		reloadFriends();
	}

}
