/*
 * Lets the user rename one favorite position of the current bed, checking the typed name and
 * saving the change. onCreateView loads the current bed through SharedPreference, keeps its
 * favorite position list, and fills the field and icon from the "position_name" and
 * "position_number" arguments. Save trims the name, rejects it if it is empty, too long, not
 * alphanumeric or already taken, then writes it into the list and stores the whole bed list again
 * before going back. The activity field is set in onAttach only when the host is a HomeActivity,
 * and the back, save and keyboard paths all depend on it.
 */
package com.drarorex.comfortplus.gui.homemenu.favorites.editposition;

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
import com.drarorex.comfortplus.gui.homemenu.favorites.FavoritesFragment;
import com.drarorex.comfortplus.model.Bed;
import com.drarorex.comfortplus.model.SharedPreference;

import java.util.ArrayList;
import java.util.regex.Pattern;

public class EditPositionFragment extends Fragment {

    private HomeActivity activity;
    private EditText editText;

    private ArrayList<String> positions;
    private Bed currentBed;
    private TextView positionIconTextView;
    /**
     * Index into positions of the entry being edited; it stays 0 when no arguments are given.
     */
    private int positionNumber;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.edit_position_screen, container, false);
        editText = view.findViewById(R.id.inputEditText);
        errorText = view.findViewById(R.id.error_text);
        backButton = view.findViewById(R.id.back_button);
        saveButton = view.findViewById(R.id.save_button);
        clearText = view.findViewById(R.id.clear_text);
        positionIconTextView = view.findViewById(R.id.position_icon);
        setToolbar(view);
        currentBed = SharedPreference.getInstance().getCurrentBed(getContext());
        positions = currentBed.getFavoritePositions();

        Bundle bundle = getArguments();
        if(bundle != null) {
            String oldName = bundle.getString("position_name");
            // getInt returns 0 when the key is missing, so the first position is edited by
            // default.
            positionNumber = bundle.getInt("position_number");
            if (oldName != null) {
                editText.setText(oldName);
                setIconText(oldName);
            }
        }
        setClickListeners();

        return view;
    }

    private TextView errorText;
    private TextView backButton;
    private Button saveButton;
    private ImageView clearText;

    /**
     * The limit applies to the name after trimming and collapsing spaces.
     */
    private int max_name_length = 15;

    private void setClickListeners() {
        clearText.setOnClickListener(v -> {
            editText.setText("");
        });

        backButton.setOnClickListener(v -> {
            hideKeyboard();
            activity.onBackPressed();
        });

        saveButton.setOnClickListener(v -> {
            // Trims both ends, then collapses each run of two or more whitespace characters into
            // one space, so "  My   Bed " becomes "My Bed" (6 characters).
            String name = editText.getText().toString().replaceAll("^\\s+|\\s+$", "");
            name = name.replaceAll("\\s{2,}"," ").trim();
            if(name.isEmpty()) {
                errorText.setText(getString(R.string.input_text_empty));
                shakeTextField();
            } else if(name.length() > max_name_length || ! Pattern.matches("[a-zA-Z0-9 ]*[A-Za-z][a-zA-Z0-9 ]*", name)) {
                errorText.setText(getString(R.string.input_text_invalid));
                shakeTextField();
            } else if (isPositionNameUsed(positions, name) && !name.equalsIgnoreCase(positions.get(positionNumber))) {
                errorText.setText(getString(R.string.input_text_taken));
                shakeTextField();
            } else {
                positions.set(positionNumber, name);

                // The bed is looked up in a freshly loaded list with indexOf, which relies on
                // Bed's equals. The edited bed then replaces that entry, and the whole list is
                // saved.
                ArrayList<Bed> beds = SharedPreference.getInstance().loadBeds(activity);
                int index = beds.indexOf(currentBed);
                currentBed.setFavoritePositions(positions);
                beds.set(index,currentBed);
                SharedPreference.getInstance().saveBeds(getContext(),beds);

                hideKeyboard();
                // These static fields on FavoritesFragment carry the edited index back to that
                // screen.
                FavoritesFragment.isStored = false;
                FavoritesFragment.positionNumber = positionNumber;

                activity.onBackPressed();
            }

            // The keyboard is hidden after every save attempt, including ones that fail
            // validation.
            hideKeyboard();
        });
    }

    /**
     * Builds up to two upper-case initials. Two or more words give the first letter of each of the
     * first two words ("reading mode" gives "RM"); a single word gives its first one or two
     * letters ("tv" gives "TV", "x" gives "X").
     */
    private void setIconText(String name) {
        String iconText;
        String[] words = name.split("\\s+");

        if(words.length > 1) {
            iconText = words[0].substring(0,1) + words[1].substring(0,1);
        } else {
            iconText= words[0].substring(0,1);
            if(words[0].length() > 1) {
                iconText+= words[0].substring(1,2);
            }
        }

        positionIconTextView.setText(iconText.toUpperCase());
    }

    private void setToolbar(View view){
        TextView title = view.findViewById(R.id.title);
        title.setText(getString(R.string.edit_position_title));
    }

    /**
     * Both sides are lower-cased before comparing. A null list counts as no name being used.
     */
    private boolean isPositionNameUsed(ArrayList<String> positions, String positionName) {

        if(positions == null) {
            return false;
        }

        for(String position : positions) {
            if(position.toLowerCase().equals(positionName.toLowerCase())) {
                return true;
            }
        }
        return false;
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof HomeActivity) {
            activity = (HomeActivity) context;
        }
    }

    /**
     * Uses activity, so it needs a HomeActivity host. If no view has focus, nothing is hidden.
     */
    public void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        //Find the currently focused view, so we can grab the correct window token from it.
        View view = activity.getCurrentFocus();
        if (view != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    private void shakeTextField() {
        // Shaking the field is the visual cue for every validation failure.
        Animation shake = AnimationUtils.loadAnimation(getContext(), R.anim.shake);
        editText.startAnimation(shake);
    }
}
