/*
 * Shows a static terms-of-use page in a HomeActivity, setting its title and wiring the back arrow
 * to the host's back handling.
 */
package com.drarorex.comfortplus.gui.homemenu.settings;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.drarorex.comfortplus.R;
import com.drarorex.comfortplus.gui.homemenu.HomeActivity;

public class TermOfUseFragment extends Fragment {

    /**
     * Assigned in onAttach only when the host is a HomeActivity; the back arrow's listener relies
     * on it.
     */
    private HomeActivity activity;

    public TermOfUseFragment() {
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_term_of_use,
                container, false);

        TextView title=v.findViewById(R.id.title);
        title.setText(R.string.term_of_use);

        ImageView returnImageView=v.findViewById(R.id.back_button);
        // Tapping the arrow behaves like the device back key by calling the host's onBackPressed.
        returnImageView.setOnClickListener(view -> activity.onBackPressed());

        return v;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof HomeActivity) {
            activity = (HomeActivity) context;
        }
    }

}
