/*
 * Binds scanned device items to rows that show the device name, a spinner while connecting and an
 * error icon after a failure. The item list is shared by reference with the caller, which changes
 * it and then calls the notify methods. A single flag gates taps: the first tap reports its row
 * index and blocks all further taps until setClickable is called, so only one connection attempt
 * runs at a time.
 */
package com.drarorex.comfortplus.gui.pairing.selectdevices;

import android.support.annotation.NonNull;
import android.support.constraint.ConstraintLayout;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.drarorex.comfortplus.R;
import com.drarorex.comfortplus.model.DeviceItem;

import java.util.ArrayList;

public class BluetoothItemsAdapter extends RecyclerView.Adapter {

    /**
     * This is the caller's list, not a copy; the caller's changes show up after a notify call.
     */
    private ArrayList<DeviceItem> mDataSet;
    /**
     * Starts true, is cleared by any row tap and is only set back by setClickable.
     */
    private boolean isClickable = true;
    private OnClickListener listener;

    public interface OnClickListener {
        void OnItemClick(int index);
    }

    BluetoothItemsAdapter(ArrayList<DeviceItem> data, OnClickListener listener) {
        this.mDataSet = data;
        this.listener = listener;

    }

    /**
     * Re-enables taps after an attempt ends; SelectDevicesFragment calls it when a connection
     * times out.
     */
    void setClickable(){
        isClickable = true;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.device_item, viewGroup, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder viewHolder, int i) {

        DeviceItem deviceItem = mDataSet.get(i);
        ((ViewHolder) viewHolder).itemName.setText(deviceItem.getDeviceName());
        ((ViewHolder) viewHolder).errorImage.setVisibility(deviceItem.hasFailed() ? View.VISIBLE : View.GONE);
        ((ViewHolder) viewHolder).connectingBar.setVisibility(deviceItem.isConnecting() ? View.VISIBLE : View.GONE);

        ((ViewHolder) viewHolder).parent_layout.setOnClickListener(view -> {
            // The flag is cleared before calling out, so a second tap during the attempt, even on
            // another row, is ignored.
            if(isClickable){
                isClickable = false;
                listener.OnItemClick(i);
            }
        });

    }

    public void clear() {
        // The size is read before clearing so the removal covers every former row; for example, 5
        // items remove positions 0 to 4.
        final int size = mDataSet.size();
        mDataSet.clear();
        notifyItemRangeRemoved(0, size);
    }

    @Override
    public int getItemCount() {
        return mDataSet.size();
    }


    /**
     * Looks up the row's views once when the holder is created, so binding does no lookups.
     */
    class ViewHolder extends RecyclerView.ViewHolder{

        final TextView itemName;
        final ProgressBar connectingBar;
        final ImageView errorImage;
        final ConstraintLayout parent_layout;

        ViewHolder(@NonNull View itemView) {
            super(itemView);
            itemName = itemView.findViewById(R.id.item_name);
            connectingBar = itemView.findViewById(R.id.connecting_bar);
            errorImage = itemView.findViewById(R.id.error_image);
            parent_layout = itemView.findViewById(R.id.parent_layout);
        }

    }
}
