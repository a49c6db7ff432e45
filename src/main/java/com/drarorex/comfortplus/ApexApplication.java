/*
 * Sets the app-wide default night mode to on when the process starts, before any activity is
 * created.
 */
package com.drarorex.comfortplus;

import android.app.Application;
import android.support.v7.app.AppCompatDelegate;

public class ApexApplication extends Application {

    public void onCreate() {
        super.onCreate();
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
    }
}
