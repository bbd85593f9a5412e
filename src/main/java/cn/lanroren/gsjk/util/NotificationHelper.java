/*
 * Builds and posts a reminder notification. Tapping it opens the activity for action
 * cn.lanroren.gsjk.message.messageinfo, with the message as the notifycontent extra.
 */
package cn.lanroren.gsjk.util;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import cn.lanroren.gsjk.R;

public class NotificationHelper {
    public static void showMessageNotification(Context context, int reminderid, String title, String content, String message, boolean sound, boolean vibrate) {
        Intent notifyIntent = new Intent();
        notifyIntent.setAction("cn.lanroren.gsjk.message.messageinfo");
        notifyIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        notifyIntent.putExtra("notifycontent", message);

        // reminderid is the request code here and the notification id below, so each reminder gets
        // its own tap target and a repeat replaces its earlier notification. FLAG_UPDATE_CURRENT
        // refreshes the message extra.
        PendingIntent detailPendingIntent = PendingIntent.getActivity(context,
                reminderid, notifyIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
        builder.setContentTitle(title);
        builder.setContentText(message);
        builder.setSmallIcon(R.drawable.ic_launcher);

        builder.setContentIntent(detailPendingIntent);

        // With both sound and vibrate off, no defaults are set, so there is no default sound or
        // vibration.
        if(sound && vibrate) {
        	builder.setDefaults(Notification.DEFAULT_SOUND
                    | Notification.DEFAULT_VIBRATE);
        } else if(sound){
        	builder.setDefaults(Notification.DEFAULT_SOUND);
        } else if(vibrate) {
        	builder.setDefaults(Notification.DEFAULT_VIBRATE);
        }

        builder.setAutoCancel(true);

        Notification notify = builder.build();
        NotificationManager nm = (NotificationManager) context
                .getSystemService(android.content.Context.NOTIFICATION_SERVICE);
        // An empty or null message still builds the notification but posts nothing.
        if(!TextUtils.isEmpty(message)) {
        	nm.notify(reminderid, notify);
        }
    }

}
