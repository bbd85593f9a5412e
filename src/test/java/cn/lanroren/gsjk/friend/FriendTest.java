/*
 * Tests the friend screens against the shared backend. They cover FriendAty's friend, fan and
 * following tabs, contact matching, user search and QR lookup, the profile with remarks, messages
 * and unfollowing, and the invite reward after an SMS change. setUp and tearDown both restore
 * every seed user's follows and drop inboxes the seed lacks, because these tests follow, remark
 * and message in a store that later tests reuse. before holds the backend's call count at setup,
 * so calls(method) sees only this test's requests. Rows are read through row(), which falls back
 * to building a row off screen. Lists are found by page(), which locates a FriendAty tab's list by
 * its empty-state text.
 */
package cn.lanroren.gsjk.friend;

import static cn.lanroren.gsjk.Screens.pullUp;
import static cn.lanroren.gsjk.Screens.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import backend.BackendServer;
import backend.Call;
import backend.FriendMethods;
import backend.MessageMethods;
import backend.Store;
import backend.TestBackend;
import cn.lanroren.base.qrcode.activity.CaptureActivity;
import cn.lanroren.gsjk.R;
import cn.lanroren.gsjk.Screens;
import cn.lanroren.gsjk.base.Constants;

/** Friends, following and fans; contacts; finding users; a user's profile; the SMS invite. */
@RunWith(RobolectricTestRunner.class)
public class FriendTest {
	private BackendServer server;
	/**
	 * The first seed user; following() reads its follows as those of the session user 10001.
	 */
	private JSONObject me;
	/** The calls the stand-in had received before the test. */
	private int before;

	/** The phone's address book: two numbers of app users (one written the long way), a stranger, a name without a number. */
	public static class PhoneBook extends ContentProvider {
		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
			// Every query gets the same four rows in the contacts columns display_name and data1,
			// whatever the uri, projection, selection and sort.
			MatrixCursor cursor = new MatrixCursor(new String[] { "display_name", "data1" });
			cursor.addRow(new Object[] { "赵敏", "+86 139-0013-9001" });
			cursor.addRow(new Object[] { "钱进", "13900139002" });
			cursor.addRow(new Object[] { "快递小哥", "13611112222" });
			cursor.addRow(new Object[] { "没有号码", null });
			return cursor;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			// Writes change nothing and report no rows affected.
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	@Before
	public void setUp() throws Exception {
		// resetFollows updates users in place before me is read, so me is the live store's object
		// and shows later follows.
		server = TestBackend.get();
		resetFollows();
		me = server.store.seed.getJSONArray("users").getJSONObject(0);
		before = server.calls.size();
		Screens.session("10001");
	}

	@After
	public void tearDown() throws Exception {
		resetFollows();
	}

	/** Who follows whom as seed.json has it, and no messages, for the tests after this one. */
	private void resetFollows() throws Exception {
		// new Store() loads the seed afresh, apart from the live store. Each following array is
		// copied by reparsing, so the live user does not share it, and every seed user must have a
		// following array for this copy.
		JSONArray seed = new Store().seed.getJSONArray("users");
		synchronized (server.store) {
			for (int i = 0; i < seed.length(); i++) {
				JSONObject user = FriendMethods.byUid(server.store, seed.getJSONObject(i).getString("UID"));
				// Seed users missing from the live store are skipped.
				if (user != null)
					user.put("following", new JSONArray(seed.getJSONObject(i).optJSONArray("following").toString()));
				if (user != null && !seed.getJSONObject(i).has("inbox"))
					user.remove("inbox");
			}
		}
	}

	private String string(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}

	/** UID -> remark of the users the seed user follows, as the stand-in holds them. */
	private String following() throws Exception {
		// Builds space-separated UID=remark pairs in follow order. A follow without a remark gives
		// the UID and an equals sign with nothing after it, as with "10003=".
		StringBuilder list = new StringBuilder();
		synchronized (server.store) {
			JSONArray follows = me.getJSONArray("following");
			for (int i = 0; i < follows.length(); i++)
				list.append(follows.getJSONObject(i).getString("UID")).append('=')
						.append(follows.getJSONObject(i).optString("KHBZ")).append(' ');
		}
		return list.toString().trim();
	}

	private List<Call> calls(String method) {
		// Only calls made after setUp count, so traffic from earlier tests never matches.
		return TestBackend.calls(method, before);
	}

	/** The row view the list shows at the position. */
	private static View row(ListView list, int position) {
		// Running the looper lets the list lay out first. A position that is not on screen is
		// built through the adapter as a detached row.
		Screens.run(100);
		View child = list.getChildAt(position - list.getFirstVisiblePosition());
		return child != null ? child : list.getAdapter().getView(position, null, list);
	}

