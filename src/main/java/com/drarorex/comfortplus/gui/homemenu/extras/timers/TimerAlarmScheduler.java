/*
 * Schedules and cancels one-shot timer alarms that are delivered to TimerAlarmReceiver. Each alarm
 * is a broadcast PendingIntent keyed by the timer's byte id. It carries that id, the current bed's
 * name and, when one is given, the massage status in a bundle under "arg". One shared instance is
 * reached through getInstance, and cancelAlarm must get the same id that scheduleAlarmForMassage
 * used.
 */
package com.drarorex.comfortplus.gui.homemenu.extras.timers;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;

import com.drarorex.comfortplus.model.MassageStatus;
import com.drarorex.comfortplus.model.SharedPreference;

public class TimerAlarmScheduler {
    /**
     * The holder class is loaded only on the first getInstance call, and JVM class initialization
     * creates the instance exactly once, even across threads.
     */
    private static class InstanceHolder {
        private static final TimerAlarmScheduler instance = new TimerAlarmScheduler();
    }

    public static TimerAlarmScheduler getInstance() {
        return InstanceHolder.instance;
    }

    private PendingIntent createPendingIntent(Context context, MassageStatus status, byte timerId) {
        Intent intent = new Intent(context, TimerAlarmReceiver.class);
        intent.putExtra("timer_id", timerId);
        // The bed name is captured now so that the receiver can tell whether the alarm still
        // belongs to the bed selected when it fires.
        intent.putExtra("bed_name", SharedPreference.getInstance().getCurrentBed(context).getName());
        if (status != null) {
            intent.putExtra("hasMassage", true);
            Bundle b = new Bundle();
            b.putSerializable("massage_status", status);
            intent.putExtra("arg",b);
        } else {
            intent.putExtra("hasMassage", false);
        }

        // The byte id, widened to int, is the request code, so each timer id gets its own
        // PendingIntent. FLAG_UPDATE_CURRENT replaces the extras of an existing one with the same
        // id, and setting an alarm for the same PendingIntent replaces the earlier alarm.
        return PendingIntent.getBroadcast(context, timerId,
                intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }
    /**
     * duration is in milliseconds from now on the elapsed-realtime clock, which keeps counting in
     * deep sleep and ignores wall-clock changes. For example, 90000 fires about a minute and a
     * half later. The WAKEUP type wakes the device to deliver the alarm.
     */
    public void scheduleAlarmForMassage(Context context, long duration, MassageStatus massageStatus, byte timerId) {

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        PendingIntent pendingIntent = createPendingIntent(context, massageStatus, timerId);
        // Sets a one-time alarm
        alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                SystemClock.elapsedRealtime() + duration,
                pendingIntent);
    }

    public void cancelAlarm(Context context, byte timerId) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        PendingIntent pendingIntent;
        Intent intent = new Intent(context, TimerAlarmReceiver.class);
        // The cancel matches the scheduled PendingIntent only by component and request code,
        // because extras are ignored in PendingIntent matching; timerId must be the same id used
        // when scheduling.
        pendingIntent = PendingIntent.getBroadcast(context, timerId,
                intent, PendingIntent.FLAG_UPDATE_CURRENT);

        alarmManager.cancel(pendingIntent);
    }
}
