/*
 * Declares an interface with no methods.
 */
package com.drarorex.comfortplus.gui.homemenu;

public interface BluetoothConnectionListener {
}
