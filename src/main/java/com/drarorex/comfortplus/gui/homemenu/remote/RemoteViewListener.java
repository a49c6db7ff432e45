/*
 * Callbacks the remote screen implements. The view model passes this listener to the Bluetooth
 * scanner and connector, and loadUI calls the setup hooks to hide or add controls.
 */
package com.drarorex.comfortplus.gui.homemenu.remote;

public interface RemoteViewListener {
    void tryToConnect();
    void showRemoteUI(boolean bluetoothOn);
    void showProgressBar();
    void showConnectedIcon();
    void showFailIcon();
    void grayOutRemoteUI();
    //Connection listener
    void newConnection();

    //Setup listener
    void hideM1();
    void hideM2();
    void setLumbar();
    void hideFlat();
    void hideM3();
    void hideUBB();
    void hideSwitchLayout();
    void hideFlashButton();
    void hideTilt();
    void setEnabledRemoteUI();
}
