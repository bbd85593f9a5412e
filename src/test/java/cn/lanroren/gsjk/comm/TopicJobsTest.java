/*
 * Drives the circle topic feed, the topic posting screen and the report screen under Robolectric
 * against the shared backend from TestBackend. Each test checks both what the screens show and
 * what the backend's seed JSON holds afterwards. Each test opens a feed through feed(), then polls
 * with TestBackend.await, because list loads and posts finish asynchronously. count and topicById
 * read the seed "topics" array directly, so an assertion can compare the screen with the server's
 * data. Writes into the shared seed take the store's lock, and the first two tests undo their
 * changes to the topics they touch.
 */
package cn.lanroren.gsjk.comm;

import static backend.TestBackend.calls;
import static cn.lanroren.gsjk.comm.CircleJobsTest.confirm;
import static cn.lanroren.gsjk.comm.CircleJobsTest.find;
import static cn.lanroren.gsjk.comm.CircleJobsTest.row;
import static cn.lanroren.gsjk.Screens.popup;
import static cn.lanroren.gsjk.Screens.text;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import backend.BackendServer;
import backend.CircleMethods;
import backend.TestBackend;
import cn.lanroren.base.view.face.EmojiManager;
import cn.lanroren.base.view.gallery.ViewIMGAty;
import cn.lanroren.gsjk.R;
import cn.lanroren.gsjk.Screens;
import cn.lanroren.gsjk.base.Constants;
import cn.lanroren.gsjk.data.HealthDatabase;
import cn.lanroren.gsjk.data.DataAccessTest;

/** The topic jobs: a circle's feed, posting a topic, reporting one. */
@RunWith(RobolectricTestRunner.class)
public class TopicJobsTest {
	/**
	 * The markup the backend is expected to store for the "[微笑]" tag typed into a message. Stored
	 * reply and topic text is compared against the typed text with the tag replaced by this
	 * string.
	 */
	private static final String SMILE = "<img src=../../images/BBS/em/em01.gif></img>";
	private BackendServer server;

	@Before
	public void setUp() throws Exception {
		// The backend's store outlives this test, so later tests see whatever is written to it
		// here.
		server = TestBackend.get();
		// The likes, replies and reports below are all expected under this UID.
		Screens.session("10001");
		// Drops the cached HealthDatabase, so the visit record checked at the end of the first
		// test goes into this test's application database.
		DataAccessTest.resetLocalStore();
		// the community tab has loaded the emoji before any circle screen opens
		EmojiManager.getInstance().load(RuntimeEnvironment.getApplication());
	}

	/** Opens a circle's topics as a row of the community tab does. */
	private Activity feed(int gpid, boolean admin) throws Exception {
		// The extra is built from the backend's own circle record, so the header matches what the
		// server holds. SELF carries the admin flag, which the first test relies on for the manage
		// label and the delete option.
		JSONObject circle = CircleMethods.circle(server.store, gpid);
		JSONObject item = new JSONObject().put("GPID", gpid).put("GNAME", circle.getString("GNAME"))
				.put("GDESC", circle.getString("GDESC")).put("ICON", circle.optString("ICON")).put("JRYZ", false)
				.put("CYSL", "1").put("SELF", admin).put("FLAG", String.valueOf(circle.optInt("FLAG")));
		return Screens.open(new Intent(RuntimeEnvironment.getApplication(), HealthTopicAty.class)
				.putExtra("ClubItem", item.toString()));
	}

	/** The feed's row of the topic with the text (the list has the circle's header first). */
	private static View topic(ListView list, String text) throws Exception {
		// find returns the row position, or a negative value when the text is absent. Waiting for
		// a value above zero also skips the header row at position zero.
		TestBackend.await(() -> find(list, R.id.tvZTNR, text) > 0);
		return row(list, find(list, R.id.tvZTNR, text));
	}

	/**
	 * Counts every seed topic in the circle, whatever its page, to bound the row counts expected
	 * on the feed.
	 */
	private int count(int gpid) throws Exception {
		int n = 0;
		JSONArray topics = server.store.seed.getJSONArray("topics");
		for (int i = 0; i < topics.length(); i++)
			if (topics.getJSONObject(i).getInt("GPID") == gpid)
				n++;
		return n;
	}

	/**
	 * Returns null when no topic has the id, which is how a deletion is confirmed.
	 */
	private JSONObject topicById(int gtid) {
		JSONArray topics = server.store.seed.optJSONArray("topics");
		for (int i = 0; i < topics.length(); i++)
			if (topics.optJSONObject(i).optInt("GTID") == gtid)
				return topics.optJSONObject(i);
		return null;
	}

