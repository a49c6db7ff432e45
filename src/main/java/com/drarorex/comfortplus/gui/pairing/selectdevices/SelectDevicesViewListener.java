/*
 * Callbacks through which SelectDevicesViewModel, the scanner and the connector update the device
 * selection screen; SelectDevicesFragment implements them.
 */
package com.drarorex.comfortplus.gui.pairing.selectdevices;

import android.content.Context;

import com.drarorex.comfortplus.model.DeviceItem;

import java.util.ArrayList;

public interface SelectDevicesViewListener {

    /**
     * The screen's context, on which the scanner shows its dialog.
     */
    Context getContext();

    void setUiVisibility(boolean isEnabled);

    void showProgressBar(boolean isVisible);

    void showRestartButton(boolean isVisible);

    void saveBluetoothDevice();

    /**
     * The fragment ignores this unless the user has tapped a device.
     */
    void navigateToFragment();

    void onListReady(ArrayList<DeviceItem> list);
}
