/*
 * Shows the four repeat choices for a reminder (never, every day, every week, every month), marks
 * the reminder's current choice with a checkmark, and writes a new choice into the Reminder read
 * from the arguments. onCreateView inflates the screen, finds the views and builds one
 * bottom-aligned dialog, then sets up the toolbar, restores the current repeat value and wires the
 * row listeners. The week and month rows reuse that single dialog, filling it with a fresh list of
 * day choices on each tap, and picking a day records both the repeat kind and the day's text.
 * clearLayout resets every checkmark and day label before a new choice is marked, so at most one
 * row is checked at a time.
 */
package com.drarorex.comfortplus.gui.homemenu.extras.reminders.setupreminder.repeat;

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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.drarorex.comfortplus.R;
import com.drarorex.comfortplus.gui.homemenu.HomeActivity;
import com.drarorex.comfortplus.model.Reminder;

public class RepeatReminderFragment extends Fragment {

    /**
     * Root of the inflated screen; it is also passed as the parent when the day-list dialog layout
     * is inflated, so that layout's params resolve without attaching it here.
     */
    private View parentView;

    //parent HomeActivity activity
    private HomeActivity activity;

    // toolbar
    private ImageView backButton;
    private TextView title;

    //Layout
    private RelativeLayout repeatNeverLayout;
    private RelativeLayout repeatEverydayLayout;
    private RelativeLayout repeatEveryweekLayout;
    private RelativeLayout repeatEverymonthLayout;

    //ImageView layout
    private ImageView repeatNeverImageView;
    /**
     * A row counts as selected when its image is icon_checkmark; resource 0 clears it.
     */
    private ImageView repeatEverydayImageView;
    private ImageView repeatEveryweekImageView;
    private ImageView repeatEverymonthImageView;

    //input values
    private TextView repeatEveryweekTextView;
    /**
     * Show the chosen day next to the week and month rows; they are emptied whenever another row
     * is picked.
     */
    private TextView repeatEverymonthTextView;

    //Dialog
    private Dialog dialog;

    //Reminder
    private Reminder currentReminder;


