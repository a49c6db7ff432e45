/*
 * Asks for a name for the new bed, then validates and stores it through NameBedViewModel, and on
 * success replaces itself with CompleteSetupFragment. Validation errors are written to an error
 * text view and shaken into view. The back key is swallowed, the cancel button is hidden and the
 * up arrow is disabled, so once this step is reached the user can only finish the setup.
 * Everything that touches the activity relies on onAttach having stored a PairingActivity, which
 * happens before onCreateView runs.
 */
package com.drarorex.comfortplus.gui.pairing.namebed;

import android.arch.lifecycle.ViewModelProviders;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.text.Editable;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.drarorex.comfortplus.R;
import com.drarorex.comfortplus.gui.pairing.PairingActivity;
import com.drarorex.comfortplus.gui.pairing.completesetup.CompleteSetupFragment;

public class NameBedFragment extends Fragment {

    private PairingActivity activity;
    private SeekBar seekBar;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.name_bed, container, false);
        disableBackPressed(view);
        // The action bar is set during view creation, because onResume here does nothing beyond
        // the superclass call.
        setActionBar();

        seekBar = view.findViewById(R.id.seekbar);
        Button proceedButton = view.findViewById(R.id.proceed_button_name_bed);
        TextView errorText = view.findViewById(R.id.error_text);
        EditText inputEditText = view.findViewById(R.id.inputEditText);

        ImageView clearInputText = view.findViewById(R.id.clear_text);
        // The clear icon only empties the field; it does not reset an error message already shown.
        clearInputText.setOnClickListener(v -> inputEditText.setText(""));

        // As on the identify screen, keys from the input go to the PairingActivity's key listener.
        inputEditText.setOnKeyListener(activity);

        setSeekBar();

        NameBedViewModel model = ViewModelProviders.of(this).get(NameBedViewModel.class);

        proceedButton.setOnClickListener(v -> {

            boolean isCorrect = true;
            Editable editable = inputEditText.getText();
            // A null Editable counts as an empty name.
            String input = editable == null ? "" : inputEditText.getText().toString();
            String errorMessage = "";

            // the name is only validated and saved when a bluetooth device is known
            if (activity.getBluetoothDevice() != null) {
                // getErrorMessage both validates and, when the name is accepted, saves the new
                // bed; without a Bluetooth device the message stays empty and the flow continues
                // with nothing saved.
                errorMessage = model.getErrorMessage(getContext(), input, activity.getRemoteControl(),
                        activity.getBluetoothDevice().getAddress());
            }

            // An empty message is the view model's success signal.
            if (!errorMessage.isEmpty()) {
                isCorrect = false;
            }

            if (isCorrect) {
                navigateToFragment();
            } else {
                errorText.setText(errorMessage);
                // The shake draws attention to the message, which stays visible until the next
                // failed attempt replaces it.
                Animation animation = AnimationUtils.loadAnimation(getContext(), R.anim.shake);
                errorText.startAnimation(animation);
            }
        });

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
    }
    public void setActionBar(){

        activity.hideCancelButton();
        ActionBar actionBar = activity.getSupportActionBar();

        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(false);
            actionBar.setTitle("Name Your Bed");
            actionBar.show();
        }
    }

    public void setSeekBar(){
        seekBar.setEnabled(false);
        // Max and progress are both 4, so the read-only bar shows the last step of the four-step
        // bed pairing as complete.
        seekBar.setMax(4);
        seekBar.setProgress(4);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof PairingActivity) {
            activity = (PairingActivity) context;
        }
    }

    public void navigateToFragment() {
        CompleteSetupFragment completeSetupFragment = new CompleteSetupFragment();
        FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.fragment_activity, completeSetupFragment);
        // The transaction goes on the back stack, but the next screen swallows the back key.
        transaction.addToBackStack(null).commit();
    }

    public void disableBackPressed(View view) {
        view.setFocusableInTouchMode(true);
        view.requestFocus();
        view.setOnKeyListener((v, keyCode, event) -> {
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                // swallow the back key so the setup cannot be left
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    return true;
                }
            }
            return false;
        });
    }
}
