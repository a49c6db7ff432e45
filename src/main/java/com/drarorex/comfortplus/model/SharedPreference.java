/*
 * Singleton that keeps bed lists, the current bed, reminders and timers as Gson JSON strings, and
 * a vibration flag as a boolean, all in one private preferences file. Each save opens an editor
 * and calls apply, which writes asynchronously. Each load parses a fresh copy and returns null
 * when its key was never stored. changeTimerStatus chains loadTimers and saveTimers to update one
 * stored timer.
 */
package com.drarorex.comfortplus.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Shared Preference bölümünün model modülü
 *
 */
public class SharedPreference {

    /**
     * The holder class is initialized only on the first getInstance call, and JVM class
     * initialization makes that creation thread-safe.
     */
    private static class InstanceHolder {
        private static final SharedPreference instance = new SharedPreference();
    }

    private SharedPreference() {

    }

    /**
     * Deactivates the first timer whose byte id matches, then saves the whole list back even if
     * nothing matched. A stored timer list is required, since loadTimers returns null when none
     * exists.
     */
    public void changeTimerStatus(Context context, byte id) {
        ArrayList<Timer> timers = this.loadTimers(context);
        for (int i = 0; i < timers.size(); i++) {
            if (timers.get(i).getId() == id) {
                timers.get(i).setActive(false);
                break;
            }
        }
        this.saveTimers(context, timers);
    }

    public static SharedPreference getInstance() {
        return InstanceHolder.instance;
    }


    //TAGS
    private static final String PREFS_NAME = "PREFERENCES";
    private static final String BEDLIST_TAG = "BED LIST";
    private static final String CURRENT_BED_TAG = "CURRENT BED";
    private static final String REMINDERLIST_TAG = "REMINDER LIST";
    private static final String TIMERLIST_TAG = "timer_list";

    private static final String VIBRATION_TAG = "VIBRATION_TAG";


    /**
     * Replaced on each successful loadBeds.
     */
    private ArrayList<Bed> bedArrayList = new ArrayList<>();

    /**
     * Saving also resets the current bed to element 0. An empty list makes get(0) throw before
     * anything is written, and both keys go out in the same apply.
     */
    public void saveBeds(Context context, ArrayList<Bed> arrayList){
        SharedPreferences.Editor editor = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
        Gson gson = new Gson();
        String json = gson.toJson(arrayList);
        String current = gson.toJson(arrayList.get(0));
        editor.putString(CURRENT_BED_TAG, current);
        editor.putString(BEDLIST_TAG, json);
        editor.apply();
        Log.i("Shared Preference","Bed list has been saved.");

        Log.i("Shared Preference","Current Bed "+current);
    }

    public ArrayList<Bed> loadBeds(Context context){
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // The stored JSON array is parsed to Bed[] and copied into an ArrayList so callers can add
        // or remove items.
        if (settings.contains(BEDLIST_TAG)){
            String json = settings.getString(BEDLIST_TAG, null);
            Gson gson = new Gson();
            Bed[] beds = gson.fromJson(json, Bed[].class);
            bedArrayList = new ArrayList<>(Arrays.asList(beds));
            return bedArrayList;
        }
        return  null;
    }

    /**
     * Returns a new deserialized Bed that is separate from any object in a loaded bed list.
     */
    public Bed getCurrentBed(Context context) {
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (settings.contains(CURRENT_BED_TAG)) {
            String currentBedJson = settings.getString(CURRENT_BED_TAG, null);
            Gson gson = new Gson();
            return gson.fromJson(currentBedJson, Bed.class);
        }
        return null;
    }

    public void setCurrentBed(Context context,Bed currentBed){
        SharedPreferences.Editor edit = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
        Gson gson = new Gson();
        String current = gson.toJson(currentBed);
        edit.putString(CURRENT_BED_TAG, current);
        edit.apply();

    }

    public void setVibrationState(Context context,boolean state){
        SharedPreferences.Editor edit = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
        edit.putBoolean(VIBRATION_TAG, state);
        edit.apply();
    }

    public boolean getVibrationState(Context context){
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // Defaults to true when no state has been saved.
        return settings.getBoolean(VIBRATION_TAG, true);
    }

    public void saveReminders(Context context, ArrayList<Reminder> list) {
        SharedPreferences.Editor editor = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
        Gson gson = new Gson();
        String json = gson.toJson(list);
        editor.putString(REMINDERLIST_TAG, json);
        editor.apply();
    }

    public void saveTimers(Context context, ArrayList<Timer> timers) {
        SharedPreferences.Editor editor = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
        Gson gson = new Gson();
        String json = gson.toJson(timers);
        editor.putString(TIMERLIST_TAG, json);
        editor.apply();
    }

    public ArrayList<Reminder> loadReminders(Context context) {
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (settings.contains(REMINDERLIST_TAG)){
            String json = settings.getString(REMINDERLIST_TAG, null);
            Gson gson = new Gson();
            Reminder[] reminders = gson.fromJson(json, Reminder[].class);
            // The array is copied into an ArrayList so the result is resizable.
            return new ArrayList<>(Arrays.asList(reminders));
        }
        return null;
    }

    public ArrayList<Timer> loadTimers(Context context) {
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (settings.contains(TIMERLIST_TAG)) {
            String json = settings.getString(TIMERLIST_TAG, null);
            Gson gson = new Gson();
            Timer[] timers = gson.fromJson(json, Timer[].class);
            return new ArrayList<>(Arrays.asList(timers));
        }
        return null;
    }
}
