/*
 * Computes the moon's age in days for today's local date. It builds a day count from the year,
 * month and day, then reduces that count modulo the lunar cycle length.
 */
package com.drarorex.comfortplus.gui.homemenu.moon;

import android.app.Application;
import android.arch.lifecycle.AndroidViewModel;
import android.support.annotation.NonNull;
import android.util.Log;

import java.util.Calendar;

public class MoonViewModel extends AndroidViewModel {
    private static final String TAG = "MoonViewModel";
    private static final double MOON_PHASE_LENGTH = 29.530588853;
    public MoonViewModel(@NonNull Application app) {
        super(app);
    }

    double computeMoonPhase() {
        Calendar calendar = Calendar.getInstance();
        int y = calendar.get(Calendar.YEAR);
        int m = calendar.get(Calendar.MONTH)  + 1 ;
        int d = calendar.get(Calendar.DAY_OF_MONTH) + 0;

        double p1, p2, p3;

        // Transform y/m to real month/year
        double year = y - Math.floor((12 -(double)m)/10);
        Log.i(TAG, "transformedYear: "+ year);

        // January and February count as months 10 and 11 of the previous year. m = 1 gives
        // floor(11/10) = 1 and month 10, while March keeps year y and gets month 0.
        int month = m;
        month += 9;

        if (month >= 12)
            month = month - 12;
        Log.i(TAG, "transformedMonth: "+ month);
        /*
         * Compute the three values of p.
         */

        p1 = Math.floor((4712 + year) * 365.25);
        p2 = Math.floor(( 30.6 * month) + 0.5);
        p3 = Math.floor(Math.floor((year/100) + 49) * 0.75) - 38;

        double julianDay =  p1 + p2 + d + 59;

        // The century correction p3 is subtracted only past this threshold. For year 2024, p3 =
        // floor(floor(69.24) * 0.75) - 38 = 13.
        if (julianDay > 2299160) {
            julianDay -= p3;
        }
        Log.i(TAG, "intermediate: "+ julianDay);

        double lunarCycles = (julianDay - 2451550.1) / MOON_PHASE_LENGTH ;
        // Keeps only the fractional part of the cycle count, so the returned age lies from 0 up to
        // just under 29.53 days.
        double normalizedPhase = lunarCycles - Math.floor(lunarCycles);

        // keep the range 0 to 1
        if (normalizedPhase < 0)
            normalizedPhase++;
        Log.i(TAG, "normalizedPhase: "+ normalizedPhase);

        return normalizedPhase * MOON_PHASE_LENGTH;
    }
}