	@Test
	public void feedPagesLikesRepliesPinsAndDeletesForTheAdmin() throws Exception {
		// A topic by another member, under a fresh id from the store, which only the admin's
		// delete will remove again.
		JSONObject doomed = new JSONObject().put("GTID", Integer.parseInt(server.store.newId())).put("GPID", 1)
				.put("UID", "10002").put("ZTNR", "这条会被圈主删除").put("FTSJ", "2024-04-01 08:00:00").put("TOP", false)
				.put("IMAGE_LIST", new JSONArray()).put("likes", new JSONArray()).put("replies", new JSONArray());
		// Requests are served against this same seed, so the insert takes the store's lock.
		synchronized (server.store) {
			server.store.seed.getJSONArray("topics").put(doomed);
		}
		// Counted after the insert, so the added topic is included in the expected sizes.
		int total = count(1);
		Activity aty = feed(1, true);
		ListView list = (ListView) aty.findViewById(R.id.lvTopic);
		// The header plus at most ten topics on the first page; with 15 topics in the circle this
		// waits for 11 rows.
		TestBackend.await(() -> list.getAdapter().getCount() == 1 + Math.min(10, total));
		// With SELF true, the member field reads as the manage label.
		assertEquals(aty.getString(R.string.Circle_Manage), text(list, R.id.txtMember));
		assertEquals(View.VISIBLE, topic(list, "周六早上七点玄武湖门口集合").findViewById(R.id.txtTOPBZ).getVisibility());

		// pull up: the next page
		((HealthTopicAty) aty).onFooterRefresh(null);
		// The footer refresh asks for the next page, and running the looper lets it go out. The
		// list then grows to the header plus at most twenty topics.
		Screens.run(500);
		TestBackend.await(() -> list.getAdapter().getCount() == 1 + Math.min(20, total));

		// like, then unlike
		String text = "今天绕玄武湖走了一万二千步！";
		// A like is a toggle for the session user. After the first tap the count is 1, the liker's
		// nickname is listed, and topic 11's likes hold just "10001"; a second tap empties them.
		topic(list, text).findViewById(R.id.lineGood).performClick();
		// The row is looked up again on each poll because the list may rebuild its views when the
		// reply arrives.
		TestBackend.await(() -> "1".equals(text(row(list, find(list, R.id.tvZTNR, text)), R.id.txtGoodCount)));
		assertEquals("健走达人", text(topic(list, text), R.id.txtGoodLst));
		assertEquals("[\"10001\"]", topicById(11).getJSONArray("likes").toString());
		topic(list, text).findViewById(R.id.lineGood).performClick();
		TestBackend.await(() -> "0".equals(text(row(list, find(list, R.id.tvZTNR, text)), R.id.txtGoodCount)));
		assertEquals(0, topicById(11).getJSONArray("likes").length());

		// reply with an emoji; back first only closes the reply bar (the harmless mistake), then reply
		View input = aty.findViewById(R.id.lineinput);
		// The reply bar belongs to the activity rather than the row, so its visibility is read
		// from the activity.
		topic(list, text).findViewById(R.id.linePL).performClick();
		assertEquals(View.VISIBLE, input.getVisibility());
		aty.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(View.GONE, input.getVisibility());
		assertFalse(aty.isFinishing());
		topic(list, text).findViewById(R.id.linePL).performClick();
		// The bar records which topic the reply is for: id 11, the topic liked above.
		assertEquals("11", text(aty.getWindow().getDecorView(), R.id.txtGTID));
		((TextView) aty.findViewById(R.id.et_sendmessage)).setText("加油[微笑]");
		// Sending hides the bar on success, and the stored reply has its tag turned into SMILE.
		aty.findViewById(R.id.btn_send).performClick();
		TestBackend.await(() -> input.getVisibility() == View.GONE);
		JSONArray replies = topicById(11).getJSONArray("replies");
		assertEquals("加油" + SMILE, replies.getJSONObject(replies.length() - 1).getString("HFNR"));
		ListView replyList = (ListView) topic(list, text).findViewById(R.id.lvPL);
		// The new reply is the last row of the topic's nested reply list, shown under the sender's
		// nickname.
		View reply = row(replyList, replyList.getAdapter().getCount() - 1);
		assertEquals("健走达人", text(reply, R.id.tvHTR));

		// the admin deletes the reply, after the confirm
		int replied = replies.length();
		// As admin, a tap on the reply row asks to delete it, and confirm() accepts the dialog.
		reply.findViewById(R.id.rlRely).performClick();
		confirm();
		TestBackend.await(() -> topicById(11).optJSONArray("replies").length() == replied - 1);

		// pin it: first after the reload; unpin it
		int loads = calls("3231").size();
		topic(list, text).findViewById(R.id.txtTOP).performClick();
		// the pin's reply empties the list and reloads it
		TestBackend.await(() -> calls("3231").size() > loads);
		// Once reloaded, the pinned topic is the first row after the header, at position 1.
		TestBackend.await(() -> list.getAdapter().getCount() > 1 && text.equals(text(row(list, 1), R.id.tvZTNR)));
		assertEquals("true", calls("3237").get(calls("3237").size() - 1).get("bTOP"));
		assertEquals(View.VISIBLE, row(list, 1).findViewById(R.id.txtTOPBZ).getVisibility());
		// Tapping the pin badge of the pinned row unpins it. After the second reload the seed's
		// original pinned topic is first again, and topic 11's TOP is false.
		row(list, 1).findViewById(R.id.txtTOPBZ).performClick();
		TestBackend.await(() -> calls("3231").size() > loads + 1);
		TestBackend.await(() -> list.getAdapter().getCount() > 1 && "周六早上七点玄武湖门口集合".equals(text(row(list, 1), R.id.tvZTNR)));
		assertFalse(topicById(11).getBoolean("TOP"));

		// a picture opens the viewer at it
		GridView pictures = (GridView) topic(list, "湖边的荷花开了[微笑]").findViewById(R.id.gvZTPIC);
		// Tapping the first picture starts the image viewer. The viewer gets the media base
		// address and the picture's media id as a one-element array.
		pictures.performItemClick(pictures, 0, 0);
		Intent viewer = Screens.nextStarted();
		assertEquals(ViewIMGAty.class.getName(), viewer.getComponent().getClassName());
		assertEquals(Constants.mediaUrl, viewer.getStringExtra("LocalPath"));
		assertArrayEquals(new String[] { "941" }, viewer.getStringArrayExtra("FileName"));

		// the admin deletes another member's topic (on the next page), after the confirm
		((HealthTopicAty) aty).onFooterRefresh(null);
		// Another page is fetched before the lookup, and topic() then waits until the added topic
		// appears.
		Screens.run(500);
		View delete = topic(list, "这条会被圈主删除").findViewById(R.id.txtOpeZT);
		// For the admin, the operation button on another member's topic reads Delete; in the
		// report test a plain member gets the report label instead.
		assertEquals(aty.getString(R.string.Delete), ((TextView) delete).getText().toString());
		delete.performClick();
		confirm();
		// Gone from the list, where find gives a negative position, and gone from the seed.
		TestBackend.await(() -> find(list, R.id.tvZTNR, "这条会被圈主删除") < 0);
		assertNull(topicById(doomed.getInt("GTID")));

		// the visit is recorded locally
		HealthDatabase db = HealthDatabase.getInstance(aty).open(false);
		Cursor visits = db.queryCircleLogin(1);
		assertEquals(1, visits.getCount());
		visits.close();
		db.close();
	}

