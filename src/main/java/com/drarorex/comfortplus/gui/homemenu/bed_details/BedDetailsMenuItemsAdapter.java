/*
 * Binds the fragment's MenuItem list to RecyclerView rows, inflating one bed_management_menu_item
 * layout per item to show an icon, a label and a version text. Rows of inactive items are tinted
 * dark gray and ignore taps. Taps on active rows pass the adapter position to the OnClickListener
 * supplied by the fragment, which decides what each row does.
 */
package com.drarorex.comfortplus.gui.homemenu.bed_details;

import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.drarorex.comfortplus.R;
import com.drarorex.comfortplus.gui.homemenu.HomeActivity;

import java.util.ArrayList;

public class BedDetailsMenuItemsAdapter extends RecyclerView.Adapter {

    /**
     * The same list the fragment indexes in its click callback, so the positions passed to the
     * listener match the fragment's list.
     */
    private ArrayList<MenuItem> mDataSet;
    /**
     * Used only as the Context for resolving the gray color.
     */
    private HomeActivity activity;
    private OnClickListener listener;

    BedDetailsMenuItemsAdapter(ArrayList<MenuItem> mDataSet, final HomeActivity activity, OnClickListener listener) {
        this.mDataSet = mDataSet;
        this.activity = activity;
        this.listener = listener;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.bed_management_menu_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // Casting holder to ViewHolder below is sound because onCreateViewHolder only ever creates
        // this adapter's ViewHolder.
        final MenuItem currentMenuItem = mDataSet.get(position);
        // Fill the row views from the menu item
        ViewHolder viewHolder = (ViewHolder) holder;
        viewHolder.menuIcon.setImageResource(currentMenuItem.getIconResId());
        viewHolder.menuText.setText(currentMenuItem.getMenuText());
        // An empty versionNumber leaves the version text blank.
        viewHolder.firmwareVersion.setText(mDataSet.get(position).getVersionNumber());

        // grey out inactive items
        if (!currentMenuItem.isActive()) {

            viewHolder.menuText.setTextColor(ContextCompat.getColor(activity, R.color.dark_gray));

            viewHolder.menuIcon.setColorFilter(ContextCompat.getColor(activity, R.color.dark_gray));

            viewHolder.firmwareVersion.setTextColor(ContextCompat.getColor(activity, R.color.dark_gray));

            viewHolder.iconNext.setColorFilter(ContextCompat.getColor(activity, R.color.dark_gray));
        }

        // only active items forward clicks
        viewHolder.itemView.setOnClickListener(v -> {
            if (currentMenuItem.isActive()) {
                // position is captured when the row is bound, so the listener receives the index
                // the row had at bind time.
                listener.OnItemClick(position);
            }
        });
    }

    @Override
    public int getItemCount() {
        return mDataSet.size();
    }

    /**
     * Holds the four views of a row, looked up once when the row is created so that binding does
     * not repeat findViewById.
     */
    class ViewHolder extends RecyclerView.ViewHolder {
        final TextView menuText;
        final ImageView menuIcon, iconNext;
        final TextView firmwareVersion;

        ViewHolder(@NonNull View itemView) {
            super(itemView);
            menuText = itemView.findViewById(R.id.menu_text);
            menuIcon = itemView.findViewById(R.id.menu_icon);
            firmwareVersion = itemView.findViewById(R.id.firmware_version);
            iconNext = itemView.findViewById(R.id.icon_next);
        }
    }

    /**
     * Implemented by the fragment, which receives the adapter position of a tapped active row.
     */
    public interface OnClickListener {
        void OnItemClick(int position);
    }
}
