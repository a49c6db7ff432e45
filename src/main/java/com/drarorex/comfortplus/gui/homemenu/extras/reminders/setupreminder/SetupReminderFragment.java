/*
 * Sets up a reminder's time, name and repeat rule, then saves it to the stored list and schedules
 * its alarm. onCreateView binds the views, then getReminderParameters fills the picker and labels
 * from the "selected_reminder" argument, treating a reminder with no time as new, and
 * setClickListeners wires the rows and Save. The name and repeat rows copy the picker's time into
 * currentReminder and pass it to their sub-screens as arguments. Save reloads the stored list and
 * either overwrites the entry at selectedPosition or, if the name is free, appends a new reminder
 * with a fresh ID. It then schedules the alarm and goes back.
 */
package com.drarorex.comfortplus.gui.homemenu.extras.reminders.setupreminder;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.NotificationManagerCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.drarorex.comfortplus.R;
import com.drarorex.comfortplus.gui.homemenu.HomeActivity;
import com.drarorex.comfortplus.gui.homemenu.extras.reminders.notification.AlarmScheduler;
import com.drarorex.comfortplus.gui.homemenu.extras.reminders.notification.NotificationHelper;
import com.drarorex.comfortplus.gui.homemenu.extras.reminders.setupreminder.editremindername.EditReminderNameFragment;
import com.drarorex.comfortplus.gui.homemenu.extras.reminders.setupreminder.repeat.RepeatReminderFragment;
import com.drarorex.comfortplus.model.Reminder;
import com.drarorex.comfortplus.model.SharedPreference;

import java.util.ArrayList;
import java.util.Locale;

public class SetupReminderFragment extends Fragment {

    /**
     * Set in onAttach only when the context is a HomeActivity; navigation, preferences and alarms
     * all go through it.
     */
    private HomeActivity activity;

    private ImageView backButton;
    private TextView title;

    private RelativeLayout reminderNameLayout, repeatReminderLayout;
    private TextView reminderNameTextView, repeatTextView;
    private TimePicker timePicker;
    private Button saveButton;
    /**
     * Zero-padded "HH:mm" text of the picked time. Below API 23 the row clicks don't refresh it,
     * so they pass on the last value, starting from "19:00".
     */
    private String timeString = "19:00";
    /**
     * Replaced by a fresh load from preferences on each Save click.
     */
    private ArrayList<Reminder> reminderArrayList = new ArrayList<>();

    private Reminder currentReminder;
    /**
     * Index of currentReminder in the stored list; stays -1 only when no reminder was passed in
     * the arguments.
     */
    private int selectedPosition = -1;
    /**
     * True when the passed reminder has no time, which marks it as not yet stored.
     */
    private boolean isNewReminder = false;

