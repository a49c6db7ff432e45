/*
 * Holds one row of the bed details list: whether it is active, which action it stands for, its
 * label, an optional version text and an icon resource.
 */
package com.drarorex.comfortplus.gui.homemenu.bed_details;

class MenuItem {

    private boolean isActive;
    private MenuType menuType;
    private String menuText;
    private String versionNumber;
    private int iconResId;

    MenuItem(boolean isActive, MenuType type, String menuText, String versionNumber, int iconResId) {
        this.isActive = isActive;
        this.menuType = type;
        this.menuText = menuText;
        this.versionNumber = versionNumber;
        this.iconResId = iconResId;
    }

    boolean isActive() {
        return isActive;
    }

    MenuType getMenuType() {
        return menuType;
    }

    String getMenuText() {
        return menuText;
    }

    int getIconResId() {
        return iconResId;
    }

    String getVersionNumber() {
        return versionNumber;
    }

    public void setVersionNumber(String versionNumber) {
        this.versionNumber = versionNumber;
    }

    /**
     * The fragment switches on these values to pick the action for a tapped row.
     */
    public enum MenuType {
        REMOTE_SETUP, RENAME, FIRMWARE_UPDATE
    }
}
