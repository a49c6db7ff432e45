/*
 * Shows the saved timers and lets the user add, edit, switch on or off, and delete them. On create
 * and on resume it checks that Bluetooth is on and the bed is connected: if connected, it loads
 * timers from SharedPreference into the adapter; otherwise, after 200 ms it shows an error button
 * that asks the system to enable Bluetooth. Switching a timer on sends its packet queue through
 * TimersViewModel, and switching it off cancels the timer and its alarm; both cases save the list.
 * Firmware below the minimum version disables adding and shows an update message.
 */
package com.drarorex.comfortplus.gui.homemenu.extras.timers.timers_overview;

import android.app.AlertDialog;
import android.arch.lifecycle.ViewModelProviders;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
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
import android.widget.Toast;

import com.drarorex.comfortplus.R;
import com.drarorex.comfortplus.gui.homemenu.HomeActivity;
import com.drarorex.comfortplus.gui.homemenu.extras.timers.setup_timer.SetupTimerFragment;
import com.drarorex.comfortplus.model.Bed;
import com.drarorex.comfortplus.model.SharedPreference;
import com.drarorex.comfortplus.model.Timer;
import com.drarorex.comfortplus.service.BluetoothLeService;
import com.drarorex.comfortplus.utilities.CustomTimeClass;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class TimersFragment extends Fragment implements TimerListener {
    private HomeActivity activity;
    private RecyclerView recyclerView;
    private ImageView backButton;
    private TextView title;
    private TimersAdapter adapter;
    private TimersViewModel timersViewModel;
    private Button bluetoothRestart;
    private Button addButton;
    private TextView infoTextView;
    /**
     * The same list object is held by the adapter; setupRecyclerView replaces it, and deleteTimer
     * changes it in place so the adapter sees the change.
     */
    private ArrayList<Timer> mDataSet = new ArrayList<>();
    /**
     * Runs the delayed connection checks on the thread that created the fragment.
     */
    private final Handler handler = new Handler();

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_timers, container, false);

        // The view model is scoped to this fragment; the listener is set before receivers are
        // registered and the service is bound.
        timersViewModel = ViewModelProviders.of(this).get(TimersViewModel.class);
        timersViewModel.setListener(this);
        timersViewModel.registerReceiver();
        timersViewModel.bindService();
        title = v.findViewById(R.id.title);
        backButton = v.findViewById(R.id.back_button);
        addButton = v.findViewById(R.id.add_button);
        recyclerView = v.findViewById(R.id.recyclerView);
        bluetoothRestart = v.findViewById(R.id.bluetooth_restart);
        infoTextView = v.findViewById(R.id.info_text);
        // Read once and used only to start the connection below.
        Bed bed = SharedPreference.getInstance().getCurrentBed(getContext());
        addButton.setOnClickListener(view -> {
            SetupTimerFragment setupTimerFragment = new SetupTimerFragment();
            activity.replaceFragment(setupTimerFragment, null);
        });
        setToolbar();
        bluetoothRestart.setOnClickListener(view -> {
            Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            // Asks the system to turn Bluetooth on; when the user returns, onResume runs the
            // checks again.
            startActivityForResult(enableIntent, 1);
        });

        if (timersViewModel.isBluetoothEnabled()) {
            if (!timersViewModel.isDeviceConnected()) {
                // A connection is started, and 200 ms later the state is checked again; if it is
                // still not connected, the error is shown instead of the list.
                timersViewModel.connectToDevice(bed);
                handler.postDelayed(() -> {
                            if (!timersViewModel.isDeviceConnected()) {
                                showErrorMessage(R.string.no_connection);
                            }
                        },
                        200);

            } else {
                setupRecyclerView();
            }
        } else {
            showErrorMessage(R.string.turn_on_bluetooth_message);
        }

        // When the firmware is new enough, this calls hideErrorMessage, which shows the list and
        // builds the adapter if none exists yet.
        checkVersionForTimer();
        return v;
    }

    private void checkVersionForTimer() {
        if (BluetoothLeService.firmwareVersion < BluetoothLeService.minimumVersionForTimer) {
            infoTextView.setVisibility(View.GONE);
            showErrorMessage(R.string.update_requirement);
            addButton.setEnabled(false);
        } else {
            hideErrorMessage();
            addButton.setEnabled(true);
        }
    }

    public void setToolbar() {

        backButton.setOnClickListener(view -> activity.onBackPressed());
        title.setText(getString(R.string.timers));

    }

    private void setupRecyclerView() {
        recyclerView.setLayoutManager(new LinearLayoutManager(activity));

        // loadTimers may return null; an empty list is used instead, so the adapter always gets a
        // list.
        mDataSet = SharedPreference.getInstance().loadTimers(activity);
        if (mDataSet == null || mDataSet.isEmpty()) {
            infoTextView.setVisibility(View.VISIBLE);

            mDataSet = new ArrayList<>();
        } else {
            infoTextView.setVisibility(View.GONE);
        }

        adapter = new TimersAdapter(activity, mDataSet, position -> {
            // Returns null when the row is not currently laid out, and then the click is ignored.
            TimersAdapter.TimersViewHolder timersViewHolder = (TimersAdapter.TimersViewHolder) recyclerView.findViewHolderForAdapterPosition(position);
            if (timersViewHolder != null) {
                // Only timers of the current bed open in the setup screen, with their position and
                // the Serializable timer passed in the bundle; others show a toast naming their
                // bed.
                if (mDataSet.get(position).getBedName().equals(SharedPreference.getInstance().getCurrentBed(activity).getName())) {
                    SetupTimerFragment setupTimerFragment = new SetupTimerFragment();
                    Bundle bundle = new Bundle();
                    bundle.putInt("timer_position", position);
                    bundle.putSerializable("current_timer", mDataSet.get(position));


                    activity.replaceFragment(setupTimerFragment, bundle);
                } else {
                    Toast.makeText(activity, getString(R.string.timer_active_error, mDataSet.get(position).getBedName()),
                            Toast.LENGTH_SHORT).show();
                }

            }


        }, position -> {
            TimersAdapter.TimersViewHolder timersViewHolder = (TimersAdapter.TimersViewHolder) recyclerView.findViewHolderForAdapterPosition(position);
            if (timersViewHolder != null) {
                // The returned status picks the branch: true sends the timer to the bed, false
                // cancels it.
                boolean status = mDataSet.get(position).switchStatus();
                Log.d("TimersFragment", "status is = " + status);
                if (status) {


                    Date currentTime = new Date();

                    DateFormat dateFormat = new SimpleDateFormat("dd/MM/yy", Locale.ENGLISH);

                    String date = dateFormat.format(currentTime) + " " + mDataSet.get(position).getTime() + ":00";
                    CustomTimeClass customTimeClass = new CustomTimeClass();
                    if (mDataSet.get(position).getBedName().equals(SharedPreference.getInstance()
                            .getCurrentBed(activity).getName())) {

                        // Only timers of the current bed are sent, using duration bytes from
                        // today's date plus the timer's time; the new status is still saved for
                        // other beds.
                        timersViewModel.sendKeycodeQueueToDevice(mDataSet.get(position), customTimeClass.getDurationByteValue(date));
                    }


                } else {


                    byte id = (mDataSet.get(position).getId());
                    Log.i("ID get: ", id + "");
                    timersViewModel.cancelTimer(id);
                    timersViewModel.cancelAlarm(id);


                }
                // Saved after either branch, so the stored list matches the switch.
                SharedPreference.getInstance().saveTimers(activity, mDataSet);
            }

        });
        recyclerView.setAdapter(adapter);
        // Swipe handling comes from the view model's callback.
        ItemTouchHelper itemTouchHelper =
                new ItemTouchHelper(timersViewModel.itemTouchCallback);
        itemTouchHelper.attachToRecyclerView(recyclerView);


    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // activity stays null if the host is not a HomeActivity.
        if (context instanceof HomeActivity) {
            activity = (HomeActivity) context;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The view model is null if onCreateView never ran.
        if (timersViewModel != null) {
            timersViewModel.unregisterReceiver();
        }
    }

    @Override
    public void hideErrorMessage() {
        bluetoothRestart.setVisibility(View.GONE);
        recyclerView.setVisibility(View.VISIBLE);
        // Builds the adapter lazily, the first time the list is shown.
        if (adapter == null) {
            setupRecyclerView();
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        // Repeats the onCreateView checks but does not start a new connection; when connected, the
        // list is reloaded and the adapter rebuilt.
        if (timersViewModel.isBluetoothEnabled()) {
            if (!timersViewModel.isDeviceConnected()) {
                handler.postDelayed(() -> {
                            if (!timersViewModel.isDeviceConnected()) {
                                showErrorMessage(R.string.no_connection);
                            }
                        },
                        200);

            } else {
                setupRecyclerView();
            }
        } else {
            showErrorMessage(R.string.turn_on_bluetooth_message);
        }


        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }

        checkVersionForTimer();
    }

    @Override
    public void showErrorMessage(int errorMessage) {
        // Both the empty-list text and the list are hidden while the error button is shown.
        if (infoTextView.getVisibility() == View.VISIBLE) {
            infoTextView.setVisibility(View.GONE);
        }
        recyclerView.setVisibility(View.GONE);
        bluetoothRestart.setVisibility(View.VISIBLE);
        // When Bluetooth is off, the button always shows the turn-on message, whatever message was
        // passed in.
        if (!timersViewModel.isBluetoothEnabled()) {
            bluetoothRestart.setText(R.string.turn_on_bluetooth_message);
        } else {
            bluetoothRestart.setText(errorMessage);
        }

    }

    @Override
    public void showDialog(int position) {
        AlertDialog.Builder alertDialogBuilder;
        // The dialog theme is chosen by API level.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            //noinspection deprecation
            alertDialogBuilder = new AlertDialog.Builder(getContext(), android.R.style.Theme_DeviceDefault_Light_Dialog_Alert);
        } else {
            //noinspection deprecation
            alertDialogBuilder = new AlertDialog.Builder(getContext(), AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
        }
        alertDialogBuilder.setTitle(getString(R.string.delete_bed_title, mDataSet.get(position).getTimerName()));
        alertDialogBuilder.setMessage(R.string.delete_timer);
        alertDialogBuilder.setCancelable(false);

        // Deleting cancels the timer on the bed and its alarm, then removes it from the list.
        alertDialogBuilder.setPositiveButton("Delete Wake-up", (dialog, which) -> {
            deleteTimer(position);

        });
        alertDialogBuilder.setNegativeButton("Cancel", (dialog, which) -> {
            dialog.dismiss();
            // Clears the view model's dialog flag; deleteTimer does the same on the delete path.
            timersViewModel.clearIsDialogShown();
            // Draws the swiped row back in its place.
            adapter.notifyItemChanged(position);
        });
        AlertDialog dialog = alertDialogBuilder.create();
        dialog.show();

    }

    private void deleteTimer(int position) {
        // Cancelling happens before the removal, because the id is read from the list entry.
        timersViewModel.cancelTimer(mDataSet.get(position).getId());
        timersViewModel.cancelAlarm(mDataSet.get(position).getId());
        timersViewModel.clearIsDialogShown();
        Log.d("RemindersFragment", "reminderArrayList.size " + mDataSet.size());
        // The list is changed, then saved, then the adapter is told, so rebound rows get new
        // positions.
        mDataSet.remove(position);
        Log.d("RemindersFragment", "reminderArrayList.size " + mDataSet.size());
        SharedPreference.getInstance().saveTimers(activity, mDataSet);
        adapter.notifyDataSetChanged();

        // Shows the empty-list text once the last timer is gone.
        if (mDataSet == null || mDataSet.isEmpty()) {
            infoTextView.setVisibility(View.VISIBLE);

        }

    }
}
