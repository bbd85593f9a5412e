package cn.lanroren.gsjk.message;

import static cn.lanroren.gsjk.Screens.answer;
import static cn.lanroren.gsjk.Screens.awaitToast;
import static cn.lanroren.gsjk.Screens.drag;
import static cn.lanroren.gsjk.Screens.pullUp;
import static cn.lanroren.gsjk.Screens.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;

import backend.BackendServer;
import backend.Call;
import backend.FriendMethods;
import backend.MessageMethods;
import backend.TestBackend;
import cn.lanroren.base.util.AppConfig;
import cn.lanroren.base.util.DateUtils;
import cn.lanroren.gsjk.R;
import cn.lanroren.gsjk.Screens;
import cn.lanroren.gsjk.data.DataAccess;
import cn.lanroren.gsjk.friend.FriendInfoAty;
import cn.lanroren.gsjk.game.PlayByPlayAty;
import cn.lanroren.gsjk.points.PointsDetailAty;
import cn.lanroren.gsjk.util.AlarmUtil;
import cn.lanroren.gsjk.walk.WalkWeekyAty;
import cn.lanroren.gsjk.web.StoreWebViewAty;
import cn.lanroren.gsjk.web.WebViewAty;
import cn.lanroren.gsjk.data.DataAccessTest;

/** The inbox, a chat, the system messages and acting on one, and a reminder's notification detail. */
@RunWith(RobolectricTestRunner.class)
public class MessageJobsTest {
	/** The signed-in user (the seed user); 10003 writes in the inbox test, 10002 in the chat test. */
	private static final String ME = "10001";
	private BackendServer server;
	private Context context;
	private String guid;
	private int before;

	@Before
	public void setUp() throws Exception {
		DataAccessTest.resetLocalStore();
		context = RuntimeEnvironment.getApplication();
		server = TestBackend.get();
		guid = Screens.session(ME);
		before = server.calls.size();
	}

	/** Another user sends a message through the stand-in (2143 with that user's session). */
	private void send(String from, String to, String text) throws Exception {
		assertTrue(server.dispatch("guid=" + TestBackend.login(from) + "&method=2143&sUID=" + to + "&sTZNR=" + text).getBoolean("Result"));
	}

	/** The last message in an inbox (a user's, or the system account's). */
	private JSONObject lastReceived(JSONObject owner) throws Exception {
		synchronized (server.store) {
			JSONArray inbox = MessageMethods.inbox(owner);
			return inbox.getJSONObject(inbox.length() - 1);
		}
	}

	/** The calls of a method the stand-in received during this test. */
	private List<Call> calls(String method) {
		return TestBackend.calls(method, before);
	}

	private static View row(ListView list, int position) {
		return list.getAdapter().getView(position, null, list);
	}

	/** The row of the list whose sender is the name, or -1. */
	private static int rowOf(ListView list, String name) {
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (name.equals(text(row(list, i), R.id.txtFrom)))
				return i;
		return -1;
	}

	private static void longPress(ListView list, int position) {
		list.getOnItemLongClickListener().onItemLongClick(list, row(list, position), position, 0);
	}

	/** Answers the confirm dialog on screen (OK or Cancel). */
	/** Opens the inbox and waits for the sync to show the sender's conversation. */
	private static ListView inbox(Activity inbox, String sender) throws InterruptedException {
		ListView list = inbox.findViewById(R.id.lvConversation);
		TestBackend.await(() -> rowOf(list, sender) >= 0);
		return list;
	}

