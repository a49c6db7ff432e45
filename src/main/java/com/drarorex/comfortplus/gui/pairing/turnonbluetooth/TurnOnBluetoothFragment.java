/*
 * Shows the Bluetooth instructions as a swipeable image pager with dot indicators, a read-only
 * step bar at position 1, and a proceed button that is enabled only on the last page. When the
 * view is created, the view model rebuilds the instruction list and attaches the page listener,
 * and this fragment builds the adapter; for remote pairing the last instruction is dropped.
 * Proceed opens SelectDevicesFragment for bed pairing, or PairDeviceFragment otherwise, on the
 * back stack. setPairingProcess must be called before the view is created, since the title, step
 * bar, adapter and button target are all chosen from it.
 */
package com.drarorex.comfortplus.gui.pairing.turnonbluetooth;

import android.arch.lifecycle.ViewModelProviders;
import android.content.Context;
import android.graphics.Point;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.constraint.ConstraintLayout;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import com.drarorex.comfortplus.R;
import com.drarorex.comfortplus.gui.homemenu.PairingProcess;
import com.drarorex.comfortplus.gui.pairing.ImageAdapter;
import com.drarorex.comfortplus.gui.pairing.PairingActivity;
import com.drarorex.comfortplus.gui.pairing.pairyourremote.PairDeviceFragment;
import com.drarorex.comfortplus.gui.pairing.selectdevices.SelectDevicesFragment;
import com.drarorex.comfortplus.model.RemoteControl;

import java.util.ArrayList;

public class TurnOnBluetoothFragment extends Fragment {

    private PairingActivity activity;
    Button proceedButton;
    ViewPager viewPager;
    TabLayout tabLayout;
    private Display display;
    private LinearLayout linearLayout;
    SeekBar seekBar;
    ConstraintLayout constraintLayout;
    TurnOnBluetoothViewModel turnOnBluetoothViewModel;
    /**
     * Defaults to BED; read when the view is created and again when proceed is tapped.
     */
    PairingProcess pairingProcess = PairingProcess.BED;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.turn_on_bluetooth, container, false);
        constraintLayout = view.findViewById(R.id.turn_on_bluetooth);
        viewPager = view.findViewById(R.id.ViewPager_instructions);
        tabLayout = view.findViewById(R.id.tabDots);
        proceedButton = view.findViewById(R.id.proceed_button);
        seekBar = view.findViewById(R.id.seekbar);
        linearLayout=view.findViewById(R.id.stepbar_layout);
        setActionBar();
        setSeekBar();
        // Scoped to this fragment, so a recreated view gets the same view model and list object
        // back.
        turnOnBluetoothViewModel = ViewModelProviders.of(this).get(TurnOnBluetoothViewModel.class);
        // Starts disabled; only selecting the last page enables it.
        turnOnBluetoothViewModel.enableButton(proceedButton, false);
        // Must run before setAdapter, which reads and trims the list. The list is cleared first,
        // so repeated calls still give four items before the trim.
        turnOnBluetoothViewModel.createInstructionsList();
        // The listener reads the list size each time a page is selected, so for remote pairing it
        // sees the trimmed list.
        turnOnBluetoothViewModel.addListener(proceedButton, viewPager);
        tabLayout.setupWithViewPager(viewPager, true);

        setAdapter();
        proceedButton.setOnClickListener(v -> {
            // Any process other than BED goes to PairDeviceFragment.
            Fragment fragment = pairingProcess == PairingProcess.BED ? new SelectDevicesFragment() : new PairDeviceFragment();
            navigateToFragment(fragment);

        });

        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof PairingActivity) {
            activity = (PairingActivity) context;
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    public void setAdapter() {
        ArrayList<RemoteControl> instructions = turnOnBluetoothViewModel.getInstructions();
        if (pairingProcess == PairingProcess.REMOTE) {
            // Removes the last item from the view model's own list, not a copy, so the page
            // listener's last-page check uses the same shortened size. Four pages become three,
            // and the button enables on page index 2.
            instructions.remove(instructions.size() - 1);
        }
        ImageAdapter imageAdapter = new ImageAdapter(activity, instructions, pairingProcess, false);
        viewPager.setAdapter(imageAdapter);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    public void navigateToFragment(Fragment fragment) {
        FragmentTransaction fragmentTransaction = activity.getSupportFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.fragment_activity, fragment);
        // Added to the back stack so Back returns to this step, matching the Up arrow enabled in
        // setActionBar.
        fragmentTransaction.addToBackStack(null).commit();
    }

    public void setActionBar(){
        if (activity.isFirstBed()) {
            activity.hideCancelButton();
        }
        ActionBar actionBar = activity.getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            if (pairingProcess == PairingProcess.REMOTE) {
                actionBar.setTitle("Setup your remote");
            } else {
                actionBar.setTitle("Turn on Bluetooth");
            }
            actionBar.show();
        }
    }

    public void setPairingProcess(PairingProcess pairingProcess) {
        this.pairingProcess = pairingProcess;
    }

    private int getScreenWidth() {
        if (getContext() != null) {
            display = ((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        }
        Point size = new Point();
        display.getSize(size);
        return size.x;

    }

    public void setSeekBar(){

        // Remote pairing has fewer steps, so the step bar is narrowed
        if (pairingProcess == PairingProcess.REMOTE) {
            // A 1080 px wide screen gives 324 px margins on each side.
            int width = (int) (getScreenWidth() * 0.3);
            ConstraintLayout.LayoutParams params =  (ConstraintLayout.LayoutParams) linearLayout.getLayoutParams();
            params.leftMargin = width;
            params.rightMargin = width;
            linearLayout.setLayoutParams(params);
        }
        seekBar.setEnabled(false);
        seekBar.setMax(pairingProcess ==PairingProcess.REMOTE ? 2 : 4);
        // Disabled so the bar only shows progress. Position 1 marks this as the second step, out
        // of 0 to 2 for remote pairing and 0 to 4 for bed pairing.
        seekBar.setProgress(1);
    }
}
