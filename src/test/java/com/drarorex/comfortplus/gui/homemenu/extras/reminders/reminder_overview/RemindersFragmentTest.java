/*
 * Tests the reminders list and its setup screen, reached from the Extras tab, against what
 * SharedPreference stores and what AlarmManager holds. setUp saves one bed, sets a 24-hour clock
 * and opens the list. The first visit saves three sample reminders, and their alarms are matched
 * by the ids 1001 and 3003. Helpers look views up in whichever fragment is shown at call time, so
 * they follow each screen change. Alarms are found by the notification_id extra carried by their
 * pending intents. Scheduling, deleting, naming rules and the effect of a firing alarm are each
 * covered.
 */
package com.drarorex.comfortplus.gui.homemenu.extras.reminders.reminder_overview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static com.drarorex.comfortplus.Phone.idle;
import static com.drarorex.comfortplus.Phone.shown;
import static com.drarorex.comfortplus.Phone.page;
import static com.drarorex.comfortplus.Phone.tapDialogButton;
import static com.drarorex.comfortplus.Phone.tapInDialog;
import static com.drarorex.comfortplus.Phone.text;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.provider.Settings;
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
import com.drarorex.comfortplus.model.Bed;
import com.drarorex.comfortplus.model.Reminder;
import com.drarorex.comfortplus.model.SharedPreference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

/**
 * Reminders, opened from the Extras tab with a saved bed connected; the phone uses a 24-hour clock.
 */
@RunWith(RobolectricTestRunner.class)
public class RemindersFragmentTest {

    private static final String MAC = "C4:64:E3:00:00:07";
    private Application app;
    private HomeActivity activity;
    private ShadowAlarmManager alarms;

