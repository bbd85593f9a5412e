/*
 * Exercises DataAccess's static helpers on the local HealthDatabase under Robolectric, one test
 * per area. The areas are chat users with their messages, workout records with track points,
 * themes and ads, and circle visits. setUp clears the database singleton before taking the
 * application context, so each test writes through a database bound to its own application. The
 * tests check that a second save under the same key replaces or adds up rather than duplicating.
 * They also check that message pages come newest first, and that several reads give null once
 * nothing is left.
 */
package cn.lanroren.gsjk.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DataAccessTest {
	private Context context;

	@Before
	public void setUp() throws Exception {
		resetLocalStore();
		context = RuntimeEnvironment.getApplication();
	}

	/** HealthDatabase keeps the first caller's context; each test has a new application. */
	public static void resetLocalStore() throws Exception {
		// Sets the private static instance field to null by reflection, so the next getInstance
		// call builds a database on the current context. Renaming that field makes this throw
		// NoSuchFieldException.
		Field instance = HealthDatabase.class.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, null);
	}

	/**
	 * Builds one message row as the chat screens save it. The msgId is also the day digit of TZSJ,
	 * so only ids 1 to 9 give a well-formed time, and higher ids are newer.
	 */
	private static HashMap<String, String> message(String uid, int msgId, String text) {
		HashMap<String, String> m = new HashMap<String, String>();
		m.put("UID", uid);
		m.put("MSGID", String.valueOf(msgId));
		m.put("SFBZ", "true");
		m.put("TZLX", "1");
		m.put("TZNR", text);
		m.put("TZCS", "");
		m.put("TZSJ", "2024-05-0" + msgId + " 10:00:00");
		return m;
	}

	/** ConversationAty saves users with their messages; ChatAty pages them, clears the unread count and deletes one. */
	@Test
	public void conversationsKeepTheirMessages() {
		HashMap<String, String> user = new HashMap<String, String>();
		user.put("UID", "u1");
		user.put("KHNC", "Li");
		user.put("KHXB", "1");
		user.put("PHOTO", "p1");
		user.put("ZHSJ", "2024-05-02 10:00:00");
		user.put("ZHNR", "two");
		user.put("WDSL", "2");
		List<HashMap<String, String>> msgs = new ArrayList<HashMap<String, String>>();
		msgs.add(message("u1", 1, "one"));
		msgs.add(message("u1", 2, "two"));
		// Saving the same UID again keeps one user row: the latest text replaces the old one and
		// the unread counts add up, 2 plus 1 giving "3".
		assertTrue(DataAccess.saveUserInfo(context, user, msgs));
		user.put("ZHSJ", "2024-05-03 10:00:00");
		user.put("ZHNR", "three");
		user.put("WDSL", "1");
		msgs.clear();
		msgs.add(message("u1", 3, "three"));
		assertTrue(DataAccess.saveUserInfo(context, user, msgs));

		List<HashMap<String, String>> users = DataAccess.getAllUsers(context);
		assertEquals(1, users.size());
		assertEquals("three", users.get(0).get("ZHNR"));
		assertEquals("3", users.get(0).get("WDSL"));
		assertEquals(3, DataAccess.countRecords(context, "u1"));

		// getMessages takes an offset and a count and returns newest first. Offset 0 with count 2
		// gives ids 3 and 2; offset 2 gives id 1.
		List<HashMap<String, String>> page = DataAccess.getMessages(context, "u1", 0, 2);
		assertEquals("3", page.get(0).get("MSGID"));
		assertEquals("2", page.get(1).get("MSGID"));
		assertEquals("1", DataAccess.getMessages(context, "u1", 2, 2).get(0).get("MSGID"));

		// clearUsers only zeroes the unread count; all three messages stay.
		DataAccess.clearUsers(context, "u1");
		assertEquals("0", DataAccess.getUserInfo(context, "u1").get("WDSL"));
		assertEquals(3, DataAccess.countRecords(context, "u1"));

		// updateStatus with id 3 deletes that message, and the user's last text falls back to the
		// newest one left.
		assertTrue(DataAccess.updateStatus(context, "u1", 3));
		assertEquals("two", DataAccess.getUserInfo(context, "u1").get("ZHNR"));
		assertEquals(2, DataAccess.countRecords(context, "u1"));

		// removeUser drops the user together with the messages, and both reads then return null
		// rather than empty lists.
		assertTrue(DataAccess.removeUser(context, "u1"));
		assertNull(DataAccess.getAllUsers(context));
		assertNull(DataAccess.getMessages(context, "u1", 0, 10));
	}

	/** The walk screens create a record, add track points, save the totals, read them back and drop the record. */
	@Test
	public void workoutsKeepTheirTrack() {
		// insertRecord returns the new row id, created with zero totals that saveSportRecord fills
		// in later.
		int id = (int) DataAccess.insertRecord(context, 1000L, 0, 0, 0, 0, 0, 0, 0, "");
		assertTrue(id > 0);
		assertTrue(DataAccess.saveTrack(context, id, 30.1, 120.1, 1010L, 5.0, 12, 1));
		assertTrue(DataAccess.saveTrack(context, id, 30.2, 120.2, 1020L, 6.0, 14, 1));
		assertTrue(DataAccess.saveSportRecord(context, id, 1000L, 1600L, 600L, 1500, 300, 420, 2, 88.5, "Hangzhou"));

		HashMap<String, String> record = DataAccess.getSportRecord(id, context);
		assertEquals("600", record.get("duration"));
		assertEquals("1500", record.get("distance"));
		assertEquals("2", record.get("cumulatitveHeight"));
		assertEquals("88.5", record.get("calorie"));
		assertEquals("Hangzhou", record.get("position"));
		// Track points come back in insertion order, so index 1 is the second point saved.
		List<HashMap<String, String>> track = DataAccess.getLocationList(id, context);
		assertEquals(2, track.size());
		assertEquals("30.2", track.get(1).get("latitude"));
		assertEquals("120.2", track.get(1).get("longitude"));
		assertEquals(String.valueOf(id), DataAccess.getAllSportRecords(context).get(0).get("id"));

		DataAccess.markAsRead(context, id);
		// removeItem deletes the record together with its track points.
		DataAccess.removeItem(context, id);
		assertNull(DataAccess.getSportRecord(id, context));
		assertNull(DataAccess.getLocationList(id, context));
		assertNull(DataAccess.getAllSportRecords(context));
	}

	/** MainAty saves themes and ads; LoadingAty reads today's theme and MainAty today's ads. */
	@Test
	public void themesAndAdsAreReadForToday() {
		// Both the theme and the ad are dated today, because the reads select what applies to the
		// current day.
		String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
		Hashtable<String, String> theme = new Hashtable<String, String>();
		theme.put("ZTLX", "1");
		theme.put("KSRQ", today + "T00:00:00");
		theme.put("JSRQ", today + "T00:00:00");
		theme.put("ZTCS", "1");
		theme.put("MID", "m1");
		assertTrue(DataAccess.saveStatistics(context, theme));
		assertEquals("m1", DataAccess.getCurrentContent(context, 1));
		theme.put("MID", "m2");
		// A second save with the same type and dates replaces the MID. A type with nothing saved
		// gives an empty string, not null.
		assertTrue(DataAccess.saveStatistics(context, theme));
		assertEquals("m2", DataAccess.getCurrentContent(context, 1));
		assertEquals("", DataAccess.getCurrentContent(context, 2));

		Hashtable<String, String> ad = new Hashtable<String, String>();
		ad.put("ADID", "7");
		ad.put("ADLX", "3");
		ad.put("KSSJ", today + " 08:00:00");
		ad.put("JSSJ", today + " 09:00:00");
		ad.put("XSQZ", "1");
		ad.put("MID", "ad7");
		ad.put("ACT", "http://x/ad7");
		DataAccess.saveAdvert(context, ad);
		ad.put("MID", "ad7b");
		// Saving the same ADID again replaces the row. Type 3 therefore lists one ad, with the
		// newer MID and the unchanged ACT.
		DataAccess.saveAdvert(context, ad);
		List<HashMap<String, String>> ads = DataAccess.getActivityList(context, 3);
		assertEquals(1, ads.size());
		assertEquals("ad7b", ads.get(0).get("MID"));
		assertEquals("http://x/ad7", ads.get(0).get("ACT"));
	}

	/** HealthTopicAty records the visit to a circle through deleteRecord(ctx, circle, time). */
	@Test
	public void circleVisitIsRecorded() {
		assertTrue(DataAccess.deleteRecord(context, 12, "2024-05-01 10:00:00"));
		// A second visit to the same circle leaves a single row holding the later time, read from
		// the cursor's second column.
		assertTrue(DataAccess.deleteRecord(context, 12, "2024-05-02 11:00:00"));
		HealthDatabase db = HealthDatabase.getInstance(context).open(false);
		Cursor c = db.queryCircleLogin(12);
		assertTrue(c.moveToFirst());
		assertEquals("2024-05-02 11:00:00", c.getString(1));
		assertEquals(1, c.getCount());
		c.close();
		db.close();
	}
}
