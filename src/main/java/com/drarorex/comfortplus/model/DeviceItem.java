/*
 * Holds one device's name, address and three flags. The connected flag is fixed when the object is
 * built, while the failed and connecting flags start false and change through their setters.
 */
package com.drarorex.comfortplus.model;

/**
 * Herðeci içeriðe sahip devicelistitem'in model modülü.
 *
 */
public class DeviceItem {

    private String deviceName;
    private String address;
    private boolean connected;
    private boolean hasFailed = false;
    private boolean isConnecting = false;

    /**
     * Connected is true only for the exact string "true", so "True" or "1" give false. A null
     * isConnected throws NullPointerException.
     */
    public DeviceItem(String deviceName, String address, String isConnected) {
        this.deviceName = deviceName;
        this.address = address;
        this.connected = isConnected.equals("true");
    }

    public String getDeviceName() {
        return deviceName;
    }

    public boolean getConnected(){
        return connected;
    }

    public String getAddress() {
        return address;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public boolean hasFailed() {
        return hasFailed;
    }

    public void setFailed(boolean hasFailed) {
        this.hasFailed = hasFailed;
    }

    public boolean isConnecting() {
        return isConnecting;
    }

    public void setConnecting(boolean connecting) {
        isConnecting = connecting;
    }
}
