/*
 * Turns a reminder's "HH:mm" time and repeat setting into AlarmManager alarms. scheduleAlarm
 * builds a calendar for today at that time. It moves the calendar one day ahead if that minute has
 * passed, and for weekly and monthly repeats on to the chosen weekday. It then registers a
 * broadcast PendingIntent aimed at AlarmReceiver that carries a prebuilt reminder notification and
 * group summary from NotificationHelper. The reminder id serves as both request code and
 * notification id, which lets cancelAlarm and AlarmReceiver reach the same alarm.
 */
package com.drarorex.comfortplus.gui.homemenu.extras.reminders.notification;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.drarorex.comfortplus.model.Reminder;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

public class AlarmScheduler {
    /**
     * These extra keys are also read by AlarmReceiver, so both sides must use the same strings.
     */
    static String NOTIFICATION = "notification";
    static String NOTIFICATION_GROUP = "notification_group";
    static String NOTIFICATION_ID = "notification_id";
    static String NOTIFICATION_GROUP_ID = "notification_group_id";
    public static String NOTIFICATION_EXTRA = "notification_extra";

    /**
     * The holder class is initialised on the first getInstance call, which creates the single
     * instance lazily, and JVM class initialisation makes that creation thread-safe.
     */
    private static class InstanceHolder {
        private static final AlarmScheduler instance = new AlarmScheduler();
    }

    private AlarmScheduler() {
    }

    public static AlarmScheduler getInstance() {
        return InstanceHolder.instance;
    }

    private PendingIntent createPendingIntent(Context context, Notification notification, Notification groupNotification, Reminder reminder) {
        Intent notificationIntent = new Intent(context, AlarmReceiver.class);
        Log.d("AlarmScheduler","Notification: " + notification);
        Log.d("AlarmScheduler","reminder: " + reminder);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        notificationIntent.putExtra(NOTIFICATION_ID, reminder.getId());
        notificationIntent.putExtra(NOTIFICATION_GROUP, groupNotification);
        // Every reminder posts its summary under id 0, so all reminders share one summary
        // notification, and each new post replaces it.
        notificationIntent.putExtra(NOTIFICATION_GROUP_ID, 0);
        notificationIntent.putExtra(NOTIFICATION, notification);
        // FLAG_CANCEL_CURRENT drops any earlier PendingIntent with this reminder id, so
        // rescheduling delivers the newly built notification extras.
        return PendingIntent.getBroadcast(context, reminder.getId(), notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);
    }

