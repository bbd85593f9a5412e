/*
 * Drives two circle screens against the test backend. The first test fills in an in-circle event:
 * its name through an input dialog, then an award screen that is validated one step at a time in
 * prize order, with gallery pictures cropped square and uploaded, and finally a confirmed create.
 * It then checks the event stored in the backend seed. The second test uploads steps for two
 * circle owners, opens the circle ranking, and checks how category, ranking type and period change
 * the 3217 request and the rows, then that sharing writes one image and sends it to WeChat.
 * tearDown removes the circle and the step days added here.
 */
package cn.lanroren.gsjk.comm;

import static cn.lanroren.gsjk.comm.CircleFixture.GPID;
import static cn.lanroren.gsjk.comm.CircleFixture.NAME;
import static cn.lanroren.gsjk.comm.CircleFixture.confirm;
import static cn.lanroren.gsjk.comm.CircleFixture.row;
import static backend.TestBackend.calls;
import static cn.lanroren.gsjk.Screens.popup;
import static cn.lanroren.gsjk.Screens.session;
import static cn.lanroren.gsjk.Screens.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.time.LocalDate;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXImageObject;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import backend.AccountMethods;
import backend.BackendServer;
import backend.FriendMethods;
import backend.TestBackend;
import cn.lanroren.gsjk.R;
import cn.lanroren.gsjk.Screens;
import cn.lanroren.gsjk.base.Constants;

/** In-circle events with their awards, and the circle ranking with its share image. */
@RunWith(RobolectricTestRunner.class)
public class CircleEventRankTest {

	@After
	public void tearDown() throws Exception {
		// Runs after each test so the circle and the uploaded step days do not leak into other
		// tests that share the backend store.
		CircleFixture.removeCircle();
		BackendServer server = CircleFixture.server();
		// Store edits are made under the store's lock, the same lock the tests hold elsewhere
		// while touching it.
		synchronized (server.store) {
			for (String uid : new String[] { "10006", "10007" })
				FriendMethods.byUid(server.store, uid).remove("stepDays");
		}
	}

	/** Presses OK on the award screen until the toast shows the text (an upload may still be answering). */
	private static void okShows(Activity award, String toast) throws Exception {
		TestBackend.await(() -> {
			// OK is pressed again on every poll, because a press made while an upload is still
			// answering may produce a different toast; the wait ends only on the exact expected
			// text.
			award.findViewById(R.id.btnOK).performClick();
			return toast.equals(ShadowToast.getTextOfLatestToast());
		});
	}

	/** Picks a picture for a rank from the gallery, cropped square, and lets it upload (2016). */
	private static void picture(Activity award, int image) throws Exception {
		award.findViewById(image).performClick();
		// The picture flow is image, popup, "pick photo", gallery intent for result, and then a
		// crop intent started from that result.
		popup().findViewById(R.id.btn_pick_photo).performClick();
		Intent pick = shadowOf(award).getNextStartedActivityForResult().intent;
		// The file is only passed back as a URI; the crop step's result carries the actual bitmap
		// in its "data" extra.
		File picked = new File(RuntimeEnvironment.getApplication().getCacheDir(), "award.png");
		shadowOf(award).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
		Intent crop = shadowOf(award).getNextStartedActivityForResult().intent;
		assertEquals("com.android.camera.action.CROP", crop.getAction());
		assertEquals(1, crop.getIntExtra("aspectX", 0));
		assertEquals(1, crop.getIntExtra("aspectY", 0));
		// The 2016 call count is taken before the crop result, so the wait below ends only on the
		// upload it triggers.
		int sent = calls("2016").size();
		shadowOf(award).receiveResult(crop, Activity.RESULT_OK,
				new Intent().putExtra("data", Bitmap.createBitmap(240, 240, Bitmap.Config.ARGB_8888)));
		TestBackend.await(() -> calls("2016").size() > sent);
	}

	private static void type(Activity screen, int id, String value) {
		((TextView) screen.findViewById(id)).setText(value);
	}

