package com.drarorex.comfortplus.gui.pairing.identifyremote;

import android.app.Application;
import android.arch.lifecycle.AndroidViewModel;
import android.support.annotation.NonNull;

import com.drarorex.comfortplus.gui.pairing.PairingActivity;
import com.drarorex.comfortplus.gui.pairing.RemoteHelper;
import com.drarorex.comfortplus.model.RemoteControl;

public class IdentifyRemoteViewModel extends AndroidViewModel {

    public IdentifyRemoteViewModel(@NonNull Application application) {
        super(application);
    }

    /**
     * True only for non-empty input equal to a known id, or to its lower-case form; upper-case
     * input does not match a mixed-case id.
     */
    boolean remoteIdTest(String input, PairingActivity pairingActivity) {

        // reject empty input
        if (input.isEmpty()) {
            return false;
        }

        // remote id test on the list of known remote controls
        for (RemoteControl remoteControl : RemoteHelper.getInstance().getRemoteControls()) {

            // manual end of loop in order to avoid running into a null pointer
            if (remoteControl.getId() == null) {
                // Ids after the first null id are never checked.
                break;
            }
            else if (remoteControl.getId().equals(input) || remoteControl.getId().toLowerCase().equals(input)) {
                pairingActivity.setRemoteControl(remoteControl);
                return true;
            }
        }

        // remote id does not exist in the list
        return false;
    }
}
