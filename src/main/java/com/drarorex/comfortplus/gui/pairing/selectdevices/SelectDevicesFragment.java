/*
 * Runs the device selection step of pairing. It checks Bluetooth, location permission and location
 * services, scans through SelectDevicesViewModel, lists the results, and starts a connection when
 * a row is tapped. The view model, scanner and connector report back through
 * SelectDevicesViewListener, which this fragment implements: onListReady refreshes the list,
 * saveBluetoothDevice stores the connected device on the activity, and navigateToFragment replaces
 * this screen with NameBedFragment. Four recovery buttons (enable Bluetooth, restart, ask
 * permission, enable location) are shown or hidden depending on which precondition is missing.
 * Request code 1 is used both for the permission request and for the Bluetooth enable intent.
 */
package com.drarorex.comfortplus.gui.pairing.selectdevices;

import android.Manifest;
import android.arch.lifecycle.ViewModelProviders;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.SeekBar;

import com.drarorex.comfortplus.R;
import com.drarorex.comfortplus.gui.pairing.PairingActivity;
import com.drarorex.comfortplus.gui.pairing.namebed.NameBedFragment;
import com.drarorex.comfortplus.model.DeviceItem;
import com.drarorex.comfortplus.service.BluetoothLeService;

import java.util.ArrayList;

public class SelectDevicesFragment extends Fragment implements SelectDevicesViewListener {

    private static final String TAG = SelectDevicesFragment.class.getName();

    private PairingActivity activity;

    private RecyclerView recyclerView;

    /**
     * Owned here and passed by reference to the adapter; every change to it must be followed by a
     * notify call on the adapter.
     */
    private ArrayList<DeviceItem> mDataSet = new ArrayList<>();

    private BluetoothItemsAdapter adapter;

    private SeekBar seekBar;

    private ProgressBar progressBar;

    private SwipeRefreshLayout swipeRefreshLayout;

    private Button restartButton, turnOnButton,askLocationPermissionButton,turnOnLocationButton;

    /**
     * The last device tapped; its failure mark is cleared when a new attempt starts.
     */
    private DeviceItem previousDevice;

    private String macAddressOfDevice;

