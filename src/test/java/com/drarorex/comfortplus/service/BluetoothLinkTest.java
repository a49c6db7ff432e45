/*
 * Checks the app's Bluetooth link against a StandInBed that Phone.bedInRange places at MAC in
 * setUp. Covers scanning from the pairing screen, connecting and reading firmware, replacing an
 * older link, waiting for location before scanning, and sending move commands from the home
 * screen. setUp grants the scan, connect and coarse location permissions and turns GPS on, so
 * scans can start unless a test turns location off again. Tests read connection state, firmware
 * and the kept GATT client from BluetoothLeService's static fields, and the bed's writes from
 * commands(). idle(ms) advances time so the bed's posted adverts and connection events run.
 */
package com.drarorex.comfortplus.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static com.drarorex.comfortplus.Phone.idle;
import static com.drarorex.comfortplus.Phone.switchBluetooth;
import static com.drarorex.comfortplus.Phone.text;
import static com.drarorex.comfortplus.Phone.touch;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.provider.Settings;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;

import com.drarorex.comfortplus.Phone;
import com.drarorex.comfortplus.R;
import com.drarorex.comfortplus.gui.homemenu.HomeActivity;
import com.drarorex.comfortplus.gui.pairing.PairingActivity;
import com.drarorex.comfortplus.gui.pairing.namebed.NameBedFragment;
import com.drarorex.comfortplus.gui.pairing.turnonbluetooth.TurnOnBluetoothFragment;
import com.drarorex.comfortplus.model.Bed;
import com.drarorex.comfortplus.model.KeyCodes;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

import standin.StandInBed;

/**
 * The BLE link from the app's screens through BluetoothConnector and BluetoothLeService to a
 * stand-in bed.
 */
@RunWith(RobolectricTestRunner.class)
public class BluetoothLinkTest {

    /**
     * MAC is the bed set up in setUp. OLD_MAC is a second bed that only the link-replacement test
     * places in range.
     */
    private static final String MAC = "C4:64:E3:10:20:30", OLD_MAC = "C4:64:E3:00:00:01";
    private Application app;
    private StandInBed bed;

    @Before
    public void setUp() {
        app = Phone.setUp();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        // With GPS on, location counts as enabled, so the scan screen scans straight away.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // The bed reports firmware "3", which the tests expect BluetoothLeService.firmwareVersion
        // to hold as the number 3.
        bed = Phone.bedInRange("Comfort Bed", MAC, "CP-100", "3");
    }

