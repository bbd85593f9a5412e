/*
 * Tests AlarmUtil against Robolectric's alarm and notification managers: a reminder is scheduled,
 * its alarm is found by trigger time and fired, and the main looper is idled so posted
 * notifications can be counted. Covers the message a notification opens, cancelling by key, a
 * do-not-disturb window that spans midnight, and weekly reminders.
 */
package cn.lanroren.gsjk.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.Calendar;

import cn.lanroren.base.util.DateUtils;
import cn.lanroren.base.util.StringUtils;
import cn.lanroren.gsjk.R;
import cn.lanroren.gsjk.message.MessageInfoAty;

@RunWith(RobolectricTestRunner.class)
public class AlarmTest {
	private Context context;
	private ShadowAlarmManager alarms;
	private ShadowNotificationManager notifications;

	@Before
	public void setUp() {
		context = RuntimeEnvironment.getApplication();
		alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
		notifications = shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE));
	}

	/** Tomorrow at the given time, as NotificationAddAty passes it. */
	private static String tomorrowAt(String time) {
		// Adding a day keeps the time of day in the future whatever the clock reads;
		// tomorrowAt("09:30:00") gives tomorrow as yyyy-MM-dd, a space, then 09:30:00.
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DAY_OF_MONTH, 1);
		return DateUtils.formatDate(c.getTime(), "yyyy-MM-dd") + " " + time;
	}

	/** Sets a reminder repeating by field, fires it and returns the notifications posted so far. */
	private int setAndFire(int txid, String text, String field, String txsj) {
		// The alarm is picked by trigger time because one test can schedule several; if two share
		// a time, the last one listed is fired.
		AlarmUtil.setAlarm(context, txid, 4, text, field, txsj);
		long at = DateUtils.parseDate(txsj, "yyyy-MM-dd HH:mm:ss").getTime();
		ShadowAlarmManager.ScheduledAlarm alarm = null;
		for (ShadowAlarmManager.ScheduledAlarm a : alarms.getScheduledAlarms()) {
			if (a.getTriggerAtMs() == at) {
				alarm = a;
			}
		}
		assertNotNull(alarm);
		alarms.fireAlarm(alarm);
		shadowOf(Looper.getMainLooper()).idle();
		// The count covers every notification posted since the test began, not just this one,
		// which the later tests rely on.
		return notifications.getAllNotifications().size();
	}

	@Test
	public void reminderPostsNotificationThatOpensMessage() throws Exception {
		String txsj = tomorrowAt("09:30:00");
		assertEquals(1, setAndFire(5, "按时服药", "O", txsj));
		Notification n = notifications.getAllNotifications().get(0);
		// The title is not the reminder text; that text is what MessageInfoAty shows.
		assertEquals("服药", n.extras.getString(Notification.EXTRA_TITLE));

		Intent open = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals("cn.lanroren.gsjk.message.messageinfo", open.getAction());
		// Resolving the saved intent checks that its action is routed to MessageInfoAty.
		assertEquals(MessageInfoAty.class.getName(),
				context.getPackageManager().resolveActivity(open, 0).activityInfo.name);
		MessageInfoAty aty = Robolectric.buildActivity(MessageInfoAty.class, open).setup().get();
		assertEquals("按时服药", ((TextView) aty.findViewById(R.id.txtTZNR)).getText().toString());
	}

	@Test
	public void cancelWithTheSameKeyRemovesTheAlarm() {
		// a daily reminder begun a week ago rings next at its time of day
		Calendar at = Calendar.getInstance();
		// Milliseconds are cleared because the string given to setAlarm carries whole seconds
		// only, so the expected trigger can match exactly.
		at.set(Calendar.MILLISECOND, 0);
		at.add(Calendar.HOUR_OF_DAY, 2);
		at.add(Calendar.DAY_OF_MONTH, -7);
		// With the clock at 10:00:05 the start is 12:00:05 seven days ago; the alarm must come out
		// today at 12:00:05 with a one-day interval.
		AlarmUtil.setAlarm(context, 6, 6, "散步", "D", DateUtils.formatDate(at.getTime(), "yyyy-MM-dd HH:mm:ss"));
		at.add(Calendar.DAY_OF_MONTH, 7);
		assertEquals(1, alarms.getScheduledAlarms().size());
		assertEquals(at.getTimeInMillis(), alarms.peekNextScheduledAlarm().getTriggerAtMs());
		assertEquals(AlarmManager.INTERVAL_DAY, alarms.peekNextScheduledAlarm().getIntervalMs());
		// NotificationAddAty cancels with the key built from the id and the original text.
		AlarmUtil.cancelAlarm(context, StringUtils.hash(6 + "散步"));
		// The key used above is the hash of "6散步", since 6 + "散步" concatenates before hashing.
		assertNull(alarms.peekNextScheduledAlarm());
	}

	@Test
	public void doNotDisturbWindowPastMidnightPostsNothing() {
		context.getSharedPreferences("CLAnyHealth", 0).edit().putBoolean("disturb_switch", true)
				.putString("disturb_start", "23:00").putString("disturb_end", "08:00").commit();
		// 23:30 and 07:00 both fall inside the 23:00–08:00 window, one on each side of midnight;
		// 12:00 does not, so the running count first becomes 1 there.
		assertEquals(0, setAndFire(1, "睡前测血压", "O", tomorrowAt("23:30:00")));
		assertEquals(0, setAndFire(2, "晨起测血压", "O", tomorrowAt("07:00:00")));
		assertEquals(1, setAndFire(3, "午间散步", "O", tomorrowAt("12:00:00")));
	}

	@Test
	public void weeklyReminderPostsOnlyOnItsWeekdays() {
		int today = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
		char[] field = "W0000000".toCharArray();
		// DAY_OF_WEEK runs 1 (Sunday) to 7, matching positions 1 to 7 after the W; today % 7 + 1
		// is tomorrow, e.g. Saturday 7 gives 1.
		field[today % 7 + 1] = '1';
		// Nothing posts although the alarm is for tomorrow, so the weekday check uses the day it
		// is fired, which is still today.
		assertEquals(0, setAndFire(7, "复诊", new String(field), tomorrowAt("10:00:00")));
		// Today's flag is added while tomorrow's stays set, and only then does the reminder post.
		field[today] = '1';
		assertEquals(1, setAndFire(8, "复诊", new String(field), tomorrowAt("11:00:00")));
	}
}
