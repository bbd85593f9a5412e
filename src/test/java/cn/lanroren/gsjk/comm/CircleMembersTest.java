/*
 * Checks the circle detail, member list and member management screens on the fixture circle (GPID
 * 701), which each test creates with CircleFixture.circle, the first member being the owner.
 * Sessions switch between the owner and plain members to check which entries each one sees and
 * what they may do. Every action is checked twice: on screen, and in the backend store through
 * CircleFixture.members() or the circle's JSON. Started screens are checked through the intents
 * Screens records, and dialogs are answered with the fixture's press and confirm.
 */
package cn.lanroren.gsjk.comm;

import static cn.lanroren.gsjk.comm.CircleFixture.GPID;
import static cn.lanroren.gsjk.comm.CircleFixture.NAME;
import static cn.lanroren.gsjk.comm.CircleFixture.confirm;
import static cn.lanroren.gsjk.comm.CircleFixture.find;
import static cn.lanroren.gsjk.comm.CircleFixture.members;
import static cn.lanroren.gsjk.comm.CircleFixture.press;
import static cn.lanroren.gsjk.comm.CircleFixture.row;
import static backend.TestBackend.calls;
import static cn.lanroren.gsjk.Screens.clicked;
import static cn.lanroren.gsjk.Screens.forgetStarted;
import static cn.lanroren.gsjk.Screens.session;
import static cn.lanroren.gsjk.Screens.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import backend.CircleMethods;
import backend.TestBackend;
import cn.lanroren.gsjk.R;
import cn.lanroren.gsjk.Screens;
import cn.lanroren.gsjk.adapter.PagerViewAdapter;
import cn.lanroren.gsjk.base.Constants;
import cn.lanroren.gsjk.friend.FriendDetail;
import cn.lanroren.gsjk.friend.FriendInfoAty;
import cn.lanroren.gsjk.game.CreatGameAty;
import cn.lanroren.gsjk.game.InviteGameAty;
import cn.lanroren.gsjk.web.WebViewAty;

/** Circle detail (leave, rules, event/game entries, invite), viewing members, managing members and applications. */
@RunWith(RobolectricTestRunner.class)
public class CircleMembersTest {

	@After
	public void tearDown() throws Exception {
		// circle() appends a new entry every time, so without removal a second circle with GPID
		// 701 would pile up for the next test.
		CircleFixture.removeCircle();
	}

	private static Activity detail(boolean admin) throws Exception {
		// bAdmin chooses between the owner's layout and a member's; FLAG 0 is passed the same way
		// the circle itself stores it.
		return Screens.open(new Intent(RuntimeEnvironment.getApplication(), HealthCircleAty.class).putExtra("GPID", GPID)
				.putExtra("FLAG", 0).putExtra("bAdmin", admin));
	}