    /**
     * initLayout must fill the view fields and the dialog before the other three calls use them.
     * activity is already set here because onAttach runs before onCreateView.
     */
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        parentView = inflater.inflate(R.layout.repeat_reminder_screen, container, false);
        initLayout(parentView);
        setToolbar();
        getReminderParameters();
        setClickListeners();
        return parentView;
    }

    private void initLayout(View view)
    {
        //layout
        title = view.findViewById(R.id.title);
        backButton = view.findViewById(R.id.back_button);

        repeatNeverLayout = view.findViewById(R.id.repeat_never_layout);
        repeatEverydayLayout = view.findViewById(R.id.repeat_every_day_layout);
        repeatEveryweekLayout = view.findViewById(R.id.repeat_every_week_layout);
        repeatEverymonthLayout = view.findViewById(R.id.repeat_every_month_layout);

        repeatNeverImageView = view.findViewById(R.id.repeat_never_image_view);
        repeatEverydayImageView = view.findViewById(R.id.repeat_every_day_image_view);
        repeatEveryweekImageView = view.findViewById(R.id.repeat_every_week_image_view);
        repeatEverymonthImageView = view.findViewById(R.id.repeat_every_month_image_view);

        repeatEveryweekTextView = view.findViewById(R.id.repeat_every_week_input);
        repeatEverymonthTextView = view.findViewById(R.id.repeat_every_month_input);

        //dialog
        dialog = new Dialog(activity);
        // The title feature has to be requested before the dialog gets content, which only happens
        // later in the week and month handlers.
        dialog.requestWindowFeature (Window.FEATURE_NO_TITLE);
        Window window = dialog.getWindow();
        if(window != null)
        {
            WindowManager.LayoutParams wlp = window.getAttributes();
            window.setBackgroundDrawable(new ColorDrawable(Color.WHITE));
            // Anchors the dialog to the bottom of the screen like a bottom sheet; the handlers
            // also give its content the full display width.
            wlp.gravity = Gravity.BOTTOM;
            window.setAttributes(wlp);
        }
        dialog.setCancelable(true); // Make it possible to cancel if you want
    }

    /**
     * Looks up the Reminder under "current_reminder" and checks the row whose label exactly
     * matches its repeat string. A missing bundle, a null reminder or any other string leaves
     * every row unchecked. For weekly and monthly repeats the stored day is shown too, e.g. repeat
     * "Every week" with day "Monday" checks the week row and shows "Monday".
     */
    private void getReminderParameters()
    {
        Bundle bundle = this.getArguments();
        if(bundle != null)
        {
            currentReminder = (Reminder)bundle.getSerializable("current_reminder");
            if(currentReminder != null)
            {
                switch (currentReminder.getRepeat())
                {
                    case "Never":
                        repeatNeverImageView.setImageResource(R.drawable.icon_checkmark);
                        break;

                    case "Every day":
                        repeatEverydayImageView.setImageResource(R.drawable.icon_checkmark);
                        break;

                    case "Every week":
                        repeatEveryweekImageView.setImageResource(R.drawable.icon_checkmark);
                        repeatEveryweekTextView.setText(currentReminder.getRepeatDay());
                        break;

                    case "Every month":
                        repeatEverymonthImageView.setImageResource(R.drawable.icon_checkmark);
                        repeatEverymonthTextView.setText(currentReminder.getRepeatDay());
                        break;
                }
            }
        }
    }

    /**
     * Each handler calls clearLayout first, then marks its own row and stores a repeat string.
     * These strings must stay identical to the labels in getReminderParameters, or a saved choice
     * will not be checked when the screen opens again.
     */
    private void setClickListeners()
    {
        repeatNeverLayout.setOnClickListener((View v) -> {
            clearLayout();
            repeatNeverImageView.setImageResource(R.drawable.icon_checkmark);
            currentReminder.setRepeat("Never");
            // Never and Every day carry no day, so any earlier weekly or monthly day is dropped.
            currentReminder.setRepeatDay(null);
        });

        repeatEverydayLayout.setOnClickListener((View v) -> {
            clearLayout();
            repeatEverydayImageView.setImageResource(R.drawable.icon_checkmark);
            currentReminder.setRepeat("Every day");
            currentReminder.setRepeatDay(null);
        });

        // A new copy of the day list is inflated on each tap and replaces the shared dialog's
        // content, so the listeners below are attached to the views now on screen.
        repeatEveryweekLayout.setOnClickListener((View v) -> {
            final LayoutInflater factory = getLayoutInflater();
            final View dialogView = factory.inflate(R.layout.select_repeat_day_dialog_layout, (ViewGroup) parentView, false);

            dialogView.setMinimumWidth(getResources().getDisplayMetrics().widthPixels);
            dialog.setContentView(dialogView);
            dialog.show();

            LinearLayout linearLayout = dialogView.findViewById(R.id.dialog_layout);
            Button dismiss = dialogView.findViewById(R.id.dismiss);
            // Every child of dialog_layout is cast to TextView, including the dismiss Button
            // (Button extends TextView), and the handler tells them apart by id. Tapping a day
            // records it, while tapping dismiss only closes the dialog and leaves the current
            // selection as it was.
            int childrenCout = linearLayout.getChildCount();
            for (int i = 0; i < childrenCout; i++)
            {
                TextView textView = (TextView) linearLayout.getChildAt(i);
                textView.setOnClickListener((View view1) -> {
                    if(!(textView.getId() == dismiss.getId()))
                    {
                        clearLayout();
                        repeatEveryweekImageView.setImageResource(R.drawable.icon_checkmark);
                        // The day's visible text serves both as the row label and as the stored
                        // repeat day.
                        repeatEveryweekTextView.setText(textView.getText().toString());
                        currentReminder.setRepeat("Every week");
                        currentReminder.setRepeatDay(textView.getText().toString());
                    }
                    dialog.dismiss();
                });
            }
        });

        // Same flow as the week row, with the same day-list layout; only the marked row and the
        // stored "Every month" differ.
        repeatEverymonthLayout.setOnClickListener((View v) -> {
            final LayoutInflater factory = getLayoutInflater();
            final View dialogView = factory.inflate(R.layout.select_repeat_day_dialog_layout, (ViewGroup) parentView, false);

            dialogView.setMinimumWidth(getResources().getDisplayMetrics().widthPixels);
            dialog.setContentView(dialogView);
            dialog.show();

            LinearLayout linearLayout = dialogView.findViewById(R.id.dialog_layout);
            Button dismiss = dialogView.findViewById(R.id.dismiss);
            int childrenCout = linearLayout.getChildCount();
            for (int i = 0; i < childrenCout; i++)
            {
                TextView textView = (TextView) linearLayout.getChildAt(i);
                textView.setOnClickListener((View view1) -> {
                    if(!(textView.getId() == dismiss.getId()))
                    {
                        clearLayout();
                        repeatEverymonthImageView.setImageResource(R.drawable.icon_checkmark);
                        repeatEverymonthTextView.setText(textView.getText().toString());
                        currentReminder.setRepeat("Every month");
                        currentReminder.setRepeatDay(textView.getText().toString());
                    }
                    dialog.dismiss();
                });
            }
        });
    }

    /**
     * Removes all four checkmarks and empties both day labels; every caller then marks exactly one
     * row.
     */
    private void clearLayout()
    {
        repeatNeverImageView.setImageResource(0);
        repeatEverydayImageView.setImageResource(0);
        repeatEveryweekImageView.setImageResource(0);
        repeatEverymonthImageView.setImageResource(0);

        repeatEveryweekTextView.setText("");
        repeatEverymonthTextView.setText("");
    }

    public void setToolbar()
    {
        // Back goes through the host activity's back handling, which leaves this screen.
        backButton.setOnClickListener((View view) -> activity.onBackPressed());
        title.setText(getString(R.string.repeat_title));
    }

    /**
     * The host is kept only when it is a HomeActivity; the dialog and back navigation both use it.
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
