/*
 * Checks where the splash screen hands off by building SplashActivity, advancing the main looper
 * two seconds, and reading the class of the activity it started. One test asks twice: first with
 * no saved beds, then after saving one. The order matters because the saved bed stays in place for
 * the second call.
 */
package com.drarorex.comfortplus.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.drarorex.comfortplus.Phone;
import com.drarorex.comfortplus.gui.homemenu.HomeActivity;
import com.drarorex.comfortplus.gui.pairing.PairingActivity;
import com.drarorex.comfortplus.model.Bed;
import com.drarorex.comfortplus.model.RemoteControl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    @Test
    public void routesToPairingWithoutSavedBedsAndHomeWithOne() {
        assertEquals(PairingActivity.class.getName(), screenAfterSplash());

        Phone.saveBeds(new Bed("Bedroom", new RemoteControl(0), "00:11:22:33:44:55"));
        assertEquals(HomeActivity.class.getName(), screenAfterSplash());
    }

    private String screenAfterSplash() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Two seconds of simulated time pass here; the next line requires the splash to have
        // finished by then.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(splash.isFinishing());
        // The splash starts its next screen with an intent, so the target is read from the shadow
        // instead of waiting for a real launch.
        return shadowOf(splash).getNextStartedActivity().getComponent().getClassName();
    }
}
