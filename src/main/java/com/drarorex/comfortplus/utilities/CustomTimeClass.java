/*
 * Turns a "dd/MM/yy HH:mm:ss" target time into a delay from now in milliseconds, then packs that
 * delay as a 4-byte count of 100 ms units. getDurationByteValue calls getDelayTimeInMs, which
 * stores the parsed target in a field.
 */
package com.drarorex.comfortplus.utilities;

import android.util.Log;

import java.nio.ByteBuffer;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class CustomTimeClass {

    private Date executionTime;

    public byte[] getDurationByteValue(String selectedTime) {
        int timeInMilli = getDelayTimeInMs(selectedTime);
        // Duration is encoded in units of 100 ms
        int hundredIndexedTime = timeInMilli / 100;

        // ByteBuffer is big-endian by default, so 90,000 ms gives 900, sent as 00 00 03 84.
        return ByteBuffer.allocate(4).putInt(hundredIndexedTime).array();
    }

    public int getDelayTimeInMs(String selectedTime) {
        Log.i("ExecutionTime: ", String.valueOf(selectedTime));
        DateFormat simpleDateFormatExecuted = new SimpleDateFormat("dd/MM/yy HH:mm:ss", Locale.ENGLISH);
        try {
            executionTime =  simpleDateFormatExecuted.parse(selectedTime);
        } catch (ParseException e) {
            // An unparseable string surfaces as an unchecked exception.
            throw new IllegalArgumentException("Not a dd/MM/yy HH:mm:ss time: " + selectedTime, e);
        }

        Calendar c = Calendar.getInstance();
        Date currentTime =  c.getTime();
        SimpleDateFormat currentTimeFormat = new SimpleDateFormat("dd/MM/yy HH:mm:ss", Locale.ENGLISH);
        Date currentTimeFinal = new Date();
        Log.i("Current Time: ", currentTimeFormat.format(currentTimeFinal));

        long diffInMillies = executionTime.getTime() - currentTime.getTime();
        // A time already passed is moved one day ahead
        if (diffInMillies < 0){
            // Target 08:00 with now 09:00 gives -3,600,000, which becomes 82,800,000 (23 h). Only
            // one day is added, so an older target stays negative.
            diffInMillies = diffInMillies + 86400000L;
        }

        Log.i("DiffInMillies: ", String.valueOf(diffInMillies));

        // The int cast holds delays up to about 24.8 days.
        return (int) diffInMillies;
    }
}
