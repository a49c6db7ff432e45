/*
 * Owns one BluetoothConnector and forwards listener setup, receiver registration, service binding
 * and unregistration to it. Every call that needs a context passes the application context from
 * AndroidViewModel, so no fragment or activity context is handed on. The extras screen registers
 * before binding and unregisters when it is destroyed.
 */
package com.drarorex.comfortplus.gui.homemenu.extras;

import android.app.Application;
import android.arch.lifecycle.AndroidViewModel;
import android.support.annotation.NonNull;

import com.drarorex.comfortplus.service.BluetoothConnector;

public class ExtrasViewModel extends AndroidViewModel {

    private BluetoothConnector bluetoothConnector;

    public ExtrasViewModel(@NonNull Application application) {
        super(application);
        // Created once per view model, so the register and unregister calls reach the same
        // connector.
        bluetoothConnector = new BluetoothConnector();
    }

    /**
     * Registers the Bluetooth receiver.
     */
    void registerReceiver(){
        bluetoothConnector.registerReceiver(getApplication());
    }

    /**
     * Unregister the receiver.
     */
    void unregisterReceiver(){
        bluetoothConnector.unregisterReceiver(getApplication());
    }

    public void setListener(ExtrasListener listener) {
        bluetoothConnector.setExtrasListener(listener);
    }
    /**
     * Binds the Bluetooth service.
     */
    void bindService(){
        bluetoothConnector.bindService(getApplication());
    }
}
