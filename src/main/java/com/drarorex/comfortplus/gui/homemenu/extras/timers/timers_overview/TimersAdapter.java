/*
 * Binds a list of Timer objects to timer_item rows: an initials badge, name, bed name, time in the
 * device's 12- or 24-hour style, and an on/off switch. Row clicks and switch clicks are passed on
 * as positions to two callbacks supplied by the owner. The adapter keeps the caller's list, so the
 * owner edits that list and then calls a notify method.
 */
package com.drarorex.comfortplus.gui.homemenu.extras.timers.timers_overview;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.drarorex.comfortplus.R;
import com.drarorex.comfortplus.model.SharedPreference;
import com.drarorex.comfortplus.model.Timer;

import java.util.ArrayList;
import java.util.Locale;

public class TimersAdapter extends RecyclerView.Adapter {
    private OnClickListener listener;
    private OnClickListener switchListener;
    private Context context;
    private ArrayList<Timer> mDataSet;
    /**
     * The last inflated row; onBindViewHolder uses its context for the 24-hour check.
     */
    private View parentView;

    TimersAdapter(Context context,
                  ArrayList<Timer> arrayList,
                  OnClickListener listener,
                  OnClickListener switchListener) {
        this.context = context;
        this.mDataSet = arrayList;
        this.listener = listener;
        this.switchListener = switchListener;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        parentView = LayoutInflater.from(parent.getContext()).inflate(R.layout.timer_item, parent, false);
        return new TimersViewHolder(parentView);

    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder viewHolder, int position) {
        TimersViewHolder holder = (TimersViewHolder) viewHolder;
        Timer timer = mDataSet.get(position);
        // Initials come from the whitespace-split name: two or more words use the first letter of
        // the first two ("Morning Wake" gives "MW"), one word uses its first two letters ("nap"
        // gives "NA" after upper-casing).
        String[] name = timer.getTimerName().split("\\s+");
        String initials;

        if (name.length > 1) {
            initials = name[0].substring(0, 1) + name[1].substring(0, 1);
        } else {
            initials = name[0].substring(0, 1);

            if (name[0].length() > 1) {
                initials = initials + name[0].substring(1, 2);
            }
        }
        holder.timerName.setText(timer.getTimerName());
        holder.timerIcon.setText(initials.toUpperCase());
        holder.bedName.setText(timer.getBedName());
        holder.timerSwitch.setChecked(timer.isActive());
        // The switch can only be used for timers whose bed name equals the current bed's name.
        holder.timerSwitch.setEnabled(timer.getBedName()
                .equals(SharedPreference.getInstance()
                        .getCurrentBed(context).getName()));

        String time;
        if (DateFormat.is24HourFormat(parentView.getContext())) {
            time = timer.getTime();
        } else {
            // The stored time is "HH:mm"; for example 13:05 shows as "01:05 PM", 00:15 as "12:15
            // AM", and 12:00 as "12:00 PM".
            String[] hours = timer.getTime().split(":");
            int hour = Integer.parseInt(hours[0].trim());
            int minute = Integer.parseInt(hours[1].trim());
            // midnight and noon are shown as 12 on a 12-hour clock
            int displayHour = hour % 12 == 0 ? 12 : hour % 12;
            if (hour < 12) {
                time = String.format(Locale.getDefault(), "%02d", displayHour) + ":" + String.format(Locale.getDefault(), "%02d", minute) + " AM";
            } else {
                time = String.format(Locale.getDefault(), "%02d", displayHour) + ":" + String.format(Locale.getDefault(), "%02d", minute) + " PM";
            }
        }

        // The listeners capture the bind position, so they rely on the list being rebound after
        // items are removed.
        holder.itemView.setOnClickListener(view ->
                listener.OnItemClick(position)
        );

        holder.timerSwitch.setOnClickListener(view ->
                switchListener.OnItemClick(position)
        );
        holder.timerTime.setText(time);

    }

    @Override
    public int getItemCount() {
        return mDataSet.size();
    }


    /**
     * Receives the adapter position of the clicked row.
     */
    public interface OnClickListener {
        void OnItemClick(int position);
    }

    /**
     * Looks up each row's views once, when the row is created.
     */
    class TimersViewHolder extends RecyclerView.ViewHolder {
        TextView timerIcon;
        TextView timerName;
        TextView timerTime;
        TextView bedName;
        SwitchCompat timerSwitch;

        TimersViewHolder(@NonNull View itemView) {
            super(itemView);
            timerIcon = itemView.findViewById(R.id.timer_icon);
            timerName = itemView.findViewById(R.id.timer_name);
            timerTime = itemView.findViewById(R.id.timer_time);
            bedName = itemView.findViewById(R.id.bed_name);
            timerSwitch = itemView.findViewById(R.id.timer_switch);


        }
    }
}
