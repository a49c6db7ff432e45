/*
 * Binds a list of behaviour names to favourite tiles, each showing the full name and a short
 * uppercase badge made from it. Taps are reported by adapter position to the OnClickListener, and
 * setClickable can switch them off without rebinding.
 */
package com.drarorex.comfortplus.gui.homemenu.favorites;

import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.drarorex.comfortplus.R;

import java.util.ArrayList;

public class FavoriteListPresetsAdapter extends RecyclerView.Adapter {
    private ArrayList<String> mBehaviours;
    private FavoriteListPresetsAdapter.OnClickListener listener;
    /**
     * Read when a tap happens, not at bind time, so setClickable also affects rows that are
     * already bound.
     */
    private boolean isClickable = true;

    FavoriteListPresetsAdapter(ArrayList<String> mBehaviours, FavoriteListPresetsAdapter.OnClickListener listener) {
        this.mBehaviours = mBehaviours;
        this.listener = listener;
    }

    @NonNull
    @Override
    public FavoriteListPresetsAdapter.FavoritesViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.favorites_item, parent, false);
        // Each tile is at least a third of the parent's measured height at creation time.
        view.setMinimumHeight(parent.getMeasuredHeight() /3);
        return new FavoriteListPresetsAdapter.FavoritesViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        String behaviour = mBehaviours.get(position);
        //Cast view holder to the needed custom class to acess the
        // parameters
        FavoriteListPresetsAdapter.FavoritesViewHolder viewHolder = (FavoriteListPresetsAdapter.FavoritesViewHolder) holder;
        //store the behaviour string in the button
        viewHolder.button.setBehaviour(behaviour);
        // The name is split on runs of whitespace; each behaviour must be non-empty, because the
        // badge takes its first character.
        String[] names = behaviour.split("\\s+");

        String initials;
        // For two or more words, the badge is the first letters of the first two, so "Zero
        // Gravity" gives "ZG"; a single word gives its first two letters, or one letter for a
        // one-letter word.
        if (names.length > 1) {
            //generates initial directly from the string instead of forwarding
            // a seperate parameter
            initials = names[0].substring(0, 1) + names[1].substring(0, 1);
        } else {
            initials = names[0].substring(0, 1);
            if (names[0].length() > 1) {
                initials += names[0].substring(1, 2);
            }
        }
        viewHolder.button.setText(initials.toUpperCase());
        viewHolder.positionName.setText(behaviour);
        viewHolder.itemView.setOnClickListener(view -> {
            if(isClickable) {
                // The position is read at tap time, so it reflects list changes made after
                // binding.
                listener.OnItemClick(viewHolder.getAdapterPosition());
            }
        });
    }

    @Override
    public int getItemCount() {
        return mBehaviours.size();
    }

    void setClickable(boolean isClickable) {
        this.isClickable = isClickable;
    }

     static class FavoritesViewHolder extends RecyclerView.ViewHolder {
        CustomTextView button;
        TextView positionName;

        FavoritesViewHolder(@NonNull View itemView) {
            super(itemView);
            button = itemView.findViewById(R.id.item);
            positionName = itemView.findViewById(R.id.position_name);
        }
    }

    public interface OnClickListener {

        /**
         * Recievs the position of the selected index from
         * the Adapter class
         *
         * @param position position of recyclerview
         */
        void OnItemClick(int position);
    }
}
