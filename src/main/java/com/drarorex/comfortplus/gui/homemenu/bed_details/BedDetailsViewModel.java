/*
 * Gives the bed details screen a yes/no answer on the Bluetooth connection by reading the static
 * connection state kept in BluetoothLeService; it holds no state of its own.
 */
package com.drarorex.comfortplus.gui.homemenu.bed_details;

import android.app.Application;
import android.arch.lifecycle.AndroidViewModel;
import android.bluetooth.BluetoothProfile;
import android.support.annotation.NonNull;

import com.drarorex.comfortplus.service.BluetoothLeService;

public class BedDetailsViewModel extends AndroidViewModel {

    /**
     * The Application-only constructor lets ViewModelProviders create it with the default factory.
     */
    public BedDetailsViewModel(@NonNull Application application) {
        super(application);
    }

    // connected only in STATE_CONNECTED; any other state counts as not connected
    boolean isDeviceConnected() {

        switch (BluetoothLeService.mConnectionState) {
            case BluetoothProfile.STATE_CONNECTED:
                return true;

            case BluetoothProfile.STATE_DISCONNECTED:
            case BluetoothProfile.STATE_CONNECTING:
            default:
                return false;
        }
    }
}
