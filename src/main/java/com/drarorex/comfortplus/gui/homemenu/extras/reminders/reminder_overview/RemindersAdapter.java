/*
 * Binds the fragment's reminder list to rows that show a two-letter badge, the name, a summary
 * line and an on/off switch. The summary joins the repeat rule, the optional day and the time. The
 * time is stored as 24-hour text and rewritten as AM/PM when the device uses 12-hour time. Row
 * taps and switch taps pass the bound position to the two OnClickListener callbacks. The owner of
 * those callbacks also owns the list and must notify the adapter after changing it. While app
 * notifications are off, every switch is shown disabled and unchecked.
 */
package com.drarorex.comfortplus.gui.homemenu.extras.reminders.reminder_overview;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.drarorex.comfortplus.R;
import com.drarorex.comfortplus.model.Reminder;

import java.util.ArrayList;
import java.util.Locale;

public class RemindersAdapter extends RecyclerView.Adapter {


    private Context context;
    private ArrayList<Reminder> reminderArrayList;
    private OnClickListener switchListener;
    private OnClickListener listener;
    private View parentView;

    /**
     * Used for both row taps and switch taps; the adapter only passes the position, and the owner
     * decides what it means.
     */
    public interface OnClickListener {
        void OnItemClick(int position);
    }

    RemindersAdapter(Context context, ArrayList<Reminder> reminderArrayList,  OnClickListener listener, OnClickListener switchListener) {
        this.context = context;
        this.reminderArrayList = reminderArrayList;
        this.listener = listener;
        this.switchListener = switchListener;
    }

    @Override
    @NonNull
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewType) {
        parentView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.reminders_list, viewGroup, false);
        return new RemindersViewHolder(parentView);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder viewHolder, int position) {
        RemindersViewHolder reminderHolder = (RemindersViewHolder) viewHolder;
        String reminderShortcut;
        String name = reminderArrayList.get(position).getName();
        // The name is split on runs of whitespace to build the badge: "Take pills" gives "TP", the
        // single word "Walk" gives "WA" after uppercasing, and a one-letter name gives just that
        // letter.
        String[] nameSplit = name.split("\\s+");

        if (nameSplit.length > 1) {
            String firstLetter = nameSplit[0].substring(0, 1);
            String secondLetter = nameSplit[1].substring(0, 1);
            reminderShortcut = firstLetter + secondLetter;
        } else {
            String firstLetter = nameSplit[0].substring(0, 1);
            if (nameSplit[0].length() > 1) {
                String secondLetter = nameSplit[0].substring(1, 2);
                reminderShortcut = firstLetter + secondLetter;
            } else {
                reminderShortcut = firstLetter;
            }
        }
        reminderHolder.reminderName.setText(name);
        reminderHolder.reminderIcon.setText(reminderShortcut.toUpperCase());
        String timeFormat;
        // A 24-hour device shows the stored text unchanged, e.g. "19:00".
        if (DateFormat.is24HourFormat(parentView.getContext())) {
            timeFormat = reminderArrayList.get(position).getTime();
        } else {
            // The stored "HH:mm" text is split and rebuilt: "19:00" becomes "07:00 PM", "00:30"
            // becomes "12:30 AM" because hour 0 maps to 12, and "12:15" becomes "12:15 PM".
            String[] time = reminderArrayList.get(position).getTime().split(":");
            int hour = Integer.parseInt(time[0].trim());
            int minutes = Integer.parseInt(time[1].trim());
            if (hour < 12){
                int newHour = hour == 0 ? 12 : hour;
                String hourS = String.format(Locale.getDefault(),"%02d", newHour);
                String minuteS = String.format(Locale.getDefault(),"%02d", minutes);
                timeFormat = hourS + ":" + minuteS + " AM";
            } else {
                int newHour = hour == 12 ? 12 : hour - 12;
                String hourS = String.format(Locale.getDefault(),"%02d", newHour);
                String minuteS = String.format(Locale.getDefault(),"%02d", minutes);
                timeFormat = hourS + ":" + minuteS + " PM";
            }
        }

        String details;
        // The repeat day appears only when one is set, e.g. "Every week, Monday, 07:00 PM" against
        // "Every day, 09:00 PM".
        if (reminderArrayList.get(position).getRepeatDay() != null) {
            details = reminderArrayList.get(position).getRepeat() + ", " + reminderArrayList.get(position).getRepeatDay() + ", " + timeFormat;
        } else {
            details = reminderArrayList.get(position).getRepeat() + ", " + timeFormat;
        }

        reminderHolder.reminderTime.setText(details);
        reminderHolder.reminderSwitch.setChecked(reminderArrayList.get(position).isStatus());

        // Each listener keeps the position captured at bind time, so the list must be rebound
        // after items are added or removed for taps to reach the right reminder.
        reminderHolder.itemView.setOnClickListener(v -> {
            listener.OnItemClick(position);
        });

        reminderHolder.reminderSwitch.setOnClickListener(v -> {
            switchListener.OnItemClick(position);
        });

        // Checked on every bind; it changes only how the switch looks and leaves the stored status
        // of the reminder as it is.
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
        if (notificationManager.areNotificationsEnabled()) {
            reminderHolder.reminderSwitch.setEnabled(true);
        } else {
            reminderHolder.reminderSwitch.setEnabled(false);
            reminderHolder.reminderSwitch.setChecked(false);
        }

    }

    @Override
    public int getItemCount() {
        return reminderArrayList.size();
    }


    /**
     * Looks up the row's child views once, so binding never searches the layout again.
     */
    static class RemindersViewHolder extends RecyclerView.ViewHolder {

        TextView reminderIcon, reminderName, reminderTime;
        SwitchCompat reminderSwitch;
        ImageView arrow;

        RemindersViewHolder(@NonNull View itemView) {
            super(itemView);
            reminderIcon = itemView.findViewById(R.id.reminder_icon);
            reminderName = itemView.findViewById(R.id.reminder_name);
            reminderTime = itemView.findViewById(R.id.reminder_time);
            reminderSwitch = itemView.findViewById(R.id.reminder_switch);
            arrow = itemView.findViewById(R.id.arrow_back);
        }
    }
}
