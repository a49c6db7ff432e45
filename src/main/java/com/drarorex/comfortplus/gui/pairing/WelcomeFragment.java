/*
 * Shows the first pairing screen with the action bar hidden; its start button swaps in the
 * terms-of-use step.
 */
package com.drarorex.comfortplus.gui.pairing;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.drarorex.comfortplus.R;
import com.drarorex.comfortplus.gui.pairing.term_of_use.TermOfUseStartFragment;

public class WelcomeFragment extends Fragment {

    /**
     * Set in onAttach; the start listener and onResume both use it, so the host must be a
     * PairingActivity.
     */
    private PairingActivity activity;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.welcome_layout, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        // This replace is not added to the back stack, so PairingActivity's back handling cannot
        // return to this screen.
        view.findViewById(R.id.start_button).setOnClickListener(
                v -> activity.getSupportFragmentManager().beginTransaction().replace(R.id.fragment_activity, new TermOfUseStartFragment()).commit());
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof PairingActivity) {
            activity = (PairingActivity) context;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The action bar is hidden on every resume, not only when the view is first created.
        ActionBar actionBar = activity.getSupportActionBar();
        if(actionBar != null) {
            actionBar.hide();
        }

    }
}
