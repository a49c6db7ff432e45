/*
 * Builds the reminder notifications and their group summary, creates the notification channel, and
 * reads and updates reminders in SharedPreference storage for the alarm path. Each builder and the
 * channel use the id formed from the package name plus "-", so notifications land in the channel
 * created here. Reminder notifications share the "Reminders" group with the summary from
 * buildGroupNotification. One instance is created lazily through a holder class, and the class
 * also derives reminder and timer ids from the current clock.
 */
package com.drarorex.comfortplus.gui.homemenu.extras.reminders.notification;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.util.Log;

import com.drarorex.comfortplus.R;
import com.drarorex.comfortplus.gui.homemenu.HomeActivity;
import com.drarorex.comfortplus.model.Reminder;
import com.drarorex.comfortplus.model.SharedPreference;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class NotificationHelper {

    private static final String GROUP_KEY = "Reminders";
    private static class InstanceHolder {
        private static final NotificationHelper instance = new NotificationHelper();
    }

    private NotificationHelper() {}

    public static NotificationHelper getInstance() {
        return InstanceHolder.instance;
    }

    /**
     * Creates notification channel
     *
     * @param context     the context
     * @param channelName the channelname
     */
    void createNotificationChannel(Context context, String channelName) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Must equal the channel id used by the builders below, or notifications on Android O
            // and later would target a missing channel.
            String CHANNEL_ID = context.getPackageName() + "-";
            // High importance lets reminders make sound and appear as heads-up notifications.
            NotificationChannel notificationChannel = new NotificationChannel(CHANNEL_ID, channelName, NotificationManager.IMPORTANCE_HIGH);
            notificationChannel.setDescription("Notification channel for reminders");
            notificationChannel.setShowBadge(true);

            NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(notificationChannel);
        }
    }

    Notification createReminderNotification(Context context, Reminder reminder, long time) {
        NotificationCompat.Builder builder = buildNotificationForReminder(context, reminder);
        builder.setContentIntent(createPendingIntentForAction(context));
        builder.setGroup(GROUP_KEY);
        // The time shown is the planned alarm time that scheduleAlarm passes in, not the time the
        // notification was built.
        builder.setWhen(time);
        builder.setShowWhen(true);
        // A sound set on the builder applies only before Android O; from O on, the channel
        // settings decide.
        builder.setSound(Settings.System.DEFAULT_NOTIFICATION_URI);
        return builder.build();
    }

    private PendingIntent createPendingIntentForAction(Context context) {
        Intent intent = new Intent(context, HomeActivity.class);
        intent.setAction(context.getString(R.string.action_reminder));
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.putExtra(AlarmScheduler.NOTIFICATION_EXTRA , "reminder");
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
        // Adds HomeActivity together with any parent activities declared for it, so back
        // navigation from the opened screen follows that chain.
        stackBuilder.addNextIntentWithParentStack(intent);
        // Every reminder shares request code 0; FLAG_UPDATE_CURRENT keeps the content intents of
        // notifications already posted working.
        return stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private NotificationCompat.Builder buildNotificationForReminder(Context context, Reminder reminder) {
        String CHANNEL_ID = context.getPackageName() + "-";
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID);
        builder.setSmallIcon(R.drawable.ic_launcher);
        builder.setContentTitle(reminder.getName());
        // Tapping the notification dismisses it.
        builder.setAutoCancel(true);
        return builder;
    }

    NotificationCompat.Builder buildGroupNotification(Context context) {
        String CHANNEL_ID = context.getPackageName() + "-";
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID);
        builder.setSmallIcon(R.drawable.ic_launcher);
        builder.setAutoCancel(true);
        builder.setContentTitle(context.getString(R.string.app_name));
        // Marks this notification as the summary of the "Reminders" group, so on supported
        // versions the reminder notifications are bundled under it.
        builder.setGroupSummary(true);
        builder.setGroup(GROUP_KEY);
        return builder;
    }

    /**
     * Reloads the stored list on each call; the first reminder with the id wins, and null is
     * returned when none matches.
     */
    Reminder getReminderById(int notificationId, Context context) {
        SharedPreference sharedPreference = SharedPreference.getInstance();
        ArrayList<Reminder> reminders = sharedPreference.loadReminders(context);
        for (Reminder reminder : reminders) {
            if (reminder.getId() == notificationId) {
                return reminder;
            }
        }
        return null;
    }

    void switchStatus(Reminder reminder, Context context) {
        SharedPreference sharedPreference = SharedPreference.getInstance();
        ArrayList<Reminder> reminders = sharedPreference.loadReminders(context);

        for (int index = 0; index < reminders.size(); index++) {
            if (reminders.get(index).getId() == reminder.getId()) {
                // Toggles the passed object, not the loaded copy, and writes it back at the
                // matching index. If no stored reminder has the id, nothing is toggled or saved.
                reminder.switchStatus();
                reminders.set(index, reminder);

                sharedPreference.saveReminders(context, reminders);
                break;
            }
        }
    }

    /**
     * Creates the id for the reminder
     * @return id
     */
    public int createID(){
        // Formats day, hour, minute and second as "ddHHmmss". For example, the 25th at 14:03:09
        // gives 25140309, and the largest value, 31235959, fits in an int. Two calls in the same
        // second return the same id, and the ids repeat each month.
        Date now = new Date();
        return Integer.parseInt(new SimpleDateFormat("ddHHmmss",  Locale.GERMANY).format(now));
    }

    /**
     * Creates the id for the timer
     * @return id
     */
    public byte createTimerID(){
        Date now = new Date();
        // Seconds run from 0 to 59, which fits in a byte; 14:03:09 gives 9. Only 60 values exist,
        // so the ids repeat every minute.
        byte id = Byte.parseByte(new SimpleDateFormat("ss",  Locale.GERMANY).format(now));
        Log.i("ID: ",String.valueOf(id));
        return id;
    }
}
