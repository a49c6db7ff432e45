/*
 * Drives the favorites page of HomeActivity under Robolectric against a saved bed that shares its
 * MAC with a bed in range, and reads the byte commands that bed records when preset or memory
 * tiles are clicked or a memory is renamed. setUp saves one bed, starts Home, moves the ViewPager
 * to index 2 and runs queued work, so every test starts on a laid-out favorites page with the
 * default memory names. The helpers fetch the page's view again on each call. openEditor must run
 * before screen() or input(), because both read whatever Phone.shown returns.
 */
package com.drarorex.comfortplus.gui.homemenu.favorites;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static com.drarorex.comfortplus.Phone.idle;
import static com.drarorex.comfortplus.Phone.page;
import static com.drarorex.comfortplus.Phone.text;

import android.app.Application;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;

import com.drarorex.comfortplus.Phone;
import com.drarorex.comfortplus.R;
import com.drarorex.comfortplus.gui.homemenu.HomeActivity;
import com.drarorex.comfortplus.gui.homemenu.favorites.editposition.EditPositionFragment;
import com.drarorex.comfortplus.model.Bed;
import com.drarorex.comfortplus.model.KeyCodes;
import com.drarorex.comfortplus.model.SharedPreference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

import standin.StandInBed;

/**
 * The favorites tab of Home, connected to a saved bed's stand-in: presets, memory recall and
 * renaming and storing a memory position.
 */
@RunWith(RobolectricTestRunner.class)
public class FavoritesFragmentTest {

    private static final String MAC = "C4:64:E3:00:00:01";
    private Application app;
    private StandInBed bed;
    private HomeActivity activity;