	@Test
	public void circleDetailGatesTheAdminEntriesOnTheRulesInvitesAndLetsAMemberLeave() throws Exception {
		// 10001 owns the circle; 10003 and 10004 are plain members.
		JSONObject circle = CircleFixture.circle(new String[] { "10001", "10003", "10004" });
		session("10001");
		Activity admin = detail(true);
		View decor = admin.getWindow().getDecorView();
		TestBackend.await(() -> NAME.equals(text(decor, R.id.txtCircle_Name)));
		// The count includes the owner: 3 people, while the grid below shows 2.
		assertEquals("3人", text(decor, R.id.txtCount));
		assertEquals("每天清晨一起走", text(decor, R.id.txtIntro));
		GridView grid = (GridView) admin.findViewById(R.id.gvMember);
		TestBackend.await(() -> grid.getAdapter() != null);
		assertEquals(2, grid.getAdapter().getCount()); // the members, not the owner

		// rules not accepted: the event and game entries are off
		View event = admin.findViewById(R.id.btnOPE1), game = admin.findViewById(R.id.btnOPE2);
		// The rules box starts ticked, so the first click unticks it and the second ticks it
		// again.
		admin.findViewById(R.id.chkObey).performClick();
		assertFalse(event.isEnabled());
		assertFalse(game.isEnabled());
		admin.findViewById(R.id.chkObey).performClick();
		assertTrue(event.isEnabled() && game.isEnabled());
		Intent next = clicked(admin, R.id.btnOPE1);
		assertEquals(HealthCircleEventAty.class.getName(), next.getComponent().getClassName());
		assertEquals(GPID, next.getIntExtra("GPID", 0));
		assertEquals(NAME, next.getStringExtra("GNAME"));
		// Number carries the full member count, owner included.
		assertEquals(3, next.getIntExtra("Number", 0));
		next = clicked(admin, R.id.btnOPE2);
		assertEquals(CreatGameAty.class.getName(), next.getComponent().getClassName());
		assertEquals(GPID, next.getIntExtra("GPID", 0));
		assertEquals(NAME, next.getStringExtra("GNAME"));
		next = clicked(admin, R.id.txtCircle_Rule);
		assertEquals(WebViewAty.class.getName(), next.getComponent().getClassName());
		assertEquals(Constants.conventionUrl, next.getStringExtra("url"));
		assertEquals(MemberManageAty.class.getName(), clicked(admin, R.id.lineMember).getComponent().getClassName());

		// invite: nobody ticked sends nothing; a ticked friend is invited
		next = clicked(admin, R.id.txtInvite);
		assertEquals(GPID, next.getIntExtra("GPID", 0));
		Activity invite = Screens.open(next);
		ListView friends = (ListView) invite.findViewById(R.id.lvInviteGame);
		TestBackend.await(() -> friends.getAdapter().getCount() > 0);
		// The request count before the click shows that an empty selection sends no 3226 request.
		int sent = calls("3226").size();
		invite.findViewById(R.id.btnInvite).performClick();
		assertEquals("请选择好友！", ShadowToast.getTextOfLatestToast());
		assertEquals(sent, calls("3226").size());
		// Finds the row whose item belongs to user 10002; a click on that row ticks the friend.
		int pos = -1;
		for (int i = 0; i < friends.getAdapter().getCount(); i++)
			if ("10002".equals(((FriendDetail) friends.getAdapter().getItem(i)).getUserId()))
				pos = i;
		friends.performItemClick(row(friends, pos), pos, 0);
		invite.findViewById(R.id.btnInvite).performClick();
		TestBackend.await(invite::isFinishing);
		assertEquals(invite.getString(R.string.Send_Success), ShadowToast.getTextOfLatestToast());
		// The backend records each invitation under the circle's "invited" list with the invitee's
		// UID.
		assertEquals("10002", circle.getJSONArray("invited").getJSONObject(0).getString("UID"));

		// a member: no admin entries; the members open read-only; leaving closes the page
		session("10003");
		Activity member = detail(false);
		TestBackend.await(() -> NAME.equals(text(member.getWindow().getDecorView(), R.id.txtCircle_Name)));
		assertEquals(View.GONE, member.findViewById(R.id.btnOPE1).getVisibility());
		assertEquals(View.GONE, member.findViewById(R.id.relCircle_Rule).getVisibility());
		// For a member, the second button becomes the leave button and the rules row is hidden.
		assertEquals(member.getString(R.string.SigOut_Circle), text(member.getWindow().getDecorView(), R.id.btnOPE2));
		assertEquals(MemberViewAty.class.getName(), clicked(member, R.id.lineMember).getComponent().getClassName());
		member.findViewById(R.id.btnOPE2).performClick();
		TestBackend.await(member::isFinishing);
		// Leaving is checked in the backend store, not only by the page closing.
		assertFalse(members().contains("10003"));
	}

