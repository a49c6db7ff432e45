/*
 * Handles a fired timer alarm from TimerAlarmScheduler. It passes the timer id to
 * SharedPreference.changeTimerStatus, then reads the bed name and the optional massage bundle from
 * the intent. If the alarm belongs to the bed that is currently selected, the massage status is
 * written into that bed and saved to the bed list, and HomeActivity is brought up with the same
 * bundle. Otherwise the status is only stored on the matching saved bed. Every step goes through
 * the SharedPreference singleton, so the stored beds are the state shared by scheduling, this
 * receiver and the home screen.
 */
package com.drarorex.comfortplus.gui.homemenu.extras.timers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.drarorex.comfortplus.gui.homemenu.HomeActivity;
import com.drarorex.comfortplus.model.Bed;
import com.drarorex.comfortplus.model.MassageStatus;
import com.drarorex.comfortplus.model.SharedPreference;

import java.util.ArrayList;

public class TimerAlarmReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // Nothing runs without extras, because such an intent would carry no timer id or bed name.
        if (context != null && intent != null && intent.getExtras() != null) {
            // A missing id reads as 0.
            byte timerId = intent.getByteExtra("timer_id", (byte) 0);
            SharedPreference.getInstance().changeTimerStatus(context, timerId);

            Bundle bundle = intent.getBundleExtra("arg");
            String bedName = intent.getStringExtra("bed_name");

            // bedName is the name of the bed that was current when the alarm was scheduled. If the
            // user has switched beds since then, or the name is null, equals fails and the else
            // branch runs.
            if (SharedPreference.getInstance().getCurrentBed(context).getName().equals(bedName)) {
                if (bundle != null) {
                    MassageStatus massageStatus = (MassageStatus)bundle.getSerializable("massage_status");
                    if (massageStatus != null) {
                        setCurrentBed(context, massageStatus);

                        //Start massage in HomeActivity
                        Intent homeIntent = new Intent(context, HomeActivity.class);
                        // HomeActivity receives the whole bundle under "args", including
                        // "massage_status".
                        homeIntent.putExtra("args", bundle);
                        // NEW_TASK is needed to start an activity from a receiver's context.
                        // CLEAR_TOP closes any activities above an existing HomeActivity in the
                        // task so that instance is reused.
                        homeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        context.startActivity(homeIntent);
                    }
                }
                // Shown for the current bed even when no massage status was sent.
                Toast.makeText(context, "Wake-up has been started", Toast.LENGTH_SHORT).show();
            } else if (bundle != null) {
                MassageStatus massageStatus = (MassageStatus)bundle.getSerializable("massage_status");
                if (massageStatus != null) {
                    ArrayList<Bed> beds = SharedPreference.getInstance().loadBeds(context);
                    // Only the first bed whose name matches is updated and saved. With no match,
                    // nothing is written.
                    for (int i = 0; i < beds.size(); i++) {
                        if (beds.get(i).getName().equals(bedName)) {
                            beds.get(i).setMassageStatus(massageStatus);
                            SharedPreference.getInstance().saveBeds(context, beds);
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Set current bed.
     * @param context The context
     * @param massageStatus The massage status to store in the current bed
     */
    private void setCurrentBed(Context context, MassageStatus massageStatus) {
        Bed currentBed = SharedPreference.getInstance().getCurrentBed(context);
        if (massageStatus != null) {
            currentBed.setMassageStatus(massageStatus);
        }

        //update current bed in bed list
        ArrayList<Bed> beds = SharedPreference.getInstance().loadBeds(context);
        // indexOf relies on Bed's equals. If no stored bed matches, the list is saved back
        // unchanged and the new status is not kept in it.
        int index = beds.indexOf(currentBed);
        if (index != -1) {
            beds.set(index, currentBed);
        }
        //save beds to shared preferences
        SharedPreference.getInstance().saveBeds(context, beds);
    }
}