	@Test
	public void postATopicWithEmojiAndAPhoto() throws Exception {
		Activity aty = feed(1, true);
		ListView list = (ListView) aty.findViewById(R.id.lvTopic);
		TestBackend.await(() -> list.getAdapter().getCount() > 1);
		// The post button on the feed starts the posting screen for a result, with the circle id
		// passed as GPID.
		aty.findViewById(R.id.imgOpe).performClick();
		ShadowActivity.IntentForResult started = shadowOf(aty).getNextStartedActivityForResult();
		assertEquals(1, started.intent.getIntExtra("GPID", 0));
		// Robolectric does not launch started activities, so the posting screen is opened from the
		// recorded intent.
		Activity post = Screens.open(started.intent);

		// nothing to post: told so, nothing sent
		int sent = calls("3232").size();
		post.findViewById(R.id.imgOpe).performClick();
		assertEquals(post.getString(R.string.Empty_Topic_Content), ShadowToast.getTextOfLatestToast());
		assertEquals(sent, calls("3232").size());

		// a circle the user is not in refuses the post: told so, and the screen is free again
		Activity outside = Screens.open(new Intent(started.intent).putExtra("GPID", 999));
		((TextView) outside.findViewById(R.id.et_sendmessage)).setText("晨练打卡");
		// A second posting screen, built from the same intent but for circle 999. The backend's
		// refusal text follows the Publish_Error string and a colon, and the latest dialog is no
		// longer showing afterwards.
		outside.findViewById(R.id.imgOpe).performClick();
		Screens.awaitToast(outside.getString(R.string.Publish_Error) + ":您不是该圈成员");
		assertFalse(ShadowDialog.getLatestDialog().isShowing());

		// a photo from the gallery: compressed into the circle folder, shown as a thumbnail
		// typing: the text field has the focus (Robolectric's activity keeps its own record of it)
		View edit = post.findViewById(R.id.et_sendmessage);
		edit.requestFocus();
		shadowOf(post).setCurrentFocus(edit);
		((TextView) edit).setText("晨练打卡[微笑]");
		GridView photos = (GridView) post.findViewById(R.id.gvAddTZPIC);
		// Lets the photo grid lay out so its first cell exists. Tapping that cell opens the photo
		// source popup.
		Screens.run(100);
		photos.performItemClick(photos.getChildAt(0), 0, 0);
		popup().findViewById(R.id.btn_pick_photo).performClick();
		Intent pick = shadowOf(post).getNextStartedActivityForResult().intent;
		// An 80 by 60 PNG in the cache directory is returned as the gallery's pick through a file
		// URI.
		File picked = new File(RuntimeEnvironment.getApplication().getCacheDir(), "morning.png");
		FileOutputStream out = new FileOutputStream(picked);
		Bitmap.createBitmap(80, 60, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		shadowOf(post).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
		// The looper runs on each poll so queued UI work can finish; the grid goes from one cell
		// to two once the photo is in.
		TestBackend.await(() -> {
			Screens.run(50);
			return photos.getChildCount() == 2;
		});

		// post: the photo is uploaded first, then the topic with its id
		post.findViewById(R.id.imgOpe).performClick();
		// Posting finishes the screen with RESULT_OK and IsRefresh 1. The stored topic has its tag
		// replaced by SMILE and one image id that the backend's media store resolves.
		TestBackend.await(post::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(post).getResultCode());
		assertEquals(1, shadowOf(post).getResultIntent().getIntExtra("IsRefresh", 0));
		JSONArray topics = server.store.seed.getJSONArray("topics");
		JSONObject posted = topics.getJSONObject(topics.length() - 1);
		assertEquals("晨练打卡" + SMILE, posted.getString("ZTNR"));
		assertEquals(1, posted.getJSONArray("IMAGE_LIST").length());
		assertNotNull(server.store.media(posted.getJSONArray("IMAGE_LIST").getString(0)));
		// The compressed copy in the circle picture folder is gone after the upload, leaving the
		// folder empty.
		assertEquals(0, new File(Constants.circlePicDir).list().length);

		// the feed reloads and shows it
		shadowOf(aty).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(post).getResultIntent());
		// Handing the result back to the feed makes it reload, and topic() waits until the new
		// text shows.
		topic(list, "晨练打卡" + SMILE);
		// The posted topic is taken out of the seed under the lock, so later tests see the
		// original topics.
		synchronized (server.store) {
			topics.remove(topics.length() - 1);
		}
	}

