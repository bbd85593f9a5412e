/*
 * Shows one health-circle group's topic feed. onCreate reads the group as JSON from the "ClubItem"
 * intent extra, fills a list header with its icon, description and buttons, then pages topics from
 * the server into the shared topics list, which HealthTopicAdapter renders. parseTopic flattens
 * each server row into a map, and the adapter, the click listener and the like, reply and delete
 * handlers all read and edit those maps in place, followed by notifyDataSetChanged. goodUsers
 * keeps the liker names per topic so the joined GOOD_LIST text can be rebuilt after a local like
 * or unlike. The adapter must be set before loadTopics runs, because the next page offset is the
 * adapter's current count.
 */
package cn.lanroren.gsjk.comm;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.lanroren.base.net.RequestWorker;
import cn.lanroren.base.net.ResultCallback;
import cn.lanroren.base.util.DateUtils;
import cn.lanroren.base.util.ImageUtil;
import cn.lanroren.base.util.StringUtils;
import cn.lanroren.base.view.dialog.ConfirmDialog;
import cn.lanroren.base.view.dialog.LoadingDialog;
import cn.lanroren.base.view.face.EmojiManager;
import cn.lanroren.base.view.pulltorefresh.PullToRefreshView;
import cn.lanroren.gsjk.R;
import cn.lanroren.gsjk.adapter.HealthTopicAdapter;
import cn.lanroren.gsjk.base.BaseActivity;
import cn.lanroren.gsjk.base.Constants;
import cn.lanroren.gsjk.data.DataAccess;
import cn.lanroren.gsjk.util.ThemeUtil;
import cn.lanroren.gsjk.walk.WalkTodayRankAty;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 健康圈主题列表
 */
