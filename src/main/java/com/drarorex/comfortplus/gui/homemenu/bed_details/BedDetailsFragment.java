/*
 * Shows one saved bed: its name in the toolbar, a delete button, and three action rows (remote
 * setup, rename, firmware update) whose state depends on the Bluetooth connection and on whether
 * this bed is the active one. onCreateView reads the bed from the arguments and compares it by
 * name with the active bed from SharedPreference. It then builds the layout, toolbar and list in
 * that order, because the list and delete button read isActiveBed and the view model. Row taps
 * come back through the adapter's listener and either replace the fragment through HomeActivity or
 * start PairingActivity. Deleting asks for confirmation, rewrites the saved bed list and goes
 * back.
 */
package com.drarorex.comfortplus.gui.homemenu.bed_details;

import android.app.AlertDialog;
import android.arch.lifecycle.ViewModelProviders;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.drarorex.comfortplus.R;
import com.drarorex.comfortplus.gui.homemenu.HomeActivity;
import com.drarorex.comfortplus.gui.homemenu.bed_rename.BedRenameFragment;
import com.drarorex.comfortplus.gui.homemenu.firmwareupdate.FirmwareUpdateFragment;
import com.drarorex.comfortplus.gui.pairing.PairingActivity;
import com.drarorex.comfortplus.model.Bed;
import com.drarorex.comfortplus.model.SharedPreference;
import com.drarorex.comfortplus.service.BluetoothLeService;

import java.util.ArrayList;

public class BedDetailsFragment extends Fragment {

    /**
     * Set only in onAttach, and only when the host is a HomeActivity; otherwise it stays null, and
     * every use of it here assumes a HomeActivity host.
     */
    private HomeActivity activity;
    private BedDetailsViewModel bedDetailsViewModel;
    private Bed currentBed;
    /**
     * True when this bed's name equals the active bed's name; it disables deletion and gates
     * remote setup and firmware update.
     */
    private boolean isActiveBed = false;
    private RecyclerView recyclerView;
    private ArrayList<MenuItem> mDataSet;

    @Override
    public View onCreateView(@NonNull final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        // Configure View
        final View view = inflater.inflate(R.layout.fragment_bed_details, container, false);
        // Get data from arguments
        Bundle bundle = this.getArguments();
        if (bundle != null) {
            // The arguments must carry a Bed under "currentBed", because the name comparison below
            // and the toolbar title both read it.
            currentBed = (Bed) bundle.getSerializable("currentBed");
        }
        // compare currentBed with the activeBed
        Bed activeBed = SharedPreference.getInstance().getCurrentBed(activity);

        // Matched by name only, so two Bed objects with the same name count as the same bed here.
        isActiveBed = activeBed.getName().equals(currentBed.getName());

        // ViewModelProvider
        bedDetailsViewModel = ViewModelProviders.of(this).get(BedDetailsViewModel.class);

        // initLayout must run before intRecyclerView because it assigns recyclerView, and both run
        // after isActiveBed and the view model are set because they read them.
        initLayout(view);
        // Set-up toolbar
        setToolbar(view);
        // Set Up Recycler View
        intRecyclerView();

        return view;
    }

    // Set Up Recycle View
    private void intRecyclerView() {
        recyclerView.setLayoutManager(new LinearLayoutManager(activity));


        mDataSet = getListOfCells();
        // The callback looks up the row by adapter position in mDataSet, so positions 0, 1 and 2
        // map to remote setup, rename and firmware update as built in getListOfCells; the adapter
        // calls it only for active rows.
        final BedDetailsMenuItemsAdapter adapter = new BedDetailsMenuItemsAdapter(mDataSet, activity, position -> {
            final MenuItem currentMenuItem = mDataSet.get(position);
            switch (currentMenuItem.getMenuType()) {
                case RENAME: {

                    BedRenameFragment fragment = new BedRenameFragment();

                    Bundle args = new Bundle();
                    // BedRenameFragment reads the bed back under this same key.
                    args.putSerializable("bed_rename", currentBed);
                    activity.replaceFragment(fragment, args);


                    break;
                }
                case REMOTE_SETUP: {

                    Intent intent = new Intent(activity, PairingActivity.class);
                    intent.putExtra("New Remote", "Add New Remote");
                    activity.startActivity(intent);

                    break;
                }
                case FIRMWARE_UPDATE: {

                    FirmwareUpdateFragment fragment = new FirmwareUpdateFragment();

                    Bundle args = new Bundle();
                    args.putSerializable("update_firmware", currentBed);
                    activity.replaceFragment(fragment, args);

                    break;
                }
            }
        });
        recyclerView.setAdapter(adapter);
    }

