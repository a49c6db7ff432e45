/*
 * Holds the single, lazily created list of remote controls shared across the pairing screens.
 * createRemoteControlList rebuilds it from the CSV rows, pairing each row with a numbered
 * drawable. It always ends the list with an add-remote entry.
 */
package com.drarorex.comfortplus.gui.pairing;

import android.content.Context;

import com.drarorex.comfortplus.R;
import com.drarorex.comfortplus.model.RemoteControl;
import com.drarorex.comfortplus.utilities.CSVReader;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class RemoteHelper {

    private ArrayList<RemoteControl> remoteControls = new ArrayList<>();

    private RemoteHelper() {
    }

    public static RemoteHelper getInstance() {
        return InstanceHolder.instance;
    }

    private static class InstanceHolder {
        private static final RemoteHelper instance = new RemoteHelper();
    }

    /**
     * Returns the live list, so callers see later rebuilds and any changes made through it.
     */
    public ArrayList<RemoteControl> getRemoteControls() {
        return remoteControls;
    }

    public void createRemoteControlList(Context context) {
        remoteControls.clear();
        List<String[]> remoteTypes = new ArrayList<>();
        CSVReader reader = new CSVReader(context);
        try {
            remoteTypes = reader.readCSV();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Row 0 supplies the header names; data row i is matched with drawable remote_i, for
        // example row 2 with remote_2, and getIdentifier yields 0 when no such drawable exists.
        String[] headers = remoteTypes.get(0);
        for (int i = 1; i < remoteTypes.size(); i++) {
            String resourceName = "remote_" + i;
            int imageID = context.getResources().getIdentifier(resourceName, "drawable",
                    context.getPackageName());
            RemoteControl remoteControl = new RemoteControl(imageID);
            remoteControl.setRemoteControl(remoteTypes.get(i), headers);
            remoteControls.add(remoteControl);
        }

        RemoteControl addRemoteControl = new RemoteControl(R.drawable.add_remote);
        remoteControls.add(addRemoteControl);
    }
}