	private static String name(ListView list, int position) {
		return ((TextView) row(list, position).findViewById(R.id.txtKHNC)).getText().toString();
	}

	private static void tap(ListView list, int position) {
		list.performItemClick(row(list, position), position, 0);
	}

	/** The list of the FriendAty page whose empty text is the string. */
	private static ListView page(Activity activity, int emptyText) {
		return page(activity.findViewById(R.id.vPager), activity.getString(emptyText));
	}

	/**
	 * Searches depth first. A group whose own direct child noData shows the text yields its
	 * lvFriends, and anything that is not a group yields null.
	 */
	private static ListView page(View view, String emptyText) {
		if (!(view instanceof ViewGroup))
			return null;
		ViewGroup group = (ViewGroup) view;
		View noData = group.findViewById(R.id.noData);
		if (noData != null && noData.getParent() == group && emptyText.equals(((TextView) noData).getText().toString()))
			return (ListView) group.findViewById(R.id.lvFriends);
		for (int i = 0; i < group.getChildCount(); i++)
			if (page(group.getChildAt(i), emptyText) != null)
				return page(group.getChildAt(i), emptyText);
		return null;
	}

	private static void awaitText(final Activity activity, final int id, final String text) throws Exception {
		TestBackend.await(() -> text.equals(text(activity, id)));
	}

	@Test
	public void listsPageWithCountsAndReloadAfterAChangeInTheProfile() throws Exception {
		FriendAty aty = Robolectric.buildActivity(FriendAty.class).setup().get();
		// The friend tab loads first, and its count appears in the tab label.
		awaitText(aty, R.id.txtFriend, string(R.string.Friend) + "(1)");
		ListView friends = page(aty, R.string.No_Haoyou);
		assertEquals(1, friends.getAdapter().getCount());
		assertEquals("小李", name(friends, 0));

		// fans: two pages, then pulling past the end only tells that all is loaded
		aty.findViewById(R.id.txtFans).performClick();
		// Twelve fans load ten at a time. The second request starts at startRowIndex 10, a
		// zero-based offset, and a pull after all twelve only shows the all-loaded toast.
		awaitText(aty, R.id.txtFans, string(R.string.Fans) + "(12)");
		final ListView fans = page(aty, R.string.No_Fensi);
		assertEquals(10, fans.getAdapter().getCount());
		pullUp(fans);
		TestBackend.await(() -> fans.getAdapter().getCount() == 12);
		assertEquals("健步走11", name(fans, 11));
		assertEquals("10", calls("3131").get(calls("3131").size() - 1).get("startRowIndex"));
		pullUp(fans);
		assertEquals(string(R.string.AllLoad), ShadowToast.getTextOfLatestToast());

		// following: a row opens the profile, and unfollowing there reloads the list
		aty.findViewById(R.id.txtAttention).performClick();
		awaitText(aty, R.id.txtAttention, string(R.string.Attention) + "(2)");
		ListView follows = page(aty, R.string.No_Guanzhu);
		assertEquals("瑜伽王芳", name(follows, 1));
		// The second follow row opens the profile of UID 10003. Unfollowing there finishes the
		// profile, and delivering its result to FriendAty reloads the following tab, now down to
		// one.
		tap(follows, 1);
		Intent open = Screens.nextStarted();
		assertEquals("10003", open.getStringExtra("UID"));
		final FriendInfoAty info = Robolectric.buildActivity(FriendInfoAty.class, open).setup().get();
		TestBackend.await(() -> info.findViewById(R.id.btnDelFriend).getVisibility() == View.VISIBLE);
		info.findViewById(R.id.btnDelFriend).performClick();
		TestBackend.await(info::isFinishing);
		shadowOf(aty).receiveResult(open, shadowOf(info).getResultCode(), shadowOf(info).getResultIntent());
		awaitText(aty, R.id.txtAttention, string(R.string.Attention) + "(1)");
		assertEquals(1, page(aty, R.string.No_Guanzhu).getAdapter().getCount());
	}

