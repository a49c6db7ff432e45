package com.drarorex.comfortplus.service;

import android.app.Activity;

import com.drarorex.comfortplus.gui.pairing.PairingActivity;

import no.nordicsemi.android.dfu.DfuBaseService;

/**
 * Nordic DFU service whose only change is the activity targeted by its notification.
 */
public class DfuService extends DfuBaseService {

    @Override
    protected Class<? extends Activity> getNotificationTarget() {
        // Activity opened when the user taps the upload notification
        return PairingActivity.class;
    }
}
