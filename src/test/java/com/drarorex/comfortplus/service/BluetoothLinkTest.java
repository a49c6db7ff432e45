package com.drarorex.comfortplus.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static com.drarorex.comfortplus.Phone.idle;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.hardware.camera2.CameraCharacteristics;
import android.location.LocationManager;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.drarorex.comfortplus.Phone;
import com.drarorex.comfortplus.R;
import com.drarorex.comfortplus.gui.homemenu.HomeActivity;
import com.drarorex.comfortplus.gui.pairing.PairingActivity;
import com.drarorex.comfortplus.gui.pairing.namebed.NameBedFragment;
import com.drarorex.comfortplus.gui.pairing.turnonbluetooth.TurnOnBluetoothFragment;
import com.drarorex.comfortplus.model.Bed;
import com.drarorex.comfortplus.model.KeyCodes;
import com.drarorex.comfortplus.model.RemoteControl;
import com.drarorex.comfortplus.model.SharedPreference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;

import standin.StandInBed;

/**
 * The BLE link from the app's screens through BluetoothConnector and BluetoothLeService to a
 * stand-in bed.
 */
@RunWith(RobolectricTestRunner.class)
public class BluetoothLinkTest {

    private static final String MAC = "C4:64:E3:10:20:30";
    private Application app;
    private StandInBed bed;

    @Before
    public void setUp() {
        app = Phone.setUp();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        bed = new StandInBed("Comfort Bed", MAC, "CP-100", "3");
        bed.advertise();
        bed.answer();
    }

    @Test
    public void pairingScanFindsTheBedAndATapConnectsAndReadsItsFirmware() {
        PairingActivity activity = Robolectric.buildActivity(PairingActivity.class).setup().get();
        activity.getSupportFragmentManager().beginTransaction()
                .replace(R.id.fragment_activity, new TurnOnBluetoothFragment()).commitNow();
        ViewPager instructions = activity.findViewById(R.id.ViewPager_instructions);
        instructions.setCurrentItem(instructions.getAdapter().getCount() - 1);
        activity.findViewById(R.id.proceed_button).performClick();
        idle(500);

        RecyclerView list = activity.findViewById(R.id.recyclerView);
        assertEquals(1, list.getAdapter().getItemCount());
        View row = list.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("Comfort Bed", ((TextView) row.findViewById(R.id.item_name)).getText().toString());

        row.findViewById(R.id.parent_layout).performClick();
        idle(1500);

        assertEquals(BluetoothProfile.STATE_CONNECTED, BluetoothLeService.mConnectionState);
        assertEquals(3, BluetoothLeService.firmwareVersion);
        assertEquals(MAC, activity.getBluetoothDevice().getAddress());
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.fragment_activity) instanceof NameBedFragment);
        assertTrue(bed.commands().isEmpty());
    }

    @Test
    public void remoteTabConnectsMovesTheBedWhileHeldAndShowsBluetoothOff() {
        RemoteControl remote = new RemoteControl(0);
        remote.setRemoteControl(
                "RC-1;Stand-in remote;y;y;y;n;y;y;y;n;y;y;y;y;y".split(";"),
                "id;description;M1;M2;Bed Movement;Lumbar;Flat;UBB;MassageControlMode Available;Tilt;ZG;Quiet Sleep;TV;Memory 1;Memory 2".split(";"));
        SharedPreference.getInstance().saveBeds(app, new ArrayList<>(Collections.singletonList(new Bed("Bedroom", remote, MAC))));

        HomeActivity activity = Robolectric.buildActivity(HomeActivity.class).setup().get();
        idle(1000);

        assertEquals(BluetoothProfile.STATE_CONNECTED, BluetoothLeService.mConnectionState);
        assertEquals(3, BluetoothLeService.firmwareVersion);
        View m1Up = activity.findViewById(R.id.m1_up_button);
        assertTrue(m1Up.isEnabled());
        assertEquals(activity.getResources().getDrawable(R.drawable.connected).getConstantState(),
                activity.findViewById(R.id.connecting_bar).getBackground().getConstantState());

        // A short press sends the move code once.
        touch(m1Up, MotionEvent.ACTION_DOWN);
        idle(100);
        touch(m1Up, MotionEvent.ACTION_UP);
        idle(2000);
        assertEquals(1, bed.commands().size());
        assertArrayEquals(KeyCodes.m1Out, bed.commands().get(0));

        // Held for a second, the code keeps coming until the button is released.
        bed.commands().clear();
        touch(m1Up, MotionEvent.ACTION_DOWN);
        idle(1000);
        touch(m1Up, MotionEvent.ACTION_UP);
        int held = bed.commands().size();
        idle(2000);
        assertEquals(held, bed.commands().size());
        assertTrue(held >= 5);
        for (byte[] command : bed.commands()) {
            assertArrayEquals(KeyCodes.m1Out, command);
        }

        // Bluetooth is switched off.
        switchBluetooth(BluetoothAdapter.STATE_TURNING_OFF);
        switchBluetooth(BluetoothAdapter.STATE_OFF);
        idle(2000);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.bluetooth_restart).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.m1_layout).getVisibility());
    }

    private void switchBluetooth(int state) {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setState(state);
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, state));
        idle(0);
    }

    private static void touch(View view, int action) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, view.getWidth() / 2f, view.getHeight() / 2f, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }
}