	@Test
	public void contactsWhoUseTheAppAreMatchedSelectedAndFollowed() throws Exception {
		ProviderInfo info = new ProviderInfo();
		info.authority = ContactsContract.AUTHORITY;
		// Registers PhoneBook under the contacts authority so the screen's queries reach it. The
		// dialog shown at start must be accepted before any matching happens.
		Robolectric.buildContentProvider(PhoneBook.class).create(info);
		final ContactsFriendAty aty = Robolectric.buildActivity(ContactsFriendAty.class).setup().get();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Two of the four contacts match app users. This title uses full-width brackets, unlike
		// the tab labels.
		awaitText(aty, R.id.txtTitle, string(R.string.Friend_Contact) + "（2）");
		ListView list = (ListView) aty.findViewById(R.id.lvContacts);
		assertTrue(((TextView) row(list, 0).findViewById(R.id.txtLXXM)).getText().toString().startsWith("赵敏"));

		// none selected keeps the button off
		Button follow = (Button) aty.findViewById(R.id.btnAddFriend);
		// The follow button is enabled only while at least one contact is selected, and its label
		// counts the selection; tapping a selected row deselects it.
		assertFalse(follow.isEnabled());
		tap(list, 0);
		assertTrue(follow.isEnabled());
		assertEquals(string(R.string.Attention_Friend) + "(1)", follow.getText().toString());
		tap(list, 0);
		assertFalse(follow.isEnabled());

		// Select all picks both matches.
		aty.findViewById(R.id.btnSelect).performClick();
		assertEquals(string(R.string.Attention_Friend) + "(2)", follow.getText().toString());
		follow.performClick();
		TestBackend.await(aty::isFinishing);
		assertEquals(string(R.string.Attention_Success), ShadowToast.getTextOfLatestToast());
		assertEquals(1, shadowOf(aty).getResultIntent().getIntExtra("IsRefresh", 0));
		// Following adds both matched users after the existing follows, each with the contact's
		// name as its remark.
		assertEquals("10002=小李 10003= 10015=赵敏 10016=钱进", following());
	}

