/*
 * Wraps one scanner and one connector for the bed list screen. Each call forwards to the scanner,
 * the connector or both, and every registration or binding uses the application context. The
 * fragment calls registerReceiver and bindService in onCreate, and unregisterReceiver in
 * onDestroy.
 */
package com.drarorex.comfortplus.gui.homemenu.bedsmanagement;

import android.app.Application;
import android.arch.lifecycle.AndroidViewModel;
import android.support.annotation.NonNull;

import com.drarorex.comfortplus.model.Bed;
import com.drarorex.comfortplus.service.BluetoothConnector;
import com.drarorex.comfortplus.service.BluetoothScanner;

/**
 * Holds one scanner and one connector for the bed list, so a bed picked there is connected and
 * reported back to the list.
 */
public class BedsManagementViewModel extends AndroidViewModel {
    private BluetoothScanner bluetoothScanner;
    private BluetoothConnector bluetoothConnector;

    public BedsManagementViewModel(@NonNull Application app) {
        super(app);
        bluetoothConnector = new BluetoothConnector();
        bluetoothScanner = new BluetoothScanner();
    }

    /**
     * Must be paired with unregisterReceiver; the scanner goes first in both.
     */
    void registerReceiver() {
        bluetoothScanner.registerReceiver(getApplication());
        bluetoothConnector.registerReceiver(getApplication());
    }

    void unregisterReceiver() {
        bluetoothScanner.unregisterReceiver(getApplication());
        bluetoothConnector.unregisterReceiver(getApplication());
    }

    void setListener(BedViewListener listener) {
        bluetoothScanner.setBedManagementListener(listener);
        bluetoothConnector.setBedManagementListener(listener);
    }

    /**
     * Only the scanner is asked.
     */
    boolean isBluetoothEnabled() {
        return bluetoothScanner.isBluetoothEnabled();
    }

    void bindService() {
        bluetoothConnector.bindService(getApplication());
    }

    void connectToDevice(Bed bed) {
        // Disconnects first, so the connector drops its old link before the new one starts; the
        // device comes from the scanner, looked up by the bed's saved MAC address.
        bluetoothConnector.disconnect();
        bluetoothConnector.connectToBed(bluetoothScanner.getDevice(bed.getBluetoothMacAddress()));
    }
}