    @Before
    public void setUp() {
        app = Phone.setUp();
        // isStored is a static field, so it is set here before Home starts; the rejection test
        // checks that it is still true after three failed saves.
        FavoritesFragment.isStored = true;
        // The bed in range and the saved Bed below use the same MAC, and the tests act on the
        // saved bed and then read commands from this one.
        bed = Phone.bedInRange("Bed 1", MAC, "RC-100", "3");
        Phone.saveBeds(new Bed("Bedroom", Phone.remote(Phone.RC_100), MAC));
        activity = Phone.startHome();
        ((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(2);
        // idle(0) runs work that is already queued, so the list items are laid out before tile()
        // asks for view holders.
        idle(0);
    }

    @Test
    public void zeroGravityTileSendsZeroGravity() {
        View tile = tile(R.id.recyclerview_presets, 0);
        // Checking the label first ties the command check to the Zero Gravity tile rather than to
        // whatever tile sits at position 0.
        assertEquals("Zero Gravity", text(tile, R.id.position_name));
        tile.performClick();
        idle(500);

        // get(0) means nothing else may be sent before the preset after idle(500).
        assertArrayEquals(KeyCodes.zeroGravity, bed.commands().get(0));
    }

    @Test
    public void memoryOneTileRecallsMemoryOneUnderTheDefaultNames() {
        // Before any rename the saved bed holds the two default names, and slot 0 of the
        // customizable list recalls memory 1.
        assertEquals(Arrays.asList("Memory 1", "Memory 2"), SharedPreference.getInstance().getCurrentBed(app).getFavoritePositions());
        tile(R.id.recyclerview_customizable, 0).performClick();
        idle(500);

        assertArrayEquals(KeyCodes.memory1, bed.commands().get(0));
    }

    @Test
    public void renamingMemoryTwoSavesTheNameAndStoresThePositionInTheBed() {
        openEditor(1);
        assertEquals("Memory 2", input().getText().toString());
        // The input has leading, trailing and doubled inner spaces, and the expected saved name
        // "Reading at home" shows they are trimmed and collapsed before saving.
        input().setText("  Reading   at home ");
        screen().findViewById(R.id.save_button).performClick();
        idle(0);
        assertEquals(Arrays.asList("Memory 1", "Reading at home"), SharedPreference.getInstance().getCurrentBed(app).getFavoritePositions());
        // A visible pager shows that the editor closed after the valid save.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pager).getVisibility());

        // After the longer idle, the first recorded command is storeMemoryPosition and the last is
        // memory2, so the position is stored before the renamed slot is recalled; commands in
        // between are not checked.
        idle(6000);
        List<byte[]> commands = bed.commands();
        assertArrayEquals(KeyCodes.storeMemoryPosition, commands.get(0));
        assertArrayEquals(KeyCodes.memory2, commands.get(commands.size() - 1));
        assertEquals("Reading at home", text(tile(R.id.recyclerview_customizable, 1), R.id.position_name));
    }

    @Test
    public void anEmptyTooLongOrTakenNameIsRejected() {
        openEditor(1);
        // Each pair is a name and the error it must produce: spaces only, sixteen letters, and a
        // name that differs from Memory 1 only in case, which shows the taken-name check ignores
        // case.
        for (String[] attempt : new String[][]{{"   ", "Please enter a name"},
                {"abcdefghijklmnop", "The name is too long or has characters other than letters, digits and spaces"},
                {"memory 1", "This name is already in use"}}) {
            input().setText(attempt[0]);
            screen().findViewById(R.id.save_button).performClick();
            idle(0);
            // attempt[0] is the failure message, so a failed assertion names the input that was
            // tried.
            assertEquals(attempt[0], attempt[1], text(screen(), R.id.error_text));
        }
        // After three rejections the editor is still shown, the stored names are unchanged and
        // isStored is still true.
        assertTrue(Phone.shown(activity) instanceof EditPositionFragment);
        assertEquals(Arrays.asList("Memory 1", "Memory 2"), SharedPreference.getInstance().getCurrentBed(app).getFavoritePositions());
        assertTrue(FavoritesFragment.isStored);
    }

    @Test
    public void withOnlyMemoryTwoItsTileNamesRenamesAndStoresMemoryTwo() {
        // Saving a bed with this remote string overrides setUp's bed, and Home is started again so
        // it reads the new one.
        Phone.saveBeds(new Bed("Bedroom", Phone.remote("RC-300;Remote;y;y;y;y;y;y;y;y;y;y;y;n;y"), MAC));
        activity = Phone.startHome();
        ((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(2);
        idle(0);
        // With this remote the first customizable tile is Memory 2, so slot 0 here maps to memory
        // 2, not memory 1.
        assertEquals("Memory 2", text(tile(R.id.recyclerview_customizable, 0), R.id.position_name));

        openEditor(0);
        assertEquals("Memory 2", input().getText().toString());
        input().setText("Reading");
        screen().findViewById(R.id.save_button).performClick();
        idle(6000);
        // The new name replaces the second stored name even though its tile sits at position 0,
        // and the last command recalls memory 2.
        assertEquals(Arrays.asList("Memory 1", "Reading"), SharedPreference.getInstance().getCurrentBed(app).getFavoritePositions());
        List<byte[]> commands = bed.commands();
        assertArrayEquals(KeyCodes.memory2, commands.get(commands.size() - 1));
        assertEquals("Reading", text(tile(R.id.recyclerview_customizable, 0), R.id.position_name));
    }

    /**
     * Clicks the page's edit control and then the slot's tile, which opens EditPositionFragment;
     * idle(0) lets that fragment appear before screen() reads it.
     */
    private void openEditor(int slot) {
        favorites().findViewById(R.id.edit).performClick();
        tile(R.id.recyclerview_customizable, slot).performClick();
        idle(0);
    }

    private View favorites() {
        return page(activity, FavoritesFragment.class).getView();
    }

    /**
     * findViewHolderForAdapterPosition gives null for an item that is not laid out, so the page
     * must have settled before this is called.
     */
    private View tile(int list, int position) {
        return ((RecyclerView) favorites().findViewById(list)).findViewHolderForAdapterPosition(position).itemView;
    }

    /**
     * The cast holds only while EditPositionFragment is the fragment Phone.shown returns.
     */
    private View screen() {
        return ((EditPositionFragment) Phone.shown(activity)).getView();
    }

    private EditText input() {
        return screen().findViewById(R.id.inputEditText);
    }
}
