/*
 * Starts HomeActivity with night mode on in ApexHelper's shared instance and one saved bed, moves
 * the pager to page 4 and checks the settings page's dark-mode and vibration switches, its version
 * label and its terms link. Night mode is kept in a singleton field, so setUp sets it before the
 * activity starts and tearDown sets it back to true after each test. settings() finds the page
 * again on every call, and the dark-mode test reads the switch again instead of keeping the old
 * reference.
 */
package com.drarorex.comfortplus.gui.homemenu.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static com.drarorex.comfortplus.Phone.idle;
import static com.drarorex.comfortplus.Phone.page;
import static com.drarorex.comfortplus.Phone.text;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.os.Vibrator;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.SwitchCompat;
import android.view.View;

import com.drarorex.comfortplus.Phone;
import com.drarorex.comfortplus.R;
import com.drarorex.comfortplus.gui.ApexHelper;
import com.drarorex.comfortplus.gui.homemenu.HomeActivity;
import com.drarorex.comfortplus.gui.homemenu.remote.RemoteDeviceFragment;
import com.drarorex.comfortplus.model.Bed;
import com.drarorex.comfortplus.model.SharedPreference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The settings tab of Home: dark mode, vibration, the app version and the terms of use.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsFragmentTest {

    private static final String MAC = "C4:64:E3:00:00:01";
    private Application app;
    private ActivityController<HomeActivity> controller;

    @Before
    public void setUp() {
        app = Phone.setUp();
        // With the shared flag set to true, the dark-mode switch starts out checked.
        ApexHelper.getInstance().isNightMode = true;
        Phone.bedInRange("Bed 1", MAC, "RC-100", "3");
        Phone.saveBeds(new Bed("Bedroom", Phone.remote(Phone.RC_100), MAC));
        controller = Robolectric.buildActivity(HomeActivity.class).setup();
        // idle(1000) runs the start-up work before the pager moves to the settings page.
        idle(1000);
        ((ViewPager) controller.get().findViewById(R.id.pager)).setCurrentItem(4);
        idle(0);
    }

    @After
    public void tearDown() {
        ApexHelper.getInstance().isNightMode = true;
    }

    @Test
    public void darkModeSwitchTurnsTheActivityToDayMode() {
        SwitchCompat darkMode = settings().findViewById(R.id.switch_dark_mode);
        assertTrue(darkMode.isChecked());
        darkMode.performClick();
        idle(300);

        // One click clears the singleton flag, makes the activity's getCurrentMode return false
        // and leaves the switch, found again, unchecked.
        assertFalse(ApexHelper.getInstance().isNightMode);
        assertFalse(controller.get().getCurrentMode());
        assertFalse(((SwitchCompat) settings().findViewById(R.id.switch_dark_mode)).isChecked());
    }

    @Test
    public void vibrationSwitchOffSilencesTheRemoteButtons() {
        Vibrator vibrator = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
        // The under-bed light button comes from the remote page, which can still be reached while
        // settings is shown, so a vibrating press can be observed from here.
        View light = page(controller.get(), RemoteDeviceFragment.class).getView().findViewById(R.id.under_bed_button);
        light.performClick();
        // With vibration on, a press starts the shadow vibrator at once; the last assertion shows
        // that this vibration has ended by the time the switch is used.
        assertTrue(shadowOf(vibrator).isVibrating());
        idle(1000);

        SwitchCompat vibration = settings().findViewById(R.id.switch_vibration_mode);
        assertTrue(vibration.isChecked());
        vibration.performClick();
        light.performClick();

        // Turning the switch off stores false through SharedPreference, and the next press does
        // not vibrate.
        assertFalse(SharedPreference.getInstance().getVibrationState(app));
        assertFalse(shadowOf(vibrator).isVibrating());
    }

    @Test
    public void showsTheAppVersion() {
        assertEquals("App version: 1.0", text(settings(), R.id.version_number));
    }

    @Test
    public void termsOpenOverTheTabsAndBackReturns() {
        settings().findViewById(R.id.terms_layout).performClick();
        idle(0);
        HomeActivity activity = controller.get();
        Fragment shown = Phone.shown(activity);
        // The terms open as a separate fragment that is shown while the pager is hidden.
        assertTrue(shown instanceof TermOfUseFragment);
        assertEquals("Terms of use", text(shown.getView(), R.id.title));
        assertEquals(View.GONE, activity.findViewById(R.id.pager).getVisibility());

        shown.getView().findViewById(R.id.back_button).performClick();
        idle(0);
        // Back shows the pager again, hides frame_layout and leaves the back stack empty.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pager).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.frame_layout).getVisibility());
        assertEquals(0, activity.getSupportFragmentManager().getBackStackEntryCount());
    }

    private View settings() {
        return page(controller.get(), SettingsFragment.class).getView();
    }
}