	@Test
	public void inCircleEventNeedsItsFieldsAndCompleteAwardsInOrder() throws Exception {
		CircleFixture.circle(new String[] { "10001", "10003" });
		session("10001");
		Activity create = Screens.open(new Intent(RuntimeEnvironment.getApplication(), HealthCircleEventAty.class)
				.putExtra("GPID", GPID).putExtra("GNAME", NAME).putExtra("Number", 2));
		View decor = create.getWindow().getDecorView();
		// The default name is the circle's name plus a suffix, and the member count shows the
		// Number extra.
		assertEquals(NAME + "的圈内活动", text(decor, R.id.txtEventName));
		assertEquals("2", text(decor, R.id.etEventMumber));

		// the name through its dialog; no target and no awards yet: the empty-fields toast
		create.findViewById(R.id.relEventName).performClick();
		Dialog input = ShadowDialog.getLatestDialog();
		((TextView) input.findViewById(R.id.edtString)).setText("十月万步&挑战");
		input.findViewById(R.id.btnOK).performClick();
		assertEquals("十月万步&挑战", text(decor, R.id.txtEventName));
		// The 3084 count is noted so the following assert proves that the empty-fields check stops
		// creation before any request is sent.
		int sent = calls("3084").size();
		create.findViewById(R.id.btnCreatCircleEvent).performClick();
		assertEquals(create.getString(R.string.Create_Empty_Info), ShadowToast.getTextOfLatestToast());
		assertEquals(sent, calls("3084").size());

		// the awards: each check in turn
		create.findViewById(R.id.relEventAWard).performClick();
		IntentForResult opened = shadowOf(create).getNextStartedActivityForResult();
		Activity award = Screens.open(opened.intent);
		// The checks fire in order: no prize at all gives Award_Empty; a second prize without a
		// first gives Award_By_Order; a first prize with only a name gives the incomplete-info
		// toast; then the missing comment.
		okShows(award, award.getString(R.string.Award_Empty));
		picture(award, R.id.imgAward2);
		type(award, R.id.etAward2Name, "运动手环");
		type(award, R.id.etAward2Num, "2");
		okShows(award, award.getString(R.string.Award_By_Order));
		type(award, R.id.etAward1Name, "奖杯");
		okShows(award, "1等奖的奖品信息不完善");
		picture(award, R.id.imgAward1);
		type(award, R.id.etAward1Num, "1");
		okShows(award, award.getString(R.string.Award_Comment_Empty));
		type(award, R.id.etAwardComment, "步数前三名获奖");
		award.findViewById(R.id.btnOK).performClick();
		assertTrue(award.isFinishing());
		// The award screen finishes with result code 2, and the same code is handed back to the
		// create screen below.
		assertEquals(2, shadowOf(award).getResultCode());
		Intent result = shadowOf(award).getResultIntent();
		// The result holds four &-separated groups in rank order: the ranks "1,2", two numbers,
		// the names, and the counts "1,2".
		assertTrue(result.getStringExtra("AWard").matches("1,2&\\d+,\\d+&奖杯,运动手环&1,2"));
		// Delivers the award result to the create screen's onActivityResult, since the two
		// activities were built separately.
		shadowOf(create).receiveResult(opened.intent, 2, result);

		// create, after the confirm; the success dialog closes the screen
		type(create, R.id.etEventTarget, "10000");
		create.findViewById(R.id.btnCreatCircleEvent).performClick();
		confirm();
		// Waits both for an alert to exist and for it to carry the success message, so the confirm
		// dialog answered just before does not satisfy the wait.
		TestBackend.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null && create.getString(R.string.Create_Event_Success)
				.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
		// The create button stays disabled after success, so a second press cannot send the event
		// again.
		assertFalse(create.findViewById(R.id.btnCreatCircleEvent).isEnabled());
		confirm();
		assertTrue(create.isFinishing());
		JSONObject event = null;
		// Scans the seed's events for this circle's GPID; if there were several matches, the last
		// one would be taken.
		JSONArray events = CircleFixture.server().store.seed.getJSONArray("events");
		for (int i = 0; i < events.length(); i++)
			if (events.getJSONObject(i).optInt("GPID") == GPID)
				event = events.getJSONObject(i);
		assertNotNull(event);
		assertEquals("十月万步&挑战", event.getString("HDMC"));
		assertEquals("10001", event.getString("owner"));
		assertEquals(10000, event.getInt("GZSZ"));
		assertEquals("步数前三名获奖", event.getString("HDGZ"));
		// The stored start time is the shown time with ":00" seconds appended.
		assertEquals(text(decor, R.id.txtStartTime) + ":00", event.getString("KSSJ"));
		// JPLB index 1 is the second prize, entered through the Award2 fields.
		assertEquals("运动手环", event.getJSONArray("JPLB").getJSONObject(1).getString("JPBZ"));
		assertEquals(2, event.getJSONArray("JPLB").getJSONObject(1).getInt("JPSL"));
	}

	/** Uploads a day's steps as the user (3122). */
	private static void steps(String uid, LocalDate day, int steps) throws Exception {
		BackendServer server = CircleFixture.server();
		String guid;
		synchronized (server.store) {
			// A fresh session is opened directly in the store under its lock, so the upload below
			// is made as that user.
			guid = AccountMethods.newSession(server.store, FriendMethods.byUid(server.store, uid));
		}
		// Sends method 3122 through the backend's dispatch as a client request would, and asserts
		// the reply's Result flag.
		assertTrue(server.dispatch("guid=" + guid + "&method=3122&dtCLSJ=" + day + "&iSJBS=" + steps).optBoolean("Result"));
	}

