package com.drarorex.comfortplus;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.Looper;
import android.os.SystemClock;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.drarorex.comfortplus.gui.homemenu.HomeActivity;
import com.drarorex.comfortplus.model.Bed;
import com.drarorex.comfortplus.model.RemoteControl;
import com.drarorex.comfortplus.model.SharedPreference;
import com.drarorex.comfortplus.service.BluetoothConnector;
import com.drarorex.comfortplus.service.BluetoothLeService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

import standin.StandInBed;

/**
 * The phone the app runs on in the tests and the start: Bluetooth on and a camera with a torch.
 * The link's static state is reset, since it outlives a test. Also the shared set-up (remotes,
 * saved beds, stand-in beds in range, Home started) and the steps the tests take on screens and
 * dialogs.
 */
public final class Phone {

    /** A row for the RC-100 remote with every function, in the remote list's format. */
    public static final String RC_100 = "RC-100;Remote;y;y;y;y;y;y;y;y;y;y;y;y;y";

    public static Application setUp() {
        // All of these are static; a leftover handle would make connect reuse the previous test's
        // device.
        BluetoothConnector.mDeviceAddress = null;
        BluetoothLeService.mBluetoothGatt = null;
        BluetoothLeService.mConnectionState = BluetoothProfile.STATE_DISCONNECTED;
        // 0 means no version has been read, as parseVersion gives for no digits.
        BluetoothLeService.firmwareVersion = 0;
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
        CameraCharacteristics camera = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(camera).set(CameraCharacteristics.FLASH_INFO_AVAILABLE, true);
        // Camera "0" has a flash unit, matching FEATURE_CAMERA_FLASH above.
        shadowOf(app.getSystemService(CameraManager.class)).addCamera("0", camera);
        return app;
    }

    /**
     * Lets the given time pass on the main looper and runs what is due.
     */
    public static void idle(long millis) {
        // idleFor moves the clock and runs what falls due; the second idle runs what those tasks
        // posted for now.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Puts the adapter in the given state and tells the app, as the system does.
     */
    public static void switchBluetooth(int state) {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setState(state);
        RuntimeEnvironment.getApplication().sendBroadcast(
                new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, state));
        // Delivers the broadcast to registered receivers before returning.
        idle(0);
    }

    /**
     * A remote from its row in the remote list's format (id;description;y/n for each function).
     */
    public static RemoteControl remote(String row) {
        // The header names the columns in the row's order; RC_100 has fifteen values for its
        // fifteen names.
        RemoteControl remote = new RemoteControl(0);
        remote.setRemoteControl(row.split(";"),
                "id;description;M1;M2;Bed Movement;Lumbar;Flat;UBB;MassageControlMode Available;Tilt;ZG;Quiet Sleep;TV;Memory 1;Memory 2".split(";"));
        return remote;
    }

    /**
     * Saves the beds as the app's bed list; the first becomes the current bed.
     */
    public static void saveBeds(Bed... beds) {
        // Wrapped in an ArrayList because saveBeds takes one, and Arrays.asList alone has a fixed
        // size.
        SharedPreference.getInstance().saveBeds(RuntimeEnvironment.getApplication(), new ArrayList<>(Arrays.asList(beds)));
    }

    /**
     * A stand-in bed that advertises and answers, so the app can find and connect to it.
     */
    public static StandInBed bedInRange(String name, String mac, String model, String firmware) {
        StandInBed bed = new StandInBed(name, mac, model, firmware);
        bed.advertise();
        bed.answer();
        return bed;
    }

    /**
     * Starts Home and lets it connect to the current bed.
     */
    public static HomeActivity startHome() {
        HomeActivity activity = Robolectric.buildActivity(HomeActivity.class).setup().get();
        idle(1000);
        return activity;
    }

    public static void selectTab(HomeActivity activity, int tab) {
        ((TabLayout) activity.findViewById(R.id.tab_layout)).getTabAt(tab).select();
        // Runs what the tab selection posted before the test looks.
        idle(0);
    }

