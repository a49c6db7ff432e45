/*
 * Runs timed Bluetooth LE scans for devices that advertise one fixed service UUID and keeps those
 * it finds in a list. It also passes adapter on/off changes to whichever screen listeners have
 * been set. A screen sets its listener and, for pairing, the view model and an optional list of
 * MAC addresses to skip, then calls isBluetoothEnabled or scanDevices. isBluetoothEnabled must run
 * first because it loads the adapter that checkDeviceList and getDevice use. Each result goes
 * through mScanCallback, which adds new devices to deviceItemList and mDevices and asks the view
 * model to redraw; a handler timeout ends each scan, and the receiver restarts scanning when the
 * adapter comes back on.
 */
package com.drarorex.comfortplus.service;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.ParcelUuid;
import android.support.v7.app.AlertDialog;
import android.util.Log;

import com.drarorex.comfortplus.R;
import com.drarorex.comfortplus.gui.homemenu.bedsmanagement.BedViewListener;
import com.drarorex.comfortplus.gui.homemenu.extras.timers.setup_timer.SetupTimerViewListener;
import com.drarorex.comfortplus.gui.homemenu.extras.timers.timers_overview.TimerListener;
import com.drarorex.comfortplus.gui.homemenu.favorites.FavoriteViewListener;
import com.drarorex.comfortplus.gui.homemenu.firmwareupdate.FirmwareUpdateViewListener;
import com.drarorex.comfortplus.gui.homemenu.remote.RemoteViewListener;
import com.drarorex.comfortplus.gui.pairing.selectdevices.SelectDevicesViewListener;
import com.drarorex.comfortplus.gui.pairing.selectdevices.SelectDevicesViewModel;
import com.drarorex.comfortplus.model.DeviceItem;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class BluetoothScanner {
    /**
     * Scan length in milliseconds, as Handler.postDelayed takes it: each scan is stopped 10 000 ms
     * after it starts.
     */
    private static final long SCAN_PERIOD = 10000;
    /**
     * Screen listeners told about adapter changes by mReceiver; each is optional and skipped while
     * null, so a screen only gets these events after calling its setter.
     */
    private BedViewListener bedManagementListener;
    private RemoteViewListener bluetoothListener;
    private FavoriteViewListener favoriteListener;
    private SetupTimerViewListener setupTimerViewListener;
    /**
     * Pairing-screen listener; scanDevices, its timeout and isBluetoothEnabled call it without a
     * null check, so it must be set before those run.
     */
    private SelectDevicesViewListener listener;
    private FirmwareUpdateViewListener firmwareUpdateViewListener;
    private TimerListener timerListener;
    private SelectDevicesViewModel selectDevicesViewModel;
    /**
     * Loaded by isBluetoothEnabled; checkDeviceList, scanDevices and getDevice read it, so they
     * depend on that call having run first.
     */
    private BluetoothAdapter BTAdapter;
    /**
     * True from scan start until the timeout, stopScan, or a scan attempt made while Bluetooth is
     * off; read through isScanning.
     */
    private boolean mScanning;
    /**
     * Set by stopScan so that a later timeout or a scan attempt with Bluetooth off does not offer
     * the restart button.
     */
    private boolean isStopped = false;
    private BluetoothLeScanner mLEScanner;
    /**
     * Found devices as items for the list UI, in discovery order; every add and clear also hits
     * mDevices, so both lists hold the same device at each index.
     */
    private ArrayList<DeviceItem> deviceItemList = new ArrayList<>();
    /**
     * Built with the no-argument constructor, so it posts to the looper of the thread that creates
     * the scanner; the scan timeout is posted here, and removeCallbacksAndMessages(null) drops it
     * along with anything else queued on this handler.
     */
    private Handler mHandler = new Handler();
    private ArrayList<BluetoothDevice> mDevices = new ArrayList<>();
    /**
     * Addresses that onScanResult skips; null means nothing is skipped.
     */
    private ArrayList<String> macAddressList;

    public void setListener(SelectDevicesViewListener listener) {
        this.listener = listener;
    }

    public void setBluetoothListener(RemoteViewListener bluetoothListener) {
        this.bluetoothListener = bluetoothListener;
    }

    public void setBedManagementListener(BedViewListener bedManagementListener) {
        this.bedManagementListener = bedManagementListener;
    }

    public void setFavoriteViewListener(FavoriteViewListener favoriteListener) {
        this.favoriteListener = favoriteListener;
    }

    public void setTimerViewListener(TimerListener timerListener) {
        this.timerListener = timerListener;
    }

    public void setFirmwareUpdateViewListener(FirmwareUpdateViewListener firmwareUpdateViewListener) {
        this.firmwareUpdateViewListener = firmwareUpdateViewListener;
    }

    public void setSetupTimerViewListener(SetupTimerViewListener setupTimerViewListener) {
        this.setupTimerViewListener = setupTimerViewListener;
    }

    /**
     * Reacts only to ACTION_STATE_CHANGED; requireNonNull makes an intent with no action throw
     * instead of being ignored.
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            final String action = intent.getAction();
            Log.d("LOG", action);
            if (Objects.requireNonNull(action).
                    equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                // EXTRA_STATE falls back to BluetoothAdapter.ERROR when missing, which matches
                // neither case below, so such broadcasts, like the TURNING_ON and OFF states,
                // change nothing.
                final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                switch (state) {
                    // Acts while the adapter is turning off, not once it is off, so screens show
                    // the turn-on message as soon as Bluetooth is being disabled.
                    case BluetoothAdapter.STATE_TURNING_OFF:
                        Log.d("STATE_TURNING_OFF", "--");
                        if (firmwareUpdateViewListener != null) {
                            firmwareUpdateViewListener.showErrorMessage(R.string.turn_on_bluetooth_message);
                        }
                        if (selectDevicesViewModel != null) {
                            selectDevicesViewModel.setVisibility(false);
                            // Drops the pending scan timeout so it cannot run while the adapter
                            // shuts down; this only happens when a pairing view model is attached.
                            mHandler.removeCallbacksAndMessages(null);
                        }
                        if (bluetoothListener != null) {
                            bluetoothListener.showRemoteUI(false);
                        }
                        if (bedManagementListener != null) {
                            bedManagementListener.showErrorMessage();
                        }
                        if (favoriteListener != null) {
                            favoriteListener.showErrorMessage(R.string.turn_on_bluetooth_message);
                        }
                        if (timerListener != null) {
                            timerListener.showErrorMessage(R.string.turn_on_bluetooth_message);
                        }

                        if (setupTimerViewListener != null) {
                            setupTimerViewListener.showErrorMessage(R.string.turn_on_bluetooth_message);
                        }
                        break;

                    // The pairing screen starts a fresh scan before relisting, so it shows the
                    // cleared list; the remote screen is shown, then told to gray out and make a
                    // new connection, in that order.
                    case BluetoothAdapter.STATE_ON:
                        Log.d("STATE_TURNING_ON", "--");
                        if (selectDevicesViewModel != null) {
                            selectDevicesViewModel.setVisibility(true);
                            scanDevices();
                            selectDevicesViewModel.listDevices();
                        }
                        if (bluetoothListener != null) {
                            bluetoothListener.showRemoteUI(true);
                            bluetoothListener.grayOutRemoteUI();
                            bluetoothListener.newConnection();
                        }
                        if (bedManagementListener != null) {
                            bedManagementListener.hideErrorMessage();
                        }
                        if (favoriteListener != null) {
                            favoriteListener.hideErrorMessage();
                        }
                        if (firmwareUpdateViewListener != null) {
                            firmwareUpdateViewListener.hideErrorMessage();
                        }
                        if (timerListener != null) {
                            timerListener.hideErrorMessage();
                        }
                        if (setupTimerViewListener != null) {
                            setupTimerViewListener.hideErrorMessage();
                        }
                        break;

                }
            }
        }
    };

    /**
     * Registers on the application context so the registration is not tied to one screen's
     * context; unregisterReceiver uses the same context.
     */
    public void registerReceiver(Context context) {
        IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        context.getApplicationContext().registerReceiver(mReceiver, filter);
    }

    /**
     * Must follow a matching registerReceiver, since Android throws IllegalArgumentException for a
     * receiver that is not registered.
     */
    public void unregisterReceiver(Context context) {
        context.getApplicationContext().unregisterReceiver(mReceiver);

    }

    /**
     * True when a scan found nothing and the adapter is not running classic discovery; decides
     * whether the restart button is offered.
     */
    private boolean checkDeviceList() {
        return deviceItemList.isEmpty() && (!BTAdapter.isDiscovering());
    }

    /**
     * Fetches the adapter again on every call and returns false both when the phone has none,
     * after showing the dialog, and when Bluetooth is off.
     */
    public boolean isBluetoothEnabled() {
        BTAdapter = BluetoothAdapter.getDefaultAdapter();//get phone adapter

        if (BTAdapter == null) {//no bluetooth on device
            // If no adapter exists, this needs listener to be set, or it throws before the dialog
            // appears. The dialog is built on the screen's context.
            new AlertDialog.Builder(listener.getContext())
                    .setTitle("Not compatible")
                    .setMessage("Your phone does not support Bluetooth")
                    .setPositiveButton("Exit", (dialog, which) -> dialog.cancel())
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .show();
            return false;
        }
        return BTAdapter.isEnabled();
    }

    /**
     * Starts one ten-second LE scan, or, when Bluetooth is unavailable, puts the scan UI back in
     * its idle state.
     */
    public void scanDevices() {
        if (isBluetoothEnabled()) {
            // Results from earlier scans are discarded, so a rescan builds the list again from
            // nothing.
            mDevices.clear();
            deviceItemList.clear();
            mLEScanner = BTAdapter.getBluetoothLeScanner();
            ScanSettings settings = new ScanSettings.Builder()
                    .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                    .build();
            // An empty filter list reports every advertiser; narrowing to the wanted service is
            // done in onScanResult.
            List<ScanFilter> filters = new ArrayList<>();
            // Stopping any scan still running on this callback and removing the old timeout first
            // leaves one scan and one pending timeout after repeated calls; otherwise an earlier
            // timeout could end the new scan early.
            mLEScanner.stopScan(mScanCallback);
            mHandler.removeCallbacksAndMessages(null);
            mScanning = true;
            // After SCAN_PERIOD this stops the scan, hides the progress bar and shows the restart
            // button only if nothing was found and stopScan was not called; for example a scan
            // that found two devices ends with no restart button.
            mHandler.postDelayed(() -> {
                mLEScanner.stopScan(mScanCallback);
                mScanning = false;
                listener.showProgressBar(false);
                if (checkDeviceList() && !isStopped) {
                    listener.showRestartButton(true);
                }
            }, SCAN_PERIOD);
            mLEScanner.startScan(filters, settings, mScanCallback);
            mScanning = true;
            listener.showProgressBar(true);
            listener.showRestartButton(false);
        } else {
            // Bluetooth is off or absent: the UI is reset, with a restart offered only when the
            // list is empty and scanning was not stopped.
            mScanning = false;
            if (mLEScanner != null) {
                if (isBluetoothEnabled()) {
                    mLEScanner.stopScan(mScanCallback);
                }

            }
            listener.showProgressBar(false);
            if (checkDeviceList() && !isStopped) {
                listener.showRestartButton(true);
            }
        }
    }

    public Handler getHandler() {
        return mHandler;
    }


    public void setViewModel(SelectDevicesViewModel selectDevicesViewModel) {
        this.selectDevicesViewModel = selectDevicesViewModel;
    }

    /**
     * Stops the scan if a scanner was ever obtained and marks the scanner stopped; the pending
     * timeout is left in place, but isStopped keeps it from showing the restart button.
     */
    public void stopScan() {
        if (mLEScanner != null) {
            mLEScanner.stopScan(mScanCallback);
        }
        mScanning = false;
        isStopped = true;
    }

    public boolean isScanning() {
        return mScanning;
    }

    /**
     * Narrows raw advertisements to devices whose first advertised service UUID equals the fixed
     * UUID below, adding each new address at most once per scan.
     */
    private ScanCallback mScanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            Log.i("result", result.toString());
            BluetoothDevice btDevice = result.getDevice();
            String deviceName;
            // Advertisers with no name still appear, under a placeholder label.
            if (btDevice.getName() == null) {
                deviceName = "Unknown Device Name";
            } else {
                deviceName = btDevice.getName();
            }
            Log.i("Device Bluetooth Adress", btDevice.getAddress());
            // A result with no scan record makes requireNonNull throw here, before any filtering.
            Log.i("Service UUID:", String.valueOf(Objects.requireNonNull(result.getScanRecord()).getServiceUuids()));
            Log.i("ManufacturerSpecData:", result.getScanRecord().getManufacturerSpecificData().toString());
            // Results that advertise no service UUIDs are ignored, and only the first UUID in the
            // list is compared.
            if (result.getScanRecord().getServiceUuids() != null) {
                List<ParcelUuid> serviceUuids = result.getScanRecord().getServiceUuids();
                String firstServiceUuid = serviceUuids.get(0).toString();
                if (firstServiceUuid.equals("0000180a-0000-1000-8000-00805f9b34fb")) {

                    // A device is added when its address is neither in macAddressList, if set, nor
                    // in deviceItemList. Example: with macAddressList [A] and the list holding B,
                    // a result from A is skipped as excluded, B is skipped as a duplicate, and C
                    // is added to both lists before the view model relists.
                    if (!deviceItemList.isEmpty()) {
                        if (macAddressList != null) {
                            int indexMacAddressList = 0;
                            // Linear search; the index ends equal to the size only when no entry
                            // matched.
                            while (indexMacAddressList < macAddressList.size()) {
                                if (macAddressList.get(indexMacAddressList).equals(btDevice.getAddress())) {
                                    break;
                                }
                                indexMacAddressList++;
                            }
                            if (indexMacAddressList == macAddressList.size()) {
                                int indexList = 0;
                                while (indexList < deviceItemList.size()) {
                                    if (deviceItemList.get(indexList).getAddress().equals(btDevice.getAddress())) {
                                        break;
                                    }
                                    indexList++;
                                }
                                if (indexList == deviceItemList.size()) {
                                    mDevices.add(btDevice);
                                    deviceItemList.add(new DeviceItem(deviceName, btDevice.getAddress(), "false"));
                                    if (selectDevicesViewModel != null) {
                                        selectDevicesViewModel.listDevices();
                                    }
                                }
                            }
                        } else {
                            int indexList = 0;
                            while (indexList < deviceItemList.size()) {
                                if (deviceItemList.get(indexList).getAddress().equals(btDevice.getAddress())) {
                                    break;
                                }
                                indexList++;
                            }
                            if (indexList == deviceItemList.size()) {
                                mDevices.add(btDevice);
                                deviceItemList.add(new DeviceItem(deviceName, btDevice.getAddress(), "false"));
                                if (selectDevicesViewModel != null) {
                                    selectDevicesViewModel.listDevices();
                                }
                            }
                        }
                    } else {
                        // The list is still empty, so only the skip list can reject this device.
                        if (macAddressList != null) {
                            int indexMacAddressList = 0;
                            while (indexMacAddressList < macAddressList.size()) {
                                if (macAddressList.get(indexMacAddressList).equals(btDevice.getAddress())) {
                                    break;
                                }
                                indexMacAddressList++;
                            }
                            if (indexMacAddressList == macAddressList.size() && deviceItemList.size() == 0) {
                                mDevices.add(btDevice);
                                deviceItemList.add(new DeviceItem(deviceName, btDevice.getAddress(), "false"));
                                if (selectDevicesViewModel != null) {
                                    selectDevicesViewModel.listDevices();
                                }
                            }
                        } else {
                            // No skip list and nothing found yet, so the first matching device is
                            // added directly.
                            mDevices.add(btDevice);
                            deviceItemList.add(new DeviceItem(deviceName, btDevice.getAddress(), "false"));
                            if (selectDevicesViewModel != null) {
                                selectDevicesViewModel.listDevices();
                            }
                        }
                    }
                }
            }
        }


        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            // Batched results are only logged; devices are collected only in onScanResult.
            for (ScanResult sr : results) {
                Log.i("ScanResult - Results", sr.toString());
            }
        }

        @Override
        public void onScanFailed(int errorCode) {
            // A failure is only logged; the scheduled timeout still hides the progress bar.
            Log.e("Scan Failed", "Error Code: " + errorCode);
        }
    };

    /**
     * Returns the live list that onScanResult adds to and scanDevices clears, not a copy.
     */
    public ArrayList<DeviceItem> getDeviceList() {
        return deviceItemList;
    }

    public ArrayList<BluetoothDevice> getDevices() {
        return mDevices;
    }

    /**
     * Needs BTAdapter, so isBluetoothEnabled must have found an adapter first; getRemoteDevice
     * throws IllegalArgumentException for a malformed address.
     */
    public BluetoothDevice getDevice(String macAddress) {
        return BTAdapter.getRemoteDevice(macAddress);
    }

    /**
     * Keeps the given list itself, so later changes by the caller affect the next scan results.
     */
    public void setMacAddressList(ArrayList<String> macAddressList) {
        this.macAddressList = macAddressList;
    }

    /**
     * Detaches the pairing view model, so the receiver and callback stop redrawing it and the
     * receiver no longer restarts scans on STATE_ON.
     */
    public void setNull() {
        selectDevicesViewModel = null;
    }
}
