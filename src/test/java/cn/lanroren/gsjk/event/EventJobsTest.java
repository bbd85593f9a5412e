package cn.lanroren.gsjk.event;

import static cn.lanroren.gsjk.comm.CircleFixture.GPID;
import static cn.lanroren.gsjk.comm.CircleFixture.confirm;
import static cn.lanroren.gsjk.comm.CircleFixture.find;
import static cn.lanroren.gsjk.comm.CircleFixture.row;
import static cn.lanroren.gsjk.Screens.forgetStarted;
import static cn.lanroren.gsjk.Screens.popup;
import static cn.lanroren.gsjk.Screens.session;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;

import java.net.URLEncoder;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import backend.BackendServer;
import backend.TestBackend;
import cn.lanroren.base.util.AppConfig;
import cn.lanroren.gsjk.R;
import cn.lanroren.gsjk.Screens;
import cn.lanroren.gsjk.comm.CircleFixture;
import cn.lanroren.gsjk.web.WebViewAty;

/** Themed events with banners, the event history, and an event's page with its commands, end and delete. */
@RunWith(RobolectricTestRunner.class)
public class EventJobsTest {

	@After
	public void tearDown() throws Exception {
		CircleFixture.removeCircle();
	}

	/**
	 * SELF marks the viewer as the event's owner; with false, the owner's menu button is hidden.
	 */
	private static Activity detail(int hdid, boolean self) throws Exception {
		return Screens.open(new Intent(RuntimeEnvironment.getApplication(), EventDetailAty.class).putExtra("HDID", hdid)
				.putExtra("SELF", self));
	}

