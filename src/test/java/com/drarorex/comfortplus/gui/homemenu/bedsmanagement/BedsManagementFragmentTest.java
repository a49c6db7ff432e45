/*
 * Exercises the bed list that HomeActivity's menu button opens. Two beds are saved, Bedroom and
 * Guest bed, and their addresses match two beds put in range with firmware "1" and "3". setUp
 * leaves the list on screen and keeps its RecyclerView in list. Any test that navigates away must
 * look list up again before calling row or name, or it would read a view that is no longer shown.
 * Other tests go through a bed's details to rename, delete or update firmware. They also watch DFU
 * broadcasts in both directions through LocalBroadcastManager and toggle Bluetooth.
 */
package com.drarorex.comfortplus.gui.homemenu.bedsmanagement;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static com.drarorex.comfortplus.Phone.idle;
import static com.drarorex.comfortplus.Phone.shown;
import static com.drarorex.comfortplus.Phone.switchBluetooth;
import static com.drarorex.comfortplus.Phone.text;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.drarorex.comfortplus.Phone;
import com.drarorex.comfortplus.R;
import com.drarorex.comfortplus.gui.homemenu.HomeActivity;
import com.drarorex.comfortplus.gui.homemenu.bed_details.BedDetailsFragment;
import com.drarorex.comfortplus.gui.homemenu.firmwareupdate.FirmwareUpdateFragment;
import com.drarorex.comfortplus.gui.pairing.PairingActivity;
import com.drarorex.comfortplus.gui.pairing.selectremote.SelectRemoteFragment;
import com.drarorex.comfortplus.model.Bed;
import com.drarorex.comfortplus.model.RemoteControl;
import com.drarorex.comfortplus.model.SharedPreference;
import com.drarorex.comfortplus.service.BluetoothLeService;
import com.drarorex.comfortplus.service.DfuService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The bed list opened from the remote tab, with two saved beds and their stand-ins in range.
 */
@RunWith(RobolectricTestRunner.class)
public class BedsManagementFragmentTest {

    /**
     * Bedroom is saved first and is the bed marked current at the start. GUEST is the bed the
     * tests switch to or delete.
     */
    private static final String BEDROOM = "C4:64:E3:00:00:01", GUEST = "C4:64:E3:00:00:02";
    private Application app;
    private HomeActivity activity;
    private RecyclerView list;

    @Before
    public void setUp() {
        // The returned Application is kept for reading saved beds and the services that were
        // started.
        app = Phone.setUp();
        Phone.bedInRange("Bed 1", BEDROOM, "RC-100", "1");
        Phone.bedInRange("Bed 2", GUEST, "RC-100", "3");
        RemoteControl remote = Phone.remote(Phone.RC_100);
        Phone.saveBeds(new Bed("Bedroom", remote, BEDROOM), new Bed("Guest bed", remote, GUEST));

        activity = Phone.startHome();
        // The menu button pushes the bed list over the tabs. idle(0) lets that change land before
        // the RecyclerView is looked up.
        activity.findViewById(R.id.menu_button).performClick();
        idle(0);
        list = activity.findViewById(R.id.recyclerView);
    }

    @Test
    public void listsTheSavedBedsWithTheCurrentOneMarked() {
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals("Bedroom", name(0));
        assertEquals("Guest bed", name(1));
        // Only the current bed shows the icon. The other row expects INVISIBLE rather than GONE,
        // which keeps the icon's space in the row.
        assertEquals(View.VISIBLE, row(0).findViewById(R.id.current_icon).getVisibility());
        assertEquals(View.INVISIBLE, row(1).findViewById(R.id.current_icon).getVisibility());
    }

