/*
 * Lets the user type a remote identifier and checks it against the known remote controls through
 * IdentifyRemoteViewModel. On a match it moves on to the Bluetooth step, with the typed identifier
 * in the fragment arguments; a failed check shows a long Snackbar instead. The pairing process,
 * BED by default, must be set through setPairingProcess before the view is created, because
 * setSeekBar reads it in onCreateView to size the step bar and seek bar. The host activity stored
 * in onAttach serves as key listener, action-bar owner and fragment manager.
 */
package com.drarorex.comfortplus.gui.pairing.identifyremote;

import android.arch.lifecycle.ViewModelProviders;
import android.content.Context;
import android.graphics.Point;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.constraint.ConstraintLayout;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import com.drarorex.comfortplus.R;
import com.drarorex.comfortplus.gui.homemenu.PairingProcess;
import com.drarorex.comfortplus.gui.pairing.PairingActivity;
import com.drarorex.comfortplus.gui.pairing.turnonbluetooth.TurnOnBluetoothFragment;

import java.util.Objects;

public class IdentifyRemoteFragment extends Fragment {

    ConstraintLayout constraintLayout;
    SeekBar seekBar;
    Button proceedButton;
    EditText inputEditText;
    private LinearLayout linearLayout;

    PairingProcess pairingProcess = PairingProcess.BED;
    private PairingActivity activity;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.identify_remote, container, false);
        IdentifyRemoteViewModel model = ViewModelProviders.of(this).get(IdentifyRemoteViewModel.class);


        constraintLayout = view.findViewById(R.id.identifyRemoteFragmentLayout);
        seekBar = view.findViewById(R.id.seekbar);
        linearLayout = view.findViewById(R.id.stepbar_layout);


        proceedButton = view.findViewById(R.id.proceed_button2);
        inputEditText = view.findViewById(R.id.inputEditText);

        proceedButton.setOnClickListener(v -> {

            // A null Editable is treated as an empty string, which the view model rejects; a
            // successful test also stores the matched remote control on the activity.
            String remoteIdInput = inputEditText.getText() == null ? "" : inputEditText.getText().toString();
            boolean isCorrect = model.remoteIdTest(remoteIdInput, activity);

            if (isCorrect) {
                navigateToFragment();
            } else {
                Snackbar.make(constraintLayout, getString(R.string.remote_identifier_error), Snackbar.LENGTH_LONG)
                        .show();
            }
        });
        // Key events from the input are routed to the hosting PairingActivity, which therefore
        // acts as a View.OnKeyListener.
        inputEditText.setOnKeyListener(activity);
        setSeekBar();

        return view;
    }

    @Override
    public void onDestroyView(){
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();
        setActionBar();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof PairingActivity) {
            activity = (PairingActivity) context;
        }
    }

    public void setActionBar(){

        // The cancel button is hidden only while the first bed is being paired; the up arrow stays
        // enabled so the user can step back through the back stack.
        if(activity.isFirstBed()){
            activity.hideCancelButton();
        }

        ActionBar actionBar = activity.getSupportActionBar();

        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle("Identify your remote");
            actionBar.show();
        }
    }

    public void navigateToFragment() {
        TurnOnBluetoothFragment turnOnBluetoothFragment = new TurnOnBluetoothFragment();
        turnOnBluetoothFragment.setPairingProcess(pairingProcess);
        Bundle args = new Bundle();
        // The identifier is passed under the key "Remote ID:", using the same null-to-empty rule
        // as the test above.
        args.putString("Remote ID:", inputEditText.getText() == null ? "" : inputEditText.getText().toString());
        turnOnBluetoothFragment.setArguments(args);
        FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.fragment_activity, turnOnBluetoothFragment);
        // Adding the transaction to the back stack lets back or up return to this screen.
        transaction.addToBackStack(null).commit();
    }

    private int getScreenWidth() {

        // requireNonNull throws if the fragment is not attached to a context; the width returned
        // is in pixels.
        final WindowManager wm = (WindowManager) Objects.requireNonNull(this.getContext())
                .getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();

        Point size = new Point();
        display.getSize(size);

        // width
        return size.x;

    }

    public void setPairingProcess(PairingProcess pairingProcess) {
        this.pairingProcess = pairingProcess;
    }

    public void setSeekBar() {

        // For a remote-only process the step bar gets side margins of 30 percent of the screen
        // width each, e.g. a 1080 px wide screen gives 324 px left and right, leaving 432 px for
        // the fewer steps.
        if(pairingProcess == PairingProcess.REMOTE) {
            int deviceWidth= getScreenWidth();

            int operationStepsMargin = (int) (deviceWidth * 0.3);
            ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams)
                    linearLayout.getLayoutParams();
            layoutParams.leftMargin = operationStepsMargin;
            layoutParams.rightMargin = operationStepsMargin;
            linearLayout.setLayoutParams(layoutParams);
        }

        seekBar.setEnabled(false);
        // The seek bar is a read-only progress indicator with two steps for a remote pairing and
        // four otherwise, starting here at step 0.
        seekBar.setMax(pairingProcess == PairingProcess.REMOTE? 2 : 4);
        seekBar.setProgress(0);
    }
}