public class HealthTopicAty extends BaseActivity implements
		PullToRefreshView.OnFooterRefreshListener,
		PullToRefreshView.OnHeaderRefreshListener {
	/**
	 * Taken from the group's "SELF" flag in onCreate; it chooses the member button label, is
	 * passed to the adapter and is forwarded as "bAdmin" to HealthCircleAty.
	 */
	private boolean adminFlag = false;
	// 分页大小
	private final int pageSize = 10;
	/**
	 * Group id ("GPID") from the club JSON; it is sent with every topic page request, forwarded to
	 * the member, rank and new-topic screens, and passed to DataAccess.deleteRecord on pause and
	 * resume.
	 */
	private int groupId;
	/**
	 * When false, onResume calls DataAccess.deleteRecord; opening NewTopicAty resets it to false,
	 * and setSkipRecord lets other code turn that call off.
	 */
	private Boolean skipRecord = false;

	private TextView descView;
	private TextView memberView;
	private TextView groupRankView;
	private ImageView backView;
	private ImageView addView;
	private TextView titleView;
	private ImageView logoView = null;
	private PullToRefreshView refreshView;
	private ListView topicListView = null;
	private View headerView;
	private TextView topicIdView = null;
	private RelativeLayout topicLayout = null;
	private LinearLayout inputLayout = null;
	private EditText inputEdit;
	private Button sendButton;

	/**
	 * One map per topic, in server order, keyed as written by parseTopic; the adapter shares this
	 * list, so every change here needs notifyDataSetChanged.
	 */
	private List<HashMap<String, Object>> topics = new ArrayList<HashMap<String, Object>>();
	/**
	 * Liker nicknames keyed by the topic id as a string; an entry is added when a topic gets a
	 * liker name and dropped when its like count falls to 0.
	 */
	private HashMap<String, List<String>> goodUsers = new HashMap<String, List<String>>();
	private String clubItemJson;
	private int groupFlag;

	private final int startIndex = 0;
	private HealthTopicAdapter topicAdapter;

	ImageLoader imageLoader = ImageLoader.getInstance();
	DisplayImageOptions displayOptions;

	/**
	 * Shared by the header buttons and the adapter's rows; the branch is chosen by view id, and
	 * row views carry their topic or reply id in the tag.
	 */
	OnClickListener itemClickListener = new OnClickListener() {
		public void onClick(final View view) {
			if (view.getId() == R.id.txtOpeZT) {
				TextView textView = (TextView) view;
				// The same view acts as report or delete: when its label is 举报 it opens
				// ComplainAty with the group and topic ids, otherwise it asks for confirmation
				// before deleting the topic.
				if (textView.getText().equals("举报")) {
					Intent intent = new Intent();
					intent.setClass(HealthTopicAty.this, ComplainAty.class);
					intent.putExtra("JLBID", groupId);
					intent.putExtra("ZTID", textView.getTag().toString());
					startActivity(intent);
					return;
				} else {
					LoadingDialog
							.showConfirmDialog(HealthTopicAty.this,
									R.drawable.ic_launcher,
									getResources().getString(
											R.string.app_name),
									getResources().getString(
											R.string.Delete_Confirm), false,
									true, true,
									new ConfirmDialog.ConfirmListener() {
										public void onConfirm() {
											RequestWorker
													.getInstance()
													.submitRequest(
															"3233",
															HealthTopicAty.this,
															"method=3233&iGTID="
																	+ view.getTag()
																			.toString(),
															null,
															true,
															new ResultCallback() {
																protected void onResult(
																		Object json) {
																	try {
																		JSONObject jsonResult = (JSONObject) json;
																		if (jsonResult
																				.getBoolean("Result")) {
																			// The list is changed only once the server returns
																			// Result true, so a failed delete leaves the row in
																			// place.
																			removeTopic(view
																					.getTag()
																					.toString());
																			topicAdapter
																					.notifyDataSetChanged();
																		}
																	} catch (JSONException e) {
																		e.printStackTrace();
																	}
																}
															});
										}

										@Override
										public void onCancel() {
										}
									});
				}
			} else if (view.getId() == R.id.txtMember) {
				Intent intent = new Intent(HealthTopicAty.this,
						HealthCircleAty.class);
				intent.putExtra("bAdmin", adminFlag);
				intent.putExtra("GPID", groupId);
				intent.putExtra("FLAG", groupFlag);
				startActivity(intent);
			} else if (view.getId() == R.id.txtGroupRank) {
				Intent intent = new Intent(HealthTopicAty.this,
						WalkTodayRankAty.class);
				intent.putExtra("GPID", groupId);
				startActivity(intent);
			} else if (view.getId() == R.id.lineGood) {
				// The tag holds the topic id as text; parseInt turns it into the int that
				// toggleLike compares against each GTID.
				toggleLike(Integer.parseInt(view.getTag().toString()));
			} else if (view.getId() == R.id.txtTOP) {
				// Pinning and unpinning share request 3237 and differ only in the bTOP value.
				setTopTopic("method=3237&bTOP=true&iGTID="
						+ view.getTag().toString());
			} else if (view.getId() == R.id.txtTOPBZ) {
				setTopTopic("method=3237&bTOP=false&iGTID="
						+ view.getTag().toString());
			} else {
				// Any view id not matched above is treated as a reply delete, with the reply id
				// (GRID) in its tag.
				LoadingDialog
						.showConfirmDialog(HealthTopicAty.this,
								R.drawable.ic_launcher,
								getResources().getString(R.string.app_name),
								getResources().getString(
										R.string.Delete_Confirm), false, true,
								true, new ConfirmDialog.ConfirmListener() {
									public void onConfirm() {
										RequestWorker
												.getInstance()
												.submitRequest(
														"3236",
														HealthTopicAty.this,
														"method=3236&iGRID="
																+ view.getTag()
																		.toString(),
														null, true,
														new ResultCallback() {
															protected void onResult(
																	Object json) {
																try {
																	JSONObject jsonResult = (JSONObject) json;
																	if (jsonResult
																			.getBoolean("Result")) {
																		removeReply(view
																				.getTag()
																				.toString());
																		topicAdapter
																				.notifyDataSetChanged();
																	}
																} catch (JSONException e) {
																	e.printStackTrace();
																}
															}
														});
									}

									@Override
									public void onCancel() {
									}
								});
			}

		}

	};

	/**
	 * 点赞/取消赞
	 */
	private void toggleLike(final int topicId) {
		// Sends one request per tap; the server's Value says whether the topic is now liked, and
		// the local count, flag and liker text are adjusted to match without reloading the feed.
		RequestWorker.getInstance().submitRequest("3234", this,
				"method=3234&iGTID=" + topicId, null,
				true, new ResultCallback() {
					protected void onResult(Object json) {
						if (json != null) {
							JSONObject jsonResult = (JSONObject) json;
							try {
								if (jsonResult != null
										&& jsonResult.getBoolean("Result")) {
									for (HashMap<String, Object> topicMap : topics) {
										int topicGTID = Integer
												.parseInt(topicMap.get("GTID")
														.toString());
										if (topicGTID == topicId) {
											// Like path: a GOOD_COUNT of 0 creates a new liker
											// list holding only the own nickname and sets the
											// count to 1; a GOOD_COUNT of 3 becomes 4, and the
											// nickname is appended before GOOD_LIST is rejoined.
											if (jsonResult.getBoolean("Value")) // 点赞
											{
												if (Integer
														.parseInt(topicMap.get(
																"GOOD_COUNT")
																.toString()) == 0) {
													// A fresh list is stored because a topic with no
													// likers has no goodUsers entry.
													List<String> users = new ArrayList<String>();
													users.add(getPrefs()
															.getString(
																	"nickname",
																	""));
													goodUsers
															.put(String
																	.valueOf(topicId),
																	users);
													topicMap.put(
															"GOOD_LIST",
															getPrefs()
																	.getString(
																			"nickname",
																			""));
													topicMap.put("GOOD_COUNT",
															1);
												} else {
													topicMap.put(
															"GOOD_COUNT",
															Integer.parseInt(topicMap
																	.get("GOOD_COUNT")
																	.toString()) + 1);
													List<String> users = goodUsers
															.get(String
																	.valueOf(topicId));
													users.add(getPrefs()
															.getString(
																	"nickname",
																	""));
													topicMap.put("GOOD_LIST",
															StringUtils
																	.join(
																			users,
																			"，"));
												}

												topicMap.put("GOOD_FLAG", true);
											} else // 取消点赞
											{
												// Unlike path: a GOOD_COUNT of 1 becomes 0,
												// GOOD_LIST is emptied and the goodUsers entry is
												// dropped; going from 4 to 3 removes the own
												// nickname and rejoins the rest.
												int count = Integer
														.parseInt(topicMap.get(
																"GOOD_COUNT")
																.toString()) - 1;
												topicMap.put("GOOD_COUNT",
														count);
												List<String> users = goodUsers
														.get(String
																.valueOf(topicId));
												users.remove(getPrefs()
														.getString("nickname",
																""));
												if (count == 0)
												{
													topicMap.put("GOOD_LIST", "");
													goodUsers.remove(String
															.valueOf(topicId));
												}
												else
													topicMap.put("GOOD_LIST",
															StringUtils
																	.join(
																			users,
																			"，"));
												topicMap.put("GOOD_FLAG",
														false);
											}
											break;
										}
									}

									topicAdapter.notifyDataSetChanged();
								}
							} catch (JSONException e2) {
							}
						}
					}
				});
	}

	/**
	 * 置顶
	 */
	private void setTopTopic(String params) {
		RequestWorker.getInstance().submitRequest("3237", this,
				params, null, true, new ResultCallback() {
					protected void onResult(Object json) {
						JSONObject jsonResult = (JSONObject) json;
						try {
							if (jsonResult != null && jsonResult.getBoolean("Result")) {
								// Pinning changes the order of the whole feed, so the list is
								// cleared and reloaded from row 0 instead of moving a single row.
								topics.clear();
								topicAdapter.notifyDataSetChanged();
								loadTopics(false);
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				});
	}

	/**
	 * 删除主题
	 */
	private Boolean removeTopic(String id) {
		Boolean result = false;
		if (topics.size() > 0) {
			// Matches on the GTID string, the same text that was put into the view tags.
			for (HashMap<String, Object> topic : topics) {
				if (topic.get("GTID").toString().equals(id)) {
					// Removing from the list while iterating it works only because the loop breaks
					// right after; continuing would make the iterator throw.
					result = topics.remove(topic);
					break;
				}
			}
		}

		return result;
	}

	/**
	 * 删除回复
	 */
	private Boolean removeReply(String id) {
		Boolean result = false;
		if (topics.size() > 0) {
			for (HashMap<String, Object> topic : topics) {
				// Stops the outer scan once a reply was removed from an earlier topic, since the
				// reply id is searched for across all topics.
				if (result) {
					break;
				}
				if (topic.containsKey("HFLIST")) {
					List<HashMap<String, String>> replies = (List<HashMap<String, String>>) topic
							.get("HFLIST");
					for (HashMap<String, String> reply : replies) {
						if (reply.get("GRID").toString().equals(id)) {
							// The reply is removed from the topic map's own list, so the adapter
							// sees the change; the inner break keeps the iterator from failing
							// after the removal.
							replies.remove(reply);
							result = true;
							break;
						}
					}
				}
			}
		}
		return result;
	}

	/**
	 * Scratch arrays for the page being parsed; parseTopic reads topicArray, so it is only valid
	 * after loadTopics has set it.
	 */
	private JSONArray topicArray;
	private JSONArray replyArray;
	private JSONArray goodArray;

	/**
	 * 解析主题
	 */
	private void parseTopic(int index) {
		// GTID, TOP, UID, IMAGE_LIST and REPLY_LIST are read with get calls, so a row lacking any
		// of them throws. The catch below logs it, and the row is skipped because topics.add is
		// the last step. The other fields fall back to defaults.
		try {
			// 解析主题数组
			HashMap<String, Object> topicMap = new HashMap<String, Object>();
			// 主题ID
			topicMap.put("GTID",
					topicArray.getJSONObject(index).getString("GTID"));
			// 是否置顶
			topicMap.put("TOP",
					topicArray.getJSONObject(index).getString("TOP"));
			// 主题
			topicMap.put("ZTNR",
					topicArray.getJSONObject(index).optString("ZTNR", ""));
			// 用户ID
			topicMap.put("UID",
					topicArray.getJSONObject(index).getString("UID"));
			// 用户昵称
			topicMap.put("KHNC",
					topicArray.getJSONObject(index).optString("KHNC", ""));
			// 用户头像
			topicMap.put("PHOTO",
					topicArray.getJSONObject(index).optString("PHOTO", ""));
			// 发表时间
			topicMap.put("FTSJ",
					topicArray.getJSONObject(index).optString("FTSJ", ""));
			// 是否自己
			topicMap.put("SELF",
					topicArray.getJSONObject(index).optBoolean("SELF", false));
			// 回复数
			topicMap.put("REPLY_COUNT", topicArray.getJSONObject(index)
					.optInt("REPLY_COUNT", 0));
			// 点赞数
			topicMap.put("GOOD_COUNT", topicArray.getJSONObject(index).optInt(
					"GOOD_COUNT", 0));
			// 是否点赞
			topicMap.put("GOOD_FLAG", topicArray.getJSONObject(index)
					.optBoolean("GOOD_FLAG", false));

			// 赞列表
			goodArray = topicArray.getJSONObject(index).optJSONArray(
					"GOOD_LIST");
			// An empty or missing like list leaves GOOD_LIST as an empty string and adds no
			// goodUsers entry, which matches what toggleLike expects.
			if (goodArray != null && goodArray.length() > 0) {
				List<String> users = new ArrayList<String>();
				for (int j = 0; j < goodArray.length(); j++) {
					users.add(goodArray.getString(j));
				}
				// Keyed by the GTID text, the same key toggleLike builds with
				// String.valueOf(topicId).
				goodUsers.put(
						topicArray.getJSONObject(index).getString("GTID"),
						users);

				// Names are joined with a full-width comma, the same separator toggleLike uses
				// when it rebuilds the text.
				topicMap.put("GOOD_LIST", StringUtils.join(users, "，"));
			} else {
				topicMap.put("GOOD_LIST", "");
			}

			// 图片列表
			JSONArray imgArray = topicArray.getJSONObject(index).getJSONArray(
					"IMAGE_LIST");
			// TPLIST is present only when the topic has images, so readers must not assume the key
			// exists.
			if (imgArray != null && imgArray.length() > 0) {
				List<String> tplist = new ArrayList<String>();
				for (int j = 0; j < imgArray.length(); j++) {
					tplist.add(imgArray.getString(j));
				}
				topicMap.put("TPLIST", tplist);
			}

			// 回复列表
			replyArray = topicArray.getJSONObject(index).getJSONArray(
					"REPLY_LIST");
			if (replyArray != null && replyArray.length() > 0) {
				List<HashMap<String, String>> replies = new ArrayList<HashMap<String, String>>();
				for (int k = 0; k < replyArray.length(); k++) {
					HashMap<String, String> replyMap = new HashMap<String, String>();
					replyMap.put("GRID", replyArray.getJSONObject(k).getString(
							"GRID"));
					replyMap.put("KHNC", replyArray.getJSONObject(k).optString(
							"KHNC", ""));
					replyMap.put("HFNR", replyArray.getJSONObject(k).optString(
							"HFNR", ""));
					replyMap.put("SELF", replyArray.getJSONObject(k).optString(
							"SELF", "false"));
					replies.add(replyMap);
				}
				// HFLIST is likewise absent for topics without replies; removeReply and sendReply
				// check containsKey first.
				topicMap.put("HFLIST", replies);
			}

			topics.add(topicMap);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 加载主题
	 */
	private void loadTopics(boolean isLoadingVisible) {
		// 显示loading
		if (isLoadingVisible)
			LoadingDialog.showProgressDialog(HealthTopicAty.this,
					R.drawable.progress_circular,
					getResources().getString(R.string.Loading));
		// The offset is the number of rows already shown. For example, after two full pages it is
		// 20, and the request asks for rows from 20 with maximumRows 10. A refresh must clear
		// topics first so the offset drops to 0.
		int count = topicAdapter.getCount();
		RequestWorker.getInstance().submitRequest("3231", this,
				"method=3231&iGPID=" + groupId
						+ "&startRowIndex=" + count + "&maximumRows="
						+ pageSize, null, true, new ResultCallback() {
					protected void onResult(Object json) {
						// 关闭载入
						if (json != null) {
							// The dialog is dismissed before parsing and again afterwards, so it
							// is closed on every path, whether or not it was shown.
							LoadingDialog.dismissDialog(HealthTopicAty.this);
							JSONObject jsonResult = (JSONObject) json;
							
							try {
								if (jsonResult != null
										&& jsonResult.getBoolean("Result")) {

									topicArray = jsonResult
											.getJSONArray("Value");
									if (topicArray != null
											&& topicArray.length() > 0) {
										for (int i = 0; i < topicArray.length(); i++) {
											parseTopic(i);
										}
									} else {
										// An empty page means nothing more is left to load, so it
										// is reported with a toast instead of an error.
										showToastRes(R.string.AllLoad);
									}

									topicAdapter.notifyDataSetChanged();
								} else {
									if (jsonResult != null) {
										showToast(getResources().getString(
												R.string.Load_Error)
												+ ":"
												+ jsonResult
														.optString("Message"));
									} else {
										showToast(getResources().getString(
												R.string.Load_Error));
									}
								}
							} catch (JSONException e) {
								showToastRes(R.string.Load_Error);
							}
							// 关闭载入
							LoadingDialog.dismissDialog(HealthTopicAty.this);
						} else {
							// 关闭载入
							LoadingDialog.dismissDialog(HealthTopicAty.this);
							showToastRes(R.string.Load_Error);
						}
					}
				});
	}

	/**
	 * 发送回复
	 */
	private void sendReply() {
		// The emoji-code conversion is sent to the server, and the same text is passed through
		// formatContent for the local reply row.
		final String inputContent = EmojiManager.getInstance()
				.replaceEmojiCodes(this, inputEdit.getText().toString());
		// The target topic id is taken from the text of topicIdView, the view handed to the
		// adapter together with the input layout.
		final int topicId = Integer.parseInt(topicIdView.getText().toString());
		// The reply goes through requestCached rather than submitRequest. The text is URI-encoded
		// so characters such as & or = cannot break the parameter string.
		RequestWorker.getInstance().requestCached("3235", this,
				"method=3235&iGTID=" + topicId
						+ "&sHFNR=" + Uri.encode(inputContent), true, new ResultCallback() {
					protected void onResult(Object json) {
						// Re-enabled on every result and in onError, undoing the disable done in
						// the send button's click handler.
						sendButton.setEnabled(true);
						try {
							JSONObject jsonResult = (JSONObject) json;
							if (jsonResult != null && jsonResult.getBoolean("Result")) {
								inputLayout.setVisibility(View.GONE);
								// The new reply is appended locally with the id the server returns
								// in Value, so the feed does not need reloading.
								for (HashMap<String, Object> topicMap : topics) {
									int topicGTID = Integer
											.parseInt(topicMap.get("GTID")
													.toString());
									if (topicGTID == topicId) {
										List<HashMap<String, String>> replies;
										if (topicMap.containsKey("HFLIST")) {
											replies = (List<HashMap<String, String>>) topicMap
													.get("HFLIST");
										} else {
											// Topics without replies have no HFLIST yet, so a new
											// list is created here and stored below.
											replies = new ArrayList<HashMap<String, String>>();
										}
										HashMap replyMap = new HashMap();
										replyMap.put("GRID",
												jsonResult.getString("Value"));
										replyMap.put(
												"KHNC",
												getPrefs().getString(
														"nickname", ""));
										replyMap.put("HFNR", ImageUtil
												.formatContent(HealthTopicAty.this,
														inputContent));
										replyMap.put("SELF", "true");
										replies.add(replyMap);
										// Stored again even when the list already existed; this
										// also covers the newly created list.
										topicMap.put("HFLIST", replies);
										break;
									}
								}

								topicAdapter.notifyDataSetChanged();
								inputEdit.setText("");
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}

					protected void onError(String msg) {
						sendButton.setEnabled(true);
					}
				});
	}

	private void initHeaderView() {
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflated without a parent; onCreate adds it to the list before the adapter is set.
		headerView = inflater.inflate(R.layout.header_healthtopic, null);

		descView = (TextView) headerView.findViewById(R.id.txtCircleJJ);
		memberView = (TextView) headerView.findViewById(R.id.txtMember);
		memberView.setOnClickListener(itemClickListener);

		groupRankView = (TextView) headerView.findViewById(R.id.txtGroupRank);
		groupRankView.setOnClickListener(itemClickListener);

		logoView = (ImageView) headerView.findViewById(R.id.imglogo);
	}

	/**
	 * 上拉加载更多
	 */
	@Override
	public void onFooterRefresh(PullToRefreshView view) {
		// The load runs 500 ms after the pull; onFooterRefreshComplete is called as soon as
		// loadTopics returns, not from the response callback.
		refreshView.postDelayed(new Runnable() {
			@Override
			public void run() {
				loadTopics(false);
				refreshView.onFooterRefreshComplete();
			}
		}, 500);
	}

	/**
	 * 下拉刷新
	 */
	@Override
	public void onHeaderRefresh(PullToRefreshView view) {
		refreshView.postDelayed(new Runnable() {
			@Override
			public void run() {
				// Clearing first makes the adapter count 0, so loadTopics asks for the first page.
				topics.clear();
				topicAdapter.notifyDataSetChanged();
				loadTopics(true);
				refreshView.onHeaderRefreshComplete();
			}
		}, 500);
	}

	/***
	 * 设置是否跳过记录
	 */
	public void setSkipRecord(boolean value) {
		skipRecord = value;
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case 0:
			if (data != null) {
				// Request code 0 is the NewTopicAty launch; only an IsRefresh extra of 1 reloads
				// the feed from the start, and any other result keeps the current list.
				if (data.getExtras().getInt("IsRefresh", 0) == 1) {
					topics.clear();
					topicAdapter.notifyDataSetChanged();
					loadTopics(true);
				}
			}
			break;
		default:
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ThemeUtil.applyTheme(this);
		setContentView(R.layout.aty_healthtopic);

		initHeaderView();
		displayOptions = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.image_loading)
				.showImageForEmptyUri(R.drawable.image_error)
				.showImageOnFail(R.drawable.comm_logo).cacheInMemory(true)
				.cacheOnDisk(true).build();

		topicIdView = (TextView) findViewById(R.id.txtGTID);
		topicLayout = (RelativeLayout) findViewById(R.id.relViewTopic);
		inputLayout = (LinearLayout) findViewById(R.id.lineinput);

		// Everything that depends on the club JSON sits inside the try; if the JSON cannot be
		// parsed, the error is logged and the code after the catch still runs.
		clubItemJson = getIntent().getStringExtra("ClubItem");
		JSONObject jsonClubItem;
		try {
			jsonClubItem = new JSONObject(clubItemJson);
			groupId = jsonClubItem.optInt("GPID");

			backView = (ImageView) findViewById(R.id.imgBack);
			backView.setOnClickListener(new OnClickListener() {
				public void onClick(final View view) {
					finish();
				}
			});

			titleView = (TextView) findViewById(R.id.txtTitle);
			titleView.setText(jsonClubItem.optString("GNAME"));

			addView = (ImageView) findViewById(R.id.imgOpe);
			addView.setBackgroundResource(R.drawable.button_selector_addtopic);
			addView.setOnClickListener(new OnClickListener() {
				public void onClick(final View view) {
					Intent intent = new Intent(HealthTopicAty.this,
							NewTopicAty.class);
					intent.putExtra("GPID", groupId);
					// Resets skipRecord so that the next onResume, on return from the new-topic
					// screen, calls deleteRecord.
					skipRecord = false;
					startActivityForResult(intent, 0);
				}
			});

			refreshView = (PullToRefreshView) findViewById(R.id.refreshView);
			refreshView.setOnHeaderRefreshListener(this);
			refreshView.setOnFooterRefreshListener(this);

			topicListView = (ListView) findViewById(R.id.lvTopic);

			if (!TextUtils.isEmpty(jsonClubItem.optString("ICON"))) {
				imageLoader.displayImage(Constants.mediaUrl + "?id="
						+ jsonClubItem.optString("ICON") + "&type=image",
						logoView, displayOptions);
			}
			descView.setText(jsonClubItem.optString("GDESC"));

			adminFlag = jsonClubItem.optBoolean("SELF");
			if (adminFlag)
				memberView.setText(R.string.Circle_Manage);
			else
				memberView.setText(R.string.Circle_Detail);

			// Any non-zero FLAG hides the group rank button; the value is also passed on to
			// HealthCircleAty.
			groupFlag = jsonClubItem.optInt("FLAG");
			if (groupFlag != 0) {
				groupRankView.setVisibility(View.GONE);
			}

		} catch (JSONException e1) {
			e1.printStackTrace();
		}

		topicListView.addHeaderView(headerView);
		// The adapter receives the shared topics list, the reply input views and the click
		// listener, so row actions come back to itemClickListener.
		topicAdapter = new HealthTopicAdapter(HealthTopicAty.this, topics,
				topicLayout, inputLayout, topicIdView, adminFlag,
				itemClickListener);
		topicListView.setAdapter(topicAdapter);

		// Called after setAdapter because loadTopics reads the adapter's count for its offset.
		loadTopics(true);

		// 回复
		sendButton = (Button) findViewById(R.id.btn_send);
		sendButton.setOnClickListener(new OnClickListener() {
			public void onClick(final View view) {
				// Disabled until the reply request returns.
				sendButton.setEnabled(false);
				sendReply();
			}

		});

		inputEdit = (EditText) findViewById(R.id.et_sendmessage);
		inputEdit.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				String content = inputEdit.getText().toString();
				// The emoji conversion runs only once the raw text passes 45 characters. If the
				// converted text then exceeds 2000 characters, the text is cut back to the first
				// start characters, dropping the just-typed input and anything after it, and the
				// cursor moves to the end.
				if (content.length() > 45) {
					if (EmojiManager.getInstance().replaceEmojiCodes(
							HealthTopicAty.this,
							inputEdit.getText().toString()).length() > 2000) {
						content = content
								.substring(0, start);
						inputEdit.setText(content);
						inputEdit.setSelection(content.length());
					}
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back first closes an open reply box and finishes the screen only when the box is already
		// hidden.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (inputLayout.getVisibility() == View.VISIBLE) {
				inputLayout.setVisibility(View.GONE);
			} else {
				finish();
			}
		} else if (keyCode == KeyEvent.KEYCODE_MENU) {
			openOptionsMenu();
		}
		// Returns true for every key, so no key event is passed on to the default handling.
		return true;
	}

	@Override
	protected void onPause() {
		// Called on every pause with the group id and the current time formatted as yyyy-MM-dd
		// HH:mm:ss; onResume makes the same call unless skipRecord is set.
		DataAccess
				.deleteRecord(
						HealthTopicAty.this,
						groupId,
						DateUtils.formatDate(Calendar.getInstance().getTime(),
								"yyyy-MM-dd HH:mm:ss"));
		super.onPause();
	}

	@Override
	protected void onResume() {
		if (skipRecord == false) {
			DataAccess
					.deleteRecord(
							HealthTopicAty.this,
							groupId,
							DateUtils.formatDate(Calendar.getInstance()
									.getTime(), "yyyy-MM-dd HH:mm:ss"));
		}
		super.onResume();
	}

}
