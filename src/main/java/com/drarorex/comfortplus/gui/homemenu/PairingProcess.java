/*
 * Two constants, REMOTE and BED, with no fields or methods.
 */
package com.drarorex.comfortplus.gui.homemenu;

public enum PairingProcess {
    REMOTE,
    BED
}
