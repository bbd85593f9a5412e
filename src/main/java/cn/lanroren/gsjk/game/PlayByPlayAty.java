/*
 * Shows one competition's details screen. onCreate reads the BSID extra into gameId, builds the
 * views, then loadGameInfo requests method 3105. On success the response is kept in gameJson, and
 * bindGameInfo fills the texts, buttons, award grid and QR code. loadPlayers then fills the shared
 * players list, which a new GameParticipantAdapter receives. One click listener handles
 * navigation, sharing, joining, exiting and the section toggle; join and exit send their own
 * requests and, on success, set an IsRefresh result and close. Edits come back through
 * onActivityResult with request code 1.
 */
package cn.lanroren.gsjk.game;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import cn.lanroren.a.share.SharePopup;
import cn.lanroren.base.net.RequestWorker;
import cn.lanroren.base.net.ResultCallback;
import cn.lanroren.base.qrcode.encode.QRCodeEncoder;
import cn.lanroren.base.util.ImageUtil;
import cn.lanroren.base.util.UrlHelper;
import cn.lanroren.base.view.dialog.ConfirmDialog;
import cn.lanroren.base.view.dialog.LoadingDialog;
import cn.lanroren.gsjk.R;
import cn.lanroren.gsjk.adapter.AwardPicAdapter;
import cn.lanroren.gsjk.adapter.GameParticipantAdapter;
import cn.lanroren.gsjk.base.BaseActivity;
import cn.lanroren.gsjk.base.Constants;
import cn.lanroren.gsjk.friend.FriendInfoAty;
import cn.lanroren.gsjk.sys.MainAty;
import cn.lanroren.gsjk.util.ThemeUtil;
import cn.lanroren.gsjk.web.WebViewAty;

import com.google.zxing.WriterException;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 比赛详情界面
 */
@SuppressLint("SimpleDateFormat")
public class PlayByPlayAty extends BaseActivity
{
	/**
	 * Replaced by a new popup on every share click.
	 */
	private SharePopup sharePopup;
	/** 比赛ID */
    private int gameId = 0;
	/** 比赛详情 */
	private JSONObject gameJson = null;
	/** 参赛人员数组 */
	private List<AwardItem> players = new ArrayList<AwardItem>();
	/** 参赛人员列表适配器 */
	private GameParticipantAdapter adapter;
	/** 视图控件 */
	private TextView titleText, timeText, bonusText, peopleNumText, modelText, introText, stateText, gameCommentText, projectText;
	/** 视图控件 */
	private ImageView backImage, shareImage, editImage, qrCodeImage, toggleImage;
	/** 视图控件 */
	private Button joinButton, exitButton, moreButton, inviteButton, commentButton;
	/** 视图控件 */
	private ListView cszList;
	/** 日期格式 */
	private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");

	/** 总积分HTML */
	private String scoreHtml;
	/** 参赛人数HTML */
	private String peopleHtml;
	/** 人数限制HTML */
	private String limitHtml;
	/** 视图控件 */
	private ScrollView scrollView;
	/** 视图控件 */
	private LinearLayout infoLayout, cszLayout, addPartLayout, awardLayout, toggleLayout;
	/** 视图控件 */
	private RelativeLayout menuLayout;