	/** The page asks the app through an sfmt:// link. */
	private static void page(Activity detail, String cmd, String desc) throws Exception {
		WebView web = (WebView) detail.findViewById(R.id.webMain);
		// Robolectric's WebView loads nothing, so the link goes to the client directly. desc is
		// URL-encoded so its text survives the query, and the looper run lets the resulting dialog
		// show.
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web,
				"sfmt://act?cmd=" + cmd + "&desc=" + URLEncoder.encode(desc, "utf-8"));
		Screens.run(100);
	}

	private static String dialogText() {
		// String.valueOf turns a missing message into "null" instead of throwing.
		return String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
	}

	@Test
	public void themedEventsOpenTheirPagesAndTheOwnerEndsAndDeletesAnEvent() throws Exception {
		// The fixture circle gets members 10001 and 10003. session returns the guid that the raw
		// request and the page URL both need.
		CircleFixture.circle(new String[] { "10001", "10003" });
		String guid = session("10001");
		DateTimeFormatter minutes = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm");
		BackendServer server = CircleFixture.server();
		// A raw form request for an event that starts in one day and ends in eight, to the minute.
		// The event is shown (bXSHD) and belongs to the fixture circle, and Value in the reply is
		// its new HDID.
		JSONObject created = server.dispatch("guid=" + guid + "&method=3084&sHDMC=周末健走赛&iCJGZ=1&iGZSZ=8000&dtKSSJ="
				+ LocalDateTime.now().plusDays(1).format(minutes) + "&dtJSSJ=" + LocalDateTime.now().plusDays(8).format(minutes)
				+ "&bXSHD=true&sHDGZ=前两名有奖&iYGRC=2&iXZGP=" + GPID + "&aiCJMC=1&asJPZP=951&asJPBZ=奖杯&aiJPSL=1");
		assertTrue(created.toString(), created.getBoolean("Result"));
		int hdid = created.getInt("Value");

		// the themed events: the site's banners, and the circle's event among the rows
		Activity subject = Screens.open(SubjectEventAty.class);
		ListView list = (ListView) subject.findViewById(R.id.lvSubectEvent);
		// At least three rows, because other events are listed besides the new one. The banner
		// pager and its indicator group both hold two entries.
		TestBackend.await(() -> list.getAdapter().getCount() >= 3);
		ViewPager banners = (ViewPager) subject.findViewById(R.id.viewPager);
		assertEquals(2, banners.getAdapter().getCount());
		assertEquals(2, ((ViewGroup) subject.findViewById(R.id.viewGroup)).getChildCount());
		// Earlier starts are dropped so nextStarted returns the banner's intent; the banner view
		// with id 1 opens event 1.
		forgetStarted();
		banners.findViewById(1).performClick();
		Intent opened = Screens.nextStarted();
		assertEquals(EventDetailAty.class.getName(), opened.getComponent().getClassName());
		assertEquals(1, opened.getIntExtra("HDID", 0));
		int pos = find(list, R.id.txtHDMC, "周末健走赛");
		// its status follows the creator's switch; an official event shows its badge
		assertEquals("显示中", Screens.text(row(list, pos), R.id.txtXSHD));
		View badged = row(list, find(list, R.id.txtHDMC, "万步有约健走大赛"));
		assertEquals(View.VISIBLE, badged.findViewById(R.id.imgGFBZ).getVisibility());
		assertNotNull(((ImageView) badged.findViewById(R.id.imgGFBZ)).getDrawable());
		// Tapping the row starts the detail for a result, with SELF true because the session user
		// created the event.
		list.performItemClick(row(list, pos), pos, 0);
		Intent mine = shadowOf(subject).getNextStartedActivityForResult().intent;
		assertEquals(hdid, mine.getIntExtra("HDID", 0));
		assertTrue(mine.getBooleanExtra("SELF", false));

		// the page, a message from it, and the bulletin
		Activity detail = Screens.open(mine);
		WebView web = (WebView) detail.findViewById(R.id.webMain);
		// The page goes through the site's login with the guid, naming the detail page and its
		// HDID.
		assertEquals(AppConfig.baseUrl + "/MT/login.aspx?guid=" + guid + "&url=~/MT/ACT/ActDetail.aspx&param=HDID=" + hdid,
				shadowOf(web).getLastLoadedUrl());
		// A show command puts desc in an alert dialog and leaves the screen open.
		page(detail, "show", "报名成功");
		assertEquals("报名成功", dialogText());
		assertFalse(detail.isFinishing());
		forgetStarted();
		// The bulletin opens in WebViewAty, through the same login route with the bulletin page.
		detail.findViewById(R.id.imgOpe1).performClick();
		Intent bulletin = Screens.nextStarted();
		assertEquals(WebViewAty.class.getName(), bulletin.getComponent().getClassName());
		assertTrue(bulletin.getStringExtra("url").endsWith("&url=~/MT/ACT/ActBulletin.aspx&param=HDID=" + hdid));

		// the owner ends it: it leaves the themed events
		assertEquals(View.VISIBLE, detail.findViewById(R.id.imgOpe2).getVisibility());
		// The owner's menu offers the end action. After the confirm, the screen finishes with
		// RESULT_FIRST_USER, and the list reloads without the ended event once it gets that
		// result.
		detail.findViewById(R.id.imgOpe2).performClick();
		popup().findViewById(R.id.lineEndEvent).performClick();
		confirm();
		TestBackend.await(detail::isFinishing);
		assertEquals(detail.getString(R.string.Event_Complete_Success), ShadowToast.getTextOfLatestToast());
		assertEquals(Activity.RESULT_FIRST_USER, shadowOf(detail).getResultCode());
		// The row count is read before the result is delivered, so the wait can look for one
		// fewer.
		int count = list.getAdapter().getCount();
		shadowOf(subject).receiveResult(mine, shadowOf(detail).getResultCode(), shadowOf(detail).getResultIntent());
		TestBackend.await(() -> list.getAdapter().getCount() == count - 1);
		assertEquals(-1, find(list, R.id.txtHDMC, "周末健走赛"));

		// someone else's event: no end/delete menu; the page's complete closes it for a refresh
		Activity official = detail(1, false);
		// Not being the owner hides the menu button. A complete command shows desc and, once
		// confirmed, finishes with RESULT_OK and IsRefresh 1.
		assertEquals(View.GONE, official.findViewById(R.id.imgOpe2).getVisibility());
		page(official, "complete", "活动已完成");
		assertEquals("活动已完成", dialogText());
		confirm();
		assertTrue(official.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(official).getResultCode());
		assertEquals(1, shadowOf(official).getResultIntent().getIntExtra("IsRefresh", 0));

		// the history: the ended event first, it opens its page
		forgetStarted();
		subject.findViewById(R.id.btnHDJL).performClick();
		// follow() opens the activity the history button started. This list has no header row, so
		// the ended event sits at row 0.
		Activity history = Screens.follow();
		ListView past = (ListView) history.findViewById(R.id.lvEventHistory);
		TestBackend.await(() -> past.getAdapter().getCount() >= 2);
		assertEquals("周末健走赛", Screens.text(row(past, 0), R.id.txtHDMC));
		assertTrue(find(past, R.id.txtHDMC, "秋季健步走") > 0);
		past.performItemClick(row(past, 0), 0, 0);
		assertEquals(hdid, Screens.nextStarted().getIntExtra("HDID", 0));

		// the owner deletes it
		Activity again = detail(hdid, true);
		// Deleting removes the event from the seed, and no other screen is started afterwards.
		again.findViewById(R.id.imgOpe2).performClick();
		popup().findViewById(R.id.lineDeleteEvent).performClick();
		confirm();
		TestBackend.await(again::isFinishing);
		assertEquals(again.getString(R.string.Event_Delete_Success), ShadowToast.getTextOfLatestToast());
		JSONArray events = server.store.seed.getJSONArray("events");
		for (int i = 0; i < events.length(); i++)
			assertFalse(events.getJSONObject(i).getInt("HDID") == hdid);
		assertNull(Screens.nextStarted());
	}
}