    @Test
    public void tappingAnotherBedMakesItCurrentAndConnectsToIt() {
        row(1).performClick();
        // A full second of simulated time gives the connection to Guest bed room to reach
        // STATE_CONNECTED before the static BluetoothLeService fields are read.
        idle(1000);

        assertEquals("Guest bed", SharedPreference.getInstance().getCurrentBed(app).getName());
        // mBluetoothGatt and mConnectionState are static fields. They reflect the connection the
        // app holds rather than anything owned by this screen.
        assertEquals(GUEST, BluetoothLeService.mBluetoothGatt.getDevice().getAddress());
        assertEquals(BluetoothProfile.STATE_CONNECTED, BluetoothLeService.mConnectionState);
        // Choosing a bed closes the list: the frame hides and the header shows the new bed's name.
        assertEquals(View.GONE, activity.findViewById(R.id.frame_layout).getVisibility());
        assertEquals("Guest bed", ((TextView) activity.findViewById(R.id.bed_name)).getText().toString());
    }

    @Test
    public void renamingABedFromItsDetailsRenamesItInTheList() {
        row(1).findViewById(R.id.details_button).performClick();
        idle(0);
        assertTrue(shown(activity) instanceof BedDetailsFragment);
        RecyclerView menu = activity.findViewById(R.id.recyclerView);
        // Position 1 of the details menu is the name row, which opens the text input used for the
        // new name.
        menu.findViewHolderForAdapterPosition(1).itemView.performClick();
        idle(0);
        ((EditText) activity.findViewById(R.id.inputEditText)).setText("Spare room");
        activity.findViewById(R.id.save_button).performClick();
        idle(0);
        // Back from the details screen returns to a rebuilt bed list, so list is fetched again
        // before name reads it.
        activity.onBackPressed();
        idle(0);

        list = activity.findViewById(R.id.recyclerView);
        assertEquals("Spare room", name(1));
    }

    @Test
    public void deleteRemovesAnotherBedAndIsDisabledForTheCurrentOne() {
        // Row 0 is the current bed, and its delete button must be disabled.
        row(0).findViewById(R.id.details_button).performClick();
        idle(0);
        assertFalse(activity.findViewById(R.id.delete_button).isEnabled());
        activity.onBackPressed();
        idle(0);

        list = activity.findViewById(R.id.recyclerView);
        row(1).findViewById(R.id.details_button).performClick();
        idle(0);
        activity.findViewById(R.id.delete_button).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(0);

        list = activity.findViewById(R.id.recyclerView);
        assertEquals(1, list.getAdapter().getItemCount());
        // Both the adapter and the stored beds drop to one, so the deletion is persisted and not
        // only hidden.
        assertEquals(1, SharedPreference.getInstance().loadBeds(app).size());
    }

    @Test
    public void addBedOpensPairingAtRemoteSelection() {
        activity.findViewById(R.id.add_button).performClick();
        // Add starts PairingActivity instead of pushing a fragment. The intent is therefore read
        // from the shadow, and the activity is built from it.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(PairingActivity.class.getName(), intent.getComponent().getClassName());

        PairingActivity pairing = Robolectric.buildActivity(PairingActivity.class, intent).setup().get();
        // The intent must make pairing open directly at remote selection as its first fragment.
        assertTrue(pairing.getSupportFragmentManager().findFragmentById(R.id.fragment_activity) instanceof SelectRemoteFragment);
    }

    @Test
    public void firmwareRowOpensTheUpdateWhichStartsDfuForAnOldFirmware() {
        row(0).findViewById(R.id.details_button).performClick();
        idle(0);
        RecyclerView menu = activity.findViewById(R.id.recyclerView);
        // Position 2 of the details menu is the firmware row. Bedroom's bed was put in range with
        // firmware "1", which is shown as V.1.
        View firmwareRow = menu.findViewHolderForAdapterPosition(2).itemView;
        assertEquals("V.1", text(firmwareRow, R.id.firmware_version));
        firmwareRow.performClick();
        idle(500);

        assertTrue(shown(activity) instanceof FirmwareUpdateFragment);
        assertEquals("V.1", ((TextView) activity.findViewById(R.id.current_firmware_version)).getText().toString());
        activity.findViewById(R.id.update_button).performClick();
        idle(0);
        // The update is expected to start DfuService. get() fails the test if no started service
        // has that class.
        Intent dfu = shadowOf(app).getAllStartedServices().stream()
                .filter(intent -> intent.getComponent().getClassName().equals(DfuService.class.getName())).findFirst().get();
        // The DFU intent must carry the current bed's address and the firmware bundled as a raw
        // resource, addressed by an android.resource Uri.
        assertEquals(BEDROOM, dfu.getStringExtra("no.nordicsemi.android.dfu.extra.EXTRA_DEVICE_ADDRESS"));
        assertEquals(Uri.parse("android.resource://" + app.getPackageName() + "/" + R.raw.firmware),
                dfu.getParcelableExtra("no.nordicsemi.android.dfu.extra.EXTRA_FILE_URI"));

        // Leaving the screen during the update aborts it through the DFU service's action broadcast.
        int[] action = dfuActions();
        activity.onBackPressed();
        idle(0);
        // action[0] stays 0 unless an action broadcast arrives, so reading 2 shows that leaving
        // the screen sent one.
        assertEquals(2, action[0]);
        // The service then reports the abort, which the screen that is gone no longer hears.
        fromDfuService("no.nordicsemi.android.dfu.broadcast.BROADCAST_PROGRESS", -7);
    }

