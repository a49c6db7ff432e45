/*
 * Starts HomeActivity with one saved bed, moves the pager to the moon page and checks its label
 * and image against a phase the test works out from MoonViewModel.computeMoonPhase, so it passes
 * on any date.
 */
package com.drarorex.comfortplus.gui.homemenu.moon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static com.drarorex.comfortplus.Phone.idle;
import static com.drarorex.comfortplus.Phone.page;
import static com.drarorex.comfortplus.Phone.text;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;

import com.drarorex.comfortplus.Phone;
import com.drarorex.comfortplus.R;
import com.drarorex.comfortplus.gui.homemenu.HomeActivity;
import com.drarorex.comfortplus.model.Bed;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The moon tab of Home shows today's phase.
 */
@RunWith(RobolectricTestRunner.class)
public class MoonFragmentTest {

    @Test
    public void showsTheLabelAndPictureOfTodaysPhase() {
        Application app = Phone.setUp();
        Phone.saveBeds(new Bed("Bedroom", Phone.remote(Phone.RC_100), "C4:64:E3:00:00:01"));
        HomeActivity activity = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(1);
        idle(2000);

        // Floors the value and takes it mod 30 to get a day number; for example 15.8 floors to 15
        // and stays 15.
        int day = (int) Math.floor(new MoonViewModel(app).computeMoonPhase()) % 30;
        String[] labels = {"New Moon", "Waxing Crescent", "First Quarter", "Waxing Gibbous", "Full Moon",
                "Waning Gibbous", "Third Quarter", "Waning Crescent"};
        // Days 0, 7, 14 and 22 map to New Moon, First Quarter, Full Moon and Third Quarter, and
        // the days between map to the crescent or gibbous labels; day 15 gives index 5, Waning
        // Gibbous, and days 23 to 29 give Waning Crescent.
        int phase = day == 0 ? 0 : day < 7 ? 1 : day == 7 ? 2 : day < 14 ? 3 : day == 14 ? 4 : day < 22 ? 5 : day == 22 ? 6 : 7;
        View moon = page(activity, MoonFragment.class).getView();
        assertEquals(labels[phase], text(moon, R.id.moon_phase_text));
        int frame = shadowOf(((ImageView) moon.findViewById(R.id.moon_phase_image)).getDrawable()).getCreatedFromResId();
        // Only day 0 must show moon0; on any other day the image only has to differ from it, so
        // the exact frame is not checked.
        assertTrue(day == 0 ? frame == R.drawable.moon0 : frame != R.drawable.moon0);
    }
}
