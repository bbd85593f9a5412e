/*
 * Drives the app's game screens under Robolectric against an in-process BackendServer, and checks
 * both what the screens show and which requests reach the server. Each test signs in as ME in
 * setUp, opens an activity through the Screens helpers and waits with TestBackend.await for
 * replies that arrive asynchronously. Expected values are often fetched straight from the same
 * server with the same session through call(), so the tests compare the screen with live server
 * data instead of fixed counts. Requests the app sent are read back through calls(method) and
 * lastCall. Activities started by a click are captured with forgetStarted/nextStarted, and their
 * results are handed back by hand with receiveResult.
 */
package cn.lanroren.gsjk.game;

import static backend.TestBackend.calls;
import static cn.lanroren.gsjk.Screens.awaitToast;
import static cn.lanroren.gsjk.Screens.drag;
import static cn.lanroren.gsjk.Screens.session;
import static cn.lanroren.gsjk.Screens.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;

import com.tencent.connect.share.QQShare;

import java.time.LocalDate;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import backend.AccountMethods;
import backend.BackendServer;
import backend.Call;
import backend.CircleMethods;
import backend.FriendMethods;
import backend.TestBackend;
import cn.lanroren.base.qrcode.activity.CaptureActivity;
import cn.lanroren.base.view.wheel.WheelView;
import cn.lanroren.gsjk.R;
import cn.lanroren.gsjk.Screens;
import cn.lanroren.gsjk.base.Constants;
import cn.lanroren.gsjk.friend.FriendInfoAty;
import cn.lanroren.gsjk.sys.MainAty;

