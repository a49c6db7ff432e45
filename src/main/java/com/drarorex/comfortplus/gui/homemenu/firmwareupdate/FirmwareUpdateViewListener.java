/*
 * Callbacks that switch the firmware update screen into or out of its error state; the int is a
 * string resource id.
 */
package com.drarorex.comfortplus.gui.homemenu.firmwareupdate;

public interface FirmwareUpdateViewListener {
    void showErrorMessage(int message);
    void hideErrorMessage();
}