	/** Picks a category in the dialog (an index of Circle_Type) and lets the list reload. */
	private static void category(Activity rank, int index) {
		// imgOpe2 opens the category dialog; the list check picks the index, and OK applies it and
		// reloads the ranking.
		rank.findViewById(R.id.imgOpe2).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		((ListView) dialog.findViewById(R.id.lvChoice)).setItemChecked(index, true);
		dialog.findViewById(R.id.btnOK).performClick();
	}

	@Test
	public void circleRankingByTypePeriodAndCategoryAndItsShareImage() throws Exception {
		steps("10006", LocalDate.now(), 20000); // 控糖俱乐部's owner
		steps("10007", LocalDate.now(), 10000); // 上班族午间走's owner
		// This day is 400 days back, so only the all-time period at the end counts it.
		steps("10007", LocalDate.now().minusDays(400), 5000);
		session("10001");
		Activity rank = Screens.open(QQXWAty.class);
		ListView list = (ListView) rank.findViewById(R.id.lvRank);
		assertEquals(rank.getString(R.string.Circle_QQXW), text(rank.getWindow().getDecorView(), R.id.txtTitle));
		// the first load (all circles) answered, so no late reply adds to a filtered list
		TestBackend.await(() -> list.getAdapter().getCount() >= 2);

		// a category with no circles: nothing ranked
		category(rank, 3);
		// The wait matches the newest 3217 call's sQuery as well as the view state, so a reply to
		// an earlier query cannot satisfy it.
		TestBackend.await(() -> "机关单位".equals(calls("3217").get(calls("3217").size() - 1).get("sQuery"))
				&& rank.findViewById(R.id.txtNoRank).getVisibility() == View.VISIBLE);
		assertEquals(0, list.getAdapter().getCount());

		// the school circles, activity points this week
		category(rank, 1);
		TestBackend.await(() -> "学校".equals(calls("3217").get(calls("3217").size() - 1).get("sQuery")) && list.getAdapter().getCount() == 2);
		assertEquals("1", calls("3217").get(calls("3217").size() - 1).get("iType"));
		assertEquals("控糖俱乐部", text(row(list, 0), R.id.txtGNAME));
		// With 20000 steps against 10000 today, 控糖俱乐部 leads with "2.0" points and the other school
		// circle has "1.0".
		assertEquals("2.0", text(row(list, 0), R.id.txtItemPMSJ));
		assertEquals("分", text(row(list, 0), R.id.txtItemUnit));
		assertEquals("1.0", text(row(list, 1), R.id.txtItemPMSJ));

		// participations, then over all time: the older day counts
		rank.findViewById(R.id.lineLeft).performClick();
		popup().findViewById(R.id.txtType2).performClick();
		// Type 2 ranks by participations, shown with the unit 人次.
		TestBackend.await(() -> "2".equals(calls("3217").get(calls("3217").size() - 1).get("iType")) && list.getAdapter().getCount() == 2);
		assertEquals("1", text(row(list, 1), R.id.txtItemPMSJ));
		assertEquals("人次", text(row(list, 1), R.id.txtItemUnit));
		rank.findViewById(R.id.lineRight).performClick();
		popup().findViewById(R.id.txtTime5).performClick();
		// The all-time choice sends dtKSRQ 2015-01-01, so 上班族午间走 now leads with 2 participations
		// (today and 400 days ago).
		TestBackend.await(() -> "2015-01-01".equals(calls("3217").get(calls("3217").size() - 1).get("dtKSRQ"))
				&& list.getAdapter().getCount() == 2);
		assertEquals("上班族午间走", text(row(list, 0), R.id.txtGNAME));
		assertEquals("2", text(row(list, 0), R.id.txtItemPMSJ));
		assertEquals(rank.getString(R.string.Comm_Rank_Time5), text(rank.getWindow().getDecorView(), R.id.txtTime));

		// share: the screen as one picture, sent to WeChat
		WXAPIFactory.sent.clear();
		// listFiles returns null when the directory does not exist yet, which the count below
		// treats as zero files.
		File[] before = new File(Constants.imageDir).listFiles();
		rank.findViewById(R.id.imgOpe1).performClick();
		File[] after = new File(Constants.imageDir).listFiles();
		assertEquals((before == null ? 0 : before.length) + 1, after.length);
		popup().findViewById(R.id.btn_wx).performClick();
		// Exactly one request was recorded after the clear, and it carries an image object rather
		// than text or a link.
		assertEquals(1, WXAPIFactory.sent.size());
		assertTrue(((SendMessageToWX.Req) WXAPIFactory.sent.get(0)).message.mediaObject instanceof WXImageObject);
	}
}
