/*
 * Receives the broadcast of an alarm set by AlarmScheduler and reads the reminder notification,
 * the group summary and both ids from the intent extras. It then reloads the stored reminder with
 * that id. A reminder that is switched off has its notification and alarm cancelled; otherwise the
 * channel is created and the notifications are posted. A reminder whose repeat is "Never" has its
 * stored status toggled after it fires.
 */
package com.drarorex.comfortplus.gui.homemenu.extras.reminders.notification;

import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationManagerCompat;
import android.util.Log;

import com.drarorex.comfortplus.R;
import com.drarorex.comfortplus.model.Reminder;

public class AlarmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (context != null && intent != null && intent.getExtras() != null) {
            Notification notification = intent.getParcelableExtra(AlarmScheduler.NOTIFICATION);
            Notification groupNotification = intent.getParcelableExtra(AlarmScheduler.NOTIFICATION_GROUP);
            // Missing ids default to 0, so a missing id only matches a stored reminder whose id is
            // 0.
            int notificationId = intent.getIntExtra(AlarmScheduler.NOTIFICATION_ID, 0);
            int groupNotificationId = intent.getIntExtra(AlarmScheduler.NOTIFICATION_GROUP_ID, 0);
            Log.d("AlarmReceiver","Notification: " + notification);
            Log.d("AlarmReceiver","groupNotification: " + groupNotification);

            // Reads the current stored state rather than trusting the extras, so changes made
            // after scheduling take effect; with no matching reminder nothing is posted.
            Reminder reminder = NotificationHelper.getInstance().getReminderById(notificationId, context);
            if (reminder != null) {
                NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(context);

                if (!reminder.isStatus()) {
                    // The reminder id is both the notification id and the alarm's request code, so
                    // this id reaches the PendingIntent built by AlarmScheduler.
                    notificationManagerCompat.cancel(notificationId);
                    AlarmScheduler.getInstance().cancelAlarm(context, notificationId);
                } else {
                    // On Android O and later a notification whose channel does not exist is not
                    // shown, so the channel is created before posting.
                    NotificationHelper.getInstance().createNotificationChannel(context, context.getString(R.string.app_name));
                    // The group summary is posted only above M (Android N and later); it uses the
                    // id carried in the extras, which AlarmScheduler sets to 0.
                    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
                        notificationManagerCompat.notify(groupNotificationId, groupNotification);
                    }
                    notificationManagerCompat.notify(notificationId, notification);
                }

                // Runs whether or not the reminder was enabled, so the toggle happens after every
                // "Never" firing.
                if (reminder.getRepeat().equals("Never")) {
                    NotificationHelper.getInstance().switchStatus(reminder, context);
                }
            }
        }
    }
}