/** The step-game jobs through the game screens and the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class GameJobsTest {
	/** The user these tests play as: a seed player of games 3 (running) and 4 (ended), with points of his own. */
	private static final String ME = "10016";
	/**
	 * Set again in every setUp from TestBackend.get(); used both to dispatch requests directly and
	 * to reach its store for sessions, media and circles.
	 */
	private BackendServer server;
	/**
	 * Session id that call() sends; ownerInvitesTickedFriendsToAGameAndACircle replaces it with
	 * user 10001's, so for the rest of that test call() and newGame act as that user.
	 */
	private String guid;

	@Before
	public void setUp() throws Exception {
		server = TestBackend.get();
		guid = session(ME);
	}

	/** What the stand-in answers the signed-in user. */
	private JSONObject call(String params) {
		// The guid goes first and params are appended after "&", so params must be a query string
		// without a leading "&", e.g. "method=3105&iBSID=2" becomes
		// "guid=<guid>&method=3105&iBSID=2".
		return server.dispatch("guid=" + guid + "&" + params);
	}

	/** A game of the signed-in user's, starting in two days. */
	private int newGame(String type, String intro) throws Exception {
		// Dates are LocalDate.toString in ISO form, start today+2 and end today+6, with both point
		// fields at 0 and iGPID 0. The intro and type are concatenated without encoding, so
		// callers pass plain text with no '&' or '='.
		JSONObject reply = call("method=3106&sBSJJ=" + intro + "&iBSLX=" + type + "&iBSJF=0&iCJJF=0&dtKSRQ="
				+ LocalDate.now().plusDays(2) + "&dtJSRQ=" + LocalDate.now().plusDays(6) + "&sJSSM=&iRSXZ=0&iBSXM=1&iGPID=0");
		// The reply's own text is the failure message, so a refused creation shows the server's
		// answer.
		assertTrue(reply.toString(), reply.getBoolean("Result"));
		// Value is the new game's id, which callers pass on as the BSID extra and as iBSID.
		return reply.getInt("Value");
	}

	/**
	 * Most recent recorded request for the method; list.get(size - 1) throws when none was
	 * recorded, so it is only called after an action that sent that method.
	 */
	private Call lastCall(String method) {
		List<Call> list = calls(method);
		return list.get(list.size() - 1);
	}

	/** Presses OK on the confirm dialog on screen; returns its message. */
	private static String confirm() throws InterruptedException {
		// Tests call it twice in a row when a cost confirmation is followed by a success dialog,
		// checking each message in turn.
		return Screens.answer(DialogInterface.BUTTON_POSITIVE).toString();
	}

	private static View row(ListView list, int position) {
		// With a null convertView the adapter builds a fresh row, so a row's texts can be read
		// even if it is not laid out on screen.
		return list.getAdapter().getView(position, null, list);
	}

	private static void clickRow(ListView list, int position) {
		// The fresh row and id 0 are handed to performItemClick, which calls the list's
		// OnItemClickListener as a tap would.
		list.performItemClick(row(list, position), position, 0);
	}

	/** Sets a date picker (wheel_date, years from this year) to the date and presses OK. */
	private static void pickDate(View trigger, LocalDate date) {
		trigger.performClick();
		Dialog picker = ShadowDialog.getLatestDialog();
		((WheelView) picker.findViewById(R.id.wheelDateYear)).setCurrentItem(date.getYear() - LocalDate.now().getYear());
		((WheelView) picker.findViewById(R.id.wheelDateMonth)).setCurrentItem(date.getMonthValue() - 1);
		((WheelView) picker.findViewById(R.id.wheelDateDay)).setCurrentItem(date.getDayOfMonth() - 1);
		picker.findViewById(R.id.btnOK).performClick();
	}

	/** Picks a row of a one-wheel picker (wheel_arraystring) and presses OK. */
	private static void pickItem(View trigger, int index) {
		trigger.performClick();
		Dialog picker = ShadowDialog.getLatestDialog();
		((WheelView) picker.findViewById(R.id.wheelString)).setCurrentItem(index);
		picker.findViewById(R.id.btnOK).performClick();
	}

	/** Types into the input dialog (dialog_input) the trigger opens and presses OK. */
	private static void input(View trigger, String text) {
		trigger.performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.edtString)).setText(text);
		dialog.findViewById(R.id.btnOK).performClick();
	}

	@Test
	public void gameTabListsMyGamesAndBannerAndOpensThem() throws Exception {
		Screens.bindStepService();
		MainAty main = (MainAty) Screens.open(MainAty.class);
		((RadioButton) main.findViewById(R.id.rb_Game)).performClick();
		Screens.run(100);
		// The count comes from the server with the same session, so the test does not depend on
		// how many games ME has.
		int mine = call("method=3101").getJSONArray("Value").length();
		ListView list = (ListView) main.findViewById(R.id.lvMyGame);
		TestBackend.await(() -> list.getAdapter().getCount() == mine);
		assertEquals(mine + "场", text(main, R.id.txtGameCount));
		// The row is found by its game id rather than by position, so list order does not matter.
		int spring = -1;
		for (int i = 0; i < mine; i++)
			if (((GameItem) list.getItemAtPosition(i)).getBsid() == 3)
				spring = i;
		View row = row(list, spring);
		assertEquals("春季健步走", text(row, R.id.txtBSJJ));
		// Game 3 has 14 players; the detail test checks the same figure as the start of "14/".
		assertEquals("14", text(row, R.id.txtNumberPeople));
		assertEquals(main.getString(R.string.Open_Game), text(row, R.id.txtBSLX));

		// Clears earlier captured starts so that nextStarted returns the intent started by the
		// click below.
		Screens.forgetStarted();
		clickRow(list, spring);
		Intent detail = Screens.nextStarted();
		assertEquals(PlayByPlayAty.class.getName(), detail.getComponent().getClassName());
		assertEquals(3, detail.getIntExtra("BSID", 0));
		// the banner: the official game 1
		ViewPager banner = (ViewPager) main.findViewById(R.id.viewPager);
		// The one banner page carries view id 1, and clicking it starts a screen with BSID 1.
		assertEquals(1, banner.getAdapter().getCount());
		banner.findViewById(1).performClick();
		assertEquals(1, Screens.nextStarted().getIntExtra("BSID", 0));
	}

	@Test
	public void joinListSearchesPagesAndScansAGameCode() throws Exception {
		JoinGameAty join = (JoinGameAty) Screens.open(JoinGameAty.class);
		ListView list = (ListView) join.findViewById(R.id.lvJoinGame);
		// maximumRows=100 gets every open game, while the screen's first page holds at most 10,
		// hence Math.min: 23 open games give 10 rows, 4 give 4.
		int open = call("method=3104&iBSZT=1&startRowIndex=0&maximumRows=100").getJSONArray("Value").length();
		TestBackend.await(() -> list.getAdapter().getCount() == Math.min(10, open));

		// an empty keyword is not searched
		int searches = calls("3104").size();
		join.findViewById(R.id.btnSeach).performClick();
		assertEquals("请输入关键字！", ShadowToast.getTextOfLatestToast());
		assertEquals(searches, calls("3104").size());
		((EditText) join.findViewById(R.id.edtNR)).setText("半小时");
		join.findViewById(R.id.btnSeach).performClick();
		// The keyword matches only game 2.
		TestBackend.await(() -> list.getAdapter().getCount() == 1);
		assertEquals(2, ((GameItem) list.getItemAtPosition(0)).getBsid());
		assertEquals("半小时", lastCall("3104").get("sQuery"));

		// pulling up asks for the rows after those shown; pulling down reloads the first page
		View refresh = join.findViewById(R.id.AllGameRefreshView);
		// Dragging from y 350 to 50 is a pull-up; the wait for searches + 2 counts the keyword
		// search and this load-more. With one row shown, it asks from startRowIndex 1, finds
		// nothing more, shows the AllLoad toast and keeps the single row.
		drag(refresh, 350, 50);
		TestBackend.await(() -> calls("3104").size() == searches + 2);
		assertEquals("1", lastCall("3104").get("startRowIndex"));
		awaitToast(join.getString(R.string.AllLoad));
		assertEquals(1, list.getAdapter().getCount());
		// Dragging from y 50 to 350 is a pull-down, the third 3104 request since the count was
		// taken, and it asks again from row 0.
		drag(refresh, 50, 350);
		TestBackend.await(() -> calls("3104").size() == searches + 3);
		assertEquals("0", lastCall("3104").get("startRowIndex"));
		TestBackend.await(() -> list.getAdapter().getCount() == 1);

		// a code of another kind is refused; a game's code opens the game
		Screens.forgetStarted();
		join.findViewById(R.id.imgQRCode).performClick();
		Intent scan = Screens.nextStarted();
		assertEquals(CaptureActivity.class.getName(), scan.getComponent().getClassName());
		// A code whose act is HYGZ is refused with the Ivalid_QR toast and starts no screen; the
		// next code, act=BSXQ with bsid=2, opens the detail of game 2.
		shadowOf(join).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("result", Constants.baseUrl + "QR/7?act=HYGZ&uid=10002"));
		assertEquals(join.getString(R.string.Ivalid_QR), ShadowToast.getTextOfLatestToast());
		// nextStarted gives null when no activity was started since the last read.
		assertNull(Screens.nextStarted());
		join.findViewById(R.id.imgQRCode).performClick();
		scan = Screens.nextStarted();
		shadowOf(join).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("result", Constants.baseUrl + "QR/4?act=BSXQ&bsid=2"));
		Intent detail = Screens.nextStarted();
		assertEquals(PlayByPlayAty.class.getName(), detail.getComponent().getClassName());
		assertEquals(2, detail.getIntExtra("BSID", 0));
	}

	@Test
	public void createGameWithPointsStakeChecksDatesAndOpensTheGame() throws Exception {
		CreatGameAty create = (CreatGameAty) Screens.open(CreatGameAty.class);
		// The create screen starts out with today+3 as its start date.
		LocalDate start = LocalDate.now().plusDays(3);
		assertEquals(start.toString(), text(create, R.id.txtStartDate));

		// an end before the start is refused
		pickDate(create.findViewById(R.id.relEndDate), LocalDate.now());
		assertEquals(LocalDate.now().toString(), text(create, R.id.txtEndDate));
		create.findViewById(R.id.btnCreatMyGame).performClick();
		assertEquals("结束日期应晚于开始日期！", ShadowToast.getTextOfLatestToast());

		LocalDate end = start.plusDays(5);
		pickDate(create.findViewById(R.id.relEndDate), end);
		// Wheel index 1 shows "运动时长" and the server later stores BSXM 2, one more than the index.
		pickItem(create.findViewById(R.id.relBSXM), 1);
		assertEquals("运动时长", text(create, R.id.txtBSXM));
		// Index 5 shows "50", stored as RSXZ 50.
		pickItem(create.findViewById(R.id.llUserLimit), 5);
		assertEquals("50", text(create, R.id.txtUserLimit));
		input(create.findViewById(R.id.relIntro), "周末健走赛");
		// After this toggle the game is stored with BSLX 2, while the circle game below gets BSLX
		// 3.
		create.findViewById(R.id.swtModel).performClick();

		// the prize: a points stake
		Screens.forgetStarted();
		create.findViewById(R.id.relGameReward).performClick();
		Intent awardIntent = Screens.nextStarted();
		// Robolectric records the start without launching it, so the award screen is opened from
		// the captured intent and its result is forwarded to the create screen by hand afterwards.
		GameAwardAty award = (GameAwardAty) Screens.open(awardIntent);
		((EditText) award.findViewById(R.id.etOriginatorCollateral)).setText("20");
		((EditText) award.findViewById(R.id.etParticipantCollateral)).setText("5");
		((EditText) award.findViewById(R.id.etAwardComment)).setText("第一名赢取全部积分");
		award.findViewById(R.id.btnOK).performClick();
		assertTrue(award.isFinishing());
		shadowOf(create).receiveResult(awardIntent, shadowOf(award).getResultCode(), shadowOf(award).getResultIntent());
		assertEquals(create.getString(R.string.Win_Point), text(create, R.id.txtGameWard));

		create.findViewById(R.id.btnCreatMyGame).performClick();
		// 25 is the originator's 20 plus the participant's 5; the server keeps CJJF 5 and ZJF 25.
		// The first confirm accepts the cost, the second closes the success dialog.
		assertEquals("创建比赛需支出25积分，是否确定创建比赛？", confirm());
		assertEquals("创建比赛成功！现在就去邀请好友参赛吧！", confirm());
		Call sent = lastCall("3106");
		assertEquals(start.toString(), sent.get("dtKSRQ"));
		assertEquals(end.toString(), sent.get("dtJSRQ"));
		assertTrue(create.isFinishing());
		// IsRefresh 1 tells the calling screen to reload; the screen that opens next is the new
		// game's detail.
		assertEquals(1, shadowOf(create).getResultIntent().getIntExtra("IsRefresh", 0));
		Intent next = Screens.nextStarted();
		assertEquals(PlayByPlayAty.class.getName(), next.getComponent().getClassName());

		JSONObject game = call("method=3105&iBSID=" + next.getIntExtra("BSID", 0));
		assertEquals("周末健走赛", game.getString("BSJJ"));
		assertEquals(2, game.getInt("BSLX"));
		assertEquals(2, game.getInt("BSXM"));
		assertEquals(50, game.getInt("RSXZ"));
		assertEquals(5, game.getInt("CJJF"));
		assertEquals(25, game.getInt("ZJF"));
		PlayByPlayAty detail = (PlayByPlayAty) Screens.open(next);
		TestBackend.await(() -> text(detail, R.id.txtIntro).equals("周末健走赛"));
		assertEquals("运动时长", text(detail, R.id.txtProject));
		// "1/50": the creator is the only player so far, out of the limit of 50.
		assertEquals("1/50", text(detail, R.id.txtPeopleNum));
	}

	@Test
	public void circleGameWithPicturePrizesUploadsAndChecksThePrizes() throws Exception {
		// GPID 1 and GNAME start creation from a circle, which shows the relBSQZ row.
		Intent open = new Intent(RuntimeEnvironment.getApplication(), CreatGameAty.class).putExtra("GPID", 1)
				.putExtra("GNAME", "南京健走圈");
		CreatGameAty create = (CreatGameAty) Screens.open(open);
		assertEquals(View.VISIBLE, create.findViewById(R.id.relBSQZ).getVisibility());
		Screens.forgetStarted();
		create.findViewById(R.id.relGameReward).performClick();
		Intent awardIntent = Screens.nextStarted();
		GameAwardAty award = (GameAwardAty) Screens.open(awardIntent);
		// Switches to the prize pages; the loop below climbs from imgAward1 to the child of the
		// ViewPager, so later lookups stay inside that page.
		award.findViewById(R.id.txtWinAward).performClick();
		Screens.run(100);
		View page = award.findViewById(R.id.imgAward1);
		while (!(page.getParent() instanceof ViewPager))
			page = (View) page.getParent();

		// a picture for the first prize: camera, crop, upload
		page.findViewById(R.id.imgAward1).performClick();
		// The photo menu is a popup window, found through the application's shadow.
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
				.findViewById(R.id.btn_take_photo).performClick();
		Intent camera = Screens.nextStarted();
		assertEquals("android.media.action.IMAGE_CAPTURE", camera.getAction());
		// An empty camera result is enough to move on to the crop request; the crop result carries
		// a 240×240 bitmap under "data", and that picture is uploaded.
		shadowOf(award).receiveResult(camera, Activity.RESULT_OK, new Intent());
		Intent crop = Screens.nextStarted();
		assertEquals("com.android.camera.action.CROP", crop.getAction());
		int uploads = calls("2016").size();
		shadowOf(award).receiveResult(crop, Activity.RESULT_OK,
				new Intent().putExtra("data", Bitmap.createBitmap(240, 240, Bitmap.Config.ARGB_8888)));
		TestBackend.await(() -> calls("2016").size() == uploads + 1);
		assertEquals("image", lastCall("2016").get("sMediaType"));
		// the reply (the picture's id) reaches the screen
		long until = System.currentTimeMillis() + 1000;
		TestBackend.await(() -> System.currentTimeMillis() > until);

		// a second prize with only a name is refused
		((EditText) page.findViewById(R.id.etAward1Name)).setText("运动手环");
		((EditText) page.findViewById(R.id.etAward1Num)).setText("1");
		((EditText) page.findViewById(R.id.etAward2Name)).setText("跳绳");
		((EditText) page.findViewById(R.id.etAwardComment)).setText("冠军得手环");
		page.findViewById(R.id.btnOK).performClick();
		// A second prize with only a name is refused; clearing that name lets the form pass with
		// just the first prize.
		assertEquals("2等奖的奖品信息不完善", ShadowToast.getTextOfLatestToast());
		((EditText) page.findViewById(R.id.etAward2Name)).setText("");
		page.findViewById(R.id.btnOK).performClick();
		assertTrue(award.isFinishing());
		shadowOf(create).receiveResult(awardIntent, shadowOf(award).getResultCode(), shadowOf(award).getResultIntent());
		assertEquals(create.getString(R.string.Win_Award), text(create, R.id.txtGameWard));

		create.findViewById(R.id.btnCreatMyGame).performClick();
		// A picture-prize game costs no points.
		assertEquals("创建比赛需支出0积分，是否确定创建比赛？", confirm());
		assertEquals("创建比赛成功！现在就去邀请好友参赛吧！", confirm());
		Intent next = Screens.nextStarted();
		JSONObject game = call("method=3105&iBSID=" + next.getIntExtra("BSID", 0));
		assertEquals(3, game.getInt("BSLX"));
		// JPZP holds the id of the uploaded picture, which the server's store can look up.
		JSONObject prize = game.getJSONArray("JPLB").getJSONObject(0);
		assertEquals("运动手环", prize.getString("JPBZ"));
		assertNotNull(server.store.media(prize.getString("JPZP")));
		PlayByPlayAty detail = (PlayByPlayAty) Screens.open(next);
		TestBackend.await(() -> text(detail, R.id.txtBonus).equals("赢奖品"));
		// One prize, one grid cell on the detail screen.
		assertEquals(1, ((android.widget.GridView) detail.findViewById(R.id.gvAward)).getAdapter().getCount());
	}

	@Test
	public void gameDetailJoinsAndExitsAnOpenGame() throws Exception {
		// Game 2 is open and ME does not play in it yet, so only the join button appears once
		// loading ends.
		PlayByPlayAty detail = (PlayByPlayAty) Screens.open(new Intent(RuntimeEnvironment.getApplication(), PlayByPlayAty.class).putExtra("BSID", 2));
		TestBackend.await(() -> detail.findViewById(R.id.btnJoin).getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, detail.findViewById(R.id.btnExit).getVisibility());
		detail.findViewById(R.id.btnJoin).performClick();
		// Joining costs 10 points; exiting afterwards returns 5.
		assertEquals("参加比赛需支付10积分，是否确定参加比赛？", confirm());
		awaitToast(detail.getString(R.string.Join_Success));
		// A successful join closes the detail with IsRefresh 1; the server then reports JOIN true
		// for ME.
		assertTrue(detail.isFinishing());
		assertEquals(1, shadowOf(detail).getResultIntent().getIntExtra("IsRefresh", 0));
		assertTrue(call("method=3105&iBSID=2").getBoolean("JOIN"));

		// A second detail screen shows the state after joining: exit visible, join gone.
		PlayByPlayAty again = (PlayByPlayAty) Screens.open(new Intent(RuntimeEnvironment.getApplication(), PlayByPlayAty.class).putExtra("BSID", 2));
		TestBackend.await(() -> again.findViewById(R.id.btnExit).getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, again.findViewById(R.id.btnJoin).getVisibility());
		again.findViewById(R.id.btnExit).performClick();
		assertEquals("退出比赛返还比赛积分5，是否确定退出比赛？", confirm());
		awaitToast(again.getString(R.string.Exit_Success));
		assertFalse(call("method=3105&iBSID=2").getBoolean("JOIN"));
	}

	@Test
	public void gameDetailShowsPlayersCodeAndLeadsToRankingCommentsProfileAndShare() throws Exception {
		// QQShare.shared collects the bundles handed to QQ; clearing it makes index 0 this test's
		// share.
		QQShare.shared.clear();
		PlayByPlayAty detail = (PlayByPlayAty) Screens.open(new Intent(RuntimeEnvironment.getApplication(), PlayByPlayAty.class).putExtra("BSID", 3));
		ListView players = (ListView) detail.findViewById(R.id.lvCSZ);
		// The null check lets the wait start before the list has an adapter; game 3's detail shows
		// 10 players.
		TestBackend.await(() -> players.getAdapter() != null && players.getAdapter().getCount() == 10);
		// a running game I play in: neither join nor exit; the code is shown (open game)
		assertEquals(View.GONE, detail.findViewById(R.id.btnJoin).getVisibility());
		assertEquals(View.GONE, detail.findViewById(R.id.btnExit).getVisibility());
		assertEquals(View.GONE, detail.findViewById(R.id.imgOpe2).getVisibility());
		assertNotNull(((ImageView) detail.findViewById(R.id.imgQRCode)).getDrawable());
		assertTrue(text(detail, R.id.txtPeopleNum).startsWith("14/"));

		Screens.forgetStarted();
		// Tapping ME's own row starts nothing; any other row opens FriendInfoAty with that
		// player's id, so the test taps row 1 when ME is row 0 and row 0 otherwise.
		int mine = -1;
		for (int i = 0; i < 10; i++)
			if (((AwardItem) players.getItemAtPosition(i)).getTitle().equals(ME))
				mine = i;
		if (mine >= 0) {
			clickRow(players, mine);
			assertNull(Screens.nextStarted());
		}
		clickRow(players, mine == 0 ? 1 : 0);
		Intent profile = Screens.nextStarted();
		assertEquals(FriendInfoAty.class.getName(), profile.getComponent().getClassName());
		assertEquals(((AwardItem) players.getItemAtPosition(mine == 0 ? 1 : 0)).getTitle(), profile.getStringExtra("UID"));

		detail.findViewById(R.id.btnMore).performClick();
		Intent ranking = Screens.nextStarted();
		assertEquals(CSZAty.class.getName(), ranking.getComponent().getClassName());
		assertEquals(3, ranking.getIntExtra("BSID", 0));
		// The ranking screen gets the game's id and its running state from the detail.
		assertEquals(backend.GameMethods.RUNNING, ranking.getIntExtra("BSZT", 0));
		detail.findViewById(R.id.btnComment).performClick();
		Intent comments = Screens.nextStarted();
		assertEquals(GameCommentAty.class.getName(), comments.getComponent().getClassName());
		assertEquals(3, comments.getIntExtra("BSID", 0));

		// sharing: the screen as one image, handed to QQ
		detail.findViewById(R.id.imgOpe1).performClick();
		// Runs pending work so the share popup is shown before its QQ button is looked up.
		Screens.run(0);
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
				.findViewById(R.id.btn_qq).performClick();
		String image = QQShare.shared.get(0).getString("imageLocalUrl");
		// The shared picture is a file under Constants.imageDir that decodes as a bitmap.
		assertTrue(image.startsWith(Constants.imageDir));
		assertNotNull(BitmapFactory.decodeFile(image));
	}

	@Test
	public void ownerEditsAndDeletesAGame() throws Exception {
		// A type-1 game created by ME, so the detail shows owner controls.
		int id = newGame("1", "待修改的比赛");
		PlayByPlayAty detail = (PlayByPlayAty) Screens.open(new Intent(RuntimeEnvironment.getApplication(), PlayByPlayAty.class).putExtra("BSID", id));
		// The invite button appearing marks the owner's view as loaded; imgOpe2 is the edit entry.
		TestBackend.await(() -> detail.findViewById(R.id.btnInvite).getVisibility() == View.VISIBLE);
		assertEquals(View.VISIBLE, detail.findViewById(R.id.imgOpe2).getVisibility());

		Screens.forgetStarted();
		detail.findViewById(R.id.imgOpe2).performClick();
		Intent editIntent = Screens.nextStarted();
		EditGameAty edit = (EditGameAty) Screens.open(editIntent);
		assertEquals("待修改的比赛", text(edit, R.id.txtIntro));
		input(edit.findViewById(R.id.llIntro), "改过的介绍");
		input(edit.findViewById(R.id.llGameReward), "前三名有奖");
		edit.findViewById(R.id.btnSaveGame).performClick();
		awaitToast(edit.getString(R.string.Edit_Success));
		// The edit result goes back to the detail, which then shows the new intro and prize text
		// without being reopened.
		shadowOf(detail).receiveResult(editIntent, shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
		assertEquals("改过的介绍", text(detail, R.id.txtIntro));
		assertEquals("前三名有奖", text(detail, R.id.txtGameComment));
		assertEquals("改过的介绍", call("method=3105&iBSID=" + id).getString("BSJJ"));

		detail.findViewById(R.id.imgOpe2).performClick();
		editIntent = Screens.nextStarted();
		EditGameAty delete = (EditGameAty) Screens.open(editIntent);
		delete.findViewById(R.id.btnDelGame).performClick();
		// Confirms the delete; its message is not checked.
		confirm();
		awaitToast(delete.getString(R.string.Delete_Success));
		shadowOf(detail).receiveResult(editIntent, shadowOf(delete).getResultCode(), shadowOf(delete).getResultIntent());
		// After a delete the detail closes itself with IsRefresh 1, and the server answers "比赛不存在"
		// for that id.
		assertTrue(detail.isFinishing());
		assertEquals(1, shadowOf(detail).getResultIntent().getIntExtra("IsRefresh", 0));
		assertEquals("比赛不存在", call("method=3105&iBSID=" + id).getString("Message"));
	}

	@Test
	public void rankingIsPagedAndOrderedByUploadedSteps() throws Exception {
		String other;
		synchronized (server.store) {
			// Makes a session for player 10014 directly in the store while holding its lock.
			other = AccountMethods.newSession(server.store, FriendMethods.byUid(server.store, "10014"));
		}
		// 10014 uploads 321 steps for today, which puts that player first in the ranking.
		assertTrue(server.dispatch("guid=" + other + "&method=3122&dtCLSJ=" + LocalDate.now() + "&iSJBS=321").getBoolean("Result"));
		Intent open = new Intent(RuntimeEnvironment.getApplication(), CSZAty.class).putExtra("BSID", 3).putExtra("BSZT", 2)
				.putExtra("BSXM", 1);
		CSZAty ranking = (CSZAty) Screens.open(open);
		ListView list = (ListView) ranking.findViewById(R.id.lvCSZ);
		// The first page holds 10 of game 3's 14 players, and the title shows the loaded count.
		TestBackend.await(() -> list.getAdapter().getCount() == 10);
		assertEquals(ranking.getString(R.string.CSZ) + "（10）", text(ranking, R.id.txtTitle));
		AwardItem first = (AwardItem) list.getItemAtPosition(0);
		assertEquals("10014", first.getTitle());
		assertEquals("321步", text(row(list, 0), R.id.txtBSDF));

		// scrolled to the end, then pulled up
		list.setSelection(9);
		Screens.run(100);
		drag(ranking.findViewById(R.id.CSZRefreshView), 350, 50);
		TestBackend.await(() -> list.getAdapter().getCount() == 14);
		// startRowIndex 10 equals the rows already shown; the title then reads 14.
		assertEquals("10", lastCall("3111").get("startRowIndex"));
		assertEquals(ranking.getString(R.string.CSZ) + "（14）", text(ranking, R.id.txtTitle));

		Screens.forgetStarted();
		// Tapping ME's row starts nothing; row 0 opens 10014's profile.
		for (int i = 0; i < 14; i++)
			if (((AwardItem) list.getItemAtPosition(i)).getTitle().equals(ME)) {
				clickRow(list, i);
				assertNull(Screens.nextStarted());
			}
		clickRow(list, 0);
		assertEquals("10014", Screens.nextStarted().getStringExtra("UID"));
	}

	@Test
	public void ownerInvitesTickedFriendsToAGameAndACircle() throws Exception {
		// The game below is created under user 10001's session.
		guid = session("10001");
		int id = newGame("2", "好友邀请赛");
		PlayByPlayAty detail = (PlayByPlayAty) Screens.open(new Intent(RuntimeEnvironment.getApplication(), PlayByPlayAty.class).putExtra("BSID", id));
		TestBackend.await(() -> detail.findViewById(R.id.btnInvite).getVisibility() == View.VISIBLE);
		Screens.forgetStarted();
		detail.findViewById(R.id.btnInvite).performClick();
		InviteGameAty invite = (InviteGameAty) Screens.follow();
		ListView friends = (ListView) invite.findViewById(R.id.lvInviteGame);
		// First page of friends that can be invited; count > 0 in the wait keeps an empty list
		// from passing.
		int count = call("method=3131&iType=1&startRowIndex=0&maximumRows=10").getJSONArray("Value").length();
		TestBackend.await(() -> friends.getAdapter().getCount() == count && count > 0);
		assertEquals(invite.getString(R.string.Invite_Friends_Compete) + "（" + count + "）", text(invite, R.id.txtTitle));

		// none ticked: nothing is sent
		invite.findViewById(R.id.btnInvite).performClick();
		assertEquals("请选择好友！", ShadowToast.getTextOfLatestToast());
		// Counts 3107 requests carrying this game's id; none is sent while no friend is ticked.
		assertEquals(0, calls("3107").stream().filter(c -> String.valueOf(id).equals(c.get("iBSID"))).count());

		clickRow(friends, 0);
		String friend = ((cn.lanroren.gsjk.friend.FriendDetail) friends.getItemAtPosition(0)).getUserId();
		invite.findViewById(R.id.btnInvite).performClick();
		awaitToast(invite.getString(R.string.Send_Success));
		assertTrue(invite.isFinishing());
		// With one friend ticked, asUIDLIST holds only that friend's id.
		assertEquals(friend, lastCall("3107").get("asUIDLIST"));
		// the invited friend now finds the game among those to join
		String theirs;
		synchronized (server.store) {
			theirs = AccountMethods.newSession(server.store, FriendMethods.byUid(server.store, friend));
		}
		// Asks under the invited friend's own session for open games, which now include the new
		// game.
		JSONArray open = server.dispatch("guid=" + theirs + "&method=3104&iBSZT=1&startRowIndex=0&maximumRows=100").getJSONArray("Value");
		boolean found = false;
		for (int i = 0; i < open.length(); i++)
			found |= open.getJSONObject(i).getInt("BSID") == id;
		assertTrue(found);

		// from my circle: the same friends, invited to the circle
		InviteGameAty circle = (InviteGameAty) Screens.open(new Intent(RuntimeEnvironment.getApplication(), InviteGameAty.class).putExtra("GPID", 1));
		ListView list = (ListView) circle.findViewById(R.id.lvInviteGame);
		TestBackend.await(() -> list.getAdapter().getCount() == count);
		assertEquals("1", lastCall("3131").get("iGPID"));
		assertEquals(circle.getString(R.string.Invite_Friends_Circle) + "（" + count + "）", text(circle, R.id.txtTitle));
		clickRow(list, 0);
		circle.findViewById(R.id.btnInvite).performClick();
		// The send replies asynchronously, so the wait is for the screen to close.
		TestBackend.await(circle::isFinishing);
		assertEquals(friend, lastCall("3226").get("asUID"));
		// The circle's invited list holds the friend's id as a quoted JSON string.
		assertTrue(CircleMethods.circle(server.store, 1).getJSONArray("invited").toString().contains("\"" + friend + "\""));
	}

	@Test
	public void commentsAreSentListedAndDeleted() throws Exception {
		GameCommentAty comments = (GameCommentAty) Screens.open(new Intent(RuntimeEnvironment.getApplication(), GameCommentAty.class).putExtra("BSID", 3));
		ListView list = (ListView) comments.findViewById(R.id.lvGameComment);
		// before > 0 guarantees a seed comment exists for the refused delete below.
		int before = call("method=3115&iBSID=3&startRowIndex=0&maximumRows=10").getJSONArray("Value").length();
		TestBackend.await(() -> list.getAdapter().getCount() == before && before > 0);

		// empty text is not sent
		int sent = calls("3116").size();
		comments.findViewById(R.id.btnOK).performClick();
		assertEquals(sent, calls("3116").size());

		((EditText) comments.findViewById(R.id.edtPLNR)).setText("一起冲刺！");
		comments.findViewById(R.id.btnOK).performClick();
		awaitToast(comments.getString(R.string.Publish_Success));
		TestBackend.await(() -> list.getAdapter().getCount() == before + 1);
		// The new comment sits in row 0, which the delete of ME's own comment below relies on.
		assertEquals("一起冲刺！", text(row(list, 0), R.id.txtPLNR));
		assertEquals(comments.getString(R.string.Comment) + "（" + (before + 1) + "）", text(comments, R.id.txtTitle));

		// someone else's comment stays; my own is deleted
		int others = before; // the seed comment of another player is the oldest, last
		// The long-click listener is called directly; after the confirm the app refuses with a
		// toast for another player's comment.
		list.getOnItemLongClickListener().onItemLongClick(list, row(list, others), others, 0);
		confirm();
		awaitToast("只能删除自己的评论");
		list.getOnItemLongClickListener().onItemLongClick(list, row(list, 0), 0, 0);
		confirm();
		// Deleting ME's comment brings both the list and the server back to the count before, with
		// the text gone.
		TestBackend.await(() -> list.getAdapter().getCount() == before);
		JSONArray left = call("method=3115&iBSID=3&startRowIndex=0&maximumRows=10").getJSONArray("Value");
		assertEquals(before, left.length());
		for (int i = 0; i < left.length(); i++)
			assertFalse(left.getJSONObject(i).getString("PLNR").equals("一起冲刺！"));
	}

	@Test
	public void historyListsMyEndedGamesAndOpensThem() throws Exception {
		GameHistoryAty history = (GameHistoryAty) Screens.open(GameHistoryAty.class);
		ListView list = (ListView) history.findViewById(R.id.lvGameHistory);
		// Ended games of ME, first page of 10; ended > 0 keeps an empty history from passing.
		int ended = call("method=3103&startRowIndex=0&maximumRows=10").getJSONArray("Value").length();
		TestBackend.await(() -> list.getAdapter().getCount() == ended && ended > 0);
		int newYear = -1;
		for (int i = 0; i < ended; i++)
			if (((GameHistoryAty.GameRecord) list.getItemAtPosition(i)).getBsid() == 4)
				newYear = i;
		View row = row(list, newYear);
		assertEquals("元旦健走赛", text(row, R.id.txtBSJJ));
		assertEquals("3", text(row, R.id.txtCSRS));
		// Game 4 ended four days ago; the row shows the ISO date without its first two year
		// digits, which substring(2) drops.
		assertEquals(LocalDate.now().minusDays(4).toString().substring(2), text(row, R.id.txtTime));
		Screens.forgetStarted();
		clickRow(list, newYear);
		Intent detail = Screens.nextStarted();
		assertEquals(PlayByPlayAty.class.getName(), detail.getComponent().getClassName());
		assertEquals(4, detail.getIntExtra("BSID", 0));
	}
}
