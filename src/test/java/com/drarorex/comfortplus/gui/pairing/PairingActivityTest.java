/*
 * Drives PairingActivity under Robolectric through its screens: welcome, terms, remote picker,
 * remote id entry, Bluetooth instructions, device scan, bed naming, complete setup and remote
 * pairing. Each test builds a fresh activity with start(), either with no extra or with a "New
 * Bed" or "New Remote" extra. It then acts on the activity with click, tap or tapTile and checks
 * which fragment sits in R.id.fragment_activity through shown(). Saved results are read back
 * through SharedPreference.getInstance(). Tests that need an existing bed call saveBed() before
 * start(). Every helper ends with idle(0) so work the activity has posted runs before the next
 * assertion.
 */
package com.drarorex.comfortplus.gui.pairing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.drarorex.comfortplus.Phone.idle;
import static com.drarorex.comfortplus.Phone.touch;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.drarorex.comfortplus.Phone;
import com.drarorex.comfortplus.R;
import com.drarorex.comfortplus.gui.homemenu.HomeActivity;
import com.drarorex.comfortplus.gui.pairing.completesetup.CompleteSetupFragment;
import com.drarorex.comfortplus.gui.pairing.identifyremote.IdentifyRemoteFragment;
import com.drarorex.comfortplus.gui.pairing.namebed.NameBedFragment;
import com.drarorex.comfortplus.gui.pairing.pairyourremote.PairDeviceFragment;
import com.drarorex.comfortplus.gui.pairing.selectdevices.SelectDevicesFragment;
import com.drarorex.comfortplus.gui.pairing.selectremote.SelectRemoteFragment;
import com.drarorex.comfortplus.gui.pairing.term_of_use.TermOfUseStartFragment;
import com.drarorex.comfortplus.gui.pairing.turnonbluetooth.TurnOnBluetoothFragment;
import com.drarorex.comfortplus.model.Bed;
import com.drarorex.comfortplus.model.RemoteControl;
import com.drarorex.comfortplus.model.SharedPreference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

/**
 * The pairing flow in PairingActivity, from the welcome screen to a named bed or a new remote.
 */
@RunWith(RobolectricTestRunner.class)
public class PairingActivityTest {

    /**
     * MAC is the device toNameBed hands the activity, so every bed named in these tests is
     * expected to carry it. OLD_MAC belongs to the bed saveBed stores, which lets tests tell the
     * old current bed from the new one.
     */
    private static final String MAC = "C4:64:E3:10:20:30", OLD_MAC = "C4:64:E3:00:00:01";
    private Application app;
    /**
     * Reassigned by every start() call; the helpers always act on the latest activity, which
     * matters in the cancel test that starts two.
     */
    private PairingActivity activity;

    @Before
    public void setUp() {
        // The returned Application builds intents, resolves strings and is the context for reading
        // saved beds.
        app = Phone.setUp();
    }

    @Test
    public void welcomeStartOpensTheTermsAndBackIsIgnored() {
        // No extra gives the first-run flow, which opens on the welcome screen.
        start(null);
        assertTrue(shown() instanceof WelcomeFragment);
        // Back on the welcome screen neither finishes the activity nor leaves the fragment.
        activity.onBackPressed();
        idle(0);
        assertFalse(activity.isFinishing());
        assertTrue(shown() instanceof WelcomeFragment);

        click(R.id.start_button);
        assertTrue(shown() instanceof TermOfUseStartFragment);
    }

    @Test
    public void termsProceedOnlyOnceTheBoxIsTicked() {
        start(null);
        click(R.id.start_button);
        Button proceed = activity.findViewById(R.id.proceed_button);
        assertFalse(proceed.isEnabled());
        // tap drives the button through touch events rather than performClick, so it is the
        // button's disabled state that keeps the flow on the terms screen.
        tap(proceed);
        assertTrue(shown() instanceof TermOfUseStartFragment);

        // Ticking the box through its layout is what enables proceed.
        tap(activity.findViewById(R.id.checkbox_layout));
        tap(proceed);
        assertTrue(shown() instanceof SelectRemoteFragment);
    }