    /**
     * isPressed is set by a row tap, and navigateToFragment acts only while it is true. isGranted
     * records the location permission, and onResume scans only when it is true.
     */
    private boolean isPressed = false, isGranted;
    private SelectDevicesViewModel selectDevicesViewModel;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.select_devices, container, false);

        initLayout(view);
        setSeekBar();

        // ViewModelProviders.of(this) scopes the view model to this fragment. The listener is set
        // before the receivers and the service, because their events are reported to it.
        selectDevicesViewModel = ViewModelProviders.of(this).get(SelectDevicesViewModel.class);
        selectDevicesViewModel.setListener(this);

        selectDevicesViewModel.registerReceiver();
        selectDevicesViewModel.setMacAdressList();

        selectDevicesViewModel.bindService();

        if(selectDevicesViewModel.isBluetoothEnabled()) {
            // While the permission request is pending the scan stays stopped;
            // onRequestPermissionsResult starts it once the permission is granted and location is
            // on.
            if (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
                        1);
                selectDevicesViewModel.stopScan();
            } else {
                isGranted = true;
                selectDevicesViewModel.scanDevices();
            }

            // The list and spinner are shown once Bluetooth is on, even while the permission
            // answer is still pending.
            setVisibility(true);
        }else {
            selectDevicesViewModel.stopScan();
            setVisibility(false);
        }

        setActionBar();
        setClickListeners();
        setupRecyclerView();


        return view;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                if (requestCode == 1) {
                    // When the permission is granted, scanning starts only if location services
                    // are on; otherwise the location button is offered.
                    if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        isGranted = true;
                        askLocationPermissionButton.setVisibility(View.GONE);
                        // Permission alone is not enough; location must also be on before
                        // scanning.
                        if(checkLocationStatus()) {
                            selectDevicesViewModel.scanDevices();
                        }else{
                            selectDevicesViewModel.stopScan();
                            // The location button is not added if the Bluetooth or permission
                            // button is already visible, so only one of these prompts shows on
                            // this path.
                            if (turnOnButton.getVisibility() == View.VISIBLE || askLocationPermissionButton.getVisibility() == View.VISIBLE)
                                return;
                            turnOnLocationButton.setVisibility(View.VISIBLE);
                        }
                    } else {
                        isGranted = false;
                        selectDevicesViewModel.stopScan();
                        // The permission button is likewise held back while another prompt is
                        // visible.
                        if (turnOnButton.getVisibility() == View.VISIBLE || turnOnLocationButton.getVisibility() == View.VISIBLE)
                            return;
                        askLocationPermissionButton.setVisibility(View.VISIBLE);

                    }
                }
    }

    private void initLayout(View view){
        turnOnButton = view.findViewById(R.id.turn_on_button);
        restartButton = view.findViewById(R.id.restart_button);
        askLocationPermissionButton = view.findViewById(R.id.ask_permission_button);
        turnOnLocationButton = view.findViewById(R.id.turn_on_location);
        recyclerView = view.findViewById(R.id.recyclerView);
        progressBar = view.findViewById(R.id.progressBar);
        swipeRefreshLayout = view.findViewById(R.id.swipe_container);
        seekBar = view.findViewById(R.id.seekbar);
    }

    public void setClickListeners(){

        // Pull to refresh empties the list and starts a fresh scan. The swipe spinner is hidden at
        // once, since progressBar shows scan progress.
        swipeRefreshLayout.setOnRefreshListener(() -> {
            mDataSet.clear();
            selectDevicesViewModel.scanDevices();
            adapter.notifyDataSetChanged();
            swipeRefreshLayout.setRefreshing(false);
        });

        turnOnButton.setOnClickListener(view -> {

            // The scan is started right after launching the enable request and the permission
            // check, before either result returns.
            startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE),1);
            if (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
                        1);
            } else {
                isGranted = true;
            }

            mDataSet.clear();
            selectDevicesViewModel.scanDevices();
            adapter.notifyDataSetChanged();
        });

        // The restart and ask-permission buttons share the same logic: request the permission if
        // it is missing, otherwise scan again.
        restartButton.setOnClickListener(view -> {

            if (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED) {
                selectDevicesViewModel.stopScan();
                requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
                        1);
            }else{
                selectDevicesViewModel.scanDevices();
            }
        });

        askLocationPermissionButton.setOnClickListener(view -> {

            if (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED) {
                selectDevicesViewModel.stopScan();
                requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
                        1);
            }else{
                selectDevicesViewModel.scanDevices();
            }
        });

        turnOnLocationButton.setOnClickListener(view -> {
            // Opens the system location settings; on return, onResume checks location again and
            // scans.
            startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
        });
    }

    public void setupRecyclerView(){
        recyclerView.setLayoutManager(new LinearLayoutManager(activity));
        // The list is seeded from the scanner's current results, so devices found before this view
        // existed appear at once.
        mDataSet.addAll(selectDevicesViewModel.getBluetoothScanner().getDeviceList());
        Log.d(TAG,"size is = " + mDataSet.size());

        adapter = new BluetoothItemsAdapter(mDataSet, position -> {

            isPressed = true;

            // This returns null when the row is not laid out, and then the tap starts nothing.
            BluetoothItemsAdapter.ViewHolder viewHolder = (BluetoothItemsAdapter.ViewHolder) recyclerView.findViewHolderForAdapterPosition(position);
            final DeviceItem deviceItem = mDataSet.get(position);

            if (viewHolder != null) {

                // The scan is stopped before connecting.
                if(selectDevicesViewModel.isScanning()) {

                    selectDevicesViewModel.stopScan();
                }

                deviceItem.setConnecting(true);

                // Mark the item as failed if no connection was made within the timeout
                selectDevicesViewModel.getHandler().postDelayed(() -> {
                    if(BluetoothLeService.mConnectionState != BluetoothProfile.STATE_CONNECTED) {
                        deviceItem.setFailed(true);
                        deviceItem.setConnecting(false);
                        adapter.notifyItemChanged(mDataSet.indexOf(deviceItem));
                        adapter.setClickable();
                        isPressed = false;
                    }
                }, 6000);

                Log.i(TAG, "Started to Connect");

                // The previous attempt's error icon is cleared before the new attempt starts.
                if(previousDevice != null){
                    previousDevice.setFailed(false);
                    adapter.notifyItemChanged(mDataSet.indexOf(previousDevice));
                }

                previousDevice = deviceItem;

                // The position indexes the scanner's device list directly, so that list must keep
                // the same order as mDataSet.
                selectDevicesViewModel.getBluetoothConnector().connectToDevice(activity, selectDevicesViewModel.getBluetoothScanner().getDevices(), position);
                macAddressOfDevice = selectDevicesViewModel.getBluetoothScanner().getDevices().get(position).getAddress();

                adapter.notifyItemChanged(mDataSet.indexOf(deviceItem));
            }
        });

        recyclerView.setAdapter(adapter);

    }

    public void setActionBar(){
        if(activity.isFirstBed()){activity.hideCancelButton();}
        ActionBar actionBar = activity.getSupportActionBar();
        if(actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(R.string.select_your_device);
            actionBar.show();
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if(context instanceof PairingActivity) {
            this.activity = (PairingActivity) context;
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Links the scanner to this view model again on each resume.
        selectDevicesViewModel.setViewModel();

        // With location on, the location button is hidden and a scan runs if Bluetooth is on and
        // permission is granted. With location off and Bluetooth on, the list is emptied, the
        // location button is offered unless another prompt is visible, and scanning stops. With
        // both off, nothing changes.
        if(checkLocationStatus()) {
            turnOnLocationButton.setVisibility(View.GONE);
            if (selectDevicesViewModel.isBluetoothEnabled() && isGranted)
                selectDevicesViewModel.scanDevices();
        }else if(selectDevicesViewModel.isBluetoothEnabled()){
            // adapter.clear empties mDataSet too, since both refer to the same list.
            adapter.clear();
            if (turnOnButton.getVisibility() != View.VISIBLE && askLocationPermissionButton.getVisibility() != View.VISIBLE)
                turnOnLocationButton.setVisibility(View.VISIBLE);
            selectDevicesViewModel.stopScan();
        }

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Receivers are unregistered and pending callbacks removed on every destroy; the scan is
        // only stopped while Bluetooth is on.
        selectDevicesViewModel.unregisterReceiver();

        selectDevicesViewModel.getHandler().removeCallbacksAndMessages(null);
        selectDevicesViewModel.getBluetoothScanner().getHandler().removeCallbacksAndMessages(null);

        if(selectDevicesViewModel.isBluetoothEnabled()) {
            selectDevicesViewModel.stopScan();
        }
    }

    public void setSeekBar(){
        seekBar.setEnabled(false);
        // Max 4 with progress 2 draws the disabled step bar half full.
        seekBar.setMax(4);
        seekBar.setProgress(2);
    }

    /**
     * True hides the enable and restart buttons and shows the spinner and list. False shows only
     * the enable button; the spinner becomes INVISIBLE and keeps its space, while the list is
     * GONE.
     */
    public void setVisibility(boolean isEnabled){
        if(isEnabled){
            turnOnButton.setVisibility(View.GONE);
            restartButton.setVisibility(View.GONE);
            progressBar.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.VISIBLE);
        }else {
            turnOnButton.setVisibility(View.VISIBLE);
            restartButton.setVisibility(View.GONE);
            progressBar.setVisibility(View.INVISIBLE);
            recyclerView.setVisibility(View.GONE);
        }
    }

    @Override
    public void setUiVisibility(boolean isEnabled) {
        setVisibility(isEnabled);
    }

    @Override
    public void showProgressBar(boolean isVisible){
        progressBar.setVisibility(isVisible ? View.VISIBLE : View.INVISIBLE);
    }

    @Override
    public void showRestartButton(boolean isVisible){
        restartButton.setVisibility(isVisible ? View.VISIBLE : View.GONE);
    }

    @Override
    public void saveBluetoothDevice(){
        activity.setBluetoothDevice(selectDevicesViewModel.getBluetoothConnector().getBluetoothDevice());
    }

    @Override
    public void navigateToFragment(){
        // isPressed makes this act once per tap. Before the replace, the scan is stopped, pending
        // callbacks on both handlers (including the 6 s timeout) are dropped, the scanner is reset
        // and the list is emptied.
        if(isPressed){
            isPressed = false;
            selectDevicesViewModel.stopScan();

            selectDevicesViewModel.getHandler().removeCallbacksAndMessages(null);
            selectDevicesViewModel.getBluetoothScanner().getHandler().removeCallbacksAndMessages(null);

            selectDevicesViewModel.getBluetoothScanner().setNull();
            mDataSet.clear();
            adapter.notifyDataSetChanged();

            FragmentManager fm = activity.getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();

            Fragment fragment = new NameBedFragment();

            ft.replace(R.id.fragment_activity, fragment);
            ft.addToBackStack(null);
            // commitAllowingStateLoss lets the replace go through even after the state is saved,
            // such as when a connection event arrives while the app is in the background.
            // addToBackStack lets Back return here.
            ft.commitAllowingStateLoss();
        }
    }

    @Override
    public void onListReady(ArrayList<DeviceItem> list) {
        // The list is copied into mDataSet rather than replaced, because the adapter holds that
        // same list object.
        mDataSet.clear();
        mDataSet.addAll(list);
        adapter.notifyDataSetChanged();
    }

    public boolean checkLocationStatus(){
        LocationManager lm = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        // Location counts as on if either the GPS or the network provider is enabled.
        return lm.isProviderEnabled(LocationManager.GPS_PROVIDER) || lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }

}
