package com.drarorex.comfortplus;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.drarorex.comfortplus.gui.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The start, not a test: runs the launcher activity as a phone would (Bluetooth on, a camera with a
 * torch, one stand-in bed in range), lets the splash pass, prints the activity and screen reached
 * and writes a screenshot to target/start.png. Run with: mvn -B test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        // Phone.setUp() runs before anything is put in range, so the bed added next survives into
        // the run.
        Phone.setUp();
        Phone.bedInRange("Bed", "C0:FF:EE:00:00:01", "RC-100", "2");

        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // The splash starts its next screen only after idling; if the idle is too short, next is
        // null and next.getComponent() throws.
        Phone.idle(2000);
        Intent next = shadowOf(splash).getNextStartedActivity();
        @SuppressWarnings("unchecked")
        Class<? extends Activity> screenClass = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
        Activity screen = Robolectric.buildActivity(screenClass, next).setup().get();
        Phone.idle(1000);

        StringBuilder shown = new StringBuilder();
        // This cast assumes the screen reached is a FragmentActivity; any other activity throws
        // ClassCastException.
        for (Fragment fragment : ((FragmentActivity) screen).getSupportFragmentManager().getFragments()) {
            if (fragment.isVisible()) shown.append(' ').append(fragment.getClass().getSimpleName());
        }
        System.out.println("Activity: " + screen.getClass().getName() + "\nScreen:" + shown);

        View decor = screen.getWindow().getDecorView();
        // The width and height come from the layout pass that setup() ran; NATIVE graphics mode
        // lets draw() produce real pixels for the PNG.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // The path is relative to the working directory, which under Maven is the project root
        // holding target/.
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/start.png");
    }
}
