/*
 * Renames a timer. The screen shows the name of the timer passed in the arguments, or a default
 * name for a new timer, checks the typed name on save, and then writes it into that timer and into
 * the timer list loaded from SharedPreference before going back. onCreateView finds the views and
 * loads the list, then reads the arguments and wires the listeners. A save passes only if the
 * cleaned name is non-empty, at most 25 characters long, and made of letters, digits and spaces
 * with at least one letter. It must also not already appear in the list in any letter case, unless
 * it is the name of the timer at selectedPosition.
 */
package com.drarorex.comfortplus.gui.homemenu.extras.timers;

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
import com.drarorex.comfortplus.model.SharedPreference;
import com.drarorex.comfortplus.model.Timer;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class EditTimerNameFragment extends Fragment {

    private ImageView backButton;
    private TextView title;
    private Button saveButton;
    private EditText inputEditText;
    private ImageView clearText;
    private TextView errorText;

    //current timer;
    private Timer currentTimer;
    /**
     * Loaded once in onCreateView and may be null; the save handler then builds a new one-item
     * list.
     */
    private ArrayList<Timer> timers;

    //parent HomeActivity reference
    private HomeActivity activity;

    //selectedposition
    private int selectedPosition;

    /**
     * Checked on the cleaned name before the character pattern: 25 characters pass, 26 get the
     * invalid-text error.
     */
    private int max_name_length = 25;


    /**
     * activity is already set by onAttach, which runs before this; timers is loaded before
     * getCurrentTimer and the listeners that use it.
     */
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_edit_timer_name, container, false);
        title = view.findViewById(R.id.title);
        backButton = view.findViewById(R.id.back_button);
        saveButton = view.findViewById(R.id.save_button);
        inputEditText = view.findViewById(R.id.inputEditText);
        errorText = view.findViewById(R.id.error_text);
        clearText = view.findViewById(R.id.clear_text);
        timers = SharedPreference.getInstance().loadTimers(activity);

        setToolbar();
        getCurrentTimer();
        setClickListeners();

        return view;
    }

    public void setToolbar()
    {
        backButton.setOnClickListener((View view) -> activity.onBackPressed());
        title.setText(getString(R.string.edit_timer_name_title));
    }

    private void setClickListeners()
    {
        clearText.setOnClickListener((View view) -> {
            inputEditText.setText("");
        });

        saveButton.setOnClickListener((View view) -> {
            String inputText = inputEditText.getText().toString();
            // Strips leading and trailing whitespace, then turns every run of two or more
            // whitespace characters into one space. For example "  my   timer " becomes "my
            // timer", and input made only of spaces becomes empty. A single tab between words is
            // kept and then fails the pattern.
            inputText = inputText.replaceAll("^\\s+|\\s+$", "");
            inputText = inputText.replaceAll("\\s{2,}", " ").trim();

            // Checks run in a fixed order (empty, too long, bad characters, taken), and the first
            // failure sets its message and shakes the field.
            if(inputText.isEmpty())
            {
                errorText.setText(getString(R.string.input_text_empty));
                shakeTextField();
            }
            else if (inputText.length() > max_name_length) {
                errorText.setText(getString(R.string.input_text_invalid));
                shakeTextField();
            }
            else {
                // Letters, digits and spaces only, with at least one letter: "Timer 2" passes,
                // while "123" and "tea-time" fail.
                Pattern pattern = Pattern.compile("[a-zA-Z0-9 ]*[A-Za-z][a-zA-Z0-9 ]*");
                Matcher matcher = pattern.matcher(inputText);

                if (!(matcher.matches())) {
                    errorText.setText(getString(R.string.input_text_invalid));
                    shakeTextField();
                }

                else
                {
                    // A name that matches the timer at selectedPosition is allowed, so saving the
                    // current name again, or changing only its case when that is this timer (same
                    // id), is not reported as taken.
                    if (timers != null && isTimerNameUsed(timers, inputText) && !inputText.equals(timers.get(selectedPosition).getTimerName())
                            && !(inputText.equalsIgnoreCase(timers.get(selectedPosition).getTimerName()) && currentTimer.getId() == timers.get(selectedPosition).getId())) {
                        errorText.setText(getString(R.string.input_text_taken));
                        shakeTextField();
                    }

                    else
                    {
                        // Reached only after every check passes. The renamed timer replaces the
                        // entry at selectedPosition, or becomes the only entry of a new list when
                        // none was loaded.
                        currentTimer.setTimerName(inputText);
                        if(timers != null && !timers.isEmpty())
                        {
                            timers.set(selectedPosition, currentTimer);
                        }
                        else
                        {
                            timers = new ArrayList<>();
                            timers.add(currentTimer);
                        }
                        hideKeyboard();
                        activity.onBackPressed();
                    }
                }
            }
            // Runs after every save attempt, so the keyboard also closes when a check fails.
            hideKeyboard();
        });
    }

    /**
     * Reads the timer under "current_timer" and its list index under "current_index", which is 0
     * when the key is absent. With no timer, a new Timer is created and given the default
     * timer_input name, which also fills the field.
     */
    private void getCurrentTimer()
    {
        Bundle bundle = this.getArguments();
        if(bundle != null)
        {
            currentTimer = (Timer)bundle.getSerializable("current_timer");
            selectedPosition = bundle.getInt("current_index");
            if(currentTimer != null)
            {
                inputEditText.setText(currentTimer.getTimerName());
            }
            else
            {
                String timerName = getString(R.string.timer_input);
                inputEditText.setText(timerName);
                currentTimer = new Timer();
                currentTimer.setTimerName(timerName);
            }
        }
    }

    /**
     * Compares every name in lower case, including the name of the timer being edited; the caller
     * adds the exceptions for selectedPosition. For example "Nap" matches an existing "NAP".
     */
    private boolean isTimerNameUsed(ArrayList<Timer> timers, String name)
    {
        for(Timer timer : timers)
        {
            if(timer.getTimerName().toLowerCase().equals(name.toLowerCase()))
            {
                return true;
            }
        }
        return false;
    }

    private void shakeTextField()
    {
        Animation shake = AnimationUtils.loadAnimation(getContext(), R.anim.shake);
        inputEditText.startAnimation(shake); // starts animation
    }

    /**
     * Hides the soft keyboard of whichever view has focus; when nothing has focus it does nothing.
     */
    public void hideKeyboard()
    {
        InputMethodManager imm = (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        View currentFocus = activity.getCurrentFocus();
        if(currentFocus != null)
        {
            imm.hideSoftInputFromWindow(currentFocus.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    /**
     * The host is kept only when it is a HomeActivity; loading timers, the keyboard and back
     * navigation all use it.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof HomeActivity)
        {
            this.activity = (HomeActivity) context;
        }
    }

}
