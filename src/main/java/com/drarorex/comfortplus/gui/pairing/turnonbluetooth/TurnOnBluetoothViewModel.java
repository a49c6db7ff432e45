/*
 * Holds the Bluetooth instruction images for the pager and the rules for the proceed button.
 * createInstructionsList fills the list, which the fragment reads and may trim through
 * getInstructions. addListener then enables the button only while the last page of that same list
 * is shown.
 */
package com.drarorex.comfortplus.gui.pairing.turnonbluetooth;

import android.app.Application;
import android.arch.lifecycle.AndroidViewModel;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.widget.Button;

import com.drarorex.comfortplus.R;
import com.drarorex.comfortplus.model.RemoteControl;

import java.util.ArrayList;

public class TurnOnBluetoothViewModel extends AndroidViewModel {

    /**
     * Returned by reference, so changes made by the fragment are seen by the page listener.
     */
    private ArrayList<RemoteControl> instructions = new ArrayList<>();

    public TurnOnBluetoothViewModel(Application application) {
        super(application);
    }

    ArrayList<RemoteControl> getInstructions() {
        return instructions;
    }

    void createInstructionsList() {
        // Cleared first, so a second call leaves four items rather than eight.
        instructions.clear();
        instructions.add(new RemoteControl(R.drawable.unplugging_60));
        instructions.add(new RemoteControl(R.drawable.unplugged_waiting_60));
        instructions.add(new RemoteControl(R.drawable.plugin_60));
        instructions.add(new RemoteControl(R.drawable.upload));

    }

    /**
     * Disabled buttons are dimmed to half opacity, and both clickable and enabled follow the flag.
     */
    void enableButton(Button button, boolean flag) {
        if (!flag) {
            button.setAlpha(.5f);
        } else {
            button.setAlpha(1.0f);
        }
        button.setClickable(flag);
        button.setEnabled(flag);
    }

    void addListener(Button button, ViewPager viewPager) {

        // The proceed button is only enabled on the last instruction page
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                Log.d("my position is : ", String.valueOf(position));
                // With four instructions only position 3 enables the button; any other page
                // disables it again.
                if (position == instructions.size() - 1) {
                    enableButton(button, true);
                } else {
                    enableButton(button, false);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }
}