    // get the list of cells
    private ArrayList<MenuItem> getListOfCells() {
        final ArrayList<MenuItem> listOfCells = new ArrayList<>();
        // Rows are built once per onCreateView, so the connection state is sampled at that moment.
        // Example: connected but viewing a non-active bed gives remote setup inactive, rename
        // active, and firmware update inactive with no version.
        if (bedDetailsViewModel.isDeviceConnected()) {
            listOfCells.add(new MenuItem(isActiveBed, MenuItem.MenuType.REMOTE_SETUP, "Setup a new remote", "",
                    R.drawable.ic_remote_control));
            listOfCells.add(new MenuItem(true, MenuItem.MenuType.RENAME, "Rename your bed", "",
                    R.drawable.ic_rename_bed));
        } else {
            // Without a connection remote setup is inactive whatever bed this is; rename is active
            // in both branches.
            listOfCells.add(new MenuItem(false, MenuItem.MenuType.REMOTE_SETUP, "Setup a new remote", "",
                    R.drawable.ic_remote_control));
            listOfCells.add(new MenuItem(true, MenuItem.MenuType.RENAME, "Rename your bed", "",
                    R.drawable.ic_rename_bed));
        }
        // The update runs on the connected bed, whose version is the one read, so the row is active
        // and shows a version only where remote setup is active.
        boolean isConnectedBed = isActiveBed && bedDetailsViewModel.isDeviceConnected();
        // Example: with firmwareVersion "2.1" the row shows "V.2.1".
        listOfCells.add(new MenuItem(isConnectedBed, MenuItem.MenuType.FIRMWARE_UPDATE, "Firmware update",
                isConnectedBed ? String.format("V.%s", BluetoothLeService.firmwareVersion) : "", R.drawable.upload));

        return listOfCells;

    }

    // Set up your Toolbar
    private void setToolbar(View view) {
        TextView title = view.findViewById(R.id.title);
        title.setText(currentBed.getName());

        ImageView back_icon = view.findViewById(R.id.back_button);
        back_icon.setOnClickListener(v -> activity.onBackPressed());
    }

    // Set up layout
    private void initLayout(View view) {
        Button deleteButton = view.findViewById(R.id.delete_button);
        // The active bed cannot be deleted: the button is disabled and faded to 20% opacity.
        deleteButton.setEnabled(!isActiveBed);
        deleteButton.setAlpha(isActiveBed ? 0.20f : 1f);
        deleteButton.setOnClickListener(v -> displayAlertDialog());

        recyclerView = view.findViewById(R.id.recyclerView);

    }

    // delete from shared preference
    void deleteItem() {
        // Loads a fresh list, removes the first entry equal to currentBed according to Bed.equals,
        // and writes the whole list back; if no entry is equal, the list is saved unchanged.
        ArrayList<Bed> savedBeds = SharedPreference.getInstance().loadBeds(activity);

        savedBeds.remove(currentBed);

        SharedPreference.getInstance().saveBeds(activity, savedBeds);

        // Returns to the previous screen once the list is saved.
        activity.onBackPressed();
    }

    // Alert Dialog to confirm before deleting
    public void displayAlertDialog() {

        AlertDialog.Builder builder;
        // API 22 and up use the platform alert dialog style; older versions fall back to the
        // AlertDialog device-default light theme constant.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            builder = new AlertDialog.Builder(getContext(), android.R.style.Theme_DeviceDefault_Light_Dialog_Alert);
        } else {
            builder = new AlertDialog.Builder(getContext(), AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
        }
        builder.setTitle(getString(R.string.delete_bed_title, currentBed.getName()));
        builder.setMessage(R.string.delete_bed);
        // Not cancelable, so the back key and outside taps do not close it; only its two buttons
        // do.
        builder.setCancelable(false);

        // Deletion happens only from this confirm button.
        builder.setPositiveButton("Delete bed", (dialog, which) -> deleteItem());

        builder.setNegativeButton("Cancel", (dialog, which) -> dialog.dismiss());

        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    // Override the onAttach method to set the activity
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof HomeActivity) {
            activity = (HomeActivity) context;
        }
    }
}