    @Before
    public void setUp() {
        app = Phone.setUp();
        Phone.bedInRange("Bed 1", MAC, "RC-100", "2");
        Phone.saveBeds(new Bed("Bedroom", Phone.remote(Phone.RC_100), MAC));
        // The expected texts, such as 19:00, 07:45 and 21:30, assume the 24-hour format this
        // setting selects.
        Settings.System.putString(app.getContentResolver(), Settings.System.TIME_12_24, "24");
        // The shadow records each alarm set through the app's AlarmManager, so tests can read the
        // alarms and fire them.
        alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));

        activity = Phone.startHome();
        ((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(3);
        idle(0);
        page(activity, ExtrasFragment.class).getView().findViewById(R.id.reminders).performClick();
        idle(0);
    }

    @Test
    public void firstVisitSavesAndListsTheThreeSamples() {
        assertTrue(shown(activity) instanceof RemindersFragment);
        // These are saved before anything else is touched, so opening the screen is what writes
        // the samples.
        assertEquals(3, saved().size());
        assertEquals("Change bed towel", saved().get(1).getName());
        assertEquals(3, list().getAdapter().getItemCount());
        assertEquals("Take pills", text(row(0), R.id.reminder_name));
        // The icon text is built from the name's initials: Take pills gives TP.
        assertEquals("TP", text(row(0), R.id.reminder_icon));
        assertEquals("Every week, Monday, 19:00", text(row(1), R.id.reminder_time));
        // The third sample, Brush teeth, starts switched off.
        assertFalse(((CompoundButton) row(2).findViewById(R.id.reminder_switch)).isChecked());
    }

    @Test
    public void savingANewReminderStoresItAndSchedulesItsAlarmButNotTwiceUnderOneName() {
        click(R.id.add_button);
        setTime(7, 45);
        // No name or repeat is entered, so the reminder is saved with the defaults checked below:
        // A Reminder and Never.
        click(R.id.save_button);

        assertTrue(shown(activity) instanceof RemindersFragment);
        Reminder reminder = named("A Reminder");
        assertEquals("07:45", reminder.getTime());
        assertEquals("Never", reminder.getRepeat());
        assertTrue(reminder.isStatus());
        // alarmOf throws when no pending intent carries this id, so the lookup alone proves an
        // alarm was set.
        ShadowAlarmManager.ScheduledAlarm alarm = alarmOf(reminder.getId());
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        assertEquals(4, list().getAdapter().getItemCount());

        click(R.id.add_button);
        // A second untouched new reminder would reuse the default name. It is refused with a
        // toast, and the stored count stays 4.
        click(R.id.save_button);
        assertEquals("The Name \"A Reminder\" is already taken!", ShadowToast.getTextOfLatestToast());
        assertEquals(4, saved().size());
    }

    @Test
    public void editingAReminderSavesItsNewTimeAndReschedulesIt() {
        // Row 2 is Brush teeth, whose alarm has id 3003 and repeats every day, so its rescheduled
        // alarm carries a one-day interval.
        row(2).performClick();
        idle(0);
        assertEquals("Brush teeth", text(shown(activity).getView(), R.id.reminder_name_input));
        setTime(21, 30);
        click(R.id.save_button);

        assertEquals("21:30", named("Brush teeth").getTime());
        assertEquals(AlarmManager.INTERVAL_DAY, alarmOf(3003).getIntervalMs());
        assertEquals("Every day, 21:30", text(row(2), R.id.reminder_time));
    }

    @Test
    public void namingAReminderRejectsEmptyInvalidAndTakenNames() {
        click(R.id.add_button);
        click(R.id.reminder_name_layout);
        // Each pair holds the input and the name of the string resource expected as the error.
        // Blanks count as empty, and punctuation and the long phrase are invalid. A copy of an
        // existing name in different case counts as taken.
        for (String[] attempt : new String[][]{{"   ", "input_text_empty"}, {"!!!", "input_text_invalid"},
                {"Lights out at twenty three", "input_text_invalid"}, {"brush TEETH", "input_text_taken"}}) {
            ((EditText) view(R.id.inputEditText)).setText(attempt[0]);
            click(R.id.save_button);
            // The error text is looked up by resource name so the assertion uses the app's own
            // wording. The attempt serves as the failure message.
            int error = app.getResources().getIdentifier(attempt[1], "string", app.getPackageName());
            assertEquals(attempt[0], app.getString(error), text(shown(activity).getView(), R.id.error_text));
        }

        ((EditText) view(R.id.inputEditText)).setText("  Evening   pills ");
        click(R.id.save_button);
        assertEquals("Evening pills", text(shown(activity).getView(), R.id.reminder_name_input));
    }

    @Test
    public void theFirstReminderNamedAfterAllAreDeletedIsSavedUnderItsName() {
        // Row 0 is swiped each time because every delete shifts the rest up, and three passes
        // clear all the samples.
        for (int left = 3; left > 0; left--) {
            Phone.swipeLeft(list(), 0);
            tapDialogButton(DialogInterface.BUTTON_POSITIVE);
        }
        assertTrue(saved().isEmpty());
        click(R.id.add_button);
        click(R.id.reminder_name_layout);
        ((EditText) view(R.id.inputEditText)).setText("Stretch");
        click(R.id.save_button);
        // The name dialog's save only returns to the setup screen. The second save is what stores
        // the reminder.
        assertEquals("Stretch", text(shown(activity).getView(), R.id.reminder_name_input));
        click(R.id.save_button);

        assertEquals(1, saved().size());
        assertEquals("Stretch", saved().get(0).getName());
    }

    @Test
    public void choosingEveryWeekOnWednesdaySetsTheRepeatOfTheSavedReminder() {
        click(R.id.add_button);
        click(R.id.repeat_reminder_layout);
        click(R.id.repeat_every_week_layout);
        // tapInDialog picks the day by its text from the list that the weekly row opens.
        tapInDialog("Wednesday");
        assertEquals("Wednesday", text(shown(activity).getView(), R.id.repeat_every_week_input));
        // Back from the repeat screen carries the choice to the setup screen as Every week,
        // Wednesday.
        activity.onBackPressed();
        idle(0);
        assertEquals("Every week, Wednesday", text(shown(activity).getView(), R.id.repeat_text));
        click(R.id.save_button);

        Reminder reminder = named("A Reminder");
        assertEquals("Every week", reminder.getRepeat());
        assertEquals("Wednesday", reminder.getRepeatDay());
        // The alarm's trigger time, read in the default time zone, must fall on a Wednesday.
        Calendar fires = Calendar.getInstance();
        fires.setTimeInMillis(alarmOf(reminder.getId()).getTriggerAtMs());
        assertEquals(Calendar.WEDNESDAY, fires.get(Calendar.DAY_OF_WEEK));
    }

    @Test
    public void switchingAReminderOnSchedulesItsAlarmAndSavesTheStatus() {
        // Take pills (id 1001) starts off. The first tap turns it on and schedules its alarm, and
        // the second tap turns it off.
        row(0).findViewById(R.id.reminder_switch).performClick();
        idle(0);

        assertTrue(named("Take pills").isStatus());
        assertNotNull(alarmOf(1001));

        row(0).findViewById(R.id.reminder_switch).performClick();
        idle(0);
        assertFalse(named("Take pills").isStatus());
    }

    @Test
    public void swipingAReminderAsksDeletesItOnlyOnDeleteAndLeavesTheListQuietAfter() {
        Phone.swipeLeft(list(), 2);
        tapDialogButton(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(3, saved().size());
        // After cancel, the swiped row slides back to a translation of 0.
        assertEquals(0, row(2).getTranslationX(), 0);

        Phone.swipeLeft(list(), 2);
        tapDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals(2, saved().size());
        assertNull(namedOrNull("Brush teeth"));
        assertEquals(2, list().getAdapter().getItemCount());

        // The latest dialog is held so the vertical drag below can be shown to open no new one.
        Dialog asked = ShadowAlertDialog.getLatestDialog();
        float x = list().getWidth() / 4f;
        // The drag runs straight down a quarter of the way across the list, from y 10 to 110. A
        // swipe is not expected from it, so the latest dialog must stay the same object.
        Phone.gesture(list(), new float[]{x, 10}, new float[]{x, 60}, new float[]{x, 110});
        assertSame(asked, ShadowAlertDialog.getLatestDialog());
    }

    @Test
    public void aFiringAlarmNotifiesAnOnReminderAndSwitchesANeverReminderOff() {
        click(R.id.add_button);
        Calendar soon = Calendar.getInstance();
        soon.add(Calendar.MINUTE, 2);
        // The time is set two minutes ahead, so the chosen minute is still in the future when the
        // reminder is saved.
        setTime(soon.get(Calendar.HOUR_OF_DAY), soon.get(Calendar.MINUTE));
        click(R.id.save_button);
        int id = named("A Reminder").getId();
        // fireAlarm delivers the alarm's pending intent at once, without waiting for its time.
        alarms.fireAlarm(alarmOf(id));
        idle(0);

        assertEquals(1, notifications("A Reminder").size());
        // A Never reminder is switched off once it has fired.
        assertFalse(named("A Reminder").isStatus());

        row(0).findViewById(R.id.reminder_switch).performClick();
        idle(0);
        // The on-then-off pair leaves Take pills off, so firing its recorded alarm must post no
        // notification.
        row(0).findViewById(R.id.reminder_switch).performClick();
        idle(0);
        alarms.fireAlarm(alarmOf(1001));
        idle(0);
        assertEquals(0, notifications("Take pills").size());
    }

    @Test
    public void theNotificationOfAnEarlierReminderStillOpensTheReminders() throws Exception {
        row(0).findViewById(R.id.reminder_switch).performClick();
        idle(0);
        // Brush teeth is switched on as well, so two reminders hold alarms when Take pills fires.
        row(2).findViewById(R.id.reminder_switch).performClick();
        idle(0);
        alarms.fireAlarm(alarmOf(1001));
        idle(0);

        // Sending the notification's content intent starts HomeActivity. The activity is built
        // from that intent and given one second to show the reminders.
        notifications("Take pills").get(0).contentIntent.send();
        idle(0);
        HomeActivity opened = Robolectric.buildActivity(HomeActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        idle(1000);
        assertTrue(shown(opened) instanceof RemindersFragment);
    }

    @Test
    public void aWeeklyOrMonthlyReminderForTodayAtAnEarlierTimeFirstFiresNextWeek() {
        // The day name is formatted in English to match the dialog entries, which tapInDialog
        // picks by text.
        String today = new SimpleDateFormat("EEEE", Locale.ENGLISH).format(new Date());
        click(R.id.add_button);
        // 00:00 on today's weekday has always passed, so the alarm must be moved forward yet still
        // land on a day with today's name.
        setTime(0, 0);
        for (int repeat : new int[]{R.id.repeat_every_week_layout, R.id.repeat_every_month_layout}) {
            click(R.id.repeat_reminder_layout);
            click(repeat);
            tapInDialog(today);
            activity.onBackPressed();
            idle(0);
            click(R.id.save_button);

            Calendar fires = Calendar.getInstance();
            fires.setTimeInMillis(alarmOf(named("A Reminder").getId()).getTriggerAtMs());
            assertEquals(today, new SimpleDateFormat("EEEE", Locale.ENGLISH).format(fires.getTime()));
            // The 60-second margin allows for time spent in the test. The trigger time is also the
            // failure message.
            assertTrue(fires.getTime().toString(), fires.getTimeInMillis() > System.currentTimeMillis() - 60000);
            // Reopens the saved reminder in row 3, after the three samples. The next pass then
            // edits it instead of adding a second A Reminder, which would be refused as taken.
            row(3).performClick();
            idle(0);
        }
    }

    private List<Notification> notifications(String title) {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(manager).getAllNotifications().stream()
                .filter(n -> title.equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE)))).collect(Collectors.toList());
    }

    private ShadowAlarmManager.ScheduledAlarm alarmOf(int id) {
        // Matches on the notification_id int extra of each alarm's pending intent, with -1 as the
        // value used when the extra is missing.
        return alarms.getScheduledAlarms().stream()
                .filter(alarm -> shadowOf(alarm.operation).getSavedIntent().getIntExtra("notification_id", -1) == id)
                .findFirst().orElseThrow(() -> new AssertionError("no alarm for " + id));
    }

    private void setTime(int hour, int minute) {
        // Sets the picker on the shown setup screen, from which the later save takes the time.
        TimePicker picker = (TimePicker) view(R.id.time_picker);
        picker.setHour(hour);
        picker.setMinute(minute);
    }

    private ArrayList<Reminder> saved() {
        return SharedPreference.getInstance().loadReminders(app);
    }

    private Reminder namedOrNull(String name) {
        // Uses an exact, case-sensitive match on the stored name and returns null when no reminder
        // has it.
        return saved().stream().filter(reminder -> reminder.getName().equals(name)).findFirst().orElse(null);
    }

    private Reminder named(String name) {
        Reminder reminder = namedOrNull(name);
        // The name doubles as the failure message.
        assertNotNull(name, reminder);
        return reminder;
    }

    private View view(int id) {
        // Resolves the id in whichever fragment is shown now, so the helper follows screen
        // changes.
        return shown(activity).getView().findViewById(id);
    }

    private void click(int id) {
        // idle(0) after each click lets fragment changes and dialogs appear before the next
        // lookup.
        view(id).performClick();
        idle(0);
    }

    private RecyclerView list() {
        return (RecyclerView) view(R.id.recyclerView);
    }

    private View row(int position) {
        return list().findViewHolderForAdapterPosition(position).itemView;
    }
}
