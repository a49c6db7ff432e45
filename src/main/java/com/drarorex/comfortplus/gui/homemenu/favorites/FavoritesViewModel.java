/*
 * Wraps a BluetoothConnector and a BluetoothScanner, both created for each view model instance,
 * and passes the application context to them where their calls take it. The scanner reports
 * whether Bluetooth is on and finds the device by address. The connector connects, sends key codes
 * and stops transfers. The listener and the receivers go to both.
 */
package com.drarorex.comfortplus.gui.homemenu.favorites;

import android.app.Application;
import android.arch.lifecycle.AndroidViewModel;
import android.bluetooth.BluetoothDevice;
import android.support.annotation.NonNull;

import com.drarorex.comfortplus.model.Bed;
import com.drarorex.comfortplus.service.BluetoothConnector;
import com.drarorex.comfortplus.service.BluetoothScanner;

public class FavoritesViewModel extends AndroidViewModel {

    private BluetoothConnector bluetoothConnector = new BluetoothConnector();
    private BluetoothScanner bluetoothScanner = new BluetoothScanner();

    public FavoritesViewModel(@NonNull Application application) {
        super(application);
    }

    void registerReceiver() {
        bluetoothScanner.registerReceiver(getApplication());
        bluetoothConnector.registerReceiver(getApplication());
    }

    /**
     * This undoes registerReceiver for both helpers, in the same order.
     */
    void unregisterReceiver() {
        bluetoothScanner.unregisterReceiver(getApplication());
        bluetoothConnector.unregisterReceiver(getApplication());
    }

    void sendDataToDevice(byte[] keyCode) {
        bluetoothConnector.sendDataToDevice(getApplication(), keyCode);
    }

    /**
     * Unlike sendDataToDevice, this sends without passing the application context.
     */
    void sendMassageDataToDevice(byte[] keyCode) {
        bluetoothConnector.sendMassageDataToDevice(keyCode);
    }

    void stopDataTransfer() {
        bluetoothConnector.stopDataTransfer();
    }

    public void setListener(FavoriteViewListener listener) {
        bluetoothScanner.setFavoriteViewListener(listener);
        bluetoothConnector.setFavoriteViewListener(listener);
    }


    boolean isBluetoothEnabled() {
        return bluetoothScanner.isBluetoothEnabled();
    }

    boolean isDeviceConnected() {
        return bluetoothConnector.isDeviceConnected(getApplication());
    }

    void connectToDevice(Bed bed) {
        // The device is looked up by the bed's Bluetooth MAC address and then handed to the
        // connector.
        BluetoothDevice device = bluetoothScanner.getDevice(bed.getBluetoothMacAddress());
        bluetoothConnector.connectToBed(device);
    }

    void bindService() {
        bluetoothConnector.bindService(getApplication());
    }

}
