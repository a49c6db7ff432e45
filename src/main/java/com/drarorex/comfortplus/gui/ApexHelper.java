package com.drarorex.comfortplus.gui;

/**
 * Process-wide holder of the day/night choice that HomeActivity applies on resume.
 */
public class ApexHelper {

    //day night mode helper
    public boolean isNightMode = true;

    //singleton class
    private ApexHelper() {
    }

    public static ApexHelper getInstance() {
        return ApexHelper.InstanceHolder.instance;
    }

    //Singleton class instance
    private static class InstanceHolder {
        /**
         * Holder-class idiom: the instance is created lazily and thread-safely on first
         * getInstance call.
         */
        private static final ApexHelper instance = new ApexHelper();
    }
}
