/*
 * Shows the reminders screen: a list loaded from SharedPreference, a toolbar with a back button,
 * and an add button that hands SetupReminderFragment to the activity. Switch toggles and deletions
 * change the single reminderArrayList the adapter displays, then save that whole list. Swipes are
 * handled by the ReminderViewModel callback, which calls back into showDialog. Both buttons of the
 * confirm dialog clear the view model's dialog flag. Each time the view is built or the fragment
 * resumes, it checks whether notifications are enabled and, if not, offers to open settings.
 */
package com.drarorex.comfortplus.gui.homemenu.extras.reminders.reminder_overview;

import android.app.AlertDialog;
import android.arch.lifecycle.ViewModelProviders;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.drarorex.comfortplus.R;
import com.drarorex.comfortplus.gui.homemenu.HomeActivity;
import com.drarorex.comfortplus.gui.homemenu.extras.reminders.notification.AlarmScheduler;
import com.drarorex.comfortplus.gui.homemenu.extras.reminders.setupreminder.SetupReminderFragment;
import com.drarorex.comfortplus.model.Reminder;
import com.drarorex.comfortplus.model.SharedPreference;

import java.util.ArrayList;

public class RemindersFragment extends Fragment implements RemindersListener {

    private HomeActivity activity;
    private TextView title;
    private ImageView backButton;
    private RecyclerView recyclerView;
    private RemindersAdapter adapter;
    private ReminderViewModel reminderViewModel;
    private ArrayList<Reminder> reminderArrayList;
    private AlertDialog notificationDialog;


    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.reminders_screen, container, false);
        // The view model is scoped to this fragment and receives it as listener before the list
        // and swipe helper are set up.
        reminderViewModel = ViewModelProviders.of(this).get(ReminderViewModel.class);
        reminderViewModel.setListener(this);
        title = view.findViewById(R.id.title);
        backButton = view.findViewById(R.id.back_button);
        Button addButton = view.findViewById(R.id.add_button);
        recyclerView = view.findViewById(R.id.recyclerView);

        setToolbar();
        setupRecyclerView();
        // Runs after setupRecyclerView so the adapter exists and its rows can be refreshed.
        checkIfNotificationEnabled();

        addButton.setOnClickListener(view1 -> {
            SetupReminderFragment reminderFragment = new SetupReminderFragment();
            // A new reminder goes to the setup screen under the same key an edit uses, but without
            // any "selected_position" entry.
            Reminder reminder = new Reminder(0, "A Reminder", "Never", null, null, false);
            Bundle bundle = new Bundle();
            bundle.putSerializable("selected_reminder", reminder);
            activity.replaceFragment(reminderFragment, bundle);
        });

        return view;
    }

    private void checkIfNotificationEnabled() {
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(activity);
        // Rows are rebound first, so every switch shows as disabled and unchecked when the prompt
        // appears.
        if (!notificationManager.areNotificationsEnabled()) {
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
            showAlertDialog();
        }
    }

    private void showAlertDialog() {
        // View creation and the resume after it both check; one prompt is enough.
        if (notificationDialog != null && notificationDialog.isShowing()) {
            return;
        }
        AlertDialog.Builder alertdialog = new AlertDialog.Builder(activity, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
        alertdialog.setTitle(R.string.notification_dialog_title);
        alertdialog.setMessage(R.string.notification_dialog_message);
        // Not cancelable, so the prompt closes only through Settings or Dismiss.
        alertdialog.setCancelable(false);
        alertdialog.setPositiveButton("Settings", (dialog, which) -> goToSettings());
        alertdialog.setNegativeButton("Dismiss", ((dialog, which) -> dialog.dismiss()));
        AlertDialog alert = alertdialog.create();
        alert.show();
        notificationDialog = alert;
    }

    private void goToSettings() {
        Intent intent = new Intent();
        // Both the older "app_package" and "app_uid" extras and the platform's package extra are
        // supplied, so the app's notification settings page can be reached across Android
        // versions.
        intent.setAction("android.settings.APP_NOTIFICATION_SETTINGS");
        intent.putExtra("app_package", activity.getPackageName());
        intent.putExtra("app_uid", activity.getApplicationInfo().uid);
        intent.putExtra("android.provider.extra.APP_PACKAGE", activity.getPackageName());
        startActivity(intent);
    }


    private void setupRecyclerView() {
        recyclerView.setLayoutManager(new LinearLayoutManager(activity));
        // A null result means nothing has been saved yet; three sample reminders are then built
        // and saved at once, so the next load finds a list.
        reminderArrayList = SharedPreference.getInstance().loadReminders(activity);
        if (reminderArrayList == null) {
            reminderArrayList = new ArrayList<>();
            Reminder takePills = new Reminder(1001, "Take pills", "Every day", null,"19:00", false);
            Reminder changeBedTowel = new Reminder(2002, "Change bed towel", "Every week", "Monday","19:00", false);
            Reminder brushTeeth = new Reminder(3003, "Brush teeth", "Every day", null,"21:00", false);
            reminderArrayList.add(takePills);
            reminderArrayList.add(changeBedTowel);
            reminderArrayList.add(brushTeeth);
            SharedPreference.getInstance().saveReminders(activity, reminderArrayList);
        }
        adapter = new RemindersAdapter(activity, reminderArrayList, position -> {
            // Acts only when the tapped row is currently laid out, then hands both the reminder
            // and its position to the setup screen.
            RemindersAdapter.RemindersViewHolder remindersViewHolder = (RemindersAdapter.RemindersViewHolder) recyclerView.findViewHolderForAdapterPosition(position);
            if (remindersViewHolder != null) {
                SetupReminderFragment reminderFragment = new SetupReminderFragment();
                Bundle bundle = new Bundle();
                bundle.putSerializable("selected_reminder", reminderArrayList.get(position));
                bundle.putInt("selected_position", position);
                activity.replaceFragment(reminderFragment, bundle);
            }
        }, position -> {
            RemindersAdapter.RemindersViewHolder remindersViewHolder = (RemindersAdapter.RemindersViewHolder) recyclerView.findViewHolderForAdapterPosition(position);
            if (remindersViewHolder != null) {
                // An alarm is scheduled only when switchStatus() returns true, while the list is
                // saved in every case.
                if (reminderArrayList.get(position).switchStatus()) {
                    AlarmScheduler.getInstance().scheduleAlarm(activity, reminderArrayList.get(position));
                }
                SharedPreference.getInstance().saveReminders(activity, reminderArrayList);
            }
        });

        recyclerView.setAdapter(adapter);
        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(reminderViewModel.itemTouchCallback);
        itemTouchHelper.attachToRecyclerView(recyclerView);
    }

    public void setToolbar() {
        backButton.setOnClickListener(view -> activity.onBackPressed());
        title.setText(getString(R.string.reminders));
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host is kept only when it is a HomeActivity; every later use of activity depends on
        // that.
        if (context instanceof HomeActivity) {
            this.activity = (HomeActivity) context;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        checkIfNotificationEnabled();
    }

    @Override
    public void showDialog(int position) {
        AlertDialog.Builder alertdialog;
        // From API 22 on, the device default light alert style is used, and older versions fall
        // back to the AlertDialog theme constant.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            alertdialog = new AlertDialog.Builder(getContext(), android.R.style.Theme_DeviceDefault_Light_Dialog_Alert);
        } else {
            alertdialog = new AlertDialog.Builder(getContext(), AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
        }
        alertdialog.setTitle(getString(R.string.delete_bed_title, reminderArrayList.get(position).getName()));
        alertdialog.setMessage(R.string.delete_reminder);
        // Not cancelable, so one of the two buttons always runs and resets the view model's dialog
        // flag.
        alertdialog.setCancelable(false);
        alertdialog.setPositiveButton("Delete reminder", (dialog, which) -> deleteReminder(position));
        alertdialog.setNegativeButton("Cancel", (dialog, which) -> {
            dialog.dismiss();
            reminderViewModel.clearIsDialogShown();
            // Draws the swiped row back in its place.
            adapter.notifyItemChanged(position);
        });
        AlertDialog alert = alertdialog.create();
        alert.show();
    }


    private void deleteReminder(int position) {
        // Cleared first, so the next swipe can request a dialog again.
        reminderViewModel.clearIsDialogShown();
        Log.d("RemindersFragment", "reminderArrayList.size " + reminderArrayList.size());
        reminderArrayList.remove(position);
        Log.d("RemindersFragment", "reminderArrayList.size " + reminderArrayList.size());
        SharedPreference.getInstance().saveReminders(activity, reminderArrayList);
        // A full refresh rebinds every row, so the positions captured in the row listeners match
        // the shortened list.
        adapter.notifyDataSetChanged();
    }
}
