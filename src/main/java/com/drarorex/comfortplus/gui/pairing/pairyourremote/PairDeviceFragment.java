/*
 * Shows the last pairing step: the chosen remote's pairing picture, a full step bar and a proceed
 * button. Every method reads the PairingActivity through the field set in onAttach, so onAttach
 * must run before onCreateView. On proceed, the remote is stored on the current bed, the bed list
 * is saved through SharedPreference, and then HomeActivity is started and the pairing activity
 * finished.
 */
package com.drarorex.comfortplus.gui.pairing.pairyourremote;

import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.constraint.ConstraintLayout;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import com.drarorex.comfortplus.R;
import com.drarorex.comfortplus.gui.homemenu.HomeActivity;
import com.drarorex.comfortplus.gui.pairing.PairingActivity;
import com.drarorex.comfortplus.model.Bed;
import com.drarorex.comfortplus.model.RemoteControl;
import com.drarorex.comfortplus.model.SharedPreference;

import java.util.ArrayList;

public class PairDeviceFragment extends Fragment {
    /**
     * Stays null if the fragment is attached to any context other than PairingActivity; nothing
     * here checks for that.
     */
    private PairingActivity activity;
    private SeekBar seekBar;
    private LinearLayout linearLayout;
    private Display display;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_pair_your_device, container, false);

        seekBar = view.findViewById(R.id.seekbar);
        Button proceedButton = view.findViewById(R.id.proceed_button3);
        ImageView imageView = view.findViewById(R.id.remote_image);
        linearLayout = view.findViewById(R.id.stepbar_layout);

        setActionBar();

        RemoteControl remote = activity.getRemoteControl();
        // The pairing image is a drawable name resolved at runtime; getIdentifier returns 0 when
        // no drawable has that name.
        imageView.setImageResource(getImageResourceByFileName(remote.getPairingImage(), activity.getPackageName()));

        setSeekBar();

        // The remote is stored before navigating, because navigating finishes the activity this
        // fragment depends on.
        proceedButton.setOnClickListener(view1 -> {
            saveNewRemote(remote);
            navigateToHomeScreen();
        });

        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if(context instanceof PairingActivity) {
            this.activity = (PairingActivity) context;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    public void setActionBar(){
        // The cancel button is hidden while the first bed is being paired.
        if(activity.isFirstBed()){activity.hideCancelButton();}
        ActionBar actionBar = activity.getSupportActionBar();
        if(actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle("Pair your device");
            actionBar.show();
        }
    }

    public void setSeekBar(){

        // Each side margin of the step bar is 30% of the screen width, which leaves the middle
        // 40%. For example, a 1080 px screen gives 324 px margins and a 432 px bar.
        double width = getScreenWidth()*0.3;

        ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) linearLayout.getLayoutParams();
        params.leftMargin = (int)width;
        params.rightMargin = (int)width;
        linearLayout.setLayoutParams(params);

        // The bar is disabled so the user cannot drag it; progress equal to max draws it full.
        seekBar.setEnabled(false);
        seekBar.setMax(2);
        seekBar.setProgress(2);
    }

    private int getImageResourceByFileName(String fileName, String packageName) {
        return getResources().getIdentifier(fileName, "drawable", packageName);
    }

    /**
     * Reads the display size in pixels from the window manager and caches the display in a field.
     */
    private int getScreenWidth(){
        if (getContext() != null) {
            display = ((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        }
        Point size = new Point();
        display.getSize(size);
        return size.x;
    }

    /**
     * The current bed is found in the loaded list with indexOf, so the match depends on Bed's
     * equals. The updated bed replaces that entry, and the whole list is written back.
     */
    private void saveNewRemote(RemoteControl newRemoteControl){
        Bed currentBed = SharedPreference.getInstance().getCurrentBed(getContext());
        ArrayList<Bed> beds = SharedPreference.getInstance().loadBeds(activity);
        int index = beds.indexOf(currentBed);
        currentBed.setRemoteControl(newRemoteControl);
        beds.set(index,currentBed);
        SharedPreference.getInstance().saveBeds(activity,beds);
    }

    /**
     * Finishing the pairing activity after starting HomeActivity removes pairing from the back
     * stack.
     */
    public void navigateToHomeScreen(){
        Intent intent = new Intent(activity, HomeActivity.class);
        startActivity(intent);
        activity.finish();

    }

}
