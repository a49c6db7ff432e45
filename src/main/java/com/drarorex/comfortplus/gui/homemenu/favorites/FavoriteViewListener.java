/*
 * Callbacks for showing an error by type code and hiding it.
 */
package com.drarorex.comfortplus.gui.homemenu.favorites;

public interface FavoriteViewListener {
    void showErrorMessage(int errorType);
    void hideErrorMessage();
}
