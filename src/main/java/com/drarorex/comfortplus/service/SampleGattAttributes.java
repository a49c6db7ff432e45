/*
 * Maps GATT UUID strings to readable names, filled once in a static block. Also holds the
 * descriptor UUID that is written to turn notifications on or off.
 */
package com.drarorex.comfortplus.service;

import java.util.HashMap;

/**
 * Readable names of the GATT services and characteristics the bed offers.
 */
class SampleGattAttributes {
    private static final HashMap<String, String> attributes = new HashMap<>();
    static final String CLIENT_CHARACTERISTIC_CONFIG = "00002902-0000-1000-8000-00805f9b34fb";

    static {
        attributes.put("0000180a-0000-1000-8000-00805f9b34fb", "Device Information Service");
        attributes.put("00002a24-0000-1000-8000-00805f9b34fb", "Model Number String");
        attributes.put("00002a26-0000-1000-8000-00805f9b34fb", "Firmware Revision String");
        attributes.put("62741525-52f9-8864-b1ab-3b3a8d65950b", "Bed Command");
    }

    /**
     * Keys must match exactly and are lower case, so an upper-case UUID is not found and gets
     * defaultName.
     */
    static String lookup(String uuid, String defaultName) {
        String name = attributes.get(uuid);
        return name == null ? defaultName : name;
    }
}
