/*
 * Tests the Extras menu and the wake-up timers against three outputs: timers saved through
 * SharedPreference, alarms in AlarmManager, and packets the connected bed receives. Each test
 * calls open itself with a firmware string and, optionally, timers to save first. Firmware "1"
 * hides the timers entry and firmware "2" shows it. openTimers then opens the list and clears
 * bed.commands, so only packets from the action under test are counted. assertPacket, deletePacket
 * and delayUntil spell out the 13-byte packet the tests expect.
 */
package com.drarorex.comfortplus.gui.homemenu.extras.timers.timers_overview;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static com.drarorex.comfortplus.Phone.idle;
import static com.drarorex.comfortplus.Phone.shown;
import static com.drarorex.comfortplus.Phone.page;
import static com.drarorex.comfortplus.Phone.tapDialogButton;
import static com.drarorex.comfortplus.Phone.tapInDialog;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TimePicker;

import com.drarorex.comfortplus.Phone;
import com.drarorex.comfortplus.R;
import com.drarorex.comfortplus.gui.homemenu.HomeActivity;
import com.drarorex.comfortplus.gui.homemenu.extras.ExtrasFragment;
import com.drarorex.comfortplus.gui.homemenu.extras.reminders.reminder_overview.RemindersFragment;
import com.drarorex.comfortplus.gui.homemenu.extras.timers.MassageFragment;
import com.drarorex.comfortplus.gui.homemenu.extras.timers.setup_timer.SetupTimerFragment;
import com.drarorex.comfortplus.model.Bed;
import com.drarorex.comfortplus.model.KeyCodes;
import com.drarorex.comfortplus.model.MassageStatus;
import com.drarorex.comfortplus.model.SharedPreference;
import com.drarorex.comfortplus.model.Timer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import standin.StandInBed;

/**
 * The Extras menu and the wake-up timers, with a saved bed "Bedroom" connected; the phone uses a
 * 24-hour clock.
 */
@RunWith(RobolectricTestRunner.class)
public class TimersFragmentTest {

    private static final String MAC = "C4:64:E3:00:00:08";
    /**
     * Id of each pre-saved timer. It appears as byte 2 of that timer's packets and as the timer_id
     * extra of its alarm.
     */
    private static final byte ID = 0x11;
    private Application app;
    private HomeActivity activity;
    /**
     * Returned by bedInRange; its commands() list collects the packets the bed receives.
     */
    private StandInBed bed;
    private Fragment extras;
    private ShadowAlarmManager alarms;

    @Test
    public void extrasMenuShowsTimersForNewFirmwareAndOpensReminders() {
        open("2");
        assertEquals(View.VISIBLE, extras.getView().findViewById(R.id.timers).getVisibility());
        extras.getView().findViewById(R.id.reminders).performClick();
        idle(0);
        assertTrue(shown(activity) instanceof RemindersFragment);
    }

    @Test
    public void oldFirmwareHidesTimersAndAsksForAnUpdate() {
        open("1");
        assertEquals(View.GONE, extras.getView().findViewById(R.id.timers).getVisibility());
        // Timers is pushed directly because its menu entry is hidden. The screen must then show
        // the update requirement and disable adding.
        activity.replaceFragment(new TimersFragment(), null);
        idle(500);

        assertEquals(app.getString(R.string.update_requirement), text(R.id.bluetooth_restart));
        assertFalse(view(R.id.add_button).isEnabled());
    }

    @Test
    public void creatingATimerSavesItSchedulesItsAlarmAndSendsItsWakeUpToTheBed() {
        open("2");
        openTimers();
        // With no timers saved, the info text is visible.
        assertEquals(View.VISIBLE, view(R.id.info_text).getVisibility());
        click(R.id.add_button);
        assertTrue(shown(activity) instanceof SetupTimerFragment);
        Calendar wake = Calendar.getInstance();
        // Two hours ahead keeps the wake time in the future. If that crosses midnight, delayUntil
        // adds a day.
        wake.add(Calendar.HOUR_OF_DAY, 2);
        setTime(wake.get(Calendar.HOUR_OF_DAY), wake.get(Calendar.MINUTE));
        click(R.id.memory_layout);
        tapInDialog("Zero Gravity");
        click(R.id.under_bed_switch);
        click(R.id.save_button);
        // A second of simulated time lets the queued writes reach the bed before its packets are
        // read.
        idle(1000);

        Timer timer = saved().get(0);
        assertEquals("Wake up", timer.getTimerName());
        assertEquals("Zero Gravity", timer.getMemoryPosition());
        assertEquals("Bedroom", timer.getBedName());
        assertTrue(timer.isUnderBedLight() && timer.isActive());
        assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarmOf(timer.getId()).getType());
        assertEquals("Wake up", Phone.text(row(0), R.id.timer_name));

