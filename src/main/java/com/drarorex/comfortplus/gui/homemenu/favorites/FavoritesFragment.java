/*
 * Shows a bed's preset positions and its two memory slots as button grids and sends the matching
 * key code over Bluetooth when a button is tapped. onCreateView inflates the views and wires a
 * FavoritesViewModel that registers receivers, binds a service and takes this fragment as its
 * listener, so showErrorMessage and hideErrorMessage swap between the grids and a Bluetooth
 * button. The grids are built only when the device is already connected or when hideErrorMessage
 * is called. In edit mode, memory taps open EditPositionFragment instead. When the static isStored
 * is false on resume, onResume sends the store sequence for the slot in positionNumber.
 */
package com.drarorex.comfortplus.gui.homemenu.favorites;

import android.arch.lifecycle.ViewModelProviders;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.drarorex.comfortplus.R;
import com.drarorex.comfortplus.gui.homemenu.HomeActivity;
import com.drarorex.comfortplus.gui.homemenu.favorites.editposition.EditPositionFragment;
import com.drarorex.comfortplus.model.Bed;
import com.drarorex.comfortplus.model.KeyCodes;
import com.drarorex.comfortplus.model.SharedPreference;

import java.util.ArrayList;

public class FavoritesFragment extends Fragment implements FavoriteViewListener {

    /**
     * The no-argument constructor binds to the looper of the thread that builds the fragment, and
     * it runs the delayed connection check and the delayed memory sends.
     */
    private final Handler handler = new Handler();
    private HomeActivity activity;
    private RecyclerView recyclerViewPresets, recyclerViewCustomizable;
    private FavoriteListPresetsAdapter favoriteListPresetsAdapter;
    /**
     * The behaviour lists are cleared and refilled on every setup call. favoritePositions holds
     * the display names of the memory slots and is indexed by slot number.
     */
    private ArrayList<String> favoritePositions, mBehavioursPresets = new ArrayList<>(), mBehavioursCustomizable = new ArrayList<>();
    private Bed currentBed;
    private FavoritesViewModel favoritesViewModel;
    private TextView title, editButton, presetsTextView, customizableTextView;
    private View line;
    private Button bluetoothRestart;
    private Vibrator vibrator;
    /**
     * isPressed is shared by every button in both grids and flips on each tap, so only taps that
     * flip it from false to true vibrate. For example, tapping Zero Gravity vibrates and sets it
     * to true, and a following tap on TV Position sends its code silently and sets it back to
     * false.
     */
    private boolean isPressed = false, isEditButtonPressed = false;
    private ProgressBar progressBar;