    /**
     * The activity's fragment of the given type, e.g. a tab's page.
     */
    public static <T extends Fragment> T page(FragmentActivity activity, Class<T> type) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            // The first match wins, and a subclass of the type counts too.
            if (type.isInstance(fragment)) return type.cast(fragment);
        }
        // An AssertionError, so a missing page fails the test like a check.
        throw new AssertionError(type.getSimpleName() + " not shown");
    }

    /**
     * The fragment that Home shows over its tabs (bed list, details, timer and reminder screens).
     */
    public static Fragment shown(FragmentActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.frame_layout);
    }

    public static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /**
     * Sends one touch event of the given action to the view's centre.
     */
    public static void touch(View view, int action) {
        long now = SystemClock.uptimeMillis();
        // Coordinates are in the view's own space, so half its width and height is its centre.
        MotionEvent event = MotionEvent.obtain(now, now, action, view.getWidth() / 2f, view.getHeight() / 2f, 0);
        // The event is recycled right after, so handlers must not keep it.
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    /**
     * Moves a finger over the view through the given points (x, y in the view): down at the first,
     * up at the last. The view is drawn every 16 ms, as the screen does, while it moves and for a
     * second after, as it settles.
     */
    public static void gesture(View view, float[]... points) {
        long down = SystemClock.uptimeMillis();
        for (int step = 0; step < points.length; step++) {
            // A single point gives only ACTION_DOWN; two points give a down and an up.
            int action = step == 0 ? MotionEvent.ACTION_DOWN : step == points.length - 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            // All events share one down time, as the events of one gesture do.
            MotionEvent event = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, points[step][0], points[step][1], 0);
            view.dispatchTouchEvent(event);
            event.recycle();
            drawAndWait(view);
        }
        // 1000 / 16 is 62 frames, about 992 ms.
        for (int frame = 0; frame < 1000 / 16; frame++) {
            drawAndWait(view);
        }
    }

    private static void drawAndWait(View view) {
        // A view that is not laid out has width or height 0, and createBitmap then throws.
        view.draw(new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888)));
        idle(16);
    }

    /**
     * Flings the list's row at the given position to the left, from its right edge to its left.
     */
    public static void swipeLeft(RecyclerView list, int position) {
        // Only a row that is laid out has a view holder; an off-screen position gives null here.
        View row = list.findViewHolderForAdapterPosition(position).itemView;
        float y = row.getTop() + row.getHeight() / 2f;
        int width = list.getWidth();
        // Five points from 90% to 10% of the width, in steps of 10, 20, 30 and 20 percent, each
        // one frame apart.
        gesture(list, new float[]{width * 0.9f, y}, new float[]{width * 0.8f, y}, new float[]{width * 0.6f, y},
                new float[]{width * 0.3f, y}, new float[]{width * 0.1f, y});
    }

    /**
     * Taps the item with the given label in the app's latest list dialog.
     */
    public static void tapInDialog(String label) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        LinearLayout items = dialog.findViewById(R.id.dialog_layout);
        for (int i = 0; i < items.getChildCount(); i++) {
            // Every child of the dialog layout is taken as a TextView; any other view type fails
            // the cast.
            TextView item = (TextView) items.getChildAt(i);
            if (item.getText().toString().equals(label)) {
                item.performClick();
                idle(0);
                return;
            }
        }
        // The label must match in full.
        throw new AssertionError("no " + label + " in the dialog");
    }

    /**
     * Taps a button (e.g. DialogInterface.BUTTON_POSITIVE) of the latest framework AlertDialog,
     * which must be showing.
     */
    public static void tapDialogButton(int button) {
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // A dismissed dialog fails here rather than being clicked.
        assertTrue(dialog.isShowing());
        dialog.getButton(button).performClick();
        idle(0);
    }
}
