/*
 * Edits the massage settings of one timer: duration, massage type and intensity. These are held in
 * fields while the user changes them and are packed into a MassageStatus on save. onCreateView
 * finds the views and restores any saved settings from the arguments, then wires the save action,
 * the pickers and the toolbar. Duration and type are picked from one shared bottom dialog whose
 * content is replaced on each tap. Intensity cycles through the three children of the intensity
 * row, and the selected child carries a border. Choosing the wave type sets intensity to 3 and
 * dims and disables the intensity control until another type is picked.
 */
package com.drarorex.comfortplus.gui.homemenu.extras.timers;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.drarorex.comfortplus.R;
import com.drarorex.comfortplus.gui.homemenu.HomeActivity;
import com.drarorex.comfortplus.model.MassageStatus;
import com.drarorex.comfortplus.model.SharedPreference;
import com.drarorex.comfortplus.model.Timer;

import java.util.ArrayList;

public class MassageFragment extends Fragment {

    private HomeActivity activity;
    private Button bottomSheetChoice1;
    private Button bottomSheetChoice2;
    private Button bottomSheetChoice3;
    private Button bottomSheetChoice4;
    private Button bottomSheetDismiss;
    /**
     * Shared by the duration and type pickers; each picker swaps in its own content before showing
     * it.
     */
    private Dialog dialog;
    private String durationString;
    private Timer currentTimer;

    /**
     * Holds the intensity options as children; the child at index carries the border.
     */
    LinearLayout intenseLayout;
    private GridLayout durationLayout;
    private GridLayout massageTypeLayout;
    /**
     * The tappable intensity control. Its click cycles the selection, and its alpha and enabled
     * state show whether the current type lets intensity change.
     */
    private GridLayout intensityLayout;

    TextView durationTime;

    TextView massageTextView;

    private int selectedPosition;
    /**
     * Starting values when the timer has no saved MassageStatus: 10 minutes, type "Head", first
     * intensity option.
     */
    private int duration = 10;
    private String massageType = "Head";
    /**
     * Child position of the selected intensity option, kept equal to intensity - 1 by every place
     * that changes either one.
     */
    private int index = 0;
    private int intensity = 1;

