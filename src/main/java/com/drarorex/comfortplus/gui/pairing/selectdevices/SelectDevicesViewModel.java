/*
 * Holds one BluetoothScanner and one BluetoothConnector for the device selection screen, along
 * with a Handler used for delayed work, and forwards the fragment's calls to them. setListener
 * gives the same listener to the view model, scanner and connector, so it must be called before
 * anything that reports back, such as stopScan. Receivers and the service are tied to the
 * application context, so unregisterReceiver must be called when the screen is destroyed. Saved
 * beds' MAC addresses are handed to the scanner before scanning.
 */
package com.drarorex.comfortplus.gui.pairing.selectdevices;

import android.app.Application;
import android.arch.lifecycle.AndroidViewModel;
import android.os.Handler;
import android.support.annotation.NonNull;

import com.drarorex.comfortplus.model.Bed;
import com.drarorex.comfortplus.model.SharedPreference;
import com.drarorex.comfortplus.service.BluetoothConnector;
import com.drarorex.comfortplus.service.BluetoothScanner;

import java.util.ArrayList;

public class SelectDevicesViewModel extends AndroidViewModel {

    private BluetoothScanner bluetoothScanner = new BluetoothScanner();
    private BluetoothConnector bluetoothConnector = new BluetoothConnector();
    /**
     * Bound to the looper of the thread that builds the view model; the fragment posts its
     * connection timeout here.
     */
    private Handler mHandler;

    private SelectDevicesViewListener listener;

    public SelectDevicesViewModel(@NonNull Application application) {
        super(application);
        bluetoothScanner.setViewModel(SelectDevicesViewModel.this);
        mHandler = new Handler();
    }

    /**
     * Links the scanner to this view model again; the fragment calls this on each resume.
     */
    void setViewModel(){
        bluetoothScanner.setViewModel(SelectDevicesViewModel.this);
    }

    void setListener(SelectDevicesViewListener listener){
        this.listener = listener;
        bluetoothScanner.setListener(listener);
        bluetoothConnector.setListener(listener);
    }

    Handler getHandler() {
        return mHandler;
    }

    void registerReceiver(){
        bluetoothScanner.registerReceiver(getApplication());
        bluetoothConnector.registerReceiver(getApplication());
    }

    void unregisterReceiver(){
        bluetoothScanner.unregisterReceiver(getApplication());
        bluetoothConnector.unregisterReceiver(getApplication());
    }

    boolean isBluetoothEnabled(){
        return bluetoothScanner.isBluetoothEnabled();
    }

    void scanDevices(){
        bluetoothScanner.scanDevices();
    }

    public void setVisibility(boolean isEnabled){
        listener.setUiVisibility(isEnabled);
    }

    void stopScan() {
        bluetoothScanner.stopScan();
        // Also hides the progress bar through the listener, which must already be set.
        listener.showProgressBar(false);
    }

    public void listDevices() {

        // Reports only a non-empty list, so an empty scan result leaves the shown list as it is.
        if(!bluetoothScanner.getDeviceList().isEmpty()) {
            listener.onListReady(bluetoothScanner.getDeviceList());
        }
    }

    boolean isScanning(){
        return bluetoothScanner.isScanning();
    }

    BluetoothScanner getBluetoothScanner() {
        return bluetoothScanner;
    }

    BluetoothConnector getBluetoothConnector() {
        return bluetoothConnector;
    }

    void setMacAdressList(){
        ArrayList<String> macAdressList = new ArrayList<>();
        ArrayList<Bed> beds = SharedPreference.getInstance().loadBeds(getApplication());
        // If no beds are saved, the scanner's address list is not set at all.
        if (beds != null) {
            for (Bed bed : beds) {
                macAdressList.add(bed.getBluetoothMacAddress());
            }
            bluetoothScanner.setMacAddressList(macAdressList);
        }
    }

    void bindService(){
        bluetoothConnector.bindService(getApplication());
    }
}
