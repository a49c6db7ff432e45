/*
 * Shows the current moon phase as a short frame animation with a phase name. Whenever the fragment
 * resumes or becomes visible, MoonViewModel supplies the moon's age in days. updateMoonPhase turns
 * that age into a whole day and a frame index. animateMoon posts the frames one at a time on the
 * handler and leaves the total delay in delayTime. getPhaseText then picks the label and may post
 * one corrective frame at that delay. The views and the handler exist only after onCreateView, so
 * the update path depends on it having run.
 */
package com.drarorex.comfortplus.gui.homemenu.moon;

import android.arch.lifecycle.ViewModelProviders;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.drarorex.comfortplus.R;

public class MoonFragment extends Fragment {
    private static final String TAG = "MoonFragment";
    private TextView title, phaseText;
    private ImageView moonImageView;
    private MoonViewModel moonViewModel;
    private Handler handler;
    private int delayTime;
    private int index;
    /**
     * Holds 35 frames. getPhaseText posts index 0 for a new moon, 9 for the first quarter, 18 for
     * a full moon and 27 for the third quarter.
     */
    private static final int[] IMAGE_LOOKUP = {
            R.drawable.moon0,R.drawable.moon1,R.drawable.moon2,R.drawable.moon3,R.drawable.moon4,
            R.drawable.moon5,R.drawable.moon6,R.drawable.moon7,R.drawable.moon8,R.drawable.moon9,
            R.drawable.moon10,R.drawable.moon11,R.drawable.moon12,R.drawable.moon13,R.drawable.moon14,
            R.drawable.moon15,R.drawable.moon16,R.drawable.moon17,R.drawable.moon18,R.drawable.moon19,
            R.drawable.moon20,R.drawable.moon21,R.drawable.moon22,R.drawable.moon23,R.drawable.moon24,
            R.drawable.moon25,R.drawable.moon26,R.drawable.moon27,R.drawable.moon28,R.drawable.moon29,
            R.drawable.moon30,R.drawable.moon31,R.drawable.moon32,R.drawable.moon33,R.drawable.moon34
            };

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.moon_screen,container, false);
        title = v.findViewById(R.id.title);
        phaseText = v.findViewById(R.id.moon_phase_text);
        moonImageView = v.findViewById(R.id.moon_phase_image);
        moonViewModel = ViewModelProviders.of(this).get(MoonViewModel.class);
        // The handler is created on the thread running onCreateView, so the frame changes it posts
        // run on that thread.
        handler = new Handler();

        setToolbar();
        return v;
    }

    private void updateMoonPhase() {
        double moonPhaseValue = moonViewModel.computeMoonPhase();
        Log.i(TAG, "Computed moon phase: " + moonPhaseValue);

        // The age runs from 0 up to about 29.53 days and becomes a whole day from 0 to 29. For
        // example, 14.7 becomes 14.
        int discretePhaseValue = (int)Math.floor(moonPhaseValue) % 30;
        Log.i(TAG, "Discrete phase value: " + discretePhaseValue);
        // Scales days to frames. Day 14 gives (int)17.5 = 17 and day 27 gives 33. The modulo wraps
        // the last days: day 28 gives 35 % 35 = 0 and day 29 gives 36 % 35 = 1.
        this.index = (int)(discretePhaseValue * 1.25) % 35;
        Log.i(TAG, "index: " + index);

        // animateMoon must run first, because getPhaseText reads the index set above and the
        // delayTime that animateMoon leaves behind.
        animateMoon(index);
        phaseText.setText(getPhaseText(discretePhaseValue));
    }

    /**
     * Maps the whole day to a label. On quarter days, and for some boundary indexes, it also posts
     * one image at delayTime so that it replaces the last animated frame. For day 14, frames 0 to
     * 17 end at 510 ms, frame 18 is posted at 540 ms, and the full moon label is returned.
     */
    private int getPhaseText(int phaseValue) {
        if (phaseValue == 0) {
            handler.postDelayed(() -> moonImageView.setImageResource(IMAGE_LOOKUP[0]), delayTime);

            return R.string.new_moon;
        } else if (phaseValue > 0 && phaseValue < 7) {
            if (index == 0)
                this.handler.postDelayed(() -> moonImageView.setImageResource(IMAGE_LOOKUP[1]), delayTime);
            else if (index == 9)
                this.handler.postDelayed(() -> moonImageView.setImageResource(IMAGE_LOOKUP[8]), delayTime);
            return R.string.waxing_crescent;
        } else if (phaseValue == 7) {
            this.handler.postDelayed(() -> moonImageView.setImageResource(IMAGE_LOOKUP[9]), delayTime);
            return R.string.first_quarter;
        } else if (phaseValue > 7  && phaseValue < 14) {
            if (index == 9)
                this.handler.postDelayed(() -> moonImageView.setImageResource(IMAGE_LOOKUP[10]), delayTime);
            else if (index == 18)
                this.handler.postDelayed(() -> moonImageView.setImageResource(IMAGE_LOOKUP[13]), delayTime);
            return R.string.waxing_gibbous;
        } else if (phaseValue == 14) {
            this.handler.postDelayed(() -> moonImageView.setImageResource(IMAGE_LOOKUP[18]), delayTime);
            return R.string.full_moon;
        } else if (phaseValue > 14 && phaseValue < 22) {
            if (index == 18)
                this.handler.postDelayed(() -> moonImageView.setImageResource(IMAGE_LOOKUP[19]), delayTime);
            else if (index == 27)
                this.handler.postDelayed(() -> moonImageView.setImageResource(IMAGE_LOOKUP[26]), delayTime);
            return R.string.waning_gibbous;
        } else if (phaseValue == 22) {
            this.handler.postDelayed(() -> moonImageView.setImageResource(IMAGE_LOOKUP[27]), delayTime);
            return R.string.third_quarter;
        } else {
            // Days 23 to 29 land here. Days 28 and 29 wrap to index 0 or 1, so frame 34 is posted
            // over the start of the cycle.
            if (index == 27)
                this.handler.postDelayed(() -> moonImageView.setImageResource(IMAGE_LOOKUP[28]), delayTime);
            else if (index == 0 || index == 1)
                this.handler.postDelayed(() -> moonImageView.setImageResource(IMAGE_LOOKUP[34]), delayTime);
            return R.string.waning_crescent;
        }

    }
    public void setToolbar() {
        title.setText(getString(R.string.moon_phase));
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }
    @Override
    public void onResume() {
        super.onResume();
        // Recomputes on every resume, so the phase follows the current date.
        updateMoonPhase();
    }

    /**
     * Before index 18 it posts frames 0 to index; otherwise it posts frames 18 to index. Frames
     * are 30 ms apart starting at 0, and delayTime ends at the time for the next post. Index 17
     * ends at 540. Day 22 (index 27) posts frames 18 to 27 at 0 to 270 ms, and delayTime reaches
     * 300 plus an extra 30, so the follow-up frame lands at 330 ms.
     */
    public void animateMoon(int index) {
        // Reset here so each update starts its animation at once instead of after the previous
        // update's total delay.
        delayTime = 0;
        if (index < 18) {
            for (int i = 0; i < (index + 1) ; i++) {
                int finalI = i;
                this.handler.postDelayed(() -> moonImageView.setImageResource(IMAGE_LOOKUP[finalI]), delayTime);
                delayTime += 30;
            }
        }else {
            for (int i = 18; i < index + 1 ; i++) {
                int finalI = i;
                this.handler.postDelayed(() -> moonImageView.setImageResource(IMAGE_LOOKUP[finalI]), delayTime);
                delayTime += 30;
            }
            delayTime += 30;
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        // Forwards true to the superclass whatever value arrives. It refreshes only when the
        // fragment is visible and the hint says it is shown.
        super.setUserVisibleHint(true);
        if (this.isVisible()) {
            if (isVisibleToUser) { // we are totally visible
                updateMoonPhase();
            }
        }

    }
}
