/*
 * Handles the reminder broadcasts built by AlarmUtil.setAlarm. It reads the reminder extras and
 * asks AlarmUtil.shouldReceive whether the stored reminder time may notify. It takes the sound and
 * vibration choices from AlarmUtil.getReceiveSwitches, then uses the FIELD pattern to decide
 * whether today gets a notification through NotificationHelper.
 */
package cn.lanroren.gsjk.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import cn.lanroren.base.util.DateUtils;

import java.util.Calendar;

public class AlarmRecevicer extends BroadcastReceiver {

	public AlarmRecevicer() {
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String field = intent.getStringExtra("FIELD");
		int txid = intent.getIntExtra("TXID", 0);
		int reminderId = intent.getIntExtra("ID", 0);
		Calendar current = Calendar.getInstance();
		Calendar nexttime = Calendar.getInstance();
		// TXSJ must use the same yyyy-MM-dd HH:mm:ss format that setAlarm parses. This stored
		// time, not the current clock, is what shouldReceive checks against quiet hours.
		nexttime.setTime(DateUtils.parseDate(intent.getStringExtra("TXSJ"),
				"yyyy-MM-dd HH:mm:ss"));
		if (AlarmUtil.shouldReceive(context, nexttime)) {
			boolean soundEnabled = true;
			boolean vibrateEnabled = true;
			boolean[] switches = AlarmUtil.getReceiveSwitches(context);
			soundEnabled = switches[0];
			vibrateEnabled = switches[1];
			// O (one-time) and D patterns notify on every firing. Repeating alarms fire daily, so
			// only the W and day-of-month patterns filter here.
			if (field.indexOf("O") != -1 || field.indexOf("D") != -1) {
				NotificationHelper.showMessageNotification(context, reminderId,
						intent.getStringExtra("STXLX"), "",
						intent.getStringExtra("TXNR"), soundEnabled,
						vibrateEnabled);
			} else if (field.indexOf("W") != -1) {
				int week = current.get(Calendar.DAY_OF_WEEK);
				for (int i = 1; i <= 7; i++) {
					// Character i flags Calendar's day i of the week, and FIELD needs at least 8
					// characters here or charAt throws. It notifies only when today's day matches.
					if (field.charAt(i) == '1' && week == i) {
						NotificationHelper.showMessageNotification(context,
								reminderId, intent.getStringExtra("STXLX"), "",
								intent.getStringExtra("TXNR"), soundEnabled,
								vibrateEnabled);
						break;
					}
				}
			} else {
				// Day-of-month pattern: character i flags day i, so FIELD needs 32 characters or
				// charAt throws. On the 15th, only charAt(15) == '1' notifies.
				int day = current.get(Calendar.DAY_OF_MONTH);
				for (int i = 1; i <= 31; i++) {
					if (field.charAt(i) == '1'
							&& day == i) {
						NotificationHelper.showMessageNotification(context,
								reminderId, intent.getStringExtra("STXLX"), "",
								intent.getStringExtra("TXNR"), soundEnabled,
								vibrateEnabled);
						break;
					}
				}
			}
		}
	}

}
