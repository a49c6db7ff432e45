/*
 * Callback that receives a massage status together with a flag marking timer origin.
 */
package com.drarorex.comfortplus.gui.homemenu;

import com.drarorex.comfortplus.model.MassageStatus;

public interface MassageStatusListener {
    void updateMassageLayoutViaTimer(boolean fromTimer, MassageStatus massageStatus);
}
