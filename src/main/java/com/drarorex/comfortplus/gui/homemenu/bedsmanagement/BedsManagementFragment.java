/*
 * Shows the saved beds and lets the user pick the current one, open its details, add a bed or ask
 * for Bluetooth to be turned on. onCreate creates the view model, hands this fragment to it as the
 * listener, and starts its receivers and service binding. Each view build reloads the list from
 * SharedPreference. Picking a row reorders and saves the list, then asks the view model to
 * connect. The listener methods either switch to the remote or swap the list for the Bluetooth
 * error. onDestroy unregisters the receivers registered in onCreate.
 */
package com.drarorex.comfortplus.gui.homemenu.bedsmanagement;

import android.arch.lifecycle.ViewModelProviders;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.drarorex.comfortplus.R;
import com.drarorex.comfortplus.gui.homemenu.HomeActivity;
import com.drarorex.comfortplus.gui.homemenu.bed_details.BedDetailsFragment;
import com.drarorex.comfortplus.gui.pairing.PairingActivity;
import com.drarorex.comfortplus.model.Bed;
import com.drarorex.comfortplus.model.SharedPreference;

import java.util.ArrayList;

/**
 * Lists the saved beds. Tapping one makes it the current bed and connects to it; the remote tab
 * comes back once it is connected.
 */
public class BedsManagementFragment extends Fragment implements BedViewListener {

    /**
     * True only while a connection started from this list is pending.
     */
    public static boolean isPressed = false;
    /**
     * Set in onAttach only when the host is HomeActivity; the click handlers and list loading rely
     * on it, so this screen needs that host.
     */
    private HomeActivity activity;
    private BedsManagementViewModel bedsManagementViewModel;
    private RecyclerView recyclerView;
    private Button bluetoothRestart;
    /**
     * The same list the adapter shows, so selectBed's reordering changes the adapter's data as
     * well.
     */
    private ArrayList<Bed> beds;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered once per screen, since the view is built again on return from the details.
        bedsManagementViewModel = ViewModelProviders.of(this).get(BedsManagementViewModel.class);
        bedsManagementViewModel.setListener(this);
        bedsManagementViewModel.registerReceiver();
        bedsManagementViewModel.bindService();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.beds_management, container, false);
        recyclerView = view.findViewById(R.id.recyclerView);
        bluetoothRestart = view.findViewById(R.id.bluetooth_restart);

        view.findViewById(R.id.back_button).setOnClickListener(v -> activity.backFromBedManagement());
        view.findViewById(R.id.add_button).setOnClickListener(v ->
                startActivity(new Intent(activity, PairingActivity.class).putExtra("New Bed", "Add New Bed")));
        // Asks the system to turn Bluetooth on; the list comes back only through hideErrorMessage.
        bluetoothRestart.setOnClickListener(v ->
                startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), 1));

        // Reloaded on every view build, so changes saved elsewhere show when the list is built
        // again.
        beds = SharedPreference.getInstance().loadBeds(activity);
        recyclerView.setLayoutManager(new LinearLayoutManager(activity));
        // The details tap passes the bed at that position under "currentBed".
        recyclerView.setAdapter(new BedsAdapter(beds, this::selectBed, position -> {
            Bundle args = new Bundle();
            args.putSerializable("currentBed", beds.get(position));
            activity.replaceFragment(new BedDetailsFragment(), args);
        }));
        // Checked once per view build; later changes reach the screen only through the listener
        // methods.
        if (!bedsManagementViewModel.isBluetoothEnabled()) {
            showErrorMessage();
        }
        return view;
    }

    /**
     * The chosen bed moves to the front of the saved list, since saveBeds makes the first bed the
     * current one.
     */
    private void selectBed(int position) {
        isPressed = true;
        // Example: beds A, B, C and a tap on position 2 give C, A, B, and C is saved as current
        // and connected to.
        Bed bed = beds.remove(position);
        beds.add(0, bed);
        SharedPreference.getInstance().saveBeds(activity, beds);
        // The list is saved before connecting, so the chosen bed stays current even if the
        // connection fails.
        bedsManagementViewModel.connectToDevice(bed);
    }

    @Override
    public void navigateToRemoteScreen() {
        // Cleared before switching to the remote, so the pending flag does not outlive the
        // connection.
        isPressed = false;
        activity.reloadRemote();
    }

    @Override
    public void showErrorMessage() {
        // The list and the restart button take turns, so only one of them is visible at a time.
        recyclerView.setVisibility(View.GONE);
        bluetoothRestart.setVisibility(View.VISIBLE);
    }

    @Override
    public void hideErrorMessage() {
        bluetoothRestart.setVisibility(View.GONE);
        recyclerView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cleared here because the static flag would otherwise outlive this screen.
        isPressed = false;
        bedsManagementViewModel.unregisterReceiver();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof HomeActivity) {
            activity = (HomeActivity) context;
        }
    }
}