	@Test
	public void inboxSyncsFromTheStoredMaxIdAndDeletes() throws Exception {
		send("10003", ME, "早上好");
		send("10003", ME, "今天一起走吗");
		ActivityController<ConversationAty> controller = Robolectric.buildActivity(ConversationAty.class).setup();
		ListView list = inbox(controller.get(), "瑜伽王芳");
		assertNull(calls("2146").get(0).get("iMAXID"));
		View row = row(list, rowOf(list, "瑜伽王芳"));
		assertEquals("2", text(row, R.id.txtWDSL));
		assertEquals("今天一起走吗", text(row, R.id.txtContent));
		assertEquals("2 条", text(row, R.id.txtTotal));
		// the server's system messages: eleven unread
		assertEquals("9+", text(row(list, rowOf(list, "系统消息")), R.id.txtWDSL));
		SharedPreferences prefs = context.getSharedPreferences("CLAnyHealth", 0);
		int maxId = lastReceived(FriendMethods.byUid(server.store, ME)).getInt("MSGID");
		assertEquals(maxId, prefs.getInt("maxmsgid", 0));

		// back on the screen: only what came after the stored id is fetched, and adds to the unread count
		send("10003", ME, "到公园了");
		controller.pause().resume();
		TestBackend.await(() -> text(row(list, rowOf(list, "瑜伽王芳")), R.id.txtWDSL).equals("3"));
		assertEquals(String.valueOf(maxId), calls("2146").get(1).get("iMAXID"));
		assertEquals("3 条", text(row(list, rowOf(list, "瑜伽王芳")), R.id.txtTotal));

		// deleting a conversation: Cancel keeps it, OK removes it with its messages
		longPress(list, rowOf(list, "瑜伽王芳"));
		answer(DialogInterface.BUTTON_NEGATIVE);
		assertTrue(rowOf(list, "瑜伽王芳") >= 0);
		longPress(list, rowOf(list, "瑜伽王芳"));
		answer(DialogInterface.BUTTON_POSITIVE);
		assertEquals(-1, rowOf(list, "瑜伽王芳"));
		assertNull(DataAccess.getMessages(context, "10003", 0, 10));

		// clearing all empties the list, and the next sync does not bring them back
		controller.get().findViewById(R.id.imgOpe).performClick();
		answer(DialogInterface.BUTTON_POSITIVE);
		assertEquals(0, list.getAdapter().getCount());
		assertEquals(View.VISIBLE, controller.get().findViewById(R.id.txtNoData).getVisibility());
		controller.pause().resume();
		TestBackend.await(() -> calls("2146").size() == 3);
		Screens.run(100);
		assertEquals(0, list.getAdapter().getCount());
	}