    /**
     * Duplicate-name warning; non-null while shown, so the next click cancels it instead of
     * showing another.
     */
    private Toast toast;


    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.setup_reminder_screen, container, false);

        title = view.findViewById(R.id.title);
        backButton = view.findViewById(R.id.back_button);
        saveButton = view.findViewById(R.id.save_button);

        reminderNameLayout = view.findViewById(R.id.reminder_name_layout);
        repeatReminderLayout = view.findViewById(R.id.repeat_reminder_layout);

        reminderNameTextView = view.findViewById(R.id.reminder_name_input);
        repeatTextView = view.findViewById(R.id.repeat_text);
        timePicker = view.findViewById(R.id.time_picker);
        // Matches the picker to the device's 24-hour setting; onResume repeats this and can also
        // switch back to 12-hour.
        if (android.text.format.DateFormat.is24HourFormat(activity))
            timePicker.setIs24HourView(true);

        setToolbar();
        getReminderParameters();
        setClickListeners();

        return view;
    }

    private void setClickListeners() {
        reminderNameLayout.setOnClickListener(v -> {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // Pads both parts to two digits, e.g. 7 and 5 become "07:05"; getHour and
                // getMinute need API 23.
                timeString = String.format(Locale.getDefault(), "%02d", timePicker.getHour()) + ":" + String.format(Locale.getDefault(), "%02d", timePicker.getMinute());
            }
            currentReminder.setTime(timeString);
            EditReminderNameFragment reminderNameFragment = new EditReminderNameFragment();
            Bundle bundle = new Bundle();
            // The edited copy and its position travel to the name screen, which checks the new
            // name against the entry at that index.
            bundle.putSerializable("current_reminder", currentReminder);
            bundle.putInt("current_index", selectedPosition);
            activity.replaceFragment(reminderNameFragment, bundle);
        });

        repeatReminderLayout.setOnClickListener(v -> {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                timeString = String.format(Locale.getDefault(), "%02d", timePicker.getHour()) + ":" + String.format(Locale.getDefault(), "%02d", timePicker.getMinute());
            }
            currentReminder.setTime(timeString);
            RepeatReminderFragment repeatReminderFragment = new RepeatReminderFragment();
            Bundle bundle = new Bundle();
            bundle.putSerializable("current_reminder", currentReminder);
            activity.replaceFragment(repeatReminderFragment, bundle);
        });

        saveButton.setOnClickListener(v -> {
            // Reloaded from preferences so the write below starts from what is stored, not from an
            // older copy.
            reminderArrayList = SharedPreference.getInstance().loadReminders(activity);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                timeString = String.format(Locale.getDefault(), "%02d", timePicker.getHour()) + ":" + String.format(Locale.getDefault(), "%02d", timePicker.getMinute());
            } else {
                // Deprecated getters cover devices below API 23, so Save always records the shown
                // time.
                timeString = String.format(Locale.getDefault(), "%02d", timePicker.getCurrentHour()) + ":" + String.format(Locale.getDefault(), "%02d", timePicker.getCurrentMinute());
            }
            if (!isNewReminder) {
                currentReminder.setTime(timeString);
                // Status records whether the app's notifications are enabled right now.
                currentReminder.setStatus(NotificationManagerCompat.from(activity).areNotificationsEnabled());
                // Overwrites the stored entry at selectedPosition, which must still be a valid
                // index in the reloaded list.
                reminderArrayList.set(selectedPosition, currentReminder);
                AlarmScheduler.getInstance().scheduleAlarm(activity, currentReminder);
                SharedPreference.getInstance().saveReminders(activity, reminderArrayList);
                activity.onBackPressed();
            } else {
                // A new reminder is not yet in the list, so any case-insensitive match belongs to
                // another reminder.
                if (isReminderNameUsed(reminderArrayList, currentReminder.getName())) {
                    // Alternate clicks show and dismiss the warning
                    if (toast == null) {
                        toast = Toast.makeText(activity, "The Name \"" + currentReminder.getName() + "\" is already taken!", Toast.LENGTH_SHORT);
                        toast.show();
                    } else {
                        toast.cancel();
                        toast = null;
                    }
                } else {
                    // The name comes from the text view, repeat and repeat day from
                    // currentReminder, and the status given here is replaced on the next line.
                    Reminder reminder = new Reminder(NotificationHelper.getInstance().createID(), reminderNameTextView.getText().toString(), currentReminder.getRepeat(), currentReminder.getRepeatDay(), timeString, true);
                    reminder.setStatus(NotificationManagerCompat.from(activity).areNotificationsEnabled());
                    reminderArrayList.add(reminder);
                    SharedPreference.getInstance().saveReminders(activity, reminderArrayList);
                    AlarmScheduler.getInstance().scheduleAlarm(activity, reminder);
                    activity.onBackPressed();
                }
            }
        });
    }

    /**
     * Lower-cases both sides, so "Water" and "water" count as the same name.
     */
    private boolean isReminderNameUsed(ArrayList<Reminder> reminders, String reminderName) {
        for (Reminder r : reminders) {
            if (r.getName().toLowerCase().equals(reminderName.toLowerCase())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Reads "selected_reminder" and "selected_position"; it must run after timePicker is bound,
     * because it sets the picker.
     */
    private void getReminderParameters() {
        Bundle bundle = getArguments();
        if (bundle != null) {
            currentReminder = (Reminder) bundle.getSerializable("selected_reminder");
            if (currentReminder != null) {
                if (currentReminder.getTime() == null) {
                    isNewReminder = true;
                } else {
                    // Splits stored time like "08:30" into hour 8 and minute 30, trimming spaces
                    // around each part.
                    String[] time = currentReminder.getTime().split(":");
                    int hour = Integer.parseInt(time[0].trim());
                    int minute = Integer.parseInt(time[1].trim());
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        timePicker.setHour(hour);
                        timePicker.setMinute(minute);
                    } else {
                        timePicker.setCurrentHour(hour);
                        timePicker.setCurrentMinute(minute);
                    }
                }
                // getInt gives 0 when the key is missing.
                selectedPosition = bundle.getInt("selected_position");
                reminderNameTextView.setText(currentReminder.getName());
                // With a repeat day set, the label joins both parts with a comma; otherwise only
                // the repeat rule is shown.
                if (currentReminder.getRepeatDay() != null) {
                    repeatTextView.setText(String.format("%s, %s", currentReminder.getRepeat(), currentReminder.getRepeatDay()));
                } else {
                    repeatTextView.setText(currentReminder.getRepeat());
                }
            }
        }
    }

    public void setToolbar() {
        backButton.setOnClickListener(v -> activity.onBackPressed());
        title.setText(getString(R.string.setup_reminder_title));
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof HomeActivity)
            activity = (HomeActivity) context;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (android.text.format.DateFormat.is24HourFormat(activity)) {
            timePicker.setIs24HourView(true);
        } else {
            timePicker.setIs24HourView(false);
        }
    }
}