    @Test
    public void tappingARemoteHoldsItAndShowsTheBluetoothInstructions() {
        start("New Bed");
        ViewPager pager = activity.findViewById(R.id.view_pager);
        // The picker has three tiles: remote_1 at position 0, remote_2 at 1 and add_remote at 2,
        // as the tapTile calls across these tests show.
        assertEquals(3, pager.getAdapter().getCount());
        tapTile(1, R.drawable.remote_2);

        RemoteControl remote = activity.getRemoteControl();
        // The remote_2 tile resolves to RC-200, which supports Flat but not Lumbar.
        assertEquals("RC-200", remote.getId());
        assertTrue(remote.getFunctions().get("Flat"));
        assertFalse(remote.getFunctions().get("Lumbar"));
        assertTrue(shown() instanceof TurnOnBluetoothFragment);
        assertEquals("Turn on Bluetooth", activity.getSupportActionBar().getTitle());
    }

    @Test
    public void identifyingTheRemoteByItsIdHoldsItAndShowsTheInstructions() {
        start("New Bed");
        // The add_remote tile leads to entering a remote id by hand instead of picking a picture.
        tapTile(2, R.drawable.add_remote);
        assertTrue(shown() instanceof IdentifyRemoteFragment);

        ((EditText) activity.findViewById(R.id.inputEditText)).setText("RC-100");
        click(R.id.proceed_button2);
        assertEquals("RC-100", activity.getRemoteControl().getId());
        assertTrue(shown() instanceof TurnOnBluetoothFragment);
    }

    @Test
    public void anEmptyOrUnknownRemoteIdShowsASnackbarAndUpReturnsToThePicker() {
        start("New Bed");
        tapTile(2, R.drawable.add_remote);
        // The empty id and the unknown "RC-300" both get the same error and hold nothing.
        for (String id : new String[]{"", "RC-300"}) {
            ((EditText) activity.findViewById(R.id.inputEditText)).setText(id);
            click(R.id.proceed_button2);
            TextView snackbar = activity.findViewById(android.support.design.R.id.snackbar_text);
            assertEquals(app.getString(R.string.remote_identifier_error), snackbar.getText().toString());
            // Waiting five seconds lets the snackbar time out and leave the view tree. Without
            // this wait, the next round could read the previous snackbar instead of a new one.
            idle(5000);
            assertNull(activity.findViewById(android.support.design.R.id.snackbar_text));
        }
        assertNull(activity.getRemoteControl());
        assertTrue(shown() instanceof IdentifyRemoteFragment);
        // Up from the id screen goes back to the picker.
        activity.onSupportNavigateUp();
        idle(0);
        assertTrue(shown() instanceof SelectRemoteFragment);
    }

    @Test
    public void bedInstructionsProceedOnlyOnTheLastPageToTheDeviceScan() {
        start("New Bed");
        tapTile(0, R.drawable.remote_1);
        ViewPager pages = activity.findViewById(R.id.ViewPager_instructions);
        // A bed remote gets four instruction pages, indexed 0 to 3, and proceed only works on the
        // last one.
        assertEquals(4, pages.getAdapter().getCount());
        Button proceed = activity.findViewById(R.id.proceed_button);
        assertFalse(proceed.isEnabled());
        tap(proceed);
        assertTrue(shown() instanceof TurnOnBluetoothFragment);

        // Page 3 is the last of the four, so proceed now opens the scan.
        pages.setCurrentItem(3);
        tap(proceed);
        assertTrue(shown() instanceof SelectDevicesFragment);
    }

    @Test
    public void aPhoneWithoutBluetoothIsToldSoOnTheDeviceScan() {
        // Robolectric now reports a phone with no Bluetooth, so the scan screen must explain
        // instead of scanning.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        start("New Bed");
        tapTile(0, R.drawable.remote_1);
        ((ViewPager) activity.findViewById(R.id.ViewPager_instructions)).setCurrentItem(3);
        tap(activity.findViewById(R.id.proceed_button));
        assertTrue(shown() instanceof SelectDevicesFragment);

        // Only the latest dialog is checked, which is the one the scan screen opened on arrival.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Your phone does not support Bluetooth", Phone.text(dialog.getWindow().getDecorView(), android.R.id.message));
        // The turn-on button stays visible even though Bluetooth cannot be turned on.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.turn_on_button).getVisibility());
    }