	@Test
	public void chatPagesHistoryResetsUnreadSendsAndDeletes() throws Exception {
		for (int i = 1; i <= 21; i++)
			send("10002", ME, "第" + i + "条");
		ActivityController<ConversationAty> controller = Robolectric.buildActivity(ConversationAty.class).setup();
		ListView conversations = inbox(controller.get(), "晨跑小李");
		int position = rowOf(conversations, "晨跑小李");
		conversations.performItemClick(row(conversations, position), position, 0);
		ChatAty chat = (ChatAty) Screens.follow();
		assertEquals("晨跑小李", text(chat.getWindow().getDecorView(), R.id.txtTitle));
		assertEquals("0", DataAccess.getUserInfo(context, "10002").get("WDSL"));

		// the 20 newest, oldest on top; pulling up at the end puts the older page above, then all is loaded
		ListView list = chat.findViewById(R.id.lvChat_list);
		Screens.run(100);
		assertEquals(20, list.getAdapter().getCount());
		assertEquals("第21条", text(row(list, 19), R.id.chatlist_text_other));
		pullUp(list);
		assertEquals(21, list.getAdapter().getCount());
		assertEquals("第1条", text(row(list, 0), R.id.chatlist_text_other));
		pullUp(list);
		assertEquals(chat.getString(R.string.AllLoad), ShadowToast.getTextOfLatestToast());

		// deleting a message removes it here and in the phone's store
		longPress(list, 0);
		answer(DialogInterface.BUTTON_POSITIVE);
		assertEquals("第2条", text(row(list, 0), R.id.chatlist_text_other));
		assertEquals(20, DataAccess.countRecords(context, "10002"));

		// an empty message is not sent; a message is, and the screen closes
		int sends = calls("2143").size();
		chat.findViewById(R.id.btnSend).performClick();
		assertTrue(calls("2143").size() == sends && !chat.isFinishing());
		((EditText) chat.findViewById(R.id.edtNR)).setText("明天一起走");
		chat.findViewById(R.id.btnSend).performClick();
		assertTrue(chat.isFinishing());
		awaitToast(chat.getString(R.string.Message_Send_Success));
		JSONObject sent = lastReceived(FriendMethods.byUid(server.store, "10002"));
		assertEquals(ME, sent.getString("FROM"));
		assertEquals("明天一起走", sent.getString("TZNR"));

		// the other user's sync gets it from me; mine shows it as the last of the conversation
		JSONArray theirs = server.dispatch("guid=" + TestBackend.login("10002") + "&method=2146&iMAXID=" + (sent.getInt("MSGID") - 1))
				.getJSONArray("Value");
		assertEquals(ME, theirs.getJSONObject(0).getString("UID"));
		assertTrue(theirs.getJSONObject(0).getJSONArray("MSGLIST").getJSONObject(0).getBoolean("JSBZ"));
		controller.pause().resume();
		TestBackend.await(() -> text(row(conversations, rowOf(conversations, "晨跑小李")), R.id.txtContent).equals("明天一起走"));
		assertEquals(View.GONE, row(conversations, rowOf(conversations, "晨跑小李")).findViewById(R.id.lineNew).getVisibility());
	}

