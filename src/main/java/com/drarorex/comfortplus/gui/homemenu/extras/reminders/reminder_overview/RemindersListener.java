/*
 * Lets the swipe handler ask the screen to confirm deleting a row.
 */
package com.drarorex.comfortplus.gui.homemenu.extras.reminders.reminder_overview;

public interface RemindersListener {
    void showDialog(int pos);
}
