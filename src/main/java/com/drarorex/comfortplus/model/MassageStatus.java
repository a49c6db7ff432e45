/*
 * Serializable record of one massage session: a timestamp string, remaining time, intensity, wave
 * level, duration text, massage type and a timer flag. The first constructor copies every given
 * value and marks the status as not a timer. The second derives the timestamp, wave level and
 * duration text from timer settings and marks it as a timer. Every field except the timer flag can
 * be changed later through its setter.
 */
package com.drarorex.comfortplus.model;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Massage statüsünün model modülü.<br>
 * 2 farklı constructor'a sahip bu modülün ek özellikleri yok
 */

public class MassageStatus implements Serializable{

    private String currentDateTimeString;
    private long remainedTime;
    private int intensity;
    private int waveIntensityLevel;
    private String durationText;
    private String massageType;
    private  boolean isTimer;

    public MassageStatus(String currentDateTimeString, long remainedTime, int intensity, int waveIntensityLevel, String duration, String massageType){
        this.currentDateTimeString = currentDateTimeString;
        this.remainedTime = remainedTime;
        this.intensity = intensity;
        this.waveIntensityLevel = waveIntensityLevel;
        this.durationText = duration;
        this.massageType = massageType;
        this.isTimer = false;
    }

    public MassageStatus(String massageType, int duration, int intensity) {
        // The timestamp is the moment of construction, formatted as two-digit day/month/year and
        // 24-hour time with the English locale.
        this.currentDateTimeString = new SimpleDateFormat("dd/MM/yy HH:mm:ss", Locale.ENGLISH).format(new Date());
        // The int duration is widened to long, so remaining time starts equal to the full
        // duration.
        this.remainedTime = duration;
        this.intensity = intensity;
        // This constructor always sets the wave level to 3, whatever the caller passes.
        this.waveIntensityLevel = 3;
        // The text is built once from the starting value, e.g. duration 20 gives "20 Minutes". A
        // later setRemainedTime does not update it.
        this.durationText = remainedTime + " Minutes";
        this.massageType = massageType;
        this.isTimer = true;
    }

    public long getRemainedTime() {
        return remainedTime;
    }

    public void setRemainedTime(long remainedTime) {
        this.remainedTime = remainedTime;
    }

    public int getIntensity() {
        return intensity;
    }

    public void setIntensity(int intensity) {
        this.intensity = intensity;
    }

    public int getWaveIntensityLevel() {
        return waveIntensityLevel;
    }

    public void setWaveIntensityLevel(int waveIntensityLevel) {
        this.waveIntensityLevel = waveIntensityLevel;
    }

    public String getDurationText() {
        return durationText;
    }

    public void setDurationText(String durationText) {
        this.durationText = durationText;
    }

    public String getMassageType() {
        return massageType;
    }

    public void setMassageType(String massageType) {
        this.massageType = massageType;
    }

    public String getCurrentDateTimeString() {
        return currentDateTimeString;
    }

    public void setCurrentDateTimeString(String currentDateTimeString) {
        this.currentDateTimeString = currentDateTimeString;
    }

    /**
     * No setter exists, so the flag keeps the value its constructor chose.
     */
    public boolean isTimer(){
        return isTimer;
    }

}
