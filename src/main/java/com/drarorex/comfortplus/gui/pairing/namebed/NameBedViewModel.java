/*
 * Checks a proposed bed name. When the name is valid and unused, it saves a new Bed, built from
 * the name, the chosen remote control and the Bluetooth address, into the stored list. It returns
 * a localized error string on failure and an empty string on success, so the caller treats
 * emptiness as acceptance; the save happens as a side effect of that same call.
 */
package com.drarorex.comfortplus.gui.pairing.namebed;

import android.app.Application;
import android.arch.lifecycle.AndroidViewModel;
import android.content.Context;
import android.support.annotation.NonNull;
import android.util.Log;

import com.drarorex.comfortplus.R;
import com.drarorex.comfortplus.model.Bed;
import com.drarorex.comfortplus.model.RemoteControl;
import com.drarorex.comfortplus.model.SharedPreference;

import java.util.ArrayList;
import java.util.regex.Pattern;

public class NameBedViewModel extends AndroidViewModel {

    public NameBedViewModel(@NonNull Application application) {
        super(application);
    }

    String getErrorMessage(Context context, String input, RemoteControl remoteControl, String bluetoothAddress) {

        String errorMessage = "";

        // return an error message if input text is empty
        if (input.isEmpty()) {
            return getApplication().getString(R.string.input_text_empty);
        }
        // return an error message if input text exceeds the limit of 25 characters, contains invalid characters
        // or input contains no letter
        else if (input.length() > 25 || !(Pattern.matches("[a-zA-Z0-9 ]*[A-Za-z][a-zA-Z0-9 ]*", input))) {
            return getApplication().getString(R.string.input_text_invalid);
        }

        else {

            ArrayList<Bed> beds = SharedPreference.getInstance().loadBeds(context);
            // With no stored list, a new one holding only this bed is saved and no duplicate check
            // is needed.
            if(beds==null){

                ArrayList<Bed> newBeds =  new ArrayList<>();
                Log.i("Name Bed:", "Bluetooth device address: " + bluetoothAddress);

                newBeds.add(new Bed(input, remoteControl, bluetoothAddress));
                SharedPreference.getInstance().saveBeds(context, newBeds);

            }else{
                int i = 0;
                while (i < beds.size()) {
                    // Names are compared ignoring case, so "guest" is taken if "Guest" already
                    // exists.
                    if(beds.get(i).getName().equalsIgnoreCase(input)){
                        return getApplication().getString(R.string.input_text_taken);
                    }
                    i++;
                }

                Log.i("Name Bed:", "Bluetooth device address: " + bluetoothAddress);

                // the new bed takes the first position and becomes the current bed
                Bed firstBed = beds.get(0);
                Bed bed = new Bed(input,remoteControl,bluetoothAddress);
                // The old first bed moves to the end, so [A, B] becomes [N, B, A] and the new bed
                // N sits at index 0 as the current bed.
                beds.set(0, bed);
                beds.add(firstBed);

                SharedPreference.getInstance().setCurrentBed(context, beds.get(0));
                SharedPreference.getInstance().saveBeds(context, beds);
            }
        }

        return errorMessage;
    }
}
