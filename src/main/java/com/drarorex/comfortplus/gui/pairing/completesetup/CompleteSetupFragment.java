/*
 * Shows the final pairing screen: it sets the action bar for the finished setup, blocks the back
 * key on its root view, and on the proceed button opens the home screen and closes the hosting
 * pairing activity. The activity reference stored in onAttach is used by both the action bar and
 * navigation code, so the fragment must be hosted by a PairingActivity.
 */
package com.drarorex.comfortplus.gui.pairing.completesetup;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.drarorex.comfortplus.R;
import com.drarorex.comfortplus.gui.homemenu.HomeActivity;
import com.drarorex.comfortplus.gui.pairing.PairingActivity;

public class CompleteSetupFragment extends Fragment {

    private PairingActivity activity;
    Button proceedButton;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        final View view = inflater.inflate(R.layout.complete_setup, container, false);

        disableBackPressed(view);

        proceedButton = view.findViewById(R.id.proceed_button);
        proceedButton.setOnClickListener(v -> navigateToHomeScreen());

        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Only a PairingActivity host is kept, and setActionBar and navigateToHomeScreen both rely
        // on that reference.
        if (context instanceof PairingActivity) {
            activity = (PairingActivity) context;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        setActionBar();
    }
    public void setActionBar(){
        activity.hideCancelButton();
        ActionBar actionBar = activity.getSupportActionBar();

        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(false);
            actionBar.setTitle("Complete setup");
            actionBar.show();
        }
    }

    public void navigateToHomeScreen() {
        Intent intent = new Intent(this.activity, HomeActivity.class);
        startActivity(intent);
        // Finishing the pairing activity after starting the home screen removes it from the task,
        // so back from home does not return to the setup.
        activity.finish();
    }

    public void disableBackPressed(View view) {
        // The view has to be focusable in touch mode and hold focus, otherwise key events would
        // not reach the listener set below.
        view.setFocusableInTouchMode(true);
        view.requestFocus();
        view.setOnKeyListener((v, keyCode, event) -> {
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                // swallow the back key so the setup cannot be left
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    return true;
                }
            }
            // Keys other than back, and the back key's up event, return false and are handled as
            // usual.
            return false;
        });
    }
}
