/*
 * Callbacks that BluetoothConnector implements for queued writes, firmware reads and reconnects by
 * MAC address.
 */
package com.drarorex.comfortplus.service;

public interface BluetoothConnectorListener {
        void writeNextValue();

        void readFirmwareVersion();

        void connectToBedViaMacAddress(String deviceAddress);
}
