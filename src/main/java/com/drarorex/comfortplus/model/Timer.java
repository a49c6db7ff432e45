/*
 * Serializable timer entry with a byte id, name, time text, memory position, under-bed light flag,
 * bed name, active flag, massage flag and an optional MassageStatus. SharedPreference stores these
 * as a JSON list and finds entries by id to change their active flag.
 */
package com.drarorex.comfortplus.model;

import java.io.Serializable;

/**
 * Timers sayfasının model modülü.
 *
 */
public class Timer implements Serializable {

    /**
     * As a byte, the id ranges from -128 to 127.
     */
    private byte id;
    private String timerName;
    private String time;
    private String memoryPosition;
    private boolean underBedLight;
    private boolean active;
    private String bedName;
    private boolean massage;
    private MassageStatus massageStatus;

    /**
     * Gson uses a no-arg constructor when one exists, so fields missing from the JSON keep Java
     * defaults of 0, false or null.
     */
    public Timer() {

    }

    /**
     * The massage status is not set here and stays null until setMassageStatus is called.
     */
    public Timer(byte id, String timerName, String time, String memoryPosition, boolean underBedLight, String bedName, boolean active, boolean massage) {
        this.id = id;
        this.timerName = timerName;
        this.time = time;
        this.memoryPosition = memoryPosition;
        this.underBedLight = underBedLight;
        this.bedName = bedName;
        this.active = active;
        this.massage = massage;
    }

    public byte getId() {
        return id;
    }

    public void setId(byte id) {
        this.id = id;
    }

    public String getTimerName() {
        return timerName;
    }

    public void setTimerName(String timerName) {
        this.timerName = timerName;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public String getMemoryPosition() {
        return memoryPosition;
    }

    public void setMemoryPosition(String memoryPosition) {
        this.memoryPosition = memoryPosition;
    }

    public boolean isUnderBedLight() {
        return underBedLight;
    }

    public void setUnderBedLight(boolean underBedLight) {
        this.underBedLight = underBedLight;
    }

    public String getBedName() {
        return bedName;
    }

    public void setBedName(String bedName) {
        this.bedName = bedName;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    /**
     * Flips the flag and returns the new value, so an active timer returns false.
     */
    public boolean switchStatus() {
        return active = !active;
    }

    public boolean isMassage() {
        return massage;
    }

    public void setMassage(boolean massage) {
        this.massage = massage;
    }

    public MassageStatus getMassageStatus() {
        return massageStatus;
    }

    public void setMassageStatus(MassageStatus massageStatus) {
        this.massageStatus = massageStatus;
    }
}