    @Test
    public void anUpdateErrorEndsTheUpdateSoLeavingTheScreenAbortsNothing() {
        row(0).findViewById(R.id.details_button).performClick();
        idle(0);
        ((RecyclerView) activity.findViewById(R.id.recyclerView)).findViewHolderForAdapterPosition(2).itemView.performClick();
        idle(500);
        activity.findViewById(R.id.update_button).performClick();
        idle(0);
        // While an update runs the button is disabled; the error broadcast below must enable it
        // again.
        assertFalse(activity.findViewById(R.id.update_button).isEnabled());

        // An error broadcast for Bedroom's address, with 4096 as its data value.
        fromDfuService("no.nordicsemi.android.dfu.broadcast.BROADCAST_ERROR", 4096);
        assertTrue(activity.findViewById(R.id.update_button).isEnabled());
        int[] action = dfuActions();
        activity.onBackPressed();
        idle(0);
        // No action broadcast reaches the receiver, so action[0] keeps its initial 0. After the
        // error there is no update left to abort.
        assertEquals(0, action[0]);
    }

    @Test
    public void bluetoothOffHidesTheListUntilItIsBackOn() {
        // The fragment's view is held before the switch, so the same view is checked on both sides
        // of it.
        View screen = shown(activity).getView();
        // STATE_TURNING_OFF alone, before OFF is ever reached, must already hide the list.
        switchBluetooth(BluetoothAdapter.STATE_TURNING_OFF);
        assertEquals(View.GONE, screen.findViewById(R.id.recyclerView).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.bluetooth_restart).getVisibility());

        switchBluetooth(BluetoothAdapter.STATE_ON);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.recyclerView).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.bluetooth_restart).getVisibility());
    }

    /**
     * Records the action of each broadcast that the app sends the DFU service.
     */
    private int[] dfuActions() {
        // The one-element array lets the anonymous receiver write a value the caller can read. The
        // receiver is not unregistered, so it hears every later action broadcast in the same test.
        int[] action = {0};
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                action[0] = intent.getIntExtra("no.nordicsemi.android.dfu.extra.EXTRA_ACTION", 0);
            }
        }, new IntentFilter("no.nordicsemi.android.dfu.broadcast.BROADCAST_ACTION"));
        return action;
    }

    /**
     * Sends the progress or error broadcast that the DFU service sends for the bed.
     */
    private void fromDfuService(String broadcast, int data) {
        // LocalBroadcastManager.sendBroadcast queues delivery on the main looper, so the idle(0)
        // below is what lets the screen's receivers run before the caller asserts.
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(broadcast)
                .putExtra("no.nordicsemi.android.dfu.extra.EXTRA_DEVICE_ADDRESS", BEDROOM)
                .putExtra("no.nordicsemi.android.dfu.extra.EXTRA_DATA", data));
        idle(0);
    }

    /**
     * Reads through the cached list, which must be the list currently shown.
     * findViewHolderForAdapterPosition returns null for a row that is not laid out, and this line
     * then throws a NullPointerException.
     */
    private View row(int position) {
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private String name(int position) {
        // Reads the bed_name text of the row at that position in the cached list.
        return text(row(position), R.id.bed_name);
    }
}
