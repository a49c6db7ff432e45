package com.drarorex.comfortplus.gui.homemenu.bed_details;

import android.app.Application;
import android.arch.lifecycle.AndroidViewModel;
import android.support.annotation.NonNull;

import com.drarorex.comfortplus.service.BluetoothLeService;

/**
 * Gives the details screen the BLE connection state.
 */
public class BedDetailsViewModel extends AndroidViewModel {

    public BedDetailsViewModel(@NonNull Application application) {
        super(application);
    }

    // connected only in state 2; states 0 and 1 and any other value count as not connected
    boolean isDeviceConnected() {

        // Reads the static state field on BluetoothLeService directly.
        switch (BluetoothLeService.mConnectionState) {
            case 2:
                return true;

            case 0:
            case 1:
            default:
                return false;
        }
    }
}
