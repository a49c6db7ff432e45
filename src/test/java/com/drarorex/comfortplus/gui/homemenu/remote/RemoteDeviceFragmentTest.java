/*
 * Runs HomeActivity under Robolectric with a saved bed that shares its MAC with a bed in range,
 * and drives the remote page: the system and massage sides, the duration and type dialogs, the
 * torch through the shadow CameraManager, and the byte commands the bed records. setUp keeps the
 * ActivityController so the flashlight test can call pause, stop, restart, start and resume. The
 * helpers find the page again on every call, because, as the timer test shows, moving between tabs
 * can give the page a new fragment instance.
 */
package com.drarorex.comfortplus.gui.homemenu.remote;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.drarorex.comfortplus.Phone.idle;
import static com.drarorex.comfortplus.Phone.page;
import static com.drarorex.comfortplus.Phone.selectTab;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.pm.PackageManager;
import android.hardware.camera2.CameraManager;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.TextView;

import com.drarorex.comfortplus.Phone;
import com.drarorex.comfortplus.R;
import com.drarorex.comfortplus.gui.homemenu.HomeActivity;
import com.drarorex.comfortplus.gui.homemenu.extras.ExtrasFragment;
import com.drarorex.comfortplus.model.Bed;
import com.drarorex.comfortplus.model.KeyCodes;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import standin.StandInBed;

/**
 * The remote tab of Home, connected to a saved bed's stand-in: flat, light, flashlight and the
 * massage controls.
 */
@RunWith(RobolectricTestRunner.class)
public class RemoteDeviceFragmentTest {

    private static final String MAC = "C4:64:E3:00:00:01";
    private Application app;
    private StandInBed bed;
    private ActivityController<HomeActivity> home;
    private HomeActivity activity;

    @Before
    public void setUp() {
        app = Phone.setUp();
        // isConnecting is a static field, so it is set here before Home is built.
        RemoteDeviceFragment.isConnecting = false;
        bed = Phone.bedInRange("Bed 1", MAC, "RC-100", "3");
        Phone.saveBeds(new Bed("Bedroom", Phone.remote(Phone.RC_100), MAC));
        home = Robolectric.buildActivity(HomeActivity.class).setup();
        activity = home.get();
        idle(1000);
    }

    @Test
    public void flatSendsFlatAndResetsARunningMassageCountdown() {
        // A massage is started on the massage side before switching back to the system side, where
        // the flat button is.
        click(R.id.massage);
        startMassage();
        click(R.id.system);
        click(R.id.flat_button);
        idle(500);

        assertTrue(received(KeyCodes.Flat));
        // Flat also puts the countdown back to 10:00 and re-enables the duration control that the
        // running massage had disabled.
        assertEquals("10:00", text(R.id.time));
        assertTrue(view(R.id.duration).isEnabled());
    }

    @Test
    public void underBedLightSendsUbl() {
        click(R.id.under_bed_button);
        idle(500);

        assertTrue(received(KeyCodes.UBL));
    }