    public void scheduleAlarm(Context context, Reminder reminder) {

        Calendar calendar = new GregorianCalendar(Locale.getDefault());
        AlarmManager alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Date dateTime = new Date();
        // Parsing "HH:mm" yields that time on 1 January 1970 in the default zone; if parsing
        // fails, dateTime keeps the current moment.
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm", Locale.getDefault());
        try {
            dateTime = sdf.parse(reminder.getTime());
            Log.d("AlarmSceduler","reminder time: " + dateTime.getTime());
        } catch (ParseException e) {
            e.printStackTrace();
        }
        calendar.setTimeInMillis(dateTime.getTime());
        // Because the parsed date lies in 1970, the month, year and day are copied from today
        // below. For example, "07:30" starts as 1 Jan 1970 07:30 and becomes today at 07:30.
        Calendar today = Calendar.getInstance(Locale.getDefault());

        //set the current month
        calendar.set(Calendar.MONTH, today.get(Calendar.MONTH));
        //set current year
        calendar.set(Calendar.YEAR, today.get(Calendar.YEAR));
        // The value -1 means no weekday was chosen; setToNextDayOfWeek then leaves the date
        // unchanged.
        int repeatDay = -1;

        if (reminder.getRepeatDay() != null) {
            repeatDay = getDayOfWeek(reminder.getRepeatDay());
        }

        // One summary is built per scheduling call and attached to whichever alarm is set below.
        Notification groupNotification = NotificationHelper.getInstance().buildGroupNotification(context).build();
        // Matches exact repeat strings; any other value schedules no alarm.
        switch (reminder.getRepeat()) {

            case "Every day":
                // set day to current day
                calendar.set(Calendar.DAY_OF_WEEK, today.get(Calendar.DAY_OF_WEEK));
                // Setting DAY_OF_MONTH last is what fixes the date to today.
                calendar.set(Calendar.DAY_OF_MONTH, today.get(Calendar.DAY_OF_MONTH));

                // The test compares only hours and minutes. If the reminder is set for the current
                // minute, the trigger lies a few seconds in the past, and AlarmManager delivers
                // such an alarm right away.
                if (shouldNotifyToday(today, calendar)) {
                    Log.d("AlarmSceduler","dateTimeToAlarm: " + calendar.getTime());

                    PendingIntent pendingIntent = createPendingIntent(context, NotificationHelper.getInstance().createReminderNotification(context, reminder, calendar.getTimeInMillis()), groupNotification, reminder);
                    // Inexact repeating lets the system shift delivery; the alarm repeats daily
                    // from the first trigger.
                    alarmMgr.setInexactRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), AlarmManager.INTERVAL_DAY, pendingIntent);


                } else {
                    // Adding to DAY_OF_WEEK moves the date by one day across month ends. For
                    // example, now 31 Jan 22:00 with reminder 08:00 gives 1 Feb 08:00.
                    calendar.add(Calendar.DAY_OF_WEEK, 1);
                    Log.d("AlarmSceduler","dateTimeToAlarm: " + calendar.getTime());

                    PendingIntent pendingIntent = createPendingIntent(context, NotificationHelper.getInstance().createReminderNotification(context, reminder, calendar.getTimeInMillis()), groupNotification, reminder);
                    alarmMgr.setInexactRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), AlarmManager.INTERVAL_DAY, pendingIntent);

                }
                break;

            case "Every week":
                // set day to current day
                calendar.set(Calendar.DAY_OF_WEEK, today.get(Calendar.DAY_OF_WEEK));
                calendar.set(Calendar.DAY_OF_MONTH, today.get(Calendar.DAY_OF_MONTH));

                calendar.set(Calendar.DAY_OF_WEEK_IN_MONTH, today.get(Calendar.DAY_OF_WEEK_IN_MONTH));

                Log.d("AlarmSceduler", "dateTimeToAlarm before roll: " + calendar.getTime());
                // Today counts only while its time is ahead; then on to the chosen weekday.
                if (!shouldNotifyToday(today, calendar)) {
                    // Example: on a Wednesday at 18:00, a 09:00 reminder for Wednesday moves to
                    // Thursday, and setToNextDayOfWeek then steps to the following Wednesday. A
                    // Friday reminder whose time is still ahead lands on this week's Friday.
                    calendar.add(Calendar.DAY_OF_MONTH, 1);
                }
                setToNextDayOfWeek(repeatDay, calendar);

                PendingIntent pendingIntent = createPendingIntent(context, NotificationHelper.getInstance().createReminderNotification(context, reminder, calendar.getTimeInMillis()), groupNotification, reminder);
                Log.d("AlarmSceduler","reminder.getRepeatDay() "+ reminder.getRepeatDay());
                Log.d("AlarmSceduler","dateTimeToAlarm: " + calendar.getTime());
                // The trigger repeats every 7 days from the first weekday found.
                alarmMgr.setInexactRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), AlarmManager.INTERVAL_DAY * 7, pendingIntent);
                break;

            case "Every month":
                calendar.set(Calendar.MONTH, today.get(Calendar.MONTH));
                calendar.set(Calendar.DAY_OF_MONTH, today.get(Calendar.DAY_OF_MONTH));
                // The first trigger follows the same rule as the weekly case: tomorrow if the time
                // has passed, then on to the chosen weekday if one is set.
                if (!shouldNotifyToday(today, calendar)) {
                    calendar.add(Calendar.DAY_OF_MONTH, 1);
                }
                setToNextDayOfWeek(repeatDay, calendar);

                PendingIntent pendingIntent2 = createPendingIntent(context, NotificationHelper.getInstance().createReminderNotification(context, reminder, calendar.getTimeInMillis()), groupNotification, reminder);
                Log.d("AlarmSceduler","Calendar.DAY_OF_WEEK_IN_MONTH() " + calendar.get(Calendar.DAY_OF_WEEK_IN_MONTH));
                Log.d("AlarmSceduler"," before roll: " + calendar.getTime());

                // The 28-day interval drifts from calendar dates; for example, a first trigger on
                // 1 March repeats on 29 March.
                alarmMgr.setInexactRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(),  AlarmManager.INTERVAL_DAY * 28, pendingIntent2);
                break;

            case "Never":
                // set the day to the current day
                calendar.set(Calendar.DAY_OF_WEEK, today.get(Calendar.DAY_OF_WEEK));
                calendar.set(Calendar.DAY_OF_MONTH, today.get(Calendar.DAY_OF_MONTH));

                if (shouldNotifyToday(today, calendar)) {
                    Log.d("AlarmSceduler","dateTimeToAlarm: " + calendar.getTime());
                    PendingIntent pendingIntentShouldNotifyToday = createPendingIntent(context, NotificationHelper.getInstance().createReminderNotification(context, reminder, calendar.getTimeInMillis()), groupNotification, reminder);
                    // A one-shot alarm; after it fires, AlarmReceiver toggles the stored status of
                    // "Never" reminders.
                    alarmMgr.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pendingIntentShouldNotifyToday);
                } else {

                    // The time has already passed today, so the single alarm is set for the same
                    // time tomorrow.
                    calendar.add(Calendar.DAY_OF_WEEK, 1);
                    PendingIntent pendingIntentTomorrow = createPendingIntent(context, NotificationHelper.getInstance().createReminderNotification(context, reminder, calendar.getTimeInMillis()), groupNotification, reminder);
                    alarmMgr.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pendingIntentTomorrow);
                }
                break;
        }
    }

    /**
     * Steps forward one day at a time until the weekday matches, at most six steps for a valid
     * day. With dow -1 (no repeat day set) the date stays as it is.
     */
    private static void setToNextDayOfWeek(int dow, Calendar c) {
        while (dow != -1 && c.get(Calendar.DAY_OF_WEEK) != dow ) {
            c.add(Calendar.DAY_OF_MONTH, 1);
            Log.d("AlarmSceduler","c.getTime(): " + c.getTime() );
        }
    }

    /**
     * Ignores seconds and the date. For example, at 14:05 a 14:05 reminder returns true and a
     * 14:04 reminder returns false.
     */
    private boolean shouldNotifyToday(Calendar today, Calendar reminderCalendar) {
        return today.get(Calendar.HOUR_OF_DAY) < reminderCalendar.get(Calendar.HOUR_OF_DAY)
                || (today.get(Calendar.HOUR_OF_DAY) == reminderCalendar.get(Calendar.HOUR_OF_DAY)
                && today.get(Calendar.MINUTE) <= reminderCalendar.get(Calendar.MINUTE));
    }

    /**
     * @param repeatedDay the name of the day
     * @return the {@link Calendar} day-of-week constant, Sunday for unknown names
     */
    private static int getDayOfWeek(String repeatedDay) {
        // Matching is case-sensitive, so "monday" falls to the default and becomes Sunday.
        int repeatDay = -1;
        switch (repeatedDay) {
            case "Monday":
                repeatDay = Calendar.MONDAY;
                break;
            case "Tuesday":
                repeatDay = Calendar.TUESDAY;
                break;
            case "Wednesday":
                repeatDay = Calendar.WEDNESDAY;
                break;
            case "Thursday":
                repeatDay = Calendar.THURSDAY;
                break;
            case "Friday":
                repeatDay = Calendar.FRIDAY;
                break;
            case "Saturday":
                repeatDay = Calendar.SATURDAY;
                break;
            default:
                repeatDay = Calendar.SUNDAY;
                break;
        }
        return repeatDay;
    }

    /**
     * PendingIntent matching ignores extras and intent flags, so an intent with the same receiver
     * class and request code reaches the alarm set by createPendingIntent.
     */
    void cancelAlarm(Context context , int id) {

        Intent alarmIntent = new Intent(context, AlarmReceiver.class);
        // With flags 0 the call returns a PendingIntent even when none exists, so cancelling an id
        // that has no alarm does nothing.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, id, alarmIntent, 0);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        alarmManager.cancel(pendingIntent);
    }
}
