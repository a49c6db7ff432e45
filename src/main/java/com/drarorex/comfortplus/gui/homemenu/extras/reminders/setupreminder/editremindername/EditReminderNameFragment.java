/*
 * Renames a reminder and checks that the name is valid and free. onCreateView loads the stored
 * reminders, reads "current_reminder" and "current_index" from the arguments into the text field,
 * and wires the buttons. Save normalizes the text, then checks that it is not empty, then its
 * length and characters, then that no other stored reminder uses it. Any failure shows an error
 * and shakes the field. On success it sets the name on the passed reminder and goes back. The
 * loaded list is changed only in memory; this screen does not write it back to preferences.
 */
package com.drarorex.comfortplus.gui.homemenu.extras.reminders.setupreminder.editremindername;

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
import com.drarorex.comfortplus.model.Reminder;
import com.drarorex.comfortplus.model.SharedPreference;

import java.util.ArrayList;
import java.util.regex.Pattern;

public class EditReminderNameFragment extends Fragment {

    /**
     * Case-insensitive, so "Pill" and "pill" collide.
     */
    private boolean isReminderNameUsed(ArrayList<Reminder> reminders, String reminderName) {
        for (Reminder r : reminders) {
            if (r.getName().toLowerCase().equals(reminderName.toLowerCase())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Loaded once in onCreateView; selectedPosition indexes into it.
     */
    private ArrayList<Reminder> reminders;

    private HomeActivity activity;
    private ImageView backButton, clearText;
    private TextView title, errorText;
    private Button saveButton;
    private Reminder currentReminder;
    private int selectedPosition;
    private EditText inputEditText;
    /**
     * Counted after whitespace is normalized.
     */
    private int max_name_length = 25;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.edit_reminder_name_screen, container, false);

        title = view.findViewById(R.id.title);
        backButton = view.findViewById(R.id.back_button);
        saveButton = view.findViewById(R.id.save_button);
        inputEditText = view.findViewById(R.id.inputEditText);
        errorText = view.findViewById(R.id.error_text);
        clearText = view.findViewById(R.id.clear_text);

        reminders = SharedPreference.getInstance().loadReminders(activity);

        setToolbar();
        getCurrentReminder();
        setClickListeners();

        return view;
    }

    private void setClickListeners() {
        clearText.setOnClickListener(v -> inputEditText.setText(""));
        saveButton.setOnClickListener(v -> {
            // Strips the ends and collapses inner runs of whitespace, e.g. "  my   pill " becomes
            // "my pill".
            String inputText = inputEditText.getText().toString().replaceAll("^\\s+|\\s+$", "").replaceAll("\\s{2,}", " ").trim();
            if (inputText.isEmpty()) {
                errorText.setText(getString(R.string.input_text_empty));
                shakeTextField();
            // Only letters, digits and spaces, with at least one letter
            } else if (!(inputText.length() <= max_name_length) || !Pattern.matches("[a-zA-Z0-9 ]*[A-Za-z][a-zA-Z0-9 ]*", inputText)) {
                errorText.setText(getString(R.string.input_text_invalid));
                shakeTextField();
            // A change of letter case only is allowed when the reminder at that position is this one
            } else if (isReminderNameUsed(reminders, inputText) && !inputText.equals(reminders.get(selectedPosition).getName())
                    && !(inputText.equalsIgnoreCase(reminders.get(selectedPosition).getName()) && currentReminder.getId() == reminders.get(selectedPosition).getId())) {
                errorText.setText(getString(R.string.input_text_taken));
                shakeTextField();
            } else {
                currentReminder.setName(inputText);
                // A new reminder has no place in the saved list yet.
                if (selectedPosition < reminders.size()) {
                    reminders.set(selectedPosition, currentReminder);
                }
                hideKeyboard();
                activity.onBackPressed();
            }
            // Runs after every click, so the keyboard also closes when validation fails.
            hideKeyboard();
        });
    }

    private void getCurrentReminder() {
        Bundle bundle = getArguments();
        if (bundle != null) {
            currentReminder = (Reminder) bundle.getSerializable("current_reminder");
            // getInt gives 0 when the key is missing.
            selectedPosition = bundle.getInt("current_index");
            if (currentReminder != null) {
                inputEditText.setText(currentReminder.getName());
            } else {
                // With no reminder passed, the field shows placeholder text from resources.
                inputEditText.setText(getString(R.string.reminder_input));
            }
        }
    }

    public void setToolbar() {
        backButton.setOnClickListener(v -> activity.onBackPressed());
        title.setText(getString(R.string.edit_reminder_name_title));
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof HomeActivity)
            activity = (HomeActivity) context;
    }

    public void hideKeyboard() {
        InputMethodManager inputMethodManager=(InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // The keyboard can only be hidden through the focused view's window token, so nothing
        // happens when no view has focus.
        View v = activity.getCurrentFocus();
        if (v != null) {
            inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    private void shakeTextField() {
        // Restarted on each failed save, giving visible feedback beside the error text.
        Animation anim = AnimationUtils.loadAnimation(getContext(), R.anim.shake);
        inputEditText.startAnimation(anim);
    }
}
