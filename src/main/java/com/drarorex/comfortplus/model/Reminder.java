/*
 * Holds one reminder's id, name, repeat settings and time as strings, plus an on/off flag. Only
 * the id cannot be changed after construction.
 */
package com.drarorex.comfortplus.model;

import java.io.Serializable;

/**
 * A reminder shown as a local notification, stored with Gson in the reminder list.
 */
public class Reminder implements Serializable {

    private int id;
    private String name;
    private String repeat;
    private String repeatDay;
    private String time;
    /**
     * The on/off flag; setStatus and switchStatus both change it.
     */
    private boolean status;

    /**
     * Nothing is checked, so null strings are stored as given.
     */
    public Reminder(int id, String name, String repeat, String repeatDay, String time, boolean status) {
        this.id = id;
        this.name = name;
        this.repeat = repeat;
        this.repeatDay = repeatDay;
        this.time = time;
        this.status = status;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getRepeat() {
        return repeat;
    }

    public void setRepeat(String repeat) {
        this.repeat = repeat;
    }

    public String getRepeatDay() {
        return repeatDay;
    }

    public void setRepeatDay(String repeatDay) {
        this.repeatDay = repeatDay;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public boolean isStatus() {
        return status;
    }

    public void setStatus(boolean status) {
        this.status = status;
    }

    /**
     * Flips the flag and returns the new value.
     */
    public boolean switchStatus() {
        // The assignment yields the new value: if the flag was true, it becomes false and false is
        // returned.
        return status = !status;
    }
}
