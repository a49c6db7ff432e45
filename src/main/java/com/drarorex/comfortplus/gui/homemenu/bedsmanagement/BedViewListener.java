/*
 * Screen callbacks that the bed list hands to the scanner and connector.
 */
package com.drarorex.comfortplus.gui.homemenu.bedsmanagement;

public interface BedViewListener {
    void navigateToRemoteScreen();

    void showErrorMessage();

    void hideErrorMessage();
}
