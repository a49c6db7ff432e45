package com.drarorex.comfortplus.gui.homemenu.favorites;

import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.drarorex.comfortplus.R;

import java.util.ArrayList;

/**
 * Provides the observer function to the fragment(through implemented Interface)
 * click function
 * of the underlying list.
 */
public class FavoriteListCustomizableAdapter extends RecyclerView.Adapter {

    private ArrayList<String> mBehaviours;
    private OnClickListener listener;
    private ArrayList<String> favoritePositions;

    FavoriteListCustomizableAdapter(ArrayList<String> mBehaviours, ArrayList<String> favoritePositions, OnClickListener listener) {
        this.mBehaviours = mBehaviours;
        this.listener = listener;
        this.favoritePositions = favoritePositions;
    }

    /**
     * favoritePositions holds the names of Memory 1 then Memory 2, so a memory's slot follows the
     * memory, not the adapter position (Memory 2 is first when Memory 1 is missing).
     */
    static int slotOf(String behaviour) {
        return behaviour.equals("Memory 1") ? 0 : 1;
    }

    @NonNull
    @Override
    public FavoritesViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.favorites_item, parent, false);
        // Each row is at least a third of the parent's measured height, so about three rows fill
        // the list.
        view.setMinimumHeight(parent.getMeasuredHeight() / 3);
        return new FavoritesViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // The name is read at the behaviour's slot, not at the adapter position.
        String behaviour = mBehaviours.get(position);
        String positionName = favoritePositions.get(slotOf(behaviour));
        //Cast view holder to the needed custom class to acess the
        // parameters
        FavoritesViewHolder viewHolder = (FavoritesViewHolder) holder;
        //store the behaviour string in the button
        viewHolder.button.setBehaviour(behaviour);
        // Splits on any run of whitespace to take initials from the first two words.
        String[] names = positionName.split("\\s+");

        String initials;
        // For example "Memory 2" gives "M2"; a single word such as "Flat" gives "FL".
        if (names.length > 1) {
            //generates initial directly from the string instead of forwarding
            // a seperate parameter
            initials = names[0].substring(0, 1) + names[1].substring(0, 1);
        } else {
            // This throws on an empty name or one starting with whitespace, since names[0] is then
            // empty.
            initials = names[0].substring(0, 1);
            if (names[0].length() > 1) {
                initials += names[0].substring(1, 2);
            }
        }
        viewHolder.button.setText(initials.toUpperCase());
        viewHolder.positionName.setText(positionName);
        viewHolder.itemView.setOnClickListener(view -> {
            // Reads the adapter position on click rather than the bound position, so it stays
            // correct after items move.
            listener.OnItemClick(viewHolder.getAdapterPosition());
        });
    }

    @Override
    public int getItemCount() {
        // The item count follows mBehaviours only.
        return mBehaviours.size();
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

    //implementes the onclicklistener for the recyclerview in order to
    // propagate the click events to the instantiated class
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
