/*
 * Shows the pairing step where the user picks a remote from a swipeable image pager with dot
 * indicators, above a read-only step bar. When the view is created, the shared RemoteHelper list
 * is built, wrapped in an ImageAdapter, and the dots and step bar are set up; the action bar is
 * set again on each resume. setPairingProcess must be called before the view is created, since the
 * adapter and step bar read the process then; otherwise BED is used. The fragment must be attached
 * to a PairingActivity, because its methods use that activity without a null check.
 */
package com.drarorex.comfortplus.gui.pairing.selectremote;

import android.content.Context;
import android.graphics.Point;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.constraint.ConstraintLayout;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import com.drarorex.comfortplus.R;
import com.drarorex.comfortplus.gui.homemenu.PairingProcess;
import com.drarorex.comfortplus.gui.pairing.ImageAdapter;
import com.drarorex.comfortplus.gui.pairing.PairingActivity;
import com.drarorex.comfortplus.gui.pairing.RemoteHelper;

public class SelectRemoteFragment extends Fragment {
    /**
     * Set only in onAttach, and only when the host is a PairingActivity.
     */
    private PairingActivity activity;
    private ViewPager viewPager;
    private PairingProcess pairingProcess = PairingProcess.BED;
    private LinearLayout linearLayout;
    private Display display;
    private SeekBar seekBar;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.select_remote, container, false);
        viewPager = view.findViewById(R.id.view_pager);
        TabLayout tabLayout = view.findViewById(R.id.tabDots);
        linearLayout=view.findViewById(R.id.stepbar_layout);
        seekBar=view.findViewById(R.id.seekbar);
        // Builds the remote list first, because setAdapter reads it back from the same
        // RemoteHelper instance.
        RemoteHelper.getInstance().createRemoteControlList(activity);
        setAdapter();
        // Runs after the adapter is set, so the dots match its pages.
        tabLayout.setupWithViewPager(viewPager, true);
        setSeekBar();
        return view;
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
        setActionBar();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    public void setAdapter() {

        ImageAdapter imageAdapter = new ImageAdapter(activity, RemoteHelper.getInstance().getRemoteControls(), pairingProcess, true);
        viewPager.setAdapter(imageAdapter);
    }

    public void setPairingProcess(PairingProcess pairingProcess) {
        this.pairingProcess = pairingProcess;
    }

    public void setActionBar() {
        // On the first bed the cancel button is hidden; otherwise it is left as it is.
        if (activity.isFirstBed()) {
            activity.hideCancelButton();
        }
        ActionBar actionBar = activity.getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(false);
            actionBar.setTitle(R.string.select_your_remote);
            actionBar.show();
        }
    }
    /**
     * Returns the display width in pixels, fetching the display again while a context is
     * available.
     */
    private int getScreenWidth() {
        if (getContext() != null) {
            display = ((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        }
        Point size = new Point();
        display.getSize(size);
        return size.x;

    }
    public void setSeekBar(){

        // Remote pairing has fewer steps, so the step bar is narrowed
        if (pairingProcess == PairingProcess.REMOTE) {
            // Each side margin is 30% of the width: a 1080 px screen gives 324 px per side,
            // leaving the middle 432 px for the step bar.
            int width = (int) (getScreenWidth() * 0.3);
            ConstraintLayout.LayoutParams params =  (ConstraintLayout.LayoutParams) linearLayout.getLayoutParams();
            params.leftMargin = width;
            params.rightMargin = width;
            linearLayout.setLayoutParams(params);
        }
        // Disabled so the bar only shows progress. Remote pairing has positions 0 to 2 and bed
        // pairing 0 to 4, and this step is position 0.
        seekBar.setEnabled(false);
        seekBar.setMax(pairingProcess ==PairingProcess.REMOTE ? 2 : 4);
        seekBar.setProgress(0);
    }
}