        // Two packets go out in order, step 0 for the under-bed light and step 1 for the memory
        // position.
        List<byte[]> packets = bed.commands();
        assertEquals(2, packets.size());
        assertPacket(packets.get(0), timer.getId(), 0, KeyCodes.UBL);
        assertPacket(packets.get(1), timer.getId(), 1, KeyCodes.zeroGravity);
        // Bytes 4-7 hold the delay in units of 100 ms, read big-endian by ByteBuffer. The
        // tolerance of 600 units, one minute, covers the seconds dropped when the time was set.
        assertEquals(delayUntil(wake.get(Calendar.HOUR_OF_DAY), wake.get(Calendar.MINUTE)),
                ByteBuffer.wrap(packets.get(0), 4, 4).getInt(), 600);
    }

    @Test
    public void editingATimerReplacesItsQueueOnTheBed() {
        // Pre-saved, switched-on timer with id ID, memory Zero Gravity and under-bed light set.
        open("2", new Timer(ID, "Wake up", "07:30", "Zero Gravity", true, "Bedroom", true, false));
        openTimers();
        row(0).performClick();
        idle(0);
        assertEquals("Zero Gravity", text(R.id.memory_position));
        Calendar wake = Calendar.getInstance();
        wake.add(Calendar.HOUR_OF_DAY, 3);
        setTime(wake.get(Calendar.HOUR_OF_DAY), wake.get(Calendar.MINUTE));
        click(R.id.save_button);
        idle(1000);

        assertEquals(String.format("%02d:%02d", wake.get(Calendar.HOUR_OF_DAY), wake.get(Calendar.MINUTE)), saved().get(0).getTime());
        assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarmOf(ID).getType());
        List<byte[]> packets = bed.commands();
        assertEquals(3, packets.size());
        // An edit first sends a delete for ID, and the new two-step queue follows.
        assertArrayEquals(deletePacket(ID), packets.get(0));
        assertPacket(packets.get(1), ID, 0, KeyCodes.UBL);
        assertPacket(packets.get(2), ID, 1, KeyCodes.zeroGravity);
        assertEquals(delayUntil(wake.get(Calendar.HOUR_OF_DAY), wake.get(Calendar.MINUTE)),
                ByteBuffer.wrap(packets.get(1), 4, 4).getInt(), 600);
    }

    @Test
    public void namingATimerRejectsEmptyInvalidAndTakenNames() {
        open("2", new Timer(ID, "Wake up", "07:30", "None", false, "Bedroom", true, false));
        openTimers();
        click(R.id.add_button);
        click(R.id.timer_name_layout);
        // Each pair holds the input and the name of the expected error string. "wake UP" clashes
        // with the saved Wake up, despite the different case.
        for (String[] attempt : new String[][]{{"   ", "input_text_empty"}, {"Nap!", "input_text_invalid"},
                {"Lights out at twenty three", "input_text_invalid"}, {"wake UP", "input_text_taken"}}) {
            ((EditText) view(R.id.inputEditText)).setText(attempt[0]);
            click(R.id.save_button);
            int error = app.getResources().getIdentifier(attempt[1], "string", app.getPackageName());
            assertEquals(attempt[0], app.getString(error), text(R.id.error_text));
        }

        ((EditText) view(R.id.inputEditText)).setText(" Weekday   alarm ");
        click(R.id.save_button);
        assertEquals("Weekday alarm", text(R.id.timer_name));
    }

    @Test
    public void renamingATimerInLetterCaseOnlyIsAcceptedAndSavedWithTheTimer() {
        open("2", new Timer(ID, "Wake up", "07:30", "None", false, "Bedroom", true, false));
        openTimers();
        row(0).performClick();
        idle(0);
        click(R.id.timer_name_layout);
        ((EditText) view(R.id.inputEditText)).setText("Wake Up");
        click(R.id.save_button);
        assertTrue(shown(activity) instanceof SetupTimerFragment);
        assertEquals("Wake Up", text(R.id.timer_name));
        click(R.id.save_button);
        idle(1000);

        assertEquals("Wake Up", saved().get(0).getTimerName());
    }

    @Test
    public void aMassageAddedToATimerIsSavedAndQueuedBeforeTheWakeUp() {
        open("2");
        openTimers();
        click(R.id.add_button);
        click(R.id.massage_layout);
        assertTrue(shown(activity) instanceof MassageFragment);
        click(R.id.massage_type);
        // The massage options sit in dialogs, whose views are reached through ShadowDialog.
        ShadowDialog.getLatestDialog().findViewById(R.id.feet).performClick();
        click(R.id.duration);
        ShadowDialog.getLatestDialog().findViewById(R.id.minutes_20).performClick();
        // A single tap on the intensity row is made, and the stored intensity is checked below as
        // 2.
        click(R.id.intensity_layout);
        click(R.id.save_button);
        assertTrue(((CompoundButton) view(R.id.massage_switch)).isChecked());
        click(R.id.save_button);
        // Three seconds of simulated time allow for the eight packets this queue sends.
        idle(3000);

        Timer timer = saved().get(0);
        assertTrue(timer.isMassage());
        assertEquals("Feet", timer.getMassageStatus().getMassageType());
        assertEquals(20, timer.getMassageStatus().getRemainedTime());
        assertEquals(2, timer.getMassageStatus().getIntensity());
        // The expected queue has one packet per step, numbered 0 to 7, with each step's key code
        // in the order given.
        byte[][] codes = {KeyCodes.disobeyStandbyTime, KeyCodes.timerAllOff, KeyCodes.disobeyStandbyTime, KeyCodes.timerAllOff,
                KeyCodes.disobeyStandbyTime, KeyCodes.massageFeetPlus, KeyCodes.massageFeetPlus, KeyCodes.massageFeetPlus};
        List<byte[]> packets = bed.commands();
        assertEquals(codes.length, packets.size());
        for (int step = 0; step < codes.length; step++) {
            assertPacket(packets.get(step), timer.getId(), step, codes[step]);
        }
    }

    @Test
    public void switchingATimerOnQueuesItAndOffDeletesItAndItsAlarm() {
        open("2", new Timer(ID, "Wake up", "07:30", "Zero Gravity", true, "Bedroom", false, false));
        openTimers();
        row(0).findViewById(R.id.timer_switch).performClick();
        idle(1000);
        assertTrue(saved().get(0).isActive());
        // Called for its AssertionError alone, which shows an alarm with ID was scheduled.
        alarmOf(ID);
        assertEquals(2, bed.commands().size());
        assertPacket(bed.commands().get(0), ID, 0, KeyCodes.UBL);

        // Clearing the list returned by commands() changes what the next reads count, so only
        // packets from switching off are checked.
        bed.commands().clear();
        row(0).findViewById(R.id.timer_switch).performClick();
        idle(1000);
        assertFalse(saved().get(0).isActive());
        // Switching off cancels the timer's alarm, leaving none scheduled.
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        assertEquals(1, bed.commands().size());
        assertArrayEquals(deletePacket(ID), bed.commands().get(0));
    }

    @Test
    public void swipingATimerAsksAndDeletesItFromTheBedOnlyOnDeleteAndCancelPutsItBack() {
        open("2", new Timer(ID, "Wake up", "07:30", "Zero Gravity", true, "Bedroom", true, false));
        openTimers();
        swipe(0);
        Dialog asked = ShadowAlertDialog.getLatestDialog();
        tapDialogButton(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(1, saved().size());
        assertTrue(bed.commands().isEmpty());
        assertEquals(0, row(0).getTranslationX(), 0);
        RecyclerView list = (RecyclerView) view(R.id.recyclerView);
        float[] emptyPart = {list.getWidth() / 4f, list.getHeight() - 10f};
        // A press-and-release on the empty lower part of the list must not open another delete
        // dialog.
        Phone.gesture(list, emptyPart, emptyPart);
        assertSame(asked, ShadowAlertDialog.getLatestDialog());

        swipe(0);
        tapDialogButton(DialogInterface.BUTTON_POSITIVE);
        idle(1000);
        assertTrue(saved().isEmpty());
        assertEquals(View.VISIBLE, view(R.id.info_text).getVisibility());
        assertEquals(1, bed.commands().size());
        assertArrayEquals(deletePacket(ID), bed.commands().get(0));
    }

    @Test
    public void aFiringTimerIsSwitchedOffAndItsMassageStoredOnTheBed() {
        // The timer is saved switched off with a massage set, so switching it on queues that
        // massage.
        Timer timer = new Timer(ID, "Wake up", "07:30", "None", false, "Bedroom", false, true);
        timer.setMassageStatus(new MassageStatus("Feet", 20, 2));
        open("2", timer);
        openTimers();
        row(0).findViewById(R.id.timer_switch).performClick();
        idle(3000);
        assertTrue(saved().get(0).isActive());

        // Firing switches the timer off, stores its massage on the saved bed and shows a toast.
        alarms.fireAlarm(alarmOf(ID));
        idle(0);
        assertFalse(saved().get(0).isActive());
        assertEquals("Feet", SharedPreference.getInstance().loadBeds(app).get(0).getMassageStatus().getMassageType());
        assertEquals("Wake-up has been started", ShadowToast.getTextOfLatestToast());
    }

    /**
     * Builds all state for one test and sets app, bed, alarms, activity and extras, so it must run
     * before any other helper.
     */
    private void open(String firmware, Timer... timers) {
        app = Phone.setUp();
        bed = Phone.bedInRange("Bed 1", MAC, "RC-100", firmware);
        Phone.saveBeds(new Bed("Bedroom", Phone.remote(Phone.RC_100), MAC));
        // Timers are saved before HomeActivity starts, so the screens find them already stored.
        if (timers.length > 0) {
            SharedPreference.getInstance().saveTimers(app, new ArrayList<>(Arrays.asList(timers)));
        }
        Settings.System.putString(app.getContentResolver(), Settings.System.TIME_12_24, "24");
        alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));

        activity = Phone.startHome();
        ((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(3);
        idle(0);
        extras = page(activity, ExtrasFragment.class);
    }

    private void openTimers() {
        extras.getView().findViewById(R.id.timers).performClick();
        // Half a second of simulated time lets the timers screen settle before its add button is
        // checked.
        idle(500);
        assertTrue(shown(activity) instanceof TimersFragment);
        assertTrue(view(R.id.add_button).isEnabled());
        // Drops packets sent while opening, so each test counts only the packets its own action
        // sends.
        bed.commands().clear();
    }

    /**
     * Checks 13 bytes: bytes 0-1 are 0x0B 0x0D, byte 2 is the timer id and byte 3 the step. Bytes
     * 8-11 equal key-code bytes 2-5, and the last byte is 0x03. Bytes 4-7, the delay, are left to
     * the callers.
     */
    private static void assertPacket(byte[] packet, byte id, int step, byte[] keyCode) {
        assertEquals(13, packet.length);
        assertArrayEquals(new byte[]{0x0B, 0x0D, id, (byte) step}, Arrays.copyOfRange(packet, 0, 4));
        assertArrayEquals(Arrays.copyOfRange(keyCode, 2, 6), Arrays.copyOfRange(packet, 8, 12));
        assertEquals(0x03, packet[12]);
    }

    /**
     * A delete packet keeps the 0x0B 0x0D header and the id, and every later byte is zero,
     * including the last one, which is 0x03 in command packets.
     */
    private static byte[] deletePacket(byte id) {
        return new byte[]{0x0B, 0x0D, id, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    }

    /**
     * Returns the time from now until hour:minute today, moved one day on if already past, in
     * units of 100 ms. Now 10:00:30 and wake 12:00 give 7,170,000 ms, returned as 71700. Wake
     * 09:00 gives -3,630,000 + 86,400,000 = 82,770,000 ms, returned as 827700.
     */
    private static int delayUntil(int hour, int minute) {
        Calendar now = Calendar.getInstance();
        // Cloning keeps today's date and zone, so only the time fields change.
        Calendar wake = (Calendar) now.clone();
        wake.set(Calendar.HOUR_OF_DAY, hour);
        wake.set(Calendar.MINUTE, minute);
        wake.set(Calendar.SECOND, 0);
        wake.set(Calendar.MILLISECOND, 0);
        long delay = wake.getTimeInMillis() - now.getTimeInMillis();
        return (int) ((delay < 0 ? delay + 86400000L : delay) / 100);
    }

    private ShadowAlarmManager.ScheduledAlarm alarmOf(byte id) {
        // Timer alarms carry timer_id as a byte extra, so a byte default of -1 is compared with
        // the id.
        return alarms.getScheduledAlarms().stream()
                .filter(alarm -> shadowOf(alarm.operation).getSavedIntent().getByteExtra("timer_id", (byte) -1) == id)
                .findFirst().orElseThrow(() -> new AssertionError("no alarm for " + id));
    }

    private void swipe(int position) {
        Phone.swipeLeft((RecyclerView) view(R.id.recyclerView), position);
    }

    private void setTime(int hour, int minute) {
        TimePicker picker = (TimePicker) view(R.id.time_picker);
        picker.setHour(hour);
        picker.setMinute(minute);
    }

    private ArrayList<Timer> saved() {
        return SharedPreference.getInstance().loadTimers(app);
    }

    private View view(int id) {
        return shown(activity).getView().findViewById(id);
    }

    private void click(int id) {
        view(id).performClick();
        idle(0);
    }

    private View row(int position) {
        // Returns null for a row that is not laid out, so callers must only ask for positions on
        // screen.
        return ((RecyclerView) view(R.id.recyclerView)).findViewHolderForAdapterPosition(position).itemView;
    }

    private String text(int id) {
        return Phone.text(shown(activity).getView(), id);
    }
}