    @Test
    public void pairingScanFindsTheBedAndATapConnectsAndReadsItsFirmware() {
        PairingActivity activity = openScan().get();

        RecyclerView list = activity.findViewById(R.id.recyclerView);
        // One bed in range gives exactly one row.
        assertEquals(1, list.getAdapter().getItemCount());
        View row = list.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("Comfort Bed", text(row, R.id.item_name));

        row.findViewById(R.id.parent_layout).performClick();
        // 1.5 s lets the posted connection, service discovery and reads all finish before the
        // checks.
        idle(1500);

        assertEquals(BluetoothProfile.STATE_CONNECTED, BluetoothLeService.mConnectionState);
        assertEquals(3, BluetoothLeService.firmwareVersion);
        assertEquals(MAC, activity.getBluetoothDevice().getAddress());
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.fragment_activity) instanceof NameBedFragment);
        // Connecting and reading firmware write nothing to the command characteristic.
        assertTrue(bed.commands().isEmpty());
        // One GATT client was opened for the bed, the one the link keeps.
        List<BluetoothGatt> gatts = shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(MAC)).getBluetoothGatts();
        assertEquals(1, gatts.size());
        assertSame(BluetoothLeService.mBluetoothGatt, gatts.get(0));
    }

    @Test
    public void pairingASecondBedClosesTheLinkToTheFirst() {
        // This bed at OLD_MAC is the one the home screen connects to first.
        Phone.bedInRange("Bed 1", OLD_MAC, "CP-100", "3");
        Phone.saveBeds(new Bed("Bedroom", Phone.remote(Phone.RC_100), OLD_MAC));
        // The home screen links to the saved current bed, so mBluetoothGatt is its client.
        Phone.startHome();
        BluetoothGatt first = BluetoothLeService.mBluetoothGatt;
        assertEquals(OLD_MAC, first.getDevice().getAddress());

        PairingActivity activity = Robolectric.buildActivity(PairingActivity.class,
                new Intent(app, PairingActivity.class).putExtra("New Bed", "Add New Bed")).setup().get();
        openScan(activity);
        RecyclerView list = activity.findViewById(R.id.recyclerView);
        assertEquals(1, list.getAdapter().getItemCount());
        // Tapping the only row links to the bed at MAC while the OLD_MAC link is still open.
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.parent_layout).performClick();
        idle(1500);

        assertEquals(MAC, BluetoothLeService.mBluetoothGatt.getDevice().getAddress());
        // The old client is closed, not just left behind, when the new link replaces it.
        assertTrue(shadowOf(first).isClosed());
    }

    @Test
    public void turningLocationOnAndComingBackStartsTheScan() {
        LocationManager location = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        // With both providers off, location is off and the scan must wait.
        shadowOf(location).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        ActivityController<PairingActivity> controller = openScan();
        PairingActivity activity = controller.get();
        RecyclerView list = activity.findViewById(R.id.recyclerView);
        // No rows appear even though the bed is advertising, because no scan has started.
        assertEquals(0, list.getAdapter().getItemCount());
        View turnOnLocation = activity.findViewById(R.id.turn_on_location);
        assertEquals(View.VISIBLE, turnOnLocation.getVisibility());

        // Location settings open; the user turns location on there and comes back.
        turnOnLocation.performClick();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
        // Pausing and stopping, then restarting and resuming, plays leaving for settings and
        // coming back. The activity has to check location again on resume for the scan to start.
        controller.pause().stop();
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        controller.restart().resume();
        // Half a second covers the scan starting and several of the bed's 100 ms adverts arriving.
        idle(500);

        assertEquals(View.GONE, turnOnLocation.getVisibility());
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("Comfort Bed", text(list.findViewHolderForAdapterPosition(0).itemView, R.id.item_name));
    }

    /**
     * Opens the pairing screen that scans for beds, from the last page of the instructions.
     */
    private static ActivityController<PairingActivity> openScan() {
        // No extra, so this is the first-run pairing flow.
        ActivityController<PairingActivity> controller = Robolectric.buildActivity(PairingActivity.class).setup();
        openScan(controller.get());
        return controller;
    }

    private static void openScan(PairingActivity activity) {
        activity.getSupportFragmentManager().beginTransaction()
                .replace(R.id.fragment_activity, new TurnOnBluetoothFragment()).commitNow();
        ViewPager instructions = activity.findViewById(R.id.ViewPager_instructions);
        // Using count - 1 reaches the last page whether the instructions have three or four pages.
        instructions.setCurrentItem(instructions.getAdapter().getCount() - 1);
        activity.findViewById(R.id.proceed_button).performClick();
        // Gives the scan time to start and to hear the bed's adverts before the test looks at the
        // list.
        idle(500);
    }

    @Test
    public void remoteTabConnectsMovesTheBedWhileHeldAndShowsBluetoothOff() {
        Phone.saveBeds(new Bed("Bedroom", Phone.remote("RC-1;Stand-in remote;y;y;y;n;y;y;y;n;y;y;y;y;y"), MAC));

        // Opening home with a saved bed at MAC connects to it without any tap.
        HomeActivity activity = Phone.startHome();

        assertEquals(BluetoothProfile.STATE_CONNECTED, BluetoothLeService.mConnectionState);
        assertEquals(3, BluetoothLeService.firmwareVersion);
        View m1Up = activity.findViewById(R.id.m1_up_button);
        assertTrue(m1Up.isEnabled());
        // Drawables are compared by constant state because each lookup returns a new Drawable
        // object.
        assertEquals(activity.getResources().getDrawable(R.drawable.connected).getConstantState(),
                activity.findViewById(R.id.connecting_bar).getBackground().getConstantState());

        // A short press sends the move code once.
        touch(m1Up, MotionEvent.ACTION_DOWN);
        idle(100);
        touch(m1Up, MotionEvent.ACTION_UP);
        idle(2000);
        // A 100 ms press gives exactly one write, even after two more seconds.
        assertEquals(1, bed.commands().size());
        assertArrayEquals(KeyCodes.m1Out, bed.commands().get(0));

        // Held for a second, the code keeps coming until the button is released.
        bed.commands().clear();
        touch(m1Up, MotionEvent.ACTION_DOWN);
        idle(1000);
        touch(m1Up, MotionEvent.ACTION_UP);
        // Counted at release. It must not grow during the next two seconds, which shows that
        // sending stops on release.
        int held = bed.commands().size();
        idle(2000);
        assertEquals(held, bed.commands().size());
        // At least five writes during a one-second hold shows the code repeats while the button is
        // down.
        assertTrue(held >= 5);
        for (byte[] command : bed.commands()) {
            assertArrayEquals(KeyCodes.m1Out, command);
        }

        // Bluetooth is switched off.
        switchBluetooth(BluetoothAdapter.STATE_TURNING_OFF);
        switchBluetooth(BluetoothAdapter.STATE_OFF);
        idle(2000);
        // With Bluetooth off, the restart control appears and the m1 controls are hidden.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.bluetooth_restart).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.m1_layout).getVisibility());
    }
}