    @Test
    public void flashlightTogglesTheTorchGoesOutWhileTheAppIsAwayAndWarnsWithoutAFlash() {
        CameraManager camera = app.getSystemService(CameraManager.class);
        // The flash button is hidden on the system side and appears once the massage side is
        // chosen.
        assertEquals(View.GONE, view(R.id.flash_button).getVisibility());
        click(R.id.massage);
        assertEquals(View.VISIBLE, view(R.id.flash_button).getVisibility());

        click(R.id.flash_button);
        assertTrue(shadowOf(camera).getTorchMode("0"));
        // Stopping the activity turns the torch off and restarting it turns the torch back on, so
        // the on state is kept across the stop.
        home.pause().stop();
        assertFalse(shadowOf(camera).getTorchMode("0"));
        home.restart().start().resume();
        assertTrue(shadowOf(camera).getTorchMode("0"));
        click(R.id.flash_button);
        assertFalse(shadowOf(camera).getTorchMode("0"));
        // No dialog appears while the device reports a flash.
        assertNull(ShadowDialog.getLatestDialog());

        // Once the flash feature is removed, the next press shows a warning dialog with this text.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, false);
        click(R.id.flash_button);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("Your device doesn't support flash light!",
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    public void massageAndSystemSwitchSwapTheControls() {
        click(R.id.massage);
        // The massage side shows both massage layouts and the timer button and hides m1_layout;
        // the system side reverses this.
        for (int id : new int[]{R.id.massage_upper_layout, R.id.massage_lower_layout, R.id.timer_button}) {
            assertEquals(View.VISIBLE, view(id).getVisibility());
        }
        assertEquals(View.GONE, view(R.id.m1_layout).getVisibility());

        click(R.id.system);
        assertEquals(View.VISIBLE, view(R.id.m1_layout).getVisibility());
        assertEquals(View.GONE, view(R.id.massage_upper_layout).getVisibility());
        assertEquals(View.GONE, view(R.id.timer_button).getVisibility());
    }

    @Test
    public void durationDialogSetsTwentyMinutes() {
        click(R.id.massage);
        click(R.id.duration);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Choosing 20 minutes closes the dialog and sets both the label and the countdown to
        // 20:00.
        dialog.findViewById(R.id.minutes_20).performClick();
        idle(0);

        assertFalse(dialog.isShowing());
        assertEquals("20 Minutes", text(R.id.duration_time));
        assertEquals("20:00", text(R.id.time));
    }

    @Test
    public void typeDialogSetsFeetAndWaveLocksTheIntensity() {
        click(R.id.massage);
        chooseType(R.id.feet);
        assertEquals("Feet", text(R.id.massage_type_chose));
        // Feet leaves the intensity control enabled and Wave disables it.
        assertTrue(view(R.id.intensity_layout).isEnabled());

        chooseType(R.id.wave);
        assertEquals("Wave", text(R.id.massage_type_chose));
        assertFalse(view(R.id.intensity_layout).isEnabled());
    }

    @Test
    public void intensitySendsHeadPlusOnlyWhileAMassageRuns() {
        click(R.id.massage);
        // With no massage running, a press sends nothing even after idle(1000).
        click(R.id.intensity_layout);
        idle(1000);
        assertTrue(bed.commands().isEmpty());
        click(R.id.intensity_layout);
        // Counting the first press, three presses return to intensity 1, so the level cycles
        // through three steps.
        click(R.id.intensity_layout); // back to intensity 1

        startMassage();
        // Clearing drops the start commands, so only what the intensity press sends is counted.
        bed.commands().clear();
        click(R.id.intensity_layout);
        // The press is not sent at once: the list is still empty after idle(400) and holds exactly
        // one massageHeadPlus after a further idle(200).
        idle(400);
        assertTrue(bed.commands().isEmpty());
        idle(200);
        assertEquals(1, bed.commands().size());
        assertArrayEquals(KeyCodes.massageHeadPlus, bed.commands().get(0));
    }

    @Test
    public void aWaveStartedAgainAfterAStopStepsDownFromLevelThree() {
        click(R.id.massage);
        chooseType(R.id.wave);
        startMassage();
        // One press during the wave, then the timer button stops the massage before it is started
        // again.
        click(R.id.intensity_layout);
        idle(500);
        click(R.id.timer_button);
        idle(500);

        startMassage();
        bed.commands().clear();
        click(R.id.intensity_layout);
        idle(1500);
        // After the restart, one press in 1500 of idle time sends only massageWave; codes compares
        // the lists as text so their contents are compared.
        assertEquals(codes(Collections.singletonList(KeyCodes.massageWave)), codes(bed.commands()));
    }

    @Test
    public void timerButtonStartsTheMassageKeepsItsCountdownAcrossScreensAndStopsIt() {
        click(R.id.massage);
        startMassage();
        // Starting sends disobeyStandbyTime, timerAllOff, disobeyStandbyTime and massageHeadPlus
        // in this order, and locks the duration control.
        assertEquals(codes(Arrays.asList(KeyCodes.disobeyStandbyTime, KeyCodes.timerAllOff, KeyCodes.disobeyStandbyTime,
                KeyCodes.massageHeadPlus)), codes(bed.commands()));
        assertFalse(view(R.id.duration).isEnabled());
        idle(30000);
        // startMassage's idle(2000) plus idle(30000) is 32 seconds, and 10:00 minus 32 seconds is
        // 09:28.
        assertEquals("09:28", text(R.id.time));

        // The fragment is kept so the test can later show that returning to the tab gave a new
        // instance.
        Fragment before = page(activity, RemoteDeviceFragment.class);
        // Goes to tab 3, opens reminders from ExtrasFragment, backs out and returns to tab 0.
        selectTab(activity, 3);
        page(activity, ExtrasFragment.class).getView().findViewById(R.id.reminders).performClick();
        idle(0);
        activity.onBackPressed();
        selectTab(activity, 0);
        idle(2000);
        assertNotSame(before, page(activity, RemoteDeviceFragment.class));
        // The new page still counts down from the running massage: after about two more seconds
        // 09:26 is expected, and any value from 09:20 to 09:27 passes; the time itself is the
        // failure message.
        assertTrue(text(R.id.time), text(R.id.time).matches("09:2[0-7]"));
        assertFalse(view(R.id.duration).isEnabled());

        bed.commands().clear();
        click(R.id.massage);
        click(R.id.timer_button);
        idle(500);
        // The timer button on the new page stops the massage, sending massageStop and resetting
        // the clock to 10:00.
        assertTrue(received(KeyCodes.massageStop));
        assertEquals("10:00", text(R.id.time));
    }

    /**
     * Starts a massage with the timer button and allows idle(2000) for its start commands to go
     * out.
     */
    private void startMassage() {
        click(R.id.timer_button);
        idle(2000);
    }

    /**
     * Opens the type dialog and clicks the option with the given id in the most recent dialog.
     */
    private void chooseType(int id) {
        click(R.id.massage_type);
        ShadowDialog.getLatestDialog().findViewById(id).performClick();
        idle(0);
    }

    private View view(int id) {
        return page(activity, RemoteDeviceFragment.class).getView().findViewById(id);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    /**
     * Each click is followed by idle(0) so the work it posts runs before the next step.
     */
    private void click(int id) {
        view(id).performClick();
        idle(0);
    }

    /**
     * Byte arrays compare by identity with equals, so Arrays.equals is used to match by content.
     */
    private boolean received(byte[] code) {
        return bed.commands().stream().anyMatch(command -> Arrays.equals(code, command));
    }

    /**
     * Turns each command into its Arrays.toString text, joined by spaces, so two lists can be
     * compared in one assertEquals with readable output.
     */
    private static String codes(List<byte[]> commands) {
        return commands.stream().map(Arrays::toString).collect(Collectors.joining(" "));
    }
}