    @Test
    public void namingTheFirstBedSavesItAsCurrentAndCompleteSetupGoesHome() {
        start(null);
        click(R.id.start_button);
        // click uses performClick, so these steps go through without checking enabled states; the
        // terms gating is covered by its own test.
        click(R.id.checkbox_layout);
        click(R.id.proceed_button);
        // toNameBed picks remote_1, so the saved bed is expected to carry RC-100.
        toNameBed();
        nameBed("Bedroom 1");

        List<Bed> beds = SharedPreference.getInstance().loadBeds(app);
        // The first bed is the only saved bed and also becomes the current one.
        assertEquals(1, beds.size());
        assertEquals("Bedroom 1", beds.get(0).getName());
        assertEquals(MAC, beds.get(0).getBluetoothMacAddress());
        assertEquals("RC-100", beds.get(0).getRemoteControl().getId());
        assertEquals("Bedroom 1", SharedPreference.getInstance().getCurrentBed(app).getName());
        assertTrue(shown() instanceof CompleteSetupFragment);

        // Proceed on the complete setup screen starts HomeActivity and finishes the pairing
        // activity.
        click(R.id.proceed_button);
        assertEquals(HomeActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aNewBedGoesFirstAndBecomesCurrent() {
        // Seeds "Bedroom 1" at OLD_MAC as the existing current bed.
        saveBed();
        start("New Bed");
        toNameBed();
        nameBed("Guest room");

        List<Bed> beds = SharedPreference.getInstance().loadBeds(app);
        assertEquals(2, beds.size());
        // The new bed is stored at index 0 and pushes the earlier one to index 1.
        assertEquals("Guest room", beds.get(0).getName());
        assertEquals("Bedroom 1", beds.get(1).getName());
        // The current bed is checked by MAC, which differs from OLD_MAC only if the switch took
        // place.
        assertEquals(MAC, SharedPreference.getInstance().getCurrentBed(app).getBluetoothMacAddress());
        assertTrue(shown() instanceof CompleteSetupFragment);
    }

    @Test
    public void emptyInvalidOrTakenNamesShowAnErrorAndSaveNothing() {
        saveBed();
        start("New Bed");
        toNameBed();
        // Each row pairs a name with the error it must show. "123" has only digits, "Bed!" has
        // punctuation and the 26-letter name is also rejected as invalid. "bedroom 1" differs from
        // the saved "Bedroom 1" only in case, so the taken-name check has to ignore case.
        String[][] cases = {{"", app.getString(R.string.input_text_empty)},
                {"123", app.getString(R.string.input_text_invalid)},
                {"Bed!", app.getString(R.string.input_text_invalid)},
                {"Abcdefghijklmnopqrstuvwxyz", app.getString(R.string.input_text_invalid)},
                {"bedroom 1", app.getString(R.string.input_text_taken)}};
        for (String[] c : cases) {
            nameBed(c[0]);
            // The failing name is the assertion message, so a failure says which case broke.
            assertEquals(c[0], c[1], ((TextView) activity.findViewById(R.id.error_text)).getText().toString());
            assertTrue(shown() instanceof NameBedFragment);
        }
        // After all five rejections there is still one bed, and the current bed is still the one
        // at OLD_MAC.
        assertEquals(1, SharedPreference.getInstance().loadBeds(app).size());
        assertEquals(OLD_MAC, SharedPreference.getInstance().getCurrentBed(app).getBluetoothMacAddress());
    }

    @Test
    public void aNewRemoteIsSavedOnTheCurrentBedAfterItsThreeInstructionPages() {
        saveBed();
        // "New Remote" adds a remote to the current bed instead of creating a bed.
        start("New Remote");
        tapTile(1, R.drawable.remote_2);
        assertEquals("Setup your remote", activity.getSupportActionBar().getTitle());
        ViewPager pages = activity.findViewById(R.id.ViewPager_instructions);
        // The remote flow has three instruction pages, so index 2 is the last, against four pages
        // in the bed flow.
        assertEquals(3, pages.getAdapter().getCount());
        pages.setCurrentItem(2);
        click(R.id.proceed_button);
        assertTrue(shown() instanceof PairDeviceFragment);

        // Proceeding from the pair screen replaces the current bed's RC-100 with RC-200 in place.
        // It adds no bed and goes home.
        click(R.id.proceed_button3);
        assertEquals("RC-200", SharedPreference.getInstance().getCurrentBed(app).getRemoteControl().getId());
        List<Bed> beds = SharedPreference.getInstance().loadBeds(app);
        assertEquals(1, beds.size());
        assertEquals("RC-200", beds.get(0).getRemoteControl().getId());
        assertEquals(HomeActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void cancelGoesHomeKeepingTheBedAndIsHiddenForTheFirstBed() {
        start(null);
        click(R.id.start_button);
        // In the first-run flow the cancel item is not in the view tree, so findViewById gives
        // null.
        assertNull(activity.findViewById(R.id.action_cart));

        saveBed();
        start("New Remote");
        tapTile(1, R.drawable.remote_2);
        // Cancel after picking RC-200 leaves home with the bed still holding RC-100.
        click(R.id.action_cart);
        assertEquals(HomeActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
        assertEquals("RC-100", SharedPreference.getInstance().getCurrentBed(app).getRemoteControl().getId());
    }

    private void saveBed() {
        // The name "Bedroom 1" is the one the taken-name case collides with.
        Phone.saveBeds(new Bed("Bedroom 1", Phone.remote(Phone.RC_100), OLD_MAC));
    }

    /**
     * The extra is put with the same string as key and value. A null extra adds nothing, which
     * gives the first-run flow.
     */
    private void start(String extra) {
        Intent intent = new Intent(app, PairingActivity.class);
        if (extra != null) {
            intent.putExtra(extra, extra);
        }
        // setup() runs the activity through create, start and resume, and idle(0) then runs
        // anything it posted.
        activity = Robolectric.buildActivity(PairingActivity.class, intent).setup().get();
        idle(0);
    }

    /**
     * The pager's children are not ordered by adapter position. This helper therefore scrolls to
     * the position and then finds the child whose image was created from the given drawable. It
     * throws an AssertionError if no visible tile matches, and the position is used only for
     * scrolling and the message.
     */
    private void tapTile(int position, int drawable) {
        ViewPager pager = activity.findViewById(R.id.view_pager);
        pager.setCurrentItem(position);
        idle(0);
        for (int i = 0; i < pager.getChildCount(); i++) {
            ImageView tile = (ImageView) pager.getChildAt(i);
            if (shadowOf(tile.getDrawable()).getCreatedFromResId() == drawable) {
                tile.performClick();
                idle(0);
                return;
            }
        }
        throw new AssertionError("no tile " + position);
    }

    /**
     * Skips the real scan. It picks remote_1 (RC-100), hands the activity the device at MAC and
     * swaps in the naming screen with commitNow, so the fragment is in place when this returns.
     */
    private void toNameBed() {
        tapTile(0, R.drawable.remote_1);
        activity.setBluetoothDevice(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(MAC));
        activity.getSupportFragmentManager().beginTransaction()
                .replace(R.id.fragment_activity, new NameBedFragment()).commitNow();
    }

    private void nameBed(String name) {
        ((EditText) activity.findViewById(R.id.inputEditText)).setText(name);
        // Typing happens before the click, so each call validates exactly the given name.
        click(R.id.proceed_button_name_bed);
    }

    private Fragment shown() {
        // Whatever fragment currently fills the activity's container, or null if none does.
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_activity);
    }

    /**
     * A down then up touch, so the view decides for itself whether this is a click, unlike
     * click(), which calls the listener directly.
     */
    private static void tap(View view) {
        touch(view, MotionEvent.ACTION_DOWN);
        touch(view, MotionEvent.ACTION_UP);
        idle(0);
    }

    private void click(int id) {
        // performClick calls the listener whether or not the view is enabled.
        activity.findViewById(id).performClick();
        idle(0);
    }
}