	/** 参赛积分 */
	private int joinScore = 0;
	/** 比赛项目 */
	private int gameType = 1;
	/** 比赛状态 */
	private int gameStatus = 1;
	/** 抽奖活动ID */
	private int lotteryId;
	private final int defaultMode = 1;
	/** 基本意图对象 */
	private Intent intent;
	/** 视图控件 */
	private GridView awardGrid;
	/* 奖品类型 */
	private int awardType = 0;
	/**
	 * 视图单击事件处理
	 */
	private View.OnClickListener clickListener = new View.OnClickListener()
	{
		// Dispatches on the clicked view's id. The same listener is also handed to the participant
		// adapter in loadGameInfo.
		@Override
		public void onClick(View v)
		{
			if (v.getId() == R.id.imgBack)
			{
				// 返回
				PlayByPlayAty.this.finish();
			}
			else if (v.getId() == R.id.btnMore)
			{
				// 查看更多参赛人
				intent = new Intent(PlayByPlayAty.this, CSZAty.class);
				// gameStatus, gameType, awardType and lotteryId hold the values set by the last
				// bindGameInfo call; before the load finishes, their field defaults are sent
				// instead.
				intent.putExtra("BSID", gameId);
				intent.putExtra("BSXM", gameType);
				intent.putExtra("BSZT", gameStatus);
				intent.putExtra("AWardType", awardType);
				intent.putExtra("CJID", lotteryId);
				startActivity(intent);
			}
			else if (v.getId() == R.id.imgOpe2)
			{
				// 编辑比赛信息
				intent = new Intent(PlayByPlayAty.this, EditGameAty.class);
				intent.putExtra("BSID", gameId);
				intent.putExtra("BSJJ", introText.getText().toString());
				intent.putExtra("JSSM", gameCommentText.getText().toString());
				// Request code 1 is the only case onActivityResult handles. The current intro and
				// comment texts are passed so the edit screen starts from what is shown.
				startActivityForResult(intent, 1);
			}
			else if (v.getId() == R.id.imgOpe1)
			{
				// 分享比赛：截取界面拼成图片后分享
				sharePopup = new SharePopup(PlayByPlayAty.this, Constants.wxAppId, Constants.qqAppId, 2);
				// A random name gives each share its own file instead of overwriting an earlier
				// image.
				String imageName = UUID.randomUUID().toString();
				List<Bitmap> bitmaps = new ArrayList<Bitmap>();
				// The capture order fixes the order in the merged picture: menu bar first, then
				// the info section, then the participant section.
				bitmaps.add(ImageUtil.captureView(menuLayout));
				bitmaps.add(ImageUtil.captureView(infoLayout));
				bitmaps.add(ImageUtil.captureView(cszLayout));
				ImageUtil.saveBitmap(ImageUtil.mergeBitmaps(bitmaps, PlayByPlayAty.this, 0xFFE9E9E9),
						Constants.imageDir, imageName + ".png");
				// The popup gets the same directory and file name the bitmap was just saved under,
				// so the save must come first.
				sharePopup.bindSimpleShare(Constants.imageDir + imageName + ".png");
			}
			else if (v.getId() == R.id.btnInvite)
			{
				// 邀请选手
				intent = new Intent(PlayByPlayAty.this, InviteGameAty.class);
				intent.putExtra("BSID", gameId);
				startActivity(intent);
			}
			else if (v.getId() == R.id.btnJoin)
			{
				// 参加比赛
				String message = "";
				// The prompt depends on joinScore: 0 gives the plain question, 20 gives a prompt
				// naming a 20-point cost, and a negative value leaves the message empty.
				if (joinScore == 0)
					message = "是否确定参加比赛？";
				else if (joinScore > 0)
					message = "参加比赛需支付" + joinScore + "积分，是否确定参加比赛？";

				LoadingDialog.showConfirmDialog(PlayByPlayAty.this, R.drawable.ic_launcher, "提示", message, false, true, true, new ConfirmDialog.ConfirmListener()
				{
					@Override
					public void onConfirm()
					{
						// The join request is sent only after the user confirms.
						joinGame();
					}

					@Override
					public void onCancel()
					{

					}
				});
			}
			else if (v.getId() == R.id.btnExit)
			{
				// 退出比赛
				String message = "";
				if (joinScore == 0)
					message = "是否确定退出比赛？";
				else if (joinScore > 0)
					message = "退出比赛返还比赛积分" + joinScore / 2 + "，是否确定退出比赛？";

				LoadingDialog.showConfirmDialog(PlayByPlayAty.this, R.drawable.ic_launcher, "提示", message, false, true, true, new ConfirmDialog.ConfirmListener()
				{
					@Override
					public void onConfirm()
					{
						exitGame();
					}

					@Override
					public void onCancel()
					{

					}
				});
			}
			else if (v.getId() == R.id.btnComment)
			{
				// 查看评论
				intent = new Intent(PlayByPlayAty.this, GameCommentAty.class);
				intent.putExtra("BSID", gameId);
				startActivity(intent);
			}
			else if (v.getId() == R.id.lToggle)
			{
				// The view's tag holds "0" while the extra section is collapsed and "1" while it
				// is expanded. Each click flips the tag, the section's visibility and the icon
				// together.
				if (v.getTag().equals("0"))
				{
					v.setTag("1");
					addPartLayout.setVisibility(View.VISIBLE);
					toggleImage.setImageResource(R.drawable.icon_close);
				}
				else
				{
					v.setTag("0");
					addPartLayout.setVisibility(View.GONE);
					toggleImage.setImageResource(R.drawable.icon_open);
				}
			}
			else if (v.getId() == R.id.txtJLJF)
			{
				Intent intent = new Intent(PlayByPlayAty.this, WebViewAty.class);
				try
				{
					// The clicked view's tag supplies the CJID value; it is URL-encoded into the
					// param argument before buildUrl adds the guid. With the "utf-8" charset the
					// catch only logs.
					intent.putExtra("url",
							UrlHelper.buildUrl("url=~/MT/ACT/ActLotteryInfo.aspx&param="
									+ URLEncoder.encode("CJID=" + v.getTag().toString(), "utf-8"), getGuid()));
					startActivity(intent);
				}
				catch (UnsupportedEncodingException e)
				{
					e.printStackTrace();
				}
			}
		}
	};

