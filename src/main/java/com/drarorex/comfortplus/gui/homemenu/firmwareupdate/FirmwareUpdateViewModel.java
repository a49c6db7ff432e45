/*
 * Runs the firmware update screen through one BluetoothScanner, which turns MAC addresses into
 * BluetoothDevice objects, and one BluetoothConnector, which connects to, pairs with and reads
 * from the device. The screen registers the receivers of both helpers together and later
 * unregisters them together. The update starts DfuService with a firmware package bundled in the
 * app, and aborting is a local broadcast that the running service picks up.
 */
package com.drarorex.comfortplus.gui.homemenu.firmwareupdate;

import android.app.Application;
import android.arch.lifecycle.AndroidViewModel;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.net.Uri;
import android.support.annotation.NonNull;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.drarorex.comfortplus.R;
import com.drarorex.comfortplus.model.Bed;
import com.drarorex.comfortplus.service.BluetoothConnector;
import com.drarorex.comfortplus.service.BluetoothScanner;
import com.drarorex.comfortplus.service.DfuService;

import no.nordicsemi.android.dfu.DfuBaseService;

public class FirmwareUpdateViewModel extends AndroidViewModel {
    private BluetoothScanner bluetoothScanner;
    private BluetoothConnector bluetoothConnector;

    public FirmwareUpdateViewModel(@NonNull Application app) {
        super(app);
        // Each view model creates its own scanner and connector. The device address that
        // updateFirmware uses lives in a static field of BluetoothConnector instead.
        bluetoothConnector = new BluetoothConnector();
        bluetoothScanner = new BluetoothScanner();
    }

    void registerReceiver(){
        bluetoothScanner.registerReceiver(this.getApplication());

        bluetoothConnector.registerReceiver(this.getApplication());
    }

    void unregisterReceiver(){
        bluetoothScanner.unregisterReceiver(this.getApplication());

        bluetoothConnector.unregisterReceiver(this.getApplication());
    }

    /**
     * The same listener goes to both helpers, so scan events and connection events both reach one
     * view.
     */
    public void setListener(FirmwareUpdateViewListener listener) {
        this.bluetoothScanner.setFirmwareUpdateViewListener(listener);

        this.bluetoothConnector.setFirmwareUpdateViewListener(listener);
    }

    boolean isBluetoothEnabled(){
        return bluetoothScanner.isBluetoothEnabled();
    }

    boolean isDeviceConnected() {
        return bluetoothConnector.isDeviceConnected(getApplication());
    }

    /**
     * Looks up the bed's stored MAC address through the scanner, then passes the device it gets
     * back to the connector. connectUsingMacAddress does the same starting from a raw address
     * string.
     */
    void connectToDevice(Bed bed){
        BluetoothDevice bluetoothDevice = bluetoothScanner.getDevice(bed.getBluetoothMacAddress());
        bluetoothConnector.connectToBed(bluetoothDevice);
    }

    void bindService() {
        bluetoothConnector.bindService(getApplication());
    }

    boolean updateFirmware() {
            // Uses the device named by the static BluetoothConnector.mDeviceAddress rather than a
            // Bed, so an earlier connection is expected to have stored that address.
            BluetoothDevice device = bluetoothScanner.getDevice(BluetoothConnector.mDeviceAddress);

            // The firmware package is read as a raw app resource.
            String filePath = "android.resource://" + getApplication().getPackageName() + "/" + R.raw.firmware;
            Uri fileUri = Uri.parse(filePath);

        //Start the dfu service
        final Intent service = new Intent(getApplication(), DfuService.class);
        service.putExtra(DfuBaseService.EXTRA_DEVICE_ADDRESS, BluetoothConnector.mDeviceAddress);
        service.putExtra(DfuBaseService.EXTRA_DEVICE_NAME, device.getName());
        // The package is declared as a ZIP, and TYPE_AUTO lets the DFU library take the firmware
        // parts from the archive itself.
        service.putExtra(DfuBaseService.EXTRA_FILE_MIME_TYPE, DfuBaseService.MIME_TYPE_ZIP);
        service.putExtra(DfuBaseService.EXTRA_FILE_TYPE, DfuBaseService.TYPE_AUTO);
        service.putExtra(DfuBaseService.EXTRA_FILE_URI, fileUri);
        getApplication().startService(service);
        // A true result means only that the service start was requested. It does not mean the
        // update succeeded.
        return true;
    }
    void connectUsingMacAddress(String macAddress) {
        BluetoothDevice bluetoothDevice = bluetoothScanner.getDevice(macAddress);
        bluetoothConnector.connectToBed(bluetoothDevice);
    }

    /**
     * The running service aborts on its action broadcast with the action extra ACTION_ABORT.
     */
    void abortUpdate() {
        //Stop the dfu service
        final Intent abortIntent = new Intent(DfuBaseService.BROADCAST_ACTION);
        abortIntent.putExtra(DfuBaseService.EXTRA_ACTION, DfuBaseService.ACTION_ABORT);
        LocalBroadcastManager.getInstance(getApplication()).sendBroadcast(abortIntent);
    }
    void unPairWithDevice(Bed bed) {
        // A null bed, or a bed with no MAC address, makes this do nothing. pairWithDevice below
        // applies the same two guards.
        if (bed != null) {
            if (bed.getBluetoothMacAddress() != null) {
                BluetoothDevice device = bluetoothScanner.getDevice(bed.getBluetoothMacAddress());
                bluetoothConnector.unPairWithDevice(device);
            }
        }
    }
    void pairWithDevice(Bed bed) {
        if (bed != null) {
            if (bed.getBluetoothMacAddress() != null) {
                BluetoothDevice device = bluetoothScanner.getDevice(bed.getBluetoothMacAddress());
                bluetoothConnector.pairWithDevice(device);
            }
        }

    }

    void cancelListener() {
        bluetoothScanner.setListener(null);
        bluetoothConnector.setListener(null);

    }
    /**
     * This only requests the read. The firmware version is not returned from here.
     */
    void readDataFromDevice(){
        bluetoothConnector.readFirmwareVersion();

    }

}
