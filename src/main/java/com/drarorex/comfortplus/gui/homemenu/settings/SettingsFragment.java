/*
 * Builds the settings screen inside a HomeActivity: it shows the app version, mirrors and edits
 * the dark-mode and vibration settings, and opens the terms of use. onAttach stores the host
 * activity. onCreateView then uses it to read the current mode and vibration state, swap fragments
 * and apply day/night mode. The dark-mode choice is also written to the shared ApexHelper flag,
 * which PairingActivity reads when it starts.
 */
package com.drarorex.comfortplus.gui.homemenu.settings;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.drarorex.comfortplus.R;
import com.drarorex.comfortplus.gui.ApexHelper;
import com.drarorex.comfortplus.gui.homemenu.HomeActivity;
import com.drarorex.comfortplus.model.SharedPreference;

public class SettingsFragment extends Fragment {

    /**
     * Set in onAttach, which the framework calls before onCreateView; the view code dereferences
     * it, so the host must be a HomeActivity.
     */
    private HomeActivity activity;

    private TextView title;

    private TextView versionNumberText;

    private SwitchCompat switchDarkMode;

    public SettingsFragment() {
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.settings_screen,
                container, false);

        title=v.findViewById(R.id.title);
        switchDarkMode=v.findViewById(R.id.switch_dark_mode);
        switchDarkMode.setChecked(activity.getCurrentMode());
        versionNumberText=v.findViewById(R.id.version_number);

        RelativeLayout termsLayout=v.findViewById(R.id.terms_layout);
        termsLayout.setOnClickListener(view -> {
            TermOfUseFragment termOfUseFragment = new TermOfUseFragment();
            activity.replaceFragment(termOfUseFragment,null);
        });

        // The shared flag changes at once, but the activity's own mode switch is posted to run 200
        // ms later on the switch's message queue.
        switchDarkMode.setOnCheckedChangeListener((compoundButton, isChecked) -> {
            ApexHelper.getInstance().isNightMode = isChecked;
            switchDarkMode.postDelayed(() -> {
                activity.setDayNightMode(isChecked);
            },200);
        });

        SwitchCompat switchVibration=v.findViewById(R.id.switch_vibration_mode);
        switchVibration.setChecked(activity.isVibrationOn());
        // Vibration is only persisted here; the initial checked state comes from the activity
        // rather than from SharedPreference directly.
        switchVibration.setOnCheckedChangeListener((compoundButton, isChecked) -> SharedPreference.getInstance().setVibrationState(getContext(),isChecked));

        setVersionName();

        setToolbar();

        return v;
    }

    private void setVersionName(){
        PackageManager pm =activity.getPackageManager();
        PackageInfo pi ;

        try {
            // Flags 0 asks for basic package info, which includes versionName; if the lookup
            // fails, the stack trace is printed and the text keeps its layout value.
            pi = pm.getPackageInfo(activity.getPackageName(),0);
            versionNumberText.setText("App version: "+pi.versionName);

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    public void setToolbar(){
        title.setText(getString(R.string.settings_title));
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof HomeActivity) {
            activity = (HomeActivity) context;
        }
    }

}
