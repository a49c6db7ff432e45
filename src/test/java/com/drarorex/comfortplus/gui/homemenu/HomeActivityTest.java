/*
 * Drives HomeActivity through its tab pager and through the frame that holds screens pushed over
 * the tabs. Every test starts from the state setUp builds: one saved bed in range, tab 3 selected,
 * Reminders opened from the Extras page, and then its add screen. That leaves two screens stacked
 * above the tabs. The tests check that selecting a tab, or pressing back enough times, clears
 * those screens. Once they are cleared the pager shows again, the frame hides and the back stack
 * is empty.
 */
package com.drarorex.comfortplus.gui.homemenu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static com.drarorex.comfortplus.Phone.idle;
import static com.drarorex.comfortplus.Phone.shown;
import static com.drarorex.comfortplus.Phone.page;
import static com.drarorex.comfortplus.Phone.selectTab;

import android.support.design.widget.TabLayout;
import android.view.View;

import com.drarorex.comfortplus.Phone;
import com.drarorex.comfortplus.R;
import com.drarorex.comfortplus.gui.homemenu.extras.ExtrasFragment;
import com.drarorex.comfortplus.gui.homemenu.extras.reminders.reminder_overview.RemindersFragment;
import com.drarorex.comfortplus.gui.homemenu.extras.reminders.setupreminder.SetupReminderFragment;
import com.drarorex.comfortplus.model.Bed;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Moving between Home's tabs and the screens pushed over them.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

    /**
     * One address is used for both the bed put in range and the saved bed, so both refer to one
     * device.
     */
    private static final String MAC = "C4:64:E3:00:00:01";
    private HomeActivity activity;

    @Before
    public void setUp() {
        Phone.setUp();
        Phone.bedInRange("Bed 1", MAC, "RC-100", "3");
        Phone.saveBeds(new Bed("Bedroom", Phone.remote(Phone.RC_100), MAC));
        activity = Phone.startHome();
        selectTab(activity, 3);
        // Each click is followed by idle(0), so queued main-thread work such as the fragment
        // change runs before the next view lookup.
        page(activity, ExtrasFragment.class).getView().findViewById(R.id.reminders).performClick();
        idle(0);
        activity.findViewById(R.id.add_button).performClick();
        idle(0);
    }

    @Test
    public void selectingATabFromPushedScreensReturnsToTheTabs() {
        assertTrue(shown(activity) instanceof SetupReminderFragment);
        assertEquals(View.GONE, activity.findViewById(R.id.pager).getVisibility());

        // Tab 0 differs from tab 3, where the screens were opened. The check therefore also shows
        // that the selected position moved.
        selectTab(activity, 0);
        assertTabsShown(0);
    }

    @Test
    public void backPopsOnePushedScreenAtATimeThenShowsTheTabsThenLeaves() {
        // The first back pops only the add screen, which leaves the Reminders list in the frame.
        activity.onBackPressed();
        idle(0);
        assertTrue(shown(activity) instanceof RemindersFragment);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.frame_layout).getVisibility());

        activity.onBackPressed();
        // The second back empties the frame and returns to tab 3, the tab the screens came from.
        idle(0);
        assertTabsShown(3);
        // After returning to the tabs, the first tab must still carry its icon.
        assertNotNull(((TabLayout) activity.findViewById(R.id.tab_layout)).getTabAt(0).getIcon());

        // With no pushed screen left, a third back leaves the activity instead of popping
        // anything.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    /**
     * The tabs count as shown only when all four checks hold together: the pager is visible, the
     * frame is gone, the back stack is empty and the expected tab is selected.
     */
    private void assertTabsShown(int tab) {
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pager).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.frame_layout).getVisibility());
        assertEquals(0, activity.getSupportFragmentManager().getBackStackEntryCount());
        assertEquals(tab, ((TabLayout) activity.findViewById(R.id.tab_layout)).getSelectedTabPosition());
    }
}