	@Test
	public void findUsersByKeywordWithPagingAndByQrCode() throws Exception {
		final FindFriendAty aty = Robolectric.buildActivity(FindFriendAty.class).setup().get();
		// An empty keyword only shows a toast; no 3132 search is sent.
		aty.findViewById(R.id.btnSeach).performClick();
		assertEquals("请输入关键字！", ShadowToast.getTextOfLatestToast());
		assertTrue(calls("3132").isEmpty());

		((EditText) aty.findViewById(R.id.edtNR)).setText("健步");
		aty.findViewById(R.id.btnSeach).performClick();
		final ListView list = (ListView) aty.findViewById(R.id.lvFindFriend);
		// The adapter is set only when the first result arrives, so the wait checks it for null.
		TestBackend.await(() -> list.getAdapter() != null && list.getAdapter().getCount() == 10);
		pullUp(list);
		// The second page holds the one remaining user, and the all-loaded toast follows at once.
		TestBackend.await(() -> list.getAdapter().getCount() == 11);
		assertEquals(string(R.string.AllLoad), ShadowToast.getTextOfLatestToast());
		assertEquals("健步走11", name(list, 10));
		tap(list, 10);
		assertEquals("10014", Screens.nextStarted().getStringExtra("UID"));

		// a user's code (as PersonalInfoAty makes it) opens the profile; another code is refused
		aty.findViewById(R.id.imgQRCode).performClick();
		// The QR button starts CaptureActivity, and the scanned text comes back in the result
		// extra.
		Intent scan = Screens.nextStarted();
		assertEquals(CaptureActivity.class.getName(), scan.getComponent().getClassName());
		// A code on the app's own base URL, with act=HYGZ and a UID, opens that user's profile. A
		// code pointing anywhere else gets the invalid-code toast.
		shadowOf(aty).receiveResult(scan, Activity.RESULT_OK,
				new Intent().putExtra("result", Constants.baseUrl + "QR/4?act=HYGZ&UID=10003"));
		Intent profile = Screens.nextStarted();
		assertEquals(FriendInfoAty.class.getName(), profile.getComponent().getClassName());
		assertEquals("10003", profile.getStringExtra("UID"));
		shadowOf(aty).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("result", "http://www.example.com/shop?id=1"));
		assertEquals(string(R.string.Ivalid_QR), ShadowToast.getTextOfLatestToast());
		// a code that is no address at all (a Wi-Fi code) is refused the same way
		ShadowToast.reset();
		// The toasts were reset, so this check cannot pass on the earlier toast. No screen is
		// started for either refused code.
		shadowOf(aty).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("result", "WIFI:T:WPA;S:Home5G;P:x;;"));
		assertEquals(string(R.string.Ivalid_QR), ShadowToast.getTextOfLatestToast());
		assertNull(Screens.nextStarted());
	}

	@Test
	public void profileFollowRemarkMessageAndUnfollow() throws Exception {
		Intent open = new Intent(RuntimeEnvironment.getApplication(), FriendInfoAty.class).putExtra("UID", "10015");
		final FriendInfoAty stranger = Robolectric.buildActivity(FriendInfoAty.class, open).setup().get();
		// A user not yet followed: the profile shows the nickname, the region and the follow
		// button.
		awaitText(stranger, R.id.txtKHNC, "赵敏爱跑步");
		assertEquals("上海市", text(stranger, R.id.txtQY1));
		assertEquals(View.VISIBLE, stranger.findViewById(R.id.btnAddFriend).getVisibility());
		// the photo (2019) rather than the default one
		TestBackend.await(() -> ((ImageView) stranger.findViewById(R.id.imgPhoto)).getDrawable() instanceof BitmapDrawable
				&& ((BitmapDrawable) ((ImageView) stranger.findViewById(R.id.imgPhoto)).getDrawable()).getBitmap().getWidth() == 160);

		// a remark for a stranger waits on screen until following sends it
		remark(stranger, "小敏");
		// A remark on a user not yet followed only changes the displayed name, and no 3133 call
		// goes out until following sends it.
		assertEquals("小敏", text(stranger, R.id.txtKHNC));
		assertTrue(calls("3133").isEmpty());
		// Following finishes the screen with IsRefresh 1 and stores the remark along with the
		// follow.
		stranger.findViewById(R.id.btnAddFriend).performClick();
		TestBackend.await(stranger::isFinishing);
		assertEquals(string(R.string.Attention_Success), ShadowToast.getTextOfLatestToast());
		assertEquals(1, shadowOf(stranger).getResultIntent().getIntExtra("IsRefresh", 0));
		assertTrue(following().endsWith("10015=小敏"));

		// followed: a remark is saved at once; a message is sent, an empty one is not
		final FriendInfoAty followed = Robolectric.buildActivity(FriendInfoAty.class, open).setup().get();
		// A fresh profile screen on the same intent now shows the already-following label.
		awaitText(followed, R.id.txtGZBZ, string(R.string.Already_Attention));
		remark(followed, "敏敏");
		// Here the remark is sent at once, bringing the count to two 3133 calls since the empty
		// check.
		TestBackend.await(() -> calls("3133").size() == 2);
		assertTrue(following().endsWith("10015=敏敏"));
		// An empty message sends no 2143 call. A typed one clears the field and arrives last in
		// the user's inbox, from 10001.
		followed.findViewById(R.id.btnSend).performClick();
		assertTrue(calls("2143").isEmpty());
		((EditText) followed.findViewById(R.id.edtNR)).setText("周末一起走吗");
		followed.findViewById(R.id.btnSend).performClick();
		assertEquals("", text(followed, R.id.edtNR));
		TestBackend.await(() -> string(R.string.Send_Success).equals(ShadowToast.getTextOfLatestToast()));
		// The inbox is read under the store lock because requests touch the same store.
		synchronized (server.store) {
			JSONArray inbox = MessageMethods.inbox(FriendMethods.byUid(server.store, "10015"));
			assertEquals("10001", inbox.getJSONObject(inbox.length() - 1).getString("FROM"));
			assertEquals("周末一起走吗", inbox.getJSONObject(inbox.length() - 1).getString("TZNR"));
		}

		// Unfollowing finishes the screen and removes the UID from the follows.
		followed.findViewById(R.id.btnDelFriend).performClick();
		TestBackend.await(followed::isFinishing);
		assertEquals(string(R.string.Cancel_Attention_Success), ShadowToast.getTextOfLatestToast());
		assertFalse(following().contains("10015"));
	}

	/** Taps the remark row, types the remark and confirms. */
	private static void remark(Activity activity, String text) {
		activity.findViewById(R.id.relKHBZ).performClick();
		// The latest dialog is the remark editor that the row tap just opened.
		Dialog dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.edtString)).setText(text);
		dialog.findViewById(R.id.btnOK).performClick();
		// Lets the dialog's handlers finish before the caller reads the screen.
		Screens.run(10);
	}

	@Test
	public void aChangeInTheSmsStoreClaimsTheInviteRewardOnResume() throws Exception {
		ActivityController<FriendAty> controller = Robolectric.buildActivity(FriendAty.class).setup();
		FriendAty aty = controller.get();
		awaitText(aty, R.id.txtFriend, string(R.string.Friend) + "(1)");
		// resuming without an SMS change claims nothing
		controller.pause().resume();
		// A plain pause and resume sends no 3171 claim.
		Screens.run(100);
		assertTrue(calls("3171").isEmpty());

		controller.pause();
		// The change is announced on the sent-SMS content URI while the screen is paused. The
		// resume that follows sends the claim, and its reply is shown in an alert whose text
		// starts with the success wording.
		aty.getContentResolver().notifyChange(Uri.parse("content://sms/sent"), null);
		Screens.run(100);
		controller.resume();
		TestBackend.await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && String.valueOf(
				shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage()).startsWith("邀请好友成功，获得"));
		assertEquals("QQ", calls("3171").get(0).get("sYQLX"));
	}
}