	@Test
	public void reportAnotherMembersTopic() throws Exception {
		// Circle 2 is opened as a plain member, not as its admin.
		Activity aty = feed(2, false);
		ListView list = (ListView) aty.findViewById(R.id.lvTopic);
		// For another member's topic, the operation button shows this label and opens the report
		// screen.
		View report = topic(list, "夏季健走注意补水").findViewById(R.id.txtOpeZT);
		assertEquals("举报", ((TextView) report).getText().toString());
		report.performClick();
		// The report screen gets the circle id as the int JLBID and the topic id as the string
		// ZTID.
		Intent opened = Screens.nextStarted();
		assertEquals(2, opened.getIntExtra("JLBID", 0));
		assertEquals("12", opened.getStringExtra("ZTID"));
		Activity complain = Screens.open(opened);
		// Chooses the third complaint type. Its label text is what the backend should store as
		// TSLX.
		complain.findViewById(R.id.relTSLX3).performClick();

		// no reason given: the stand-in says so and the screen stays
		complain.findViewById(R.id.btnSure).performClick();
		// The toast is polled because the refusal comes back from the backend asynchronously.
		TestBackend.await(() -> "请填写举报内容".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(complain.isFinishing());

		((TextView) complain.findViewById(R.id.etComplainContent)).setText("发广告&链接");
		// The "&" must reach the backend intact, so the content has to be encoded as a form value.
		complain.findViewById(R.id.btnSure).performClick();
		TestBackend.await(complain::isFinishing);
		JSONArray reports = topicById(12).getJSONArray("reports");
		JSONObject last = reports.getJSONObject(reports.length() - 1);
		// The stored report holds the chosen type's label, the typed content and the session UID.
		assertEquals(text(complain.getWindow().getDecorView(), R.id.txtTSLX3), last.getString("TSLX"));
		assertEquals("发广告&链接", last.getString("TSNR"));
		assertEquals("10001", last.getString("UID"));
	}
}