	@Test
	public void systemMessagesPageAndEachActs() throws Exception {
		ListView conversations = inbox(Screens.open(ConversationAty.class), "系统消息");
		int position = rowOf(conversations, "系统消息");
		conversations.performItemClick(row(conversations, position), position, 0);
		Activity messages = Screens.follow();
		assertTrue(messages instanceof MessageListAty);
		ListView list = messages.findViewById(R.id.lvMessage);
		assertEquals(10, list.getAdapter().getCount());
		assertEquals("本周健步走挑战赛开始报名", text(row(list, 0), R.id.txtContent));
		// pulling down adds the next page, then tells all is loaded
		drag((View) list.getParent(), 20, 300);
		assertEquals(11, list.getAdapter().getCount());
		assertEquals("欢迎使用，祝你每天健步走！", text(row(list, 10), R.id.txtContent));
		drag((View) list.getParent(), 20, 300);
		assertEquals(messages.getString(R.string.AllLoad), ShadowToast.getTextOfLatestToast());

		// each message's button opens its screen, and the message closes
		String page = AppConfig.baseUrl + "ORG/ZGRS/news/tips.html?guid=" + guid;
		String store = AppConfig.baseUrl + "/MT/login.aspx?guid=" + guid + "&url=~/MT/UBI/Store/StoreDetail.aspx&param=spid%3D5%26xsid%3D9";
		Object[][] acts = { { 0, PlayByPlayAty.class, "BSID", 3 }, { 3, WebViewAty.class, "url", page },
				{ 5, StoreWebViewAty.class, "url", store }, { 6, PointsDetailAty.class, null, null },
				{ 7, WalkWeekyAty.class, "dtTime", "2024-04-29" }, { 8, FriendInfoAty.class, "UID", "10004" } };
		ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
		for (Object[] act : acts) {
			list.performItemClick(row(list, (Integer) act[0]), (Integer) act[0], 0);
			Activity message = Screens.follow();
			message.findViewById(R.id.btnOpe).performClick();
			Intent next = Screens.nextStarted();
			assertEquals(((Class<?>) act[1]).getName(), next.getComponent().getClassName());
			if (act[3] != null)
				assertEquals(act[3], next.getExtras().get((String) act[2]));
			assertTrue(message.isFinishing());
		}
		// the code with a product was copied before its store page opened; a code alone is only copied
		assertEquals("JK2024A8", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
		list.performItemClick(row(list, 4), 4, 0);
		Activity code = Screens.follow();
		assertEquals(code.getString(R.string.DHM_Copy1), ((TextView) code.findViewById(R.id.btnOpe)).getText().toString());
		code.findViewById(R.id.btnOpe).performClick();
		assertEquals("JK2024B3", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
		assertEquals(code.getString(R.string.Copy_Success), ShadowToast.getTextOfLatestToast());
		assertNull(Screens.nextStarted());

		// a notice has no button; a message asking for a reply has the reply box: empty is not sent
		list.performItemClick(row(list, 1), 1, 0);
		assertEquals(View.GONE, Screens.follow().findViewById(R.id.btnOpe).getVisibility());
		ChatItem noAct = new ChatItem();
		noAct.setParams("bsid=2");
		Activity plain = Screens.open(new Intent(context, MessageAty.class).putExtra("ChatItem", noAct));
		assertEquals(View.GONE, plain.findViewById(R.id.btnOpe).getVisibility());
		list.performItemClick(row(list, 2), 2, 0);
		Activity ask = Screens.follow();
		assertEquals(View.VISIBLE, ask.findViewById(R.id.relSend).getVisibility());
		ask.findViewById(R.id.btnOK).performClick();
		assertTrue(calls("2143").isEmpty());
		((EditText) ask.findViewById(R.id.edtHFNR)).setText("希望多办周末活动");
		ask.findViewById(R.id.btnOK).performClick();
		awaitToast(ask.getString(R.string.Message_Send_Success));
		assertEquals("sa0001", calls("2143").get(0).get("sUID"));
		JSONObject reply = lastReceived(server.store.seed.getJSONObject("systemMessages"));
		assertEquals(ME + " 希望多办周末活动", reply.getString("FROM") + " " + reply.getString("TZNR"));

		// a message deleted from the list is gone from the phone's store
		longPress(list, 0);
		answer(DialogInterface.BUTTON_POSITIVE);
		assertEquals(10, list.getAdapter().getCount());
		assertEquals(10, DataAccess.countRecords(context, "sa0001"));
	}

	@Test
	public void reminderNotificationOpensItsDetail() throws Exception {
		ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
		Calendar tomorrow = Calendar.getInstance();
		tomorrow.add(Calendar.DAY_OF_MONTH, 1);
		String day = new SimpleDateFormat("yyyy-MM-dd").format(tomorrow.getTime());
		AlarmUtil.setAlarm(context, 7, 4, "饭后半小时服药", "O", day + " 13:00:00");
		AlarmUtil.setAlarm(context, 8, 6, "傍晚散步", "O", day + " 18:30:00");
		for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms())
			alarms.fireAlarm(alarm);
		Screens.run(0);

		// each notification opens the detail of its own reminder, with the time it is read
		List<String> shown = new ArrayList<String>();
		for (android.app.Notification n : shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE))
				.getAllNotifications()) {
			Activity detail = Screens.open(shadowOf(n.contentIntent).getSavedIntent());
			assertTrue(detail instanceof MessageInfoAty);
			View screen = detail.getWindow().getDecorView();
			assertEquals(detail.getString(R.string.Message_Detail), text(screen, R.id.txtTitle));
			shown.add(text(screen, R.id.txtTZNR));
			String today = DateUtils.formatDate(Calendar.getInstance().getTime(), "yyyy-MM-dd");
			assertTrue(text(screen, R.id.txtTXSJ).matches(today + " \\d\\d:\\d\\d:\\d\\d"));
			detail.findViewById(R.id.imgBack).performClick();
			assertTrue(detail.isFinishing());
		}
		assertEquals(2, shown.size());
		assertTrue(shown.contains("饭后半小时服药") && shown.contains("傍晚散步"));
	}
}
