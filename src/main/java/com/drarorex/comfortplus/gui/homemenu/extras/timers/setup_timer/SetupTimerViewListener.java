/*
 * Implemented by SetupTimerFragment, which registers itself with its view model.
 */
package com.drarorex.comfortplus.gui.homemenu.extras.timers.setup_timer;

public interface SetupTimerViewListener {

    void showErrorMessage(int errorMessage);

    void hideErrorMessage();
}
