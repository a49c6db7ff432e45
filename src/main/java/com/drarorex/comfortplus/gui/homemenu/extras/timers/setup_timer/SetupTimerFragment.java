/*
 * Screen for creating a new timer or editing a saved one for a bed. onCreateView finds the views
 * and starts the view model's receiver and service binding, then getTimerParameters decides the
 * mode: arguments mean editing the timer at a given list position, and no arguments mean a new
 * timer, possibly already partly filled. The time, memory position, under-bed light and massage
 * choices collect in currentTimer, which is handed in a bundle to the massage and name-edit
 * screens. Saving needs a connected device: it writes the timer list through SharedPreference and,
 * when the timer's bed is the current bed, passes the timer and a duration value to the view
 * model. Error state is shown or hidden through the SetupTimerViewListener callbacks.
 */
package com.drarorex.comfortplus.gui.homemenu.extras.timers.setup_timer;

import android.app.Dialog;
import android.arch.lifecycle.ViewModelProviders;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v7.widget.SwitchCompat;
import android.text.format.DateFormat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.drarorex.comfortplus.R;
import com.drarorex.comfortplus.gui.homemenu.HomeActivity;
import com.drarorex.comfortplus.gui.homemenu.extras.reminders.notification.NotificationHelper;
import com.drarorex.comfortplus.gui.homemenu.extras.timers.EditTimerNameFragment;
import com.drarorex.comfortplus.gui.homemenu.extras.timers.MassageFragment;
import com.drarorex.comfortplus.model.Bed;
import com.drarorex.comfortplus.model.SharedPreference;
import com.drarorex.comfortplus.model.Timer;
import com.drarorex.comfortplus.utilities.CustomTimeClass;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class SetupTimerFragment extends Fragment implements SetupTimerViewListener {

    /**
     * Set in onAttach only when the host is a HomeActivity. It is used as the context for
     * preferences, navigation and toasts.
     */
    private HomeActivity activity;
    private Bed currentBed;
    /**
     * The timer being built or edited. The field outlives the view, so a value from an earlier
     * view of this fragment is still present when onCreateView runs again.
     */
    private Timer currentTimer;
    private TimePicker timePicker;
    private TextView bedName, timerName, memoryPosition;
    /**
     * Kept so that a later tap on save with a taken name can cancel the message already shown.
     */
    private Toast toast;
    /**
     * Index of the edited timer in the saved list, from the "timer_position" argument. getInt
     * gives 0 when the key is absent.
     */
    private int currentPosition;
    /**
     * True only when getTimerParameters found no arguments. At save it decides between appending a
     * new timer and replacing the one at currentPosition.
     */
    private boolean isNewTimer = false;
    private SwitchCompat underBedSwitch, massageSwitch;
    private Button saveButton, errorButton;
    private LinearLayout selectionLayout;
    /**
     * Last time read from the picker, as "HH:mm". It starts at 19:00 and keeps its old value
     * wherever the picker is read only on API 23 and up.
     */
    private String timeString = "19:00";

    private SetupTimerViewModel setupTimerViewModel;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view;

        view = inflater.inflate(R.layout.fragment_setup_timer, container, false);

        // Scoped to this fragment, so the same view model is returned if the view is created
        // again.
        setupTimerViewModel = ViewModelProviders.of(this).get(SetupTimerViewModel.class);
        // This fragment receives the view model's error callbacks. The receiver registered next is
        // removed only in onDestroy.
        setupTimerViewModel.setListener(this);
        setupTimerViewModel.registerReceiver();
        setupTimerViewModel.bindService();

        selectionLayout = view.findViewById(R.id.selection_layout);
        errorButton = view.findViewById(R.id.bluetooth_restart);
        timePicker = view.findViewById(R.id.time_picker);
        bedName = view.findViewById(R.id.bed_name_input);
        timerName = view.findViewById(R.id.timer_name);
        memoryPosition = view.findViewById(R.id.memory_position);
        underBedSwitch = view.findViewById(R.id.under_bed_switch);
        massageSwitch = view.findViewById(R.id.massage_switch);
        RelativeLayout underBedLayout = view.findViewById(R.id.under_bed_layout);

        // Needs activity from onAttach. The current bed is read again on every view creation.
        currentBed = SharedPreference.getInstance().getCurrentBed(activity);

        //Show the values of an already set timer
        if (currentTimer != null) {
            bedName.setText(currentTimer.getBedName());
            timerName.setText(currentTimer.getTimerName());
            underBedSwitch.setChecked(currentTimer.isUnderBedLight());
            massageSwitch.setChecked(currentTimer.isMassage());
            memoryPosition.setText(currentTimer.getMemoryPosition());
            // A null or empty memory position is shown as the "none" string instead of blank text.
            if (currentTimer.getMemoryPosition() == null || currentTimer.getMemoryPosition().isEmpty()) {
                memoryPosition.setText(getString(R.string.none));
            }
            // Time is stored as "HH:mm". For example, "07:30" splits into hours 7 and minutes 30.
            // A value without a colon throws here.
            String time[] = currentTimer.getTime().split(":"); //get hours & minutes

            int hours = Integer.parseInt(time[0].trim());
            int minutes = Integer.parseInt(time[1].trim());

            // setHour and setMinute exist from API 23. Older versions use setCurrentHour and
            // setCurrentMinute instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                timePicker.setHour(hours);
                timePicker.setMinute(minutes);
            } else {
                timePicker.setCurrentHour(hours);
                timePicker.setCurrentMinute(minutes);
            }
        }

        massageSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            // The switch opens the massage screen only for a timer without a massage status. The
            // switch is then reset to unchecked, and onResume later restores it from isMassage.
            if (currentTimer.getMassageStatus() == null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // Below API 23 the picker is not read here, so timeString keeps its last
                    // value.
                    timeString = String.format(Locale.getDefault(), "%02d", timePicker.getHour()) + ":" +
                            String.format(Locale.getDefault(), "%02d", timePicker.getMinute());
                }
                currentTimer.setTime(timeString);
                MassageFragment massageFragment = new MassageFragment();

                Bundle b = new Bundle();
                // The timer and its position go to MassageFragment under "timer_key" and
                // "timer_position".
                b.putSerializable("timer_key", currentTimer);
                b.putInt("timer_position", currentPosition);
                activity.replaceFragment(massageFragment, b);

                buttonView.setChecked(false);
            }
        });

        RelativeLayout massageLayout = view.findViewById(R.id.massage_layout);

        //Check if the bed has these functions to hide or show the UBB field and the Massage button
        if (!currentBed.getRemoteControl().getFunctions().get("MassageControlMode Available")) {
            massageLayout.setVisibility(View.GONE);
        }
        // Each function flag is looked up by its key in the bed's function map and unboxed to a
        // boolean.
        if (!currentBed.getRemoteControl().getFunctions().get("UBB")) {
            underBedLayout.setVisibility(View.GONE);
        }

        //Get the Timer parameters to setup the timer correctly in the add Timer fragment
        getTimerParameters();

        // The light choice goes straight into currentTimer, and save then persists it.
        underBedSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> currentTimer.setUnderBedLight(isChecked));

        // Unlike the switch, tapping this row opens the massage screen whether or not a massage
        // status exists.
        massageLayout.setOnClickListener(v -> {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                timeString = String.format(Locale.getDefault(), "%02d", timePicker.getHour()) + ":" +
                        String.format(Locale.getDefault(), "%02d", timePicker.getMinute());
            }
            currentTimer.setTime(timeString);
            MassageFragment massageFragment = new MassageFragment();
            Bundle b = new Bundle();
            b.putSerializable("timer_key", currentTimer);
            b.putInt("timer_position", currentPosition);
            activity.replaceFragment(massageFragment, b);
        });

        //Check if device is time format 24
        if (DateFormat.is24HourFormat(activity)) {
            timePicker.setIs24HourView(true);
        }

        setToolbar(view);
        setClickListeners(view);

        // Bluetooth being off is reported before a missing connection.
        if (!setupTimerViewModel.isBluetoothEnabled()) {
            showErrorMessage(R.string.turn_on_bluetooth_message);
        } else if (!setupTimerViewModel.isDeviceConnected()){
            showErrorMessage(R.string.no_connection);
        }

        return view;
    }

    /**
     * Set click listeners.
     * @param view The fragment view
     */
    private void setClickListeners(View view) {

        saveButton = view.findViewById(R.id.save_button);
        // Saving needs a connected device. Otherwise only the error state is shown and nothing is
        // stored.
        saveButton.setOnClickListener(v -> {
            if (setupTimerViewModel.isDeviceConnected()) {

                currentTimer.setActive(true);

                ArrayList<Timer> timers = SharedPreference.getInstance().loadTimers(activity);
                // loadTimers may return null when nothing has been saved, so an empty list is used
                // instead.
                if (timers == null) {
                    timers = new ArrayList<>();
                }

                // Here the picker is read on every API level, so timeString is current before it
                // is stored or sent.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    timeString = String.format(Locale.getDefault(),"%02d", timePicker.getHour()) + ":" +
                            String.format(Locale.getDefault(),"%02d", timePicker.getMinute());
                } else {
                    //for api level < 23
                    timeString = String.format(Locale.getDefault(),"%02d", timePicker.getCurrentHour()) + ":" +
                            String.format(Locale.getDefault(),"%02d", timePicker.getCurrentMinute());
                }
                // Edit mode replaces the timer at currentPosition without a name check. New mode
                // checks the name first and then appends.
                if (!isNewTimer) {
                    Date date = new Date();
                    // Locale.ENGLISH keeps the digits and separators fixed whatever the device
                    // language is.
                    SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd/MM/yy", Locale.ENGLISH);
                    String currentDate = simpleDateFormat.format(date);
                    // Builds "dd/MM/yy HH:mm:00" from today's date and the picked time, the form
                    // passed to getDurationByteValue.
                    String time = currentDate + " " + timeString + ":00";

                    CustomTimeClass customTimeClass = new CustomTimeClass();

                    currentTimer.setTime(timeString);
                    // The massage flag comes from the switch state at save time. currentPosition
                    // must be a valid index of the loaded list, or the set below throws.
                    currentTimer.setMassage(massageSwitch.isChecked());

                    //set the edited timer in the list at the current position
                    timers.set(currentPosition, currentTimer);
                    //save the list of timers
                    SharedPreference.getInstance().saveTimers(activity, timers);


                    //if the current bed is equal to the bed inside the edited timer, then set the current timer
                    if (bedName.getText().toString().equals(currentBed.getName())) {
                        // Only a timer for the selected bed goes to the device, through the view
                        // model's edit call. A timer for another bed is just saved.
                        setupTimerViewModel.sendNewKeycodeQueueToDevice(currentTimer, customTimeClass.getDurationByteValue(time));
                    }
                    // Returns to the previous screen once the timer is stored.
                    activity.onBackPressed();
                } else {
                    //Create a new Timer and add it to the list of saved timers
                    if (isTimerNameUsed(timers, currentTimer.getTimerName())) {
                        // A first tap with a taken name shows the message. The next tap while the
                        // toast is held cancels it and clears the field, so repeated taps
                        // alternate between showing and clearing it.
                        if (toast == null) {
                            toast = Toast.makeText(activity, "The Name \"" + currentTimer.getTimerName() + "\" is already taken!", Toast.LENGTH_SHORT);
                            toast.show();
                        } else {
                            toast.cancel();
                            toast = null;
                        }
                    } else {
                        // The name is free, so the same date-time string is built as in edit mode.
                        Date date = new Date();
                        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd/MM/yy", Locale.ENGLISH);
                        String currentDate = simpleDateFormat.format(date);
                        String time = currentDate + " " + timeString + ":00";

                        CustomTimeClass customTimeClass = new CustomTimeClass();

                        //Set the ID and other Timer parameters
                        setCurrentTimer();

                        //if the current bed is equal to the bed inside the current timer, then set the new timer
                        if (bedName.getText().toString().equals(currentBed.getName())) {
                            // setCurrentTimer above gives the timer its new ID and copies the view
                            // values, so it must run before the timer is sent or added.
                            setupTimerViewModel.sendKeycodeQueueToDevice(currentTimer, customTimeClass.getDurationByteValue(time));
                        }
                        // The new timer is appended, so its index is the old list size.
                        timers.add(currentTimer);
                        SharedPreference.getInstance().saveTimers(activity, timers);
                        activity.onBackPressed();
                    }
                }
            } else {
                // Reached when the device is no longer connected at the moment save is tapped.
                showErrorMessage(R.string.no_connection);
            }
        });

        RelativeLayout memoryPositionLayout = view.findViewById(R.id.memory_layout);
        memoryPositionLayout.setOnClickListener(v -> {
            // Builds a bottom-anchored, full-width dialog that lists the memory positions the bed
            // supports.
            final Dialog dialog = new Dialog(activity);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            Window window = dialog.getWindow();
            if (window != null) {
                WindowManager.LayoutParams wlp = window.getAttributes();
                window.setBackgroundDrawable(new ColorDrawable(Color.WHITE));

                wlp.gravity = Gravity.BOTTOM;
                window.setAttributes(wlp);
            }
            dialog.setCancelable(true);

            View layout = getLayoutInflater().inflate(R.layout.select_memory_position_dialog_layout, (ViewGroup) view, false);
            // The minimum width is the screen width, so the dialog spans the display.
            layout.setMinimumWidth(getResources().getDisplayMetrics().widthPixels);
            dialog.setContentView(layout);
            dialog.show();
            LinearLayout linearLayout = layout.findViewById(R.id.dialog_layout);
            Button dismissButton = layout.findViewById(R.id.dismiss);
            int count = linearLayout.getChildCount();
            // Every child of dialog_layout must be a TextView or a subclass of it, such as a
            // Button, or the cast throws.
            for (int a = 0; a < count; a++) {
                final TextView positionView = (TextView) linearLayout.getChildAt(a);

                //Check which positions are available and set the parameters for each normal button
                if (!currentBed.getRemoteControl().getFunctions().get("ZG")) {
                    if (positionView.getText().equals(getString(R.string.zero_gravity))) {
                        positionView.setVisibility(View.GONE);
                    }
                }
                if (!currentBed.getRemoteControl().getFunctions().get("Quiet Sleep")) {
                    if (positionView.getText().equals(getString(R.string.quite_sleep_text))) {
                        positionView.setVisibility(View.GONE);
                    }
                }
                if (!currentBed.getRemoteControl().getFunctions().get("TV")) {
                    if (positionView.getText().equals(getString(R.string.tv_position_text))) {
                        positionView.setVisibility(View.GONE);
                    }
                }
                // When the bed has Memory 1 or Memory 2, that row shows the bed's favorite name at
                // index 0 or 1 instead, so the favorites list needs those entries.
                if (!currentBed.getRemoteControl().getFunctions().get("Memory 1")) {
                    if (positionView.getText().equals(getString(R.string.memory_1))) {
                        positionView.setVisibility(View.GONE);
                    }
                } else {
                    if (positionView.getText().equals(getString(R.string.memory_1))) {
                        positionView.setText(currentBed.getFavoritePositions().get(0));
                    }
                }
                if (!currentBed.getRemoteControl().getFunctions().get("Memory 2")) {
                    if (positionView.getText().equals(getString(R.string.memory_2))) {
                        positionView.setVisibility(View.GONE);
                    }
                } else {
                    if (positionView.getText().equals(getString(R.string.memory_2))) {
                        positionView.setText(currentBed.getFavoritePositions().get(1));
                    }
                }

                // Choosing a row stores its displayed text as the memory position, so a favorite's
                // name is saved rather than the memory label. The dismiss row only closes the
                // dialog.
                positionView.setOnClickListener(v1 -> {
                    if (positionView.getId() != dismissButton.getId()) {
                        currentTimer.setMemoryPosition(positionView.getText().toString());
                        memoryPosition.setText(positionView.getText().toString());
                    }
                    dialog.dismiss();
                });
            }
        });

        RelativeLayout editTimerName = view.findViewById(R.id.timer_name_layout);
        // The picked time is saved into the timer before leaving. EditTimerNameFragment gets the
        // timer and its index under "current_timer" and "current_index".
        editTimerName.setOnClickListener(v -> {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                timeString = String.format(Locale.getDefault(), "%02d", timePicker.getHour()) + ":" +
                        String.format(Locale.getDefault(), "%02d", timePicker.getMinute());
            }
            currentTimer.setTime(timeString);

            EditTimerNameFragment editTimerNameFragment = new EditTimerNameFragment();
            Bundle b = new Bundle();
            b.putSerializable("current_timer", currentTimer);
            b.putInt("current_index", currentPosition);
            activity.replaceFragment(editTimerNameFragment, b);
        });

        errorButton.setOnClickListener(v -> {
            // Asks the system to turn Bluetooth on, with request code 1.
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableBtIntent, 1);
        });
    }

    /**
     * Set the current timer values for adding it to the shared preferences.
     */
    private void setCurrentTimer() {
        // Runs only when a new timer is saved. It assigns a fresh ID from NotificationHelper, then
        // copies every value from the views and from timeString, which save has just read from the
        // picker.
        currentTimer.setId(NotificationHelper.getInstance().createTimerID());
        currentTimer.setTimerName(timerName.getText().toString());
        currentTimer.setTime(timeString);
        // Stores the label text exactly as displayed.
        currentTimer.setMemoryPosition(memoryPosition.getText().toString());
        currentTimer.setUnderBedLight(underBedSwitch.isChecked());
        currentTimer.setBedName(bedName.getText().toString());
        currentTimer.setActive(true);
        currentTimer.setMassage(massageSwitch.isChecked());
    }


    /**
     * Check if the timer name is already used, ignoring case.
     * @param timers The timers from which to get the name
     * @param name The Timer name
     * @return true if the name is already used, otherwise false
     */
    private boolean isTimerNameUsed(ArrayList<Timer> timers, String name) {
        // A null list counts as no names used. Both sides are lowercased with the default locale,
        // so "Morning" and "morning" match.
        if (timers != null) {
            for (Timer timer : timers) {
                if (timer.getTimerName().toLowerCase().equals(name.toLowerCase())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Get the timer parameters that were given to this fragment as bundle.
     */
    private void getTimerParameters() {
        Bundle b = getArguments();
        // Arguments mean edit mode: the stored timer and its list index are loaded and shown, and
        // isNewTimer stays false.
        if (b != null) {

            //timer in sharedPreferences
            currentTimer = (Timer) b.getSerializable("current_timer");
            currentPosition = b.getInt("timer_position");

            if (currentTimer != null) {
                bedName.setText(currentTimer.getBedName());
                timerName.setText(currentTimer.getTimerName());
                underBedSwitch.setChecked(currentTimer.isUnderBedLight());
                massageSwitch.setChecked(currentTimer.isMassage());
                memoryPosition.setText(currentTimer.getMemoryPosition());
                // Same "HH:mm" parsing as in onCreateView.
                String time[] = currentTimer.getTime().split(":"); //get hours & minutes

                int hours = Integer.parseInt(time[0].trim());
                int minutes = Integer.parseInt(time[1].trim());

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    timePicker.setHour(hours);
                    timePicker.setMinute(minutes);
                } else {
                    timePicker.setCurrentHour(hours);
                    timePicker.setCurrentMinute(minutes);
                }
            }
        } else {
            // No arguments mean a new timer. A timer already being built keeps its name and
            // massage flag.
            if (currentTimer != null) {

                //Keep the values of the new timer that is not yet saved
                timerName.setText(currentTimer.getTimerName());
                massageSwitch.setChecked(currentTimer.isMassage());
            } else {

                //create a new Timer Object to have all necessary attributes
                currentTimer = new Timer();
                // A fresh timer starts with the default name string.
                currentTimer.setTimerName(getString(R.string.timer_input));
            }
            // Save will then check the name and append the timer instead of replacing one.
            isNewTimer = true;

            //Set the bed name in case of a new Timer
            bedName.setText(currentBed.getName());
        }
    }

    /**
     * Sets up the toolbar.
     * @param view The fragment view
     */
    public void setToolbar(View view) {
        ImageView backButton = view.findViewById(R.id.back_button);
        TextView title = view.findViewById(R.id.title);
        // The back arrow goes through the activity's back handling, like the system back button.
        backButton.setOnClickListener(v -> activity.onBackPressed());

        title.setText(getString(R.string.setup_timer_title));
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Only a HomeActivity host is kept, and this screen uses it for navigation and
        // preferences.
        if (context instanceof HomeActivity) {
            activity = (HomeActivity) context;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (currentTimer != null) {
            // Re-syncs the switch with the timer after returning from another screen, since the
            // switch listener may have reset it to unchecked.
            massageSwitch.setChecked(currentTimer.isMassage());
        }

        // Check if device is time format 24
        if (DateFormat.is24HourFormat(activity)) {
            timePicker.setIs24HourView(true);
        } else {
            timePicker.setIs24HourView(false);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The view model is null when onCreateView never ran. This is the only place the receiver
        // registered in onCreateView is removed.
        if (setupTimerViewModel != null) {
            setupTimerViewModel.unregisterReceiver();
        }
    }

    @Override
    public void showErrorMessage(int errorMessage) {
        // Hides the time picker and the choices and shows the error button in their place.
        setVisibilityOfLayout(false);
        errorButton.setVisibility(View.VISIBLE);
        // The button text is picked from the current Bluetooth state: the turn-on message when
        // Bluetooth is off, otherwise the no-connection message.
        if (!setupTimerViewModel.isBluetoothEnabled()) {
            errorButton.setText(R.string.turn_on_bluetooth_message);
        } else {
            errorButton.setText(R.string.no_connection);
        }
    }

    @Override
    public void hideErrorMessage() {
        // Restores the form and hides the error button.
        setVisibilityOfLayout(true);
        errorButton.setVisibility(View.GONE);
    }

    private void setVisibilityOfLayout(boolean isVisible) {
        if (isVisible) {
            saveButton.setVisibility(View.VISIBLE);
            selectionLayout.setVisibility(View.VISIBLE);
            timePicker.setVisibility(View.VISIBLE);
        } else {
            // The save button is made INVISIBLE, which keeps its space, while the other parts are
            // GONE.
            saveButton.setVisibility(View.INVISIBLE);
            selectionLayout.setVisibility(View.GONE);
            timePicker.setVisibility(View.GONE);
        }
    }
}
