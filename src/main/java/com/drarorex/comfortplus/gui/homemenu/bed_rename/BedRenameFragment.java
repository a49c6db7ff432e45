package com.drarorex.comfortplus.gui.homemenu.bed_rename;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.drarorex.comfortplus.R;
import com.drarorex.comfortplus.gui.homemenu.HomeActivity;
import com.drarorex.comfortplus.model.Bed;
import com.drarorex.comfortplus.model.SharedPreference;

import java.util.ArrayList;
import java.util.regex.Pattern;

/**
 * Renames a bed and writes the list back to SharedPreference. Expects the "bed_rename" argument.
 */
public class BedRenameFragment extends Fragment {

    // Layout Elements
    private EditText editText;
    private TextView errorText;
    // Calling Activity
    private HomeActivity activity;
    // Bed Object
    private Bed currentBed;
    private String oldName;

    // Override the onCreateView method to configure view
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_bed_rename, container, false);

        // Get data from arguments
        final Bundle bundle = this.getArguments();
        // Without arguments, editText and errorText stay null. Tapping save would then throw.
        if (bundle != null) {
            currentBed = (Bed) bundle.getSerializable("bed_rename");
            // save the old bed name
            oldName = currentBed != null ? currentBed.getName() : null;

            editText = view.findViewById(R.id.inputEditText);
            errorText = view.findViewById(R.id.error_text);
            ImageView clearButton = view.findViewById(R.id.clear_text);

            // The key listener is set twice with the same activity. The second call replaces the
            // first.
            editText.setOnKeyListener(activity);
            // Show the current bed name
            editText.setText(currentBed.getName());


            // Clear Text Button Click
            clearButton.setOnClickListener(v -> editText.setText(""));
            // Set an on key Event
            editText.setOnKeyListener(activity);
            // Set-up your toolbar
            setToolbar(view);

        }

        return view;
    }

    // setup your toolbar
    private void setToolbar(View view) {
        //setup toolbar title
        TextView title = view.findViewById(R.id.title);
        // Title, back and save are set up here, but only when arguments were present.
        title.setText(getString(R.string.rename_bed_title));

        //Back button click
        ImageView back_button = view.findViewById(R.id.back_button);
        back_button.setOnClickListener(v -> {
            hideKeyboard();
            activity.onBackPressed();
        });

        Button saveButton = view.findViewById(R.id.save_button);
        saveButton.setOnClickListener(v -> {
            // Trims leading and trailing whitespace only. Inner spaces are kept and count toward
            // the 25-character limit.
            String inputText = editText.getText().toString().replaceAll("^\\s+|\\s+$", "");
            // Loaded on every tap, so the name check and the save use the stored beds.
            ArrayList<Bed> savedBeds = SharedPreference.getInstance().loadBeds(activity);

            //check if the input text is empty
            if (inputText.isEmpty()) {
                errorText.setText(getString(R.string.input_text_empty));
                shakeTextField();
            } else if (inputText.length() > 25 || !Pattern.matches("[a-zA-Z0-9 ]*[A-Za-z][a-zA-Z0-9 ]*", inputText)) {
                //check if the value is valid (only numerical and alphabetic value accepted)
                errorText.setText(getString(R.string.input_text_invalid));
                shakeTextField();
            } else if (isBedNameUsed(savedBeds, inputText) || inputText.toLowerCase().equals(oldName.toLowerCase())) {
                //check if the label is not used
                errorText.setText(getString(R.string.input_text_taken));
                shakeTextField();
            } else {
                // update item number at arrayList at specific location
                int indexOfElement = savedBeds.indexOf(currentBed);
                currentBed.setName(inputText);
                savedBeds.set(indexOfElement, currentBed);
                // save beds in shared preference
                SharedPreference.getInstance().saveBeds(activity, savedBeds);
                // The keyboard is hidden here and again after the branch. Hiding it twice does no
                // harm.
                hideKeyboard();
                activity.onBackPressed();
            }
            // hide Keyboard
            hideKeyboard();
        });
    }

    // check if the bed name is already used
    private boolean isBedNameUsed(ArrayList<Bed> savedBeds, String inputText) {
        // Case-insensitive, so "Bed" and "bed" count as the same name.
        for (Bed bed : savedBeds) {
            if (bed.getName().toLowerCase().equals(inputText.toLowerCase())) {
                return true;
            }
        }
        return false;

    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // activity stays null if the host is not a HomeActivity. Every later use of it would then
        // throw.
        if (context instanceof HomeActivity) {
            activity = (HomeActivity) context;
        }
    }

    // Hide Keyboard
    public void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        View view = activity.getCurrentFocus();
        // With no focused view there is no window token, so nothing is hidden.
        if (view != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    // Animate TextField to animate input field
    private void shakeTextField() {
        Animation shake = AnimationUtils.loadAnimation(getContext(), R.anim.shake);
        editText.startAnimation(shake);
    }
}
