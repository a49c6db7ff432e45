/*
 * Callback through which the extras screen is told to refresh its device-dependent views.
 */
package com.drarorex.comfortplus.gui.homemenu.extras;

public interface ExtrasListener {
    void updateDeviceInformation();
}