    /**
     * getCurrentTimer runs after the views it fills are found and before setListeners, so the
     * pickers start from the restored values.
     */
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_massage, container, false);

        durationTime = view.findViewById(R.id.duration_time);
        durationLayout = view.findViewById(R.id.duration);

        massageTextView = view.findViewById(R.id.massage_type_chose);
        massageTypeLayout = view.findViewById(R.id.massage_type);


        intenseLayout = view.findViewById(R.id.intensity);
        intensityLayout = view.findViewById(R.id.intensity_layout);
        Button saveButton = view.findViewById(R.id.save_button);

        getCurrentTimer();
        saveButton.setOnClickListener((View v) -> {

            // A new MassageStatus is built on each save from the current fields. For example,
            // choosing 20 minutes and the second option stores duration 20 and intensity 2 with
            // the chosen type string.
            currentTimer.setMassageStatus(new MassageStatus(massageType, duration, intensity));
            currentTimer.setMassage(true);

            // The timer replaces the entry at selectedPosition of the list loaded at save time, or
            // starts a new one-item list when none is stored.
            ArrayList<Timer> timers = SharedPreference.getInstance().loadTimers(activity);
            if(timers != null && !timers.isEmpty())
                timers.set(selectedPosition, currentTimer);
            else
            {
                timers = new ArrayList<>();
                timers.add(currentTimer);
            }

            activity.onBackPressed();
        });

        setListeners(view);
        setToolbar(view);

        return view;
    }

    /**
     * Reads the timer under "timer_key" and its position under "timer_position". When the timer
     * already has a MassageStatus, its type, remaining time and intensity become the starting
     * values and are shown. For example, remaining time 20 with intensity 2 shows "20 Minutes" and
     * moves the border from child 0 to child 1.
     */
    private void getCurrentTimer()
    {
        Bundle bundle = this.getArguments();
        if(bundle != null)
        {
            currentTimer = (Timer) bundle.getSerializable("timer_key");
            selectedPosition = bundle.getInt("timer_position");
            if(currentTimer.getMassageStatus() != null)
            {
                massageType = currentTimer.getMassageStatus().getMassageType();
                duration = (int) currentTimer.getMassageStatus().getRemainedTime();

                String remainedTimeText = currentTimer.getMassageStatus().getRemainedTime() + " Minutes";
                durationTime.setText(remainedTimeText);

                massageTextView.setText(currentTimer.getMassageStatus().getMassageType());

                // The border is cleared from the old option before index changes, so only the
                // restored option stays marked.
                intenseLayout.getChildAt(index).setBackground(null);
                intensity = currentTimer.getMassageStatus().getIntensity();
                index = intensity - 1;

                intenseLayout.getChildAt(index).setBackground(getResources().getDrawable(R.drawable.layout_border));
            }
        }
        else
        {
            // Only reached when there are no arguments, so the massage goes to a new timer.
            currentTimer = new Timer();
            massageType = getString(R.string.massage_type_1);
        }
    }

    /**
     * Builds the shared bottom dialog, removing its title before any content is set, then wires
     * the duration, type and intensity controls.
     */
    public void setListeners(View view)
    {
        dialog = new Dialog(activity);
        dialog.requestWindowFeature (Window.FEATURE_NO_TITLE);
        Window window = dialog.getWindow();
        if(window != null)
        {
            WindowManager.LayoutParams wlp = window.getAttributes();
            window.setBackgroundDrawable(new ColorDrawable(Color.WHITE));
            wlp.gravity = Gravity.BOTTOM;
            window.setAttributes(wlp);
        }
        dialog.setCancelable(true); // Make it possible to cancel if you want


        // Inflated fresh on each tap. The three buttons set 10, 20 or 30 minutes and update the
        // label (tapping the middle one shows "20 Minutes"); dismiss closes the dialog without
        // changing the duration.
        durationLayout.setOnClickListener((View v) -> {
            final LayoutInflater factory = getLayoutInflater();
            final View dialogView = factory.inflate(R.layout.duration_bottom_dialog, (ViewGroup) view, false);
            dialogView.setMinimumWidth(getResources().getDisplayMetrics().widthPixels);
            dialog.setContentView(dialogView);
            dialog.show();

            bottomSheetChoice1 = dialogView.findViewById(R.id.minutes_10);
            bottomSheetChoice2 = dialogView.findViewById(R.id.minutes_20);
            bottomSheetChoice3 = dialogView.findViewById(R.id.minutes_30);
            bottomSheetDismiss = dialogView.findViewById(R.id.dismiss);

            bottomSheetChoice1.setOnClickListener((View view1) -> {
                duration = 10;
                durationString = duration + " Minutes";
                durationTime.setText(durationString);
                dialog.dismiss();
            });

            bottomSheetChoice2.setOnClickListener((View view1) -> {
                duration = 20;
                durationString = duration + " Minutes";
                durationTime.setText(durationString);
                dialog.dismiss();
            });

            bottomSheetChoice3.setOnClickListener((View view1) -> {
                duration = 30;
                durationString = duration + " Minutes";
                durationTime.setText(durationString);
                dialog.dismiss();
            });

            bottomSheetDismiss.setOnClickListener((View f) -> {
                dialog.dismiss();
            });
        });

        // Each type button stores the text of its string resource as massageType, so the saved
        // type matches what is shown. The first three types re-enable the intensity control in
        // case wave had turned it off.
        massageTypeLayout.setOnClickListener((View v) -> {
            final LayoutInflater factory = getLayoutInflater();
            final View dialogView = factory.inflate(R.layout.massage_type_layout, (ViewGroup) view, false);
            dialogView.setMinimumWidth(getResources().getDisplayMetrics().widthPixels);
            dialog.setContentView(dialogView);
            dialog.show();

            bottomSheetChoice1 = dialogView.findViewById(R.id.head);
            bottomSheetChoice2 = dialogView.findViewById(R.id.feet);
            bottomSheetChoice3 = dialogView.findViewById(R.id.head_feet);
            bottomSheetChoice4 = dialogView.findViewById(R.id.wave);
            bottomSheetDismiss = dialogView.findViewById(R.id.dismiss);

            bottomSheetDismiss.setOnClickListener((View f) -> {
                dialog.dismiss();
            });

            bottomSheetChoice1.setOnClickListener((View view1) -> {
                massageTextView.setText(R.string.massage_type_1);
                massageType = getString(R.string.massage_type_1);
                intensityLayout.setAlpha(1f);
                intensityLayout.setEnabled(true);

                dialog.dismiss();
            });

            bottomSheetChoice2.setOnClickListener((View view1) -> {
                massageTextView.setText(R.string.massage_type_2);
                massageType = getString(R.string.massage_type_2);
                intensityLayout.setAlpha(1f);
                intensityLayout.setEnabled(true);

                dialog.dismiss();
            });

            bottomSheetChoice3.setOnClickListener((View view1) -> {
                massageTextView.setText(R.string.massage_type_3);
                massageType = getString(R.string.massage_type_3);
                intensityLayout.setAlpha(1f);
                intensityLayout.setEnabled(true);
                dialog.dismiss();
            });

            bottomSheetChoice4.setOnClickListener((View view1) -> {
                massageTextView.setText(R.string.massage_type_4);
                massageType = getString(R.string.massage_type_4);
                // Moves the border to the third option and fixes intensity at 3. Because the
                // control is disabled, intensity stays 3 until another type is picked.
                intenseLayout.getChildAt(index).setBackground(null);
                index = 2;
                intensity = 3;
                intenseLayout.getChildAt(index).setBackground(getResources().getDrawable(R.drawable.layout_border));
                intensityLayout.setAlpha(.5f);
                intensityLayout.setEnabled(false);
                dialog.dismiss();
            });

        });

        // Moves to the next option and wraps after the third, so index goes 0, 1, 2, 0 and
        // intensity goes 1, 2, 3, 1.
        intensityLayout.setOnClickListener((View v) -> {
            intenseLayout.getChildAt(index).setBackground(null);
            index = (++index) % 3;
            intensity = index + 1;
            intenseLayout.getChildAt(index).setBackground(getResources().getDrawable(R.drawable.layout_border));
        });
    }

    /**
     * The host is kept only when it is a HomeActivity; the dialog, loading timers and back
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

    /**
     * Finds the toolbar views in the given root each time, since this fragment keeps no fields for
     * them; back goes through the host activity.
     */
    public void setToolbar(View view)
    {
        ImageView backButton = view.findViewById(R.id.back_button);
        backButton.setOnClickListener((View v) -> activity.onBackPressed());

        TextView title = view.findViewById(R.id.title);
        title.setText(R.string.massage);
    }
}
