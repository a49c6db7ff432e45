/*
 * Builds the extras screen, whose two tiles each replace the current fragment in the host
 * HomeActivity with the reminders or timers screen. While the view is created, the fragment gets a
 * fragment-scoped ExtrasViewModel, sets itself as its listener, and has it register the Bluetooth
 * receiver and then bind the service. Listener callbacks arrive through updateDeviceInformation,
 * which shows or hides the timers tile according to the firmware version. The receiver registered
 * here is unregistered in onDestroy.
 */
package com.drarorex.comfortplus.gui.homemenu.extras;

import android.arch.lifecycle.ViewModelProviders;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridLayout;
import android.widget.TextView;

import com.drarorex.comfortplus.R;
import com.drarorex.comfortplus.gui.homemenu.HomeActivity;
import com.drarorex.comfortplus.gui.homemenu.extras.reminders.reminder_overview.RemindersFragment;
import com.drarorex.comfortplus.gui.homemenu.extras.timers.timers_overview.TimersFragment;
import com.drarorex.comfortplus.service.BluetoothConnector;
import com.drarorex.comfortplus.service.BluetoothLeService;

public class ExtrasFragment extends Fragment implements ExtrasListener{

    private TextView title;
    private GridLayout remindersLayout;
    private GridLayout timerLayout;
    private HomeActivity activity;
    private ExtrasViewModel extrasViewModel;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

            View view = inflater.inflate(R.layout.extras_screen, container, false);
            title = view.findViewById(R.id.title);

            remindersLayout = view.findViewById(R.id.reminders);
            timerLayout = view.findViewById(R.id.timers);
            setToolbar();
            BluetoothConnector connector = new BluetoothConnector();
            connector.setExtrasListener(this);
            // ViewModelProviders.of(this) scopes the view model to this fragment, so the same
            // instance is returned while the fragment lives, including across configuration
            // changes.
            extrasViewModel = ViewModelProviders.of(this).get(ExtrasViewModel.class);
            extrasViewModel.setListener(this);
            extrasViewModel.registerReceiver();
            extrasViewModel.bindService();
            // The click handlers use activity, which onAttach sets before onCreateView runs.
            setClickListeners();

            return view;
    }

    /**
     * Reads static fields of BluetoothLeService; a firmware version equal to the minimum counts as
     * available.
     */
    private boolean isTimerAvailable(){
        return BluetoothLeService.firmwareVersion >= BluetoothLeService.minimumVersionForTimer;
    }

    private void setClickListeners(){
        remindersLayout.setOnClickListener(view -> {
            RemindersFragment remindersFragment = new RemindersFragment();
            activity.replaceFragment(remindersFragment, null);
        });
        timerLayout.setOnClickListener(view -> {
            TimersFragment timerFragment = new TimersFragment();
            activity.replaceFragment(timerFragment, null);
        });
    }


    /**
     * Sets the toolbar title
     */
    public void setToolbar() {
        title.setText(getString(R.string.extras_title));
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Only a HomeActivity host is kept; otherwise activity stays null, and the tile click
        // handlers depend on it.
        if (context instanceof HomeActivity) {
            activity = (HomeActivity) context;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the registerReceiver call made in onCreateView.
        extrasViewModel.unregisterReceiver();
    }

    @Override
    public void updateDeviceInformation() {
        // GONE rather than INVISIBLE, so a hidden timers tile takes no space in the grid.
        if (isTimerAvailable()){
            timerLayout.setVisibility(View.VISIBLE);
        }else {
            timerLayout.setVisibility(View.GONE);
        }
    }
}
