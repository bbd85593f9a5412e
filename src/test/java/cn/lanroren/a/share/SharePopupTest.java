/*
 * Drives SharePopup on a plain Robolectric activity. Each test builds a popup and idles the main
 * looper so that it is showing. It then clicks the popup's buttons and reads what arrived: WeChat
 * requests in WXAPIFactory.sent, QQ bundles in QQShare.shared, and SMS as the activity's next
 * started intent. setUp empties both static lists and writes a 200 by 300 PNG to the cache
 * directory, and its path is the image that gets shared.
 */
package cn.lanroren.a.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.PopupWindow;

import com.tencent.connect.share.QQShare;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXImageObject;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.UiError;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import cn.lanroren.share.R;

@RunWith(RobolectricTestRunner.class)
public class SharePopupTest {
	private Activity activity;
	private String image;

	@Before
	public void setUp() throws Exception {
		// The lists are static, so entries left by an earlier test would shift the indexes these
		// tests read.
		WXAPIFactory.sent.clear();
		QQShare.shared.clear();
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		File file = new File(activity.getCacheDir(), "share.png");
		FileOutputStream out = new FileOutputStream(file);
		// The bitmap is 300 pixels high. When the decoded imageData later reports height 300, that
		// shows the full picture went into the request, not just the thumbnail.
		Bitmap.createBitmap(200, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		image = file.getPath();
	}

	/** The popup SharePopup has just shown, laid out. */
	private PopupWindow shownPopup() {
		// The popup is shown through queued main-thread work, so it only exists and shows after
		// idling. The assertion fails the test early if it never appeared.
		shadowOf(Looper.getMainLooper()).idle();
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(popup.isShowing());
		return popup;
	}

	/**
	 * The index follows click order: 0 for the chat button and 1 for the timeline button.
	 */
	private SendMessageToWX.Req sentToWeChat(int i) {
		return (SendMessageToWX.Req) WXAPIFactory.sent.get(i);
	}

	@Test
	public void imageShareReachesWeChatChatAndTimelineAndQq() {
		new SharePopup(activity, "wxAppId", "qqAppId", 2).bindSimpleShare(image);
		View view = shownPopup().getContentView();

		view.findViewById(R.id.btn_wx).performClick();
		view.findViewById(R.id.btn_friendcircle).performClick();
		view.findViewById(R.id.btn_qq).performClick();

		// Three buttons were clicked, but only the two WeChat clicks add to this list; the QQ
		// click lands in QQShare.shared.
		assertEquals(2, WXAPIFactory.sent.size());
		// The scene equals the loop index because the chat button was clicked before the timeline
		// button.
		for (int scene = 0; scene < 2; scene++) {
			SendMessageToWX.Req req = sentToWeChat(scene);
			assertEquals(scene, req.scene);
			assertTrue(req.transaction.startsWith("image"));
			byte[] data = ((WXImageObject) req.message.mediaObject).imageData;
			assertEquals(300, BitmapFactory.decodeByteArray(data, 0, data.length).getHeight());
			assertNotNull(req.message.thumbData);
		}
		Bundle qq = QQShare.shared.get(0);
		// For an image share the QQ bundle carries req_type 5 and the local file path. The link
		// share below expects req_type 1 with targetUrl and imageUrl instead.
		assertEquals(5, qq.getInt("req_type"));
		assertEquals(image, qq.getString("imageLocalUrl"));
	}

	@Test
	public void inviteLinkReachesSmsWeChatAndQq() {
		// A one-element array so the anonymous listener can set it. The check comes straight after
		// the QQ click with no looper idle in between, so onComplete must run during that click.
		final boolean[] qqDone = new boolean[1];
		new SharePopup(activity, "wxAppId", "qqAppId", 1).bindLinkShare("http://down/invite", "云健康", "快来加入",
				image, new IUiListener() {
					public void onComplete(Object response) {
						qqDone[0] = true;
					}

					public void onError(UiError e) {
					}

					public void onCancel() {
					}
				});
		View view = shownPopup().getContentView();

		view.findViewById(R.id.btn_sms).performClick();
		Intent sms = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, sms.getAction());
		assertEquals("smsto:", sms.getDataString());
		// The SMS body is the description followed directly by the link, with no separator.
		assertEquals("快来加入http://down/invite", sms.getStringExtra("sms_body"));

		view.findViewById(R.id.btn_wx).performClick();
		view.findViewById(R.id.btn_friendcircle).performClick();
		// The transaction prefix tells chat and timeline invites apart, in scene order 0 then 1.
		String[] tags = { "InviteWXSceneSession", "InviteWXSceneTimeline" };
		for (int scene = 0; scene < 2; scene++) {
			SendMessageToWX.Req req = sentToWeChat(scene);
			assertEquals(scene, req.scene);
			assertTrue(req.transaction.startsWith(tags[scene]));
			assertEquals("http://down/invite", ((WXWebpageObject) req.message.mediaObject).webpageUrl);
			assertEquals("云健康", req.message.title);
			assertNotNull(req.message.thumbData);
		}

		view.findViewById(R.id.btn_qq).performClick();
		Bundle qq = QQShare.shared.get(0);
		assertEquals(1, qq.getInt("req_type"));
		assertEquals("http://down/invite", qq.getString("targetUrl"));
		assertEquals(image, qq.getString("imageUrl"));
		assertTrue(qqDone[0]);
	}

	@Test
	public void touchReleasedAbovePanelClosesPopup() {
		new SharePopup(activity, "wxAppId", "qqAppId", 2);
		PopupWindow popup = shownPopup();
		View view = popup.getContentView();
		// The panel's top within the content view must be above zero, or there would be no area
		// above it to touch.
		int top = view.findViewById(R.id.pop_layout).getTop();
		assertTrue(top > 0);

		// Releasing one pixel below the panel's top lands inside the panel and keeps the popup.
		// Releasing one pixel above it closes the popup, which tests both sides of the boundary.
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, top + 1, 0));
		assertTrue(popup.isShowing());
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, top - 1, 0));
		assertFalse(popup.isShowing());
	}
}
