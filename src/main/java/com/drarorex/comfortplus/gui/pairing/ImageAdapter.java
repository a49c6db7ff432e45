/*
 * Feeds a ViewPager with one ImageView per RemoteControl, using each remote's image resource. When
 * built as clickable, tapping a page opens the next pairing step in the activity's
 * fragment_activity container. The last entry of the shared RemoteHelper list opens remote
 * identification. Any other entry stores that remote on the PairingActivity and opens the
 * Bluetooth step. The PairingProcess given at construction is passed to whichever fragment opens.
 */
package com.drarorex.comfortplus.gui.pairing;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.drarorex.comfortplus.R;
import com.drarorex.comfortplus.gui.homemenu.PairingProcess;
import com.drarorex.comfortplus.gui.pairing.identifyremote.IdentifyRemoteFragment;
import com.drarorex.comfortplus.gui.pairing.turnonbluetooth.TurnOnBluetoothFragment;
import com.drarorex.comfortplus.model.RemoteControl;

import java.util.ArrayList;

public class ImageAdapter extends PagerAdapter {
    private PairingActivity activity;
    private ArrayList<RemoteControl> Images;
    private boolean clickable;
    private PairingProcess pairingProcess;

    public ImageAdapter(PairingActivity context, ArrayList<RemoteControl> images,PairingProcess pairingProcess, boolean clickable) {
        activity = context;
        Images = images;
        this.clickable = clickable;
        this.pairingProcess = pairingProcess;
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, final int position) {
        ImageView mImageView = new ImageView(activity);

        int padding = activity.getResources().getDimensionPixelSize(R.dimen.padding_small);
        mImageView.setPadding(padding, padding, padding, padding);
        mImageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

        mImageView.setImageResource(Images.get(position).getImageID());
        container.addView(mImageView, 0);
        if (clickable) {
            // position is final and captured, so each page's listener stays tied to its own index.
            mImageView.setOnClickListener(view -> navigateToFragment(position));
        }

        // The ImageView itself is the page key, which is why isViewFromObject compares by identity
        // and destroyItem removes the same view.
        return mImageView;
    }

    @Override
    public int getCount() {
        return Images.size();
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        return view == object;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        container.removeView((ImageView) object);
    }

    private void navigateToFragment(int position) {
        FragmentTransaction ft = activity.getSupportFragmentManager().beginTransaction();
        // Compared with the size of RemoteHelper's list, not Images; that list ends with the
        // add-remote entry, so with three remotes plus it, position 3 opens identification and 0
        // to 2 open the Bluetooth step.
        if (position == RemoteHelper.getInstance().getRemoteControls().size() - 1) {
            IdentifyRemoteFragment identifyRemoteFragment = new IdentifyRemoteFragment();
            identifyRemoteFragment.setPairingProcess(pairingProcess);
            ft.replace(R.id.fragment_activity, identifyRemoteFragment);
        } else {
            TurnOnBluetoothFragment turnOnBluetoothFragment = new TurnOnBluetoothFragment();
            turnOnBluetoothFragment.setPairingProcess(pairingProcess);
            Bundle arguments = new Bundle();
            // The remote's id travels under the key "Remote ID:", and the same remote is also
            // stored on the activity.
            arguments.putString("Remote ID:", RemoteHelper.getInstance().getRemoteControls().get(position).getId());
            activity.setRemoteControl(RemoteHelper.getInstance().getRemoteControls().get(position));
            turnOnBluetoothFragment.setArguments(arguments);
            ft.replace(R.id.fragment_activity, turnOnBluetoothFragment);

        }
        // Added to the back stack so PairingActivity.onBackPressed can pop back to this pager.
        ft.addToBackStack(null);
        ft.commit();
    }
}