	/**
	 * 初始化视图
	 */
	private void initViews()
	{
		// 返回按钮
		backImage = (ImageView) findViewById(R.id.imgBack);
		// Every clickable control shares clickListener, which tells them apart by id.
		backImage.setOnClickListener(clickListener);

		// 分享图标
		shareImage = (ImageView) findViewById(R.id.imgOpe1);
		shareImage.setBackgroundResource(R.drawable.bg_selector_share);
		shareImage.setOnClickListener(clickListener);

		// 编辑图标
		editImage = (ImageView) findViewById(R.id.imgOpe2);
		editImage.setBackgroundResource(R.drawable.button_selector_edit);
		editImage.setOnClickListener(clickListener);

		// 二维码图标
		qrCodeImage = (ImageView) findViewById(R.id.imgQRCode);
		titleText = (TextView) findViewById(R.id.txtTitle);
		// The title shows gameId, so gameId must be read in onCreate before initViews runs.
		titleText.setText("第" + String.valueOf(gameId) + "场");

		scrollView = (ScrollView) findViewById(R.id.scrPlay);
		timeText = (TextView) findViewById(R.id.txtTime);
		bonusText = (TextView) findViewById(R.id.txtBonus);
		peopleNumText = (TextView) findViewById(R.id.txtPeopleNum);
		modelText = (TextView) findViewById(R.id.txtModel);
		introText = (TextView) findViewById(R.id.txtIntro);
		stateText = (TextView) findViewById(R.id.txtState);
		gameCommentText = (TextView) findViewById(R.id.txtGameComment);
		projectText = (TextView) findViewById(R.id.txtProject);
		joinButton = (Button) findViewById(R.id.btnJoin);
		joinButton.setOnClickListener(clickListener);
		exitButton = (Button) findViewById(R.id.btnExit);
		exitButton.setOnClickListener(clickListener);
		moreButton = (Button) findViewById(R.id.btnMore);
		moreButton.setOnClickListener(clickListener);
		inviteButton = (Button) findViewById(R.id.btnInvite);
		inviteButton.setOnClickListener(clickListener);
		commentButton = (Button) findViewById(R.id.btnComment);
		commentButton.setOnClickListener(clickListener);

		cszList = (ListView) findViewById(R.id.lvCSZ);
		cszList.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				// Rows are the AwardItem objects built by loadPlayers. isFinished holds the
				// participant's SELF flag, so tapping your own row does nothing; any other row
				// opens the friend page with the UID stored in the title slot.
				AwardItem awardItem = (AwardItem) parent.getItemAtPosition(position);
				if (!awardItem.isFinished())
				{
					intent = new Intent(PlayByPlayAty.this, FriendInfoAty.class);
					intent.putExtra("UID", awardItem.getTitle());
					startActivity(intent);
				}
			}
		});

		infoLayout = (LinearLayout) findViewById(R.id.llBSXX);
		cszLayout = (LinearLayout) findViewById(R.id.llCSZ);
		menuLayout = (RelativeLayout) findViewById(R.id.relMenu);
		addPartLayout = (LinearLayout) findViewById(R.id.lAddPart);
		awardLayout = (LinearLayout) findViewById(R.id.lAWard);
		toggleLayout = (LinearLayout) findViewById(R.id.lToggle);
		toggleLayout.setOnClickListener(clickListener);
		toggleImage = (ImageView) findViewById(R.id.imgToggle);
		awardGrid = (GridView) findViewById(R.id.gvAward);
	}

	/**
	 * 读取比赛信息
	 */
	private void loadGameInfo()
	{
		String params = "method=3105&iBSID=" + gameId;

		// The progress dialog is dismissed first in both callbacks, including when the result is
		// null.
		LoadingDialog.showProgressDialog(this, R.drawable.progress_circular, getResources().getString(R.string.Loading));
		RequestWorker.getInstance().submitRequest("3105", this, params, null, true,
				new ResultCallback()
				{
					@Override
					protected void onResult(Object result)
					{
						LoadingDialog.dismissDialog(PlayByPlayAty.this);
						// A null result shows nothing beyond closing the dialog.
						if (null != result)
						{
							JSONObject json = (JSONObject) result;
							try
							{
								// getBoolean throws when Result is missing or not a boolean, which
								// lands in the Load_Error toast.
								if (json.getBoolean("Result"))
								{
									gameJson = json;
									try
									{
										// Date parse failures are handled inside bindGameInfo;
										// the participant list is loaded below.
										bindGameInfo();
									}
									catch (ParseException e)
									{
										e.printStackTrace();
									}
									// The adapter is built after bindGameInfo because it needs the
									// awardType and lotteryId that binding sets.
									loadPlayers();
									adapter = new GameParticipantAdapter(PlayByPlayAty.this, players,
											gameJson.optInt("BSZT", 1), gameJson.optInt("BSXM", 1), awardType, lotteryId, clickListener);
									cszList.setAdapter(adapter);
									// Returns the page to the top once the list has been filled.
									scrollView.smoothScrollTo(0, 0);
								}
								else
									showToast(getResources().getString(R.string.Load_Error) + ":" + json.optString("Message"));
							}
							catch (JSONException e)
							{
								showToastRes(R.string.Load_Error);
							}
						}
					}

					@Override
					protected void onError(String err)
					{
						LoadingDialog.dismissDialog(PlayByPlayAty.this);
						showToast(err);
					}
				});
	}

	/**
	 * 绑定比赛信息
	 * 
	 * @throws ParseException
	 */
	private void bindGameInfo() throws ParseException
	{
		// Status and type are stored before anything else, so the button rules and later clicks
		// use the values from this response.
		gameStatus = gameJson.optInt("BSZT", 1);
		gameType = gameJson.optInt("BSXM", 1);
		updateButtonVisibility();

		// A comment count above 99 gets a trailing plus: 150 shows as (150+), while 99 shows as
		// (99).
		int plsl = gameJson.optInt("PLSL", 0);
		if (plsl > 99)
			commentButton.setText(getString(R.string.Comment) + "(" + plsl + "+)");
		else
			commentButton.setText(getString(R.string.Comment) + "(" + plsl + ")");
		stateText.setText(gameJson.optString("SJSM", ""));
		// Parsing and reformatting keeps only the leading year-month-day and drops any trailing
		// time text; a missing or unparseable date leaves the time text unset and binding goes on.
		try
		{
			timeText.setText(dateFormat.format(dateFormat.parse(gameJson.optString("KSRQ"))) + " 至 "
					+ dateFormat.format(dateFormat.parse(gameJson.optString("JSRQ"))));
		}
		catch (ParseException e)
		{
			e.printStackTrace();
		}
		introText.setText(gameJson.optString("BSJJ"));// 设置比赛简介
		modelText.setText(gameJson.optString("BSLX_Text"));// 设置比赛类型
		joinScore = gameJson.optInt("CJJF", 0);
		// The totals are wrapped in colored font tags and rendered through Html.fromHtml further
		// down.
		scoreHtml = "<font color=\"#F79221\">" + gameJson.optInt("ZJF", 0) + "</font>";// 总积分
		peopleHtml = "<font color=\"#F79221\">" + gameJson.optInt("CJRS", 0) + "</font>";// 参赛人数

		// An RSXZ of 0 shows the no-limit text. For example, CJRS 8 with RSXZ 20 renders as 8/20.
		if (gameJson.optInt("RSXZ", 0) == 0)
			limitHtml = "<font color=\"#000\">无限制</font>";
		else
			limitHtml = "<font color=\"#000\">" + gameJson.optInt("RSXZ", 0) + "</font>";// 人数限制

		String peopleExpr = peopleHtml + "/" + limitHtml;
		// A missing JPLB gives an empty string, which selects points mode with awardType 0. Any
		// other value selects award mode with awardType 1.
		if (TextUtils.isEmpty(gameJson.optString("JPLB")))
		{
			String permissionExpr = "赢积分 <font color=\"#000\">总</font>" + scoreHtml + "<font color=\"#000\">积分";
			bonusText.setText(Html.fromHtml(permissionExpr));// 设置赢取积分
			awardLayout.setVisibility(View.GONE);
			awardType = 0;
		}
		else
		{
			awardType = 1;
			bonusText.setText("赢奖品");//设置赢取奖品

			JSONArray awards = gameJson.optJSONArray("JPLB");
			// When JPLB is present but not a non-empty array, the award layout is still shown but
			// no grid adapter is set.
			if (awards != null && awards.length() > 0)
			{
				List<HashMap<String, String>> upData = new ArrayList<HashMap<String, String>>();
				try
				{
					// Each award maps JPZP to the PIC key and JPSL to the Num key read by
					// AwardPicAdapter. If an entry is not an object, the loop stops and the
					// entries built so far are kept.
					for (int i = 0; i < awards.length(); i++)
					{
						JSONObject object = awards.getJSONObject(i);
						HashMap<String, String> hashMap = new HashMap<String, String>();
						hashMap.put("PIC", object.optString("JPZP"));
						hashMap.put("Num", String.valueOf(object.optInt("JPSL")));
						upData.add(hashMap);
					}
				}
				catch (JSONException e)
				{

				}
				AwardPicAdapter adapter = new AwardPicAdapter(this, upData);
				awardGrid.setAdapter(adapter);
			}
			awardLayout.setVisibility(View.VISIBLE);
			// lotteryId changes only when CJDH is non-empty; otherwise it keeps its earlier value,
			// which is 0 on the first load.
			if (!TextUtils.isEmpty(gameJson.optString("CJDH")))
				lotteryId = gameJson.optJSONObject("CJDH").optInt("CJID");
		}

		peopleNumText.setText(Html.fromHtml(peopleExpr));
		projectText.setText(gameJson.optString("BSXM_Text", ""));
		gameCommentText.setText(gameJson.optString("JSSM", ""));

		// The more button appears only when CJRS is above 10, for example at 11 but not at 10.
		if (gameJson.optInt("CJRS", 0) > 10)
			moreButton.setVisibility(View.VISIBLE);
		else
			moreButton.setVisibility(View.GONE);

		// When BSLX is 1, or missing and so defaulting to 1, the QR code is always shown. For any
		// other BSLX it is shown only when SELF is true.
		if (gameJson.optInt("BSLX", 1) == 1)
		{
			showQrCode();
		}
		else
		{
			if (gameJson.optBoolean("SELF", false))
				showQrCode();
		}
	}

	/**
	 * 显示二维码
	 */
	private void showQrCode()
	{
		try
		{
			// The code encodes baseUrl plus a path carrying gameId at a size of 350. On a
			// WriterException it only logs, leaving the image unset.
			int size = 350;
			Bitmap bitmap = QRCodeEncoder.createQRCode(Constants.baseUrl
					+ "QR/4?act=BSXQ&bsid=" + gameId, size);
			qrCodeImage.setImageBitmap(bitmap);
		}
		catch (WriterException e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * 更新按钮的显示
	 */
	private void updateButtonVisibility()
	{
		// When SELF is true, join and exit are hidden, and invite and edit show only while BSZT is
		// 1. Otherwise invite and edit are hidden: a joined user sees exit and others see join,
		// again only while BSZT is 1. Any other status hides all four.
		if (gameJson.optBoolean("SELF", false))
		{
			joinButton.setVisibility(View.GONE);
			exitButton.setVisibility(View.GONE);

			if (gameJson.optInt("BSZT", 1) == 1)
			{
				inviteButton.setVisibility(View.VISIBLE);
				editImage.setVisibility(View.VISIBLE);
			}
			else
			{
				inviteButton.setVisibility(View.GONE);
				editImage.setVisibility(View.GONE);
			}
		}
		else
		{
			inviteButton.setVisibility(View.GONE);
			editImage.setVisibility(View.GONE);

			if (gameJson.optBoolean("JOIN", false))
			{
				joinButton.setVisibility(View.GONE);

				if (gameJson.optInt("BSZT", 1) == 1)
					exitButton.setVisibility(View.VISIBLE);
				else
					exitButton.setVisibility(View.GONE);
			}
			else
			{
				exitButton.setVisibility(View.GONE);

				if (gameJson.optInt("BSZT", 1) == 1)
					joinButton.setVisibility(View.VISIBLE);
				else
					joinButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * 装载参赛人员
	 */
	private void loadPlayers()
	{
		// optJSONArray returns null for a missing or null CJZT, which loads no participants.
		JSONArray jsonArray = gameJson.optJSONArray("CJZT");
		if (jsonArray != null && jsonArray.length() > 0)
		{
			for (int i = 0; i < jsonArray.length(); i++)
			{
				// The item is created outside the try, so an entry that is not a JSON object still
				// adds a blank row. The count is the 1-based position.
				AwardItem awardItem = new AwardItem();
				try
				{
					JSONObject item = jsonArray.getJSONObject(i);
					// The setters serve as plain slots, so the adapter must read each value from
					// the same slot. UID goes to title, KHNC to description, SELF to finished and
					// FQRBZ to enabled; BSDF, JLJF and BSPM go to sortOrder, rank and score.
					awardItem.setTitle(item.optString("UID", ""));
					awardItem.setDescription(item.optString("KHNC", ""));
					awardItem.setFinished(item.optBoolean("SELF", false));
					awardItem.setEnabled(item.optBoolean("FQRBZ", false));
					awardItem.setCount(i + 1);
					awardItem.setSortOrder(item.optInt("BSDF", 0));// 比赛得分
					awardItem.setRank(item.optInt("JLJF", 0));// 奖励积分值
					awardItem.setScore(item.optInt("BSPM", 0));// 比赛排名
					awardItem.setImageUrl(item.optString("PHOTO"));
				}
				catch (JSONException e)
				{
					e.printStackTrace();
				}
				players.add(awardItem);
			}
		}
	}

	/**
	 * 参加比赛
	 */
	private void joinGame()
	{
		// No progress dialog is shown for this request.
		String params = "method=3108&iBSID=" + gameId;

		RequestWorker.getInstance().submitRequest("3108", this, params, null, true,
				new ResultCallback()
				{
					@Override
					protected void onResult(Object result)
					{
						if (null != result)
						{
							JSONObject json = (JSONObject) result;
							try
							{
								// On success the caller receives RESULT_OK with IsRefresh 1, and
								// this screen closes.
								if (json.getBoolean("Result"))
								{
									showToastRes(R.string.Join_Success);
									intent = new Intent(PlayByPlayAty.this, MainAty.class);
									intent.putExtra("IsRefresh", 1);
									setResult(RESULT_OK, intent);
									finish();
								}
								else
									showToast(getResources().getString(R.string.Join_Error) + ":" + json.optString("Message"));
							}
							catch (JSONException e)
							{
								showToastRes(R.string.Join_Error);
							}
						}
						else
							showToastRes(R.string.Join_Error);
					}

					@Override
					protected void onError(String err)
					{
						showToast(err);
					}
				});
	}

	/**
	 * 退出比赛
	 */
	private void exitGame()
	{
		// Mirrors joinGame with method 3110 and the exit messages.
		String params = "method=3110&iBSID=" + gameId;

		RequestWorker.getInstance().submitRequest("3110", this, params, null, true,
				new ResultCallback()
				{
					@Override
					protected void onResult(Object result)
					{
						if (null != result)
						{
							JSONObject json = (JSONObject) result;
							try
							{
								// As with joining, success returns RESULT_OK with IsRefresh 1 and
								// then finishes.
								if (json.getBoolean("Result"))
								{
									showToastRes(R.string.Exit_Success);
									intent = new Intent(PlayByPlayAty.this, MainAty.class);
									intent.putExtra("IsRefresh", 1);
									setResult(RESULT_OK, intent);
									finish();
								}
								else
									showToast(getResources().getString(R.string.Exit_Error) + ":" + json.optString("Message"));
							}
							catch (JSONException e)
							{
								showToastRes(R.string.Exit_Error);
							}
						}
						else
							showToastRes(R.string.Exit_Error);
					}

					@Override
					protected void onError(String err)
					{
						showToast(err);
					}
				});
	}

	/**
	 * 界面返回事件
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

		switch (requestCode)
		{
		case 1:
			// data is null when the edit screen closes without setting a result, and then nothing
			// changes.
			if (data != null)
			{
				Bundle extras = data.getExtras();
				if (extras.getInt("IsRefresh", 0) == 1)
				{
					intent = new Intent(this, MainAty.class);
					intent.putExtra("IsRefresh", 1);
					// The refresh flag is passed up to this screen's own caller whether the game
					// was deleted or edited.
					setResult(RESULT_OK, intent);
					// When bDel is true this screen closes; otherwise the edited intro and comment
					// texts replace the ones shown, without reloading from the server.
					if (extras.getBoolean("bDel", false))
						finish();
					else
					{
						introText.setText(extras.getString("BSJJ", ""));
						gameCommentText.setText(extras.getString("JSSM", ""));
					}
				}
			}
			break;
		}
	}

	/**
	 * 初始化
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// The theme is applied before setContentView.
		ThemeUtil.applyTheme(this);
		setContentView(R.layout.aty_playbyplay);

		intent = getIntent();
		gameId = intent.getIntExtra("BSID", 0);

		// initViews must run before loadGameInfo, because the request callbacks write into the
		// views it looks up.
		initViews();
		loadGameInfo();
	}
}