	@Test
	public void membersPageSearchAndOpenProfiles() throws Exception {
		// Twelve members make the list need two pages of 10.
		CircleFixture.circle(new String[] { "10001", "10003", "10004", "10005", "10006", "10007", "10008", "10009",
				"10010", "10011", "10012", "10013" });
		session("10003");
		Activity view = Screens.open(new Intent(RuntimeEnvironment.getApplication(), MemberViewAty.class).putExtra("GPID", GPID));
		ListView list = (ListView) view.findViewById(R.id.lvMemeber);
		TestBackend.await(() -> list.getAdapter().getCount() == 10);
		// The title shows the total of 12, though only 10 rows are loaded.
		assertEquals("成员（12）", text(view.getWindow().getDecorView(), R.id.txtTitle));
		assertEquals("健走达人", text(row(list, 0), R.id.txtKHNC)); // the owner first

		// pull up: the rest
		((MemberViewAty) view).onFooterRefresh(null);
		Screens.run(1000);
		TestBackend.await(() -> list.getAdapter().getCount() == 12);
		// The second page is requested from row 10.
		assertEquals("10", calls("3221").get(calls("3221").size() - 1).get("startRowIndex"));

		// a member's row opens the profile; my own row opens nothing
		((TextView) view.findViewById(R.id.edtNR)).setText("健步走05");
		view.findViewById(R.id.btnSeach).performClick();
		TestBackend.await(() -> list.getAdapter().getCount() == 1);
		// Forgets earlier started intents so nextStarted gives only what the row click starts.
		forgetStarted();
		list.performItemClick(row(list, 0), 0, 0);
		Intent profile = Screens.nextStarted();
		assertEquals(FriendInfoAty.class.getName(), profile.getComponent().getClassName());
		// The searched nickname belongs to user 10008 in the backend's data.
		assertEquals("10008", profile.getStringExtra("UID"));
		((TextView) view.findViewById(R.id.edtNR)).setText("瑜伽王芳");
		view.findViewById(R.id.btnSeach).performClick();
		TestBackend.await(() -> list.getAdapter().getCount() == 1 && "瑜伽王芳".equals(text(row(list, 0), R.id.txtKHNC)));
		list.performItemClick(row(list, 0), 0, 0);
		assertNull(Screens.nextStarted());

		// a name not in the circle: the empty text
		((TextView) view.findViewById(R.id.edtNR)).setText("路人甲");
		view.findViewById(R.id.btnSeach).performClick();
		// An empty search result shows a count of 0 in the title and the no-data text.
		TestBackend.await(() -> "成员（0）".equals(text(view.getWindow().getDecorView(), R.id.txtTitle)));
		assertEquals(0, list.getAdapter().getCount());
		assertEquals(View.VISIBLE, view.findViewById(R.id.txtNoData).getVisibility());
	}

	@Test
	public void manageDeletesMembersAfterTheConfirmAndAgreesToApplications() throws Exception {
		// 10015 waits as an applicant, to be agreed to on the second tab.
		CircleFixture.circle(new String[] { "10001", "10003", "10004" }, "10015");
		session("10001");
		Activity manage = Screens.open(new Intent(RuntimeEnvironment.getApplication(), MemberManageAty.class).putExtra("GPID", GPID));
		// The pager holds two pages: members at index 0 and applications at index 1, each with its
		// own lvFriends list.
		PagerViewAdapter pages = (PagerViewAdapter) ((ViewPager) manage.findViewById(R.id.vPager)).getAdapter();
		ListView memberList = (ListView) pages.views.get(0).findViewById(R.id.lvFriends);
		// Management lists all 3 members, the owner included, unlike the detail grid.
		TestBackend.await(() -> memberList.getAdapter() != null && memberList.getAdapter().getCount() == 3);
		View decor = manage.getWindow().getDecorView();
		assertEquals("成员(3)", text(decor, R.id.txtMember));
		// The owner's row shows the admin label where other rows have the delete action.
		assertEquals(manage.getString(R.string.Admin), text(row(memberList, 0), R.id.txtOpe1));

		// delete, cancelled: the member stays; confirmed: gone
		int pos = find(memberList, R.id.txtKHNC, "健步走01");
		row(memberList, pos).findViewById(R.id.txtOpe1).performClick();
		// Cancelling leaves both the list and the backend membership as they were.
		press(DialogInterface.BUTTON_NEGATIVE);
		assertEquals(3, memberList.getAdapter().getCount());
		assertTrue(members().contains("10004"));
		row(memberList, pos).findViewById(R.id.txtOpe1).performClick();
		confirm();
		TestBackend.await(() -> "成员(2)".equals(text(decor, R.id.txtMember)));
		assertEquals(2, memberList.getAdapter().getCount());
		assertEquals(-1, find(memberList, R.id.txtKHNC, "健步走01"));
		assertFalse(members().contains("10004"));

		// the applications tab: agreeing makes the applicant a member
		manage.findViewById(R.id.txtApply).performClick();
		ListView applyList = (ListView) pages.views.get(1).findViewById(R.id.lvFriends);
		TestBackend.await(() -> applyList.getAdapter() != null && applyList.getAdapter().getCount() == 1);
		assertEquals("申请(1)", text(decor, R.id.txtApply));
		View agree = row(applyList, 0).findViewById(R.id.txtOpe1);
		assertEquals(manage.getString(R.string.Agree), ((TextView) agree).getText().toString());
		// Agreeing needs no confirm dialog; the request runs at once and the tab count drops.
		agree.performClick();
		TestBackend.await(() -> "申请(0)".equals(text(decor, R.id.txtApply)));
		assertEquals(0, applyList.getAdapter().getCount());
		assertTrue(members().contains("10015"));
		// The applicant moves out of the applicants list when made a member.
		assertEquals(0, CircleMethods.circle(CircleFixture.server().store, GPID).getJSONArray("applicants").length());
	}
}
