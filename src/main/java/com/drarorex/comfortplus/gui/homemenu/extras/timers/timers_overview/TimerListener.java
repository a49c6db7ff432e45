/*
 * Callbacks the timers list view gets for errors and per-row dialogs.
 */
package com.drarorex.comfortplus.gui.homemenu.extras.timers.timers_overview;

public interface TimerListener {
    void hideErrorMessage();

    void showErrorMessage(int errorMessage);

    void showDialog(int position);
}
