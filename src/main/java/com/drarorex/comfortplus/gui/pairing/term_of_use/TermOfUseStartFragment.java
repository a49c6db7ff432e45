/*
 * Shows the terms-of-use step, where the proceed button stays disabled and dimmed until the
 * checkbox is ticked; proceeding then replaces this fragment with SelectRemoteFragment. Tapping
 * anywhere on the checkbox row toggles the box, and the checkbox listener keeps the button state
 * in line with it. When the host activity reports that this is not the first bed, the step is
 * skipped by replacing the fragment straight away.
 */
package com.drarorex.comfortplus.gui.pairing.term_of_use;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import com.drarorex.comfortplus.R;
import com.drarorex.comfortplus.gui.pairing.PairingActivity;
import com.drarorex.comfortplus.gui.pairing.selectremote.SelectRemoteFragment;

public class TermOfUseStartFragment extends Fragment {

    private PairingActivity activity;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_term_of_use_start, container, false);
        // Skips the terms when this is not the first bed; the rest of the view is still inflated
        // and returned.
        if (!activity.isFirstBed()){
            goToSelectRemoteFragment();
        }
        CheckBox checkBox =  view.findViewById(R.id.checkbox);
        Button proceedButton =  view.findViewById(R.id.proceed_button);
        LinearLayout checkBoxLayout = view.findViewById(R.id.checkbox_layout);
        proceedButton.setEnabled(false);
        proceedButton.setAlpha(0.5f);

        // Toggling the box here fires the change listener below, so the row and the box share one
        // code path.
        checkBoxLayout.setOnClickListener(v -> {
            checkBox.setChecked(!checkBox.isChecked());
        });

        checkBox.setOnCheckedChangeListener((buttonView,isChecked)->{
            if (isChecked){
                proceedButton.setEnabled(true);
                proceedButton.setAlpha(1.0f);
            } else {
                proceedButton.setEnabled(false);
                proceedButton.setAlpha(0.5f);
            }
        });

        proceedButton.setOnClickListener(v -> {
            // Checked again on click, even though the button is only enabled while the box is
            // checked.
            if (checkBox.isChecked()){
                goToSelectRemoteFragment();
            }
        });
        return view;
    }


    private void goToSelectRemoteFragment() {
        // No back-stack entry is added, so Back does not return to the terms. The new fragment
        // keeps its default BED pairing process.
        activity.getSupportFragmentManager().beginTransaction()
                .replace(R.id.fragment_activity, new SelectRemoteFragment()).commit();
    }

    @Override
    public void onResume() {
        super.onResume();
        setActionBar();
    }

    public void setActionBar(){
        if (activity.isFirstBed()) {
            activity.hideCancelButton();
        }
        ActionBar actionBar = activity.getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(false);
            actionBar.setTitle(getString(R.string.term_of_use));
            actionBar.show();
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof PairingActivity) {
            activity = (PairingActivity) context;
        }
    }
}