    /**
     * These are static, so they outlive this fragment instance. A false isStored makes onResume
     * run the store sequence once. A positionNumber of 0 selects memory1, and any other value
     * selects memory2.
     */
    public static boolean isStored = true;
    public static int positionNumber;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.favorites_screen, container, false);
        initLayout(view);
        // The view model is scoped to this fragment, and its scanner and connector report back
        // through the listener set here.
        favoritesViewModel = ViewModelProviders.of(this).get(FavoritesViewModel.class);
        favoritesViewModel.setListener(this);
        favoritesViewModel.registerReceiver();
        favoritesViewModel.bindService();
        currentBed = SharedPreference.getInstance().getCurrentBed(getContext());

        // activity is assigned in onAttach, which runs before onCreateView.
        vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);

        setToolbar();

        // There are three cases here. If Bluetooth is off, the turn-on message is shown. If it is
        // on and connected, both grids are built now. If it is on but not connected, a connection
        // is started and the error is shown if there is still no connection after 200 ms.
        if (favoritesViewModel.isBluetoothEnabled()) {
            if (!favoritesViewModel.isDeviceConnected()) {
                favoritesViewModel.connectToDevice(currentBed);
                handler.postDelayed(() -> {
                    if (!favoritesViewModel.isDeviceConnected()) {
                        showErrorMessage(R.string.no_connection);
                    }
                }, 200);
            } else {
                setupRecyclerViewPresets();
                setupRecyclerViewCustomizable();
            }
        } else {
            showErrorMessage(R.string.turn_on_bluetooth_message);
        }

        setClickListeners();
        return view;
    }

    /**
     * The restart button asks the system to enable Bluetooth, using request code 1.
     */
    private void setClickListeners() {
        bluetoothRestart.setOnClickListener(view -> {
            Intent turnOn = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(turnOn, 1);
        });
        editButton.setOnClickListener(view -> {
            if (!isEditButtonPressed) {
                setEditMode(true);
            } else {
                setEditMode(false);
            }
        });
    }

    /**
     * Edit mode dims the preset grid to half opacity and stops its clicks. The memory grid stays
     * clickable, but its taps open the editor instead of sending codes. This needs
     * favoriteListPresetsAdapter, which is assigned only in setupRecyclerViewPresets.
     */
    private void setEditMode(boolean state) {
        if (state) {
            editButton.setText(R.string.done);
            recyclerViewPresets.setAlpha(0.5f);
            favoriteListPresetsAdapter.setClickable(false);
            isEditButtonPressed = true;
        } else {
            editButton.setText(R.string.edit);
            recyclerViewPresets.setAlpha(1.0f);
            favoriteListPresetsAdapter.setClickable(true);
            isEditButtonPressed = false;
        }
    }

    /**
     * Every Boolean from the functions map is unboxed, so the map must hold the keys ZG, Quiet
     * Sleep and TV. The labels added here must match the switch cases in the click callback, for
     * example the key ZG becomes "Zero Gravity".
     */
    private void setupRecyclerViewPresets() {
        mBehavioursPresets.clear();

        if (currentBed.getRemoteControl().getFunctions().get("ZG")) {
            mBehavioursPresets.add("Zero Gravity");
        }
        if (currentBed.getRemoteControl().getFunctions().get("Quiet Sleep")) {
            mBehavioursPresets.add("Quiet Sleep");
        }
        if (currentBed.getRemoteControl().getFunctions().get("TV")) {
            mBehavioursPresets.add("TV Position");
        }

        GridLayoutManager layoutManager = new GridLayoutManager(activity, 3);
        recyclerViewPresets.setLayoutManager(layoutManager);

        // The callback gets an adapter position and looks up its view holder. The holder is null
        // when that row isn't laid out, and then the tap is ignored.
        favoriteListPresetsAdapter = new FavoriteListPresetsAdapter(mBehavioursPresets, position -> {
            FavoriteListPresetsAdapter.FavoritesViewHolder holder = (FavoriteListPresetsAdapter.FavoritesViewHolder) recyclerViewPresets.findViewHolderForAdapterPosition(position);
            if (holder == null) return;
            // Both branches of each case send the same code and then stop the transfer right away.
            // They differ only in the vibration and in which way isPressed flips.
            switch (holder.button.getBehavoiur()) {
                case ("Zero Gravity"):
                    if (!isPressed) {
                        doVibrate();
                        favoritesViewModel.sendDataToDevice(KeyCodes.zeroGravity);
                        favoritesViewModel.stopDataTransfer();
                        isPressed = true;
                    } else {
                        favoritesViewModel.sendDataToDevice(KeyCodes.zeroGravity);
                        favoritesViewModel.stopDataTransfer();
                        isPressed = false;
                    }
                    break;
                case ("Quiet Sleep"):
                    if (!isPressed) {
                        doVibrate();
                        favoritesViewModel.sendDataToDevice(KeyCodes.quiteSleep);
                        favoritesViewModel.stopDataTransfer();
                        isPressed = true;
                    } else {
                        favoritesViewModel.sendDataToDevice(KeyCodes.quiteSleep);
                        favoritesViewModel.stopDataTransfer();
                        isPressed = false;
                    }
                    break;
                case ("TV Position"):
                    if (!isPressed) {
                        doVibrate();
                        favoritesViewModel.sendDataToDevice(KeyCodes.tv);
                        favoritesViewModel.stopDataTransfer();
                        isPressed = true;
                    } else {
                        favoritesViewModel.sendDataToDevice(KeyCodes.tv);
                        favoritesViewModel.stopDataTransfer();
                        isPressed = false;
                    }
                    break;
            }
        });
        recyclerViewPresets.setAdapter(favoriteListPresetsAdapter);
    }

    /**
     * On first use the bed has no names, so the defaults "Memory 1" and "Memory 2" are stored.
     * This needs indexOf to find currentBed in the saved list, because set would throw for an
     * index of -1. The Memory 1 and Memory 2 keys must be in the functions map because their
     * values are unboxed.
     */
    private void setupRecyclerViewCustomizable() {
        mBehavioursCustomizable.clear();

        // adding favorite positions names to the recycler view
        favoritePositions = currentBed.getFavoritePositions();
        if (favoritePositions == null) {
            favoritePositions = new ArrayList<>();
            favoritePositions.add("Memory 1");
            favoritePositions.add("Memory 2");
            ArrayList<Bed> beds = SharedPreference.getInstance().loadBeds(activity);
            int bedIndex = beds.indexOf(currentBed);
            currentBed.setFavoritePositions(favoritePositions);
            beds.set(bedIndex, currentBed);
            SharedPreference.getInstance().saveBeds(activity, beds);
        }

        if (currentBed.getRemoteControl().getFunctions().get("Memory 1")) {
            mBehavioursCustomizable.add("Memory 1");
        }

        if (currentBed.getRemoteControl().getFunctions().get("Memory 2")) {
            mBehavioursCustomizable.add("Memory 2");
        }

        // With no supported memory slot, the edit button, divider and grid are hidden. The section
        // header is left as it is here.
        if (mBehavioursCustomizable.isEmpty()) {
            editButton.setVisibility(View.GONE);
            line.setVisibility(View.GONE);
            recyclerViewCustomizable.setVisibility(View.GONE);
        } else {
            editButton.setVisibility(View.VISIBLE);
            line.setVisibility(View.VISIBLE);
            recyclerViewCustomizable.setVisibility(View.VISIBLE);
        }
        GridLayoutManager layoutManager = new GridLayoutManager(activity, 3);
        recyclerViewCustomizable.setLayoutManager(layoutManager);

        FavoriteListCustomizableAdapter favoriteListAdapter = new FavoriteListCustomizableAdapter(mBehavioursCustomizable, favoritePositions, position -> {
            FavoriteListCustomizableAdapter.FavoritesViewHolder holder = (FavoriteListCustomizableAdapter.FavoritesViewHolder) recyclerViewCustomizable.findViewHolderForAdapterPosition(position);
            if (holder == null) return;
            // Outside edit mode a tap sends the memory key code. In edit mode it opens
            // EditPositionFragment for the slot behind the tapped button.
            if (!isEditButtonPressed) {
                switch (holder.button.getBehavoiur()) {
                    case ("Memory 1"):
                        if (!isPressed) {
                            doVibrate();
                            favoritesViewModel.sendDataToDevice(KeyCodes.memory1);
                            favoritesViewModel.stopDataTransfer();
                            isPressed = true;
                        } else {
                            favoritesViewModel.sendDataToDevice(KeyCodes.memory1);
                            favoritesViewModel.stopDataTransfer();
                            isPressed = false;
                        }
                        break;
                    case ("Memory 2"):
                        if (!isPressed) {
                            doVibrate();
                            favoritesViewModel.sendDataToDevice(KeyCodes.memory2);
                            favoritesViewModel.stopDataTransfer();
                            isPressed = true;
                        } else {
                            favoritesViewModel.sendDataToDevice(KeyCodes.memory2);
                            favoritesViewModel.stopDataTransfer();
                            isPressed = false;
                        }
                        break;
                }
            } else {
                EditPositionFragment editPositionFragment = new EditPositionFragment();
                Bundle extras = new Bundle();
                // The slot index comes from the button's behaviour, not the adapter position, and
                // it gives both the name lookup and the number passed on.
                int slot = FavoriteListCustomizableAdapter.slotOf(holder.button.getBehavoiur());
                extras.putString("position_name", favoritePositions.get(slot));
                extras.putInt("position_number", slot);
                Log.i("Position", String.valueOf(position));
                activity.replaceFragment(editPositionFragment, extras);
            }
        });
        recyclerViewCustomizable.setAdapter(favoriteListAdapter);
    }

    private void initLayout(View v) {
        recyclerViewPresets = v.findViewById(R.id.recyclerview_presets);
        recyclerViewCustomizable = v.findViewById(R.id.recyclerview_customizable);
        title = v.findViewById(R.id.title);
        editButton = v.findViewById(R.id.edit);
        line = v.findViewById(R.id.line);
        presetsTextView = v.findViewById(R.id.presets_textview);
        customizableTextView = v.findViewById(R.id.customizable_textview);
        bluetoothRestart = v.findViewById(R.id.bluetooth_restart);
        progressBar = v.findViewById(R.id.progress_bar);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // activity stays null if the host is not a HomeActivity.
        if (context instanceof HomeActivity) {
            activity = (HomeActivity) context;
        }
    }

    public void setToolbar() {
        title.setText(getString(R.string.favorites));
    }

    /**
     * The vibration lasts 500 ms. From API 26 it uses a VibrationEffect, and older versions fall
     * back to the duration-only call.
     */
    private void doVibrate() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            vibrator.vibrate(VibrationEffect.createOneShot(500, VibrationEffect.DEFAULT_AMPLITUDE));
        } else {
            vibrator.vibrate(500);
        }
    }

    /**
     * Both grids are rebuilt on every call, so changes to the bed's functions or names show up
     * again. The memory header, divider and edit button are shown only when at least one memory
     * slot is supported.
     */
    @Override
    public void hideErrorMessage() {
        bluetoothRestart.setVisibility(View.GONE);
        setupRecyclerViewPresets();
        setupRecyclerViewCustomizable();
        recyclerViewPresets.setVisibility(View.VISIBLE);
        recyclerViewCustomizable.setVisibility(View.VISIBLE);
        presetsTextView.setVisibility(View.VISIBLE);
        if (!mBehavioursCustomizable.isEmpty()) {
            customizableTextView.setVisibility(View.VISIBLE);
            line.setVisibility(View.VISIBLE);
            editButton.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void showErrorMessage(int errorMessage) {
        recyclerViewPresets.setVisibility(View.GONE);
        recyclerViewCustomizable.setVisibility(View.GONE);
        presetsTextView.setVisibility(View.GONE);
        customizableTextView.setVisibility(View.GONE);
        line.setVisibility(View.GONE);
        bluetoothRestart.setVisibility(View.VISIBLE);
        if (!favoritesViewModel.isBluetoothEnabled())
            bluetoothRestart.setText(R.string.turn_on_bluetooth_message);
        else
            bluetoothRestart.setText(errorMessage);
        editButton.setVisibility(View.GONE);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The null check covers a fragment destroyed before onCreateView assigned the view model.
        if (favoritesViewModel != null) {
            favoritesViewModel.unregisterReceiver();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (!isStored) {
            // block touches while the memory position is being stored
            activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
            showProgressBar(true);
            // Ticks are asked for every millisecond, so storeMemoryPosition is sent again and
            // again for about four seconds. How far apart the ticks really are depends on how fast
            // the looper delivers them.
            new CountDownTimer(4000, 1) {
                @Override
                public void onTick(long millisUntilFinished) {
                    favoritesViewModel.sendMassageDataToDevice(KeyCodes.storeMemoryPosition);
                }

                @Override
                public void onFinish() {
                    Log.i("Position Number", String.valueOf(positionNumber));
                    // If onFinish runs at 4000 ms, the slot's memory code goes out at about 4500
                    // ms and the transfer stops at about 5000 ms. Touch blocking and the progress
                    // bar end at 4000 ms, before those sends.
                    handler.postDelayed(() ->
                    {
                        if (positionNumber == 0) {
                            favoritesViewModel.sendMassageDataToDevice(KeyCodes.memory1);
                        } else
                            favoritesViewModel.sendMassageDataToDevice(KeyCodes.memory2);
                    }, 500);

                    handler.postDelayed(()
                            -> favoritesViewModel.stopDataTransfer(), 1000);
                    activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                    showProgressBar(false);
                }
            }.start();
            // This is set as soon as the timer starts, so a resume during the four seconds does
            // not start a second sequence.
            isStored = true;
        }
    }

    /**
     * Loading dims the grids, headers and divider to 0.1 opacity, and the title and edit button
     * are left as they are.
     */
    public void showProgressBar(boolean isLoading) {
        if (isLoading) {
            recyclerViewPresets.setAlpha(0.1f);
            recyclerViewCustomizable.setAlpha(0.1f);
            presetsTextView.setAlpha(0.1f);
            customizableTextView.setAlpha(0.1f);
            line.setAlpha(0.1f);
            progressBar.setVisibility(View.VISIBLE);
        } else {
            recyclerViewPresets.setAlpha(1f);
            recyclerViewCustomizable.setAlpha(1f);
            presetsTextView.setAlpha(1f);
            customizableTextView.setAlpha(1f);
            line.setAlpha(1f);
            progressBar.setVisibility(View.GONE);
        }
    }
}
