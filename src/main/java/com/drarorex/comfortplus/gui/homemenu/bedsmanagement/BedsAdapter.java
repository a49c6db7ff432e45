/*
 * Turns the bed list into rows of the bed_item layout, each with the bed's name, a mark shown only
 * on the row at position 0, and a details button. A tap on a row and a tap on its details button
 * go to two separate callbacks, each given the row's position. The adapter keeps the caller's list
 * itself, not a copy, so changes to it appear after the next bind.
 */
package com.drarorex.comfortplus.gui.homemenu.bedsmanagement;

import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.drarorex.comfortplus.R;
import com.drarorex.comfortplus.model.Bed;

import java.util.ArrayList;

/**
 * Binds the saved beds; the first one is the current bed and carries the check mark.
 */
public class BedsAdapter extends RecyclerView.Adapter {

    /**
     * The caller's own list, read live by binding and getItemCount.
     */
    private ArrayList<Bed> beds;
    private OnClickListener listener;
    private OnClickListener detailsListener;

    /**
     * One callback type serves both row taps and details taps; the int is the position at bind
     * time.
     */
    public interface OnClickListener {
        void OnItemClick(int position);
    }

    BedsAdapter(ArrayList<Bed> beds, OnClickListener listener, OnClickListener detailsListener) {
        this.beds = beds;
        this.listener = listener;
        this.detailsListener = detailsListener;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.bed_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        ViewHolder viewHolder = (ViewHolder) holder;
        viewHolder.bedName.setText(beds.get(position).getName());
        // Recycled holders need both branches, or a reused first row would keep its mark;
        // INVISIBLE keeps the icon's space, so names line up across rows.
        viewHolder.currentIcon.setVisibility(position == 0 ? View.VISIBLE : View.INVISIBLE);
        // The position captured here is the one from this bind; if the list changes without a
        // rebind, a tap reports the old position.
        viewHolder.itemView.setOnClickListener(v -> listener.OnItemClick(position));
        viewHolder.detailsButton.setOnClickListener(v -> detailsListener.OnItemClick(position));
    }

    @Override
    public int getItemCount() {
        return beds.size();
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        final TextView bedName;
        final ImageView currentIcon;
        final Button detailsButton;

        ViewHolder(@NonNull View itemView) {
            super(itemView);
            bedName = itemView.findViewById(R.id.bed_name);
            currentIcon = itemView.findViewById(R.id.current_icon);
            detailsButton = itemView.findViewById(R.id.details_button);
        }
    }
}
