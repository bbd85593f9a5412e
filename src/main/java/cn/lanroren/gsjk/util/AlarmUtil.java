/*
 * Schedules, cancels and gates reminder alarms. setAlarm packs a reminder into a broadcast intent
 * with action cn.lanroren.gsjk.alarm and registers it with AlarmManager: once for patterns
 * containing O, daily otherwise. The receiver later calls shouldReceive and getReceiveSwitches,
 * which read the quiet-hours and bell/vibration settings from the CLAnyHealth preferences.
 */
package cn.lanroren.gsjk.util;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import cn.lanroren.base.util.DateUtils;
import cn.lanroren.base.util.StringUtils;

import java.util.Calendar;
import java.util.Date;

public class AlarmUtil {
	

	/**
	 * A pending alarm is matched by this request code plus the action. setAlarm registers with
	 * StringUtils.hash(txid + txnr), so cancelTxid must be that hash for the alarm to be found.
	 */
	public static void cancelAlarm(Context context, int cancelTxid) {
		AlarmManager am = (AlarmManager) context
				.getSystemService(Context.ALARM_SERVICE);
		Intent intent = new Intent();
		intent.setAction("cn.lanroren.gsjk.alarm");
		PendingIntent mPendingIntent = PendingIntent.getBroadcast(context,
				cancelTxid, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		am.cancel(mPendingIntent);
	}

	public static void setAlarm(Context context, int txid, int txlx,
			String txnr, String bzrq, String txsj) {
		AlarmManager am = (AlarmManager) context
				.getSystemService(Context.ALARM_SERVICE);
		String stxlx = "";
		Calendar current = Calendar.getInstance();
		// An int plus a String concatenates: txid 12 and txnr "walk" hash the text "12walk". The
		// result is both the alarm's request code and the notification id, so setting the same
		// reminder again replaces its alarm.
		int reminderId = StringUtils.hash(txid + txnr);
		Intent intent = new Intent();
		intent.setAction("cn.lanroren.gsjk.alarm");
		intent.putExtra("TXID", txid);
		intent.putExtra("ID", reminderId);
		// Labels goal, measurement, medication, follow-up visit, exercise, diet and other for
		// types 2 to 8. Any other type leaves an empty label, which the receiver uses as the
		// notification title.
		if (txlx == 2)
			stxlx = "目标";
		else if (txlx == 3)
			stxlx = "测量";
		else if (txlx == 4)
			stxlx = "服药";
		else if (txlx == 5)
			stxlx = "复诊";
		else if (txlx == 6)
			stxlx = "运动";
		else if (txlx == 7)
			stxlx = "饮食";
		else if (txlx == 8)
			stxlx = "其他";
		intent.putExtra("TXLX", txlx);
		intent.putExtra("STXLX", stxlx);
		intent.putExtra("TXNR", txnr);
		intent.putExtra("FIELD", bzrq);
		intent.putExtra("TXSJ", txsj);
		PendingIntent mPendingIntent = PendingIntent.getBroadcast(context,
				reminderId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		Date nd = DateUtils.parseDate(txsj, "yyyy-MM-dd HH:mm:ss");
		Calendar sendf = (Calendar) current.clone();
		sendf.setTime(nd);
		if (bzrq.indexOf("O") != -1) {
			// one-time reminder: only schedule if it lies in the future
			if (current.before(sendf)) {
				am.set(AlarmManager.RTC_WAKEUP, sendf.getTimeInMillis(),
						mPendingIntent);
			}
		} else {
			long triggerTime = 0l;
			if (current.before(sendf))
				triggerTime = sendf.getTimeInMillis();
			else {
				// If the stored time has passed, the first trigger is the next moment after now at
				// the stored time of day.
				while (!current.before(sendf))
					sendf.add(Calendar.DAY_OF_MONTH, 1);
				// Example: now is day 10 at 10:00 and the stored time is day 8 at 08:00. The loop
				// adds three days, giving day 11 at 08:00.
				triggerTime = sendf.getTimeInMillis();
			}
			// Repeats once a day. The receiver checks FIELD on each firing to decide whether to
			// notify.
			am.setRepeating(AlarmManager.RTC_WAKEUP, triggerTime, AlarmManager.INTERVAL_DAY,
					mPendingIntent);
		}
	}
	
    /**
     * Returns false when receiving is switched off. Returns true when quiet hours are off, which
     * is the default when unset. Otherwise returns true only when cal's minute of the day lies
     * outside the disturb_start to disturb_end window.
     */
    public static boolean shouldReceive(Context context, Calendar cal) {
        SharedPreferences mSharedPreferences = context.getSharedPreferences("CLAnyHealth", 0);
        boolean receiveSwitch = true;
        boolean disturbSwitch = false;
        
        if(mSharedPreferences.contains("receive_switch")) { 
            receiveSwitch =  mSharedPreferences.getBoolean("receive_switch", true); 
        }
        if (!receiveSwitch) {
            return false;
        }
        
        if(mSharedPreferences.contains("disturb_switch")) { 
            disturbSwitch =  mSharedPreferences.getBoolean("disturb_switch", true); 
        }
        if (!disturbSwitch) {
            return true;
        }
        Calendar.getInstance();
        int currTime = DateUtils.getMinutesOfDay(cal);
        int startTime = DateUtils.parseTimeToMinutes(mSharedPreferences.getString("disturb_start", "00:00"));
        // With neither bound stored, the window is 00:00 to 23:59, minutes 0 to 1439, so no minute
        // falls outside it and nothing is received.
        int endTime = DateUtils.parseTimeToMinutes(mSharedPreferences.getString("disturb_end", "23:59"));
        
        // receive only outside the do-not-disturb period, which may wrap past midnight
        boolean shouldReceive = false;
        if (startTime < endTime) {
            if (currTime < startTime || currTime > endTime) {
                shouldReceive = true;
            }
        } else {
            // Wrapping window: receive only strictly between end and start. For example, 22:00 to
            // 07:00 (1320 and 420) lets 720 through. Equal start and end take this branch and let
            // no minute through.
            if ((currTime < startTime || currTime > 24 * 60) && (currTime < 0 || currTime > endTime)) {
                shouldReceive = true;
            }
        }
        return shouldReceive;
    }
    /**
     * Returns bell then vibration as a two-element array, each true when its key is unset.
     */
    public static boolean[] getReceiveSwitches(Context context) {
    	SharedPreferences mSharedPreferences = context.getSharedPreferences("CLAnyHealth", 0);
    	boolean[] switches = {true,true};
        if(!mSharedPreferences.contains("receive_bell")) { 
        	switches[0] = true;
        } else {
        	switches[0] =  mSharedPreferences.getBoolean("receive_bell", true); 
        }
        if(!mSharedPreferences.contains("receive_virbration")) { 
        	switches[1] = true;
        } else {
        	switches[1] =  mSharedPreferences.getBoolean("receive_virbration", true); 
        }
        return switches;
    }

}
