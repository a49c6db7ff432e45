/*
 * Handles swipe-to-delete on the reminders list. An ItemTouchHelper callback paints a red "Delete"
 * strip under a row swiped left and asks the RemindersListener to confirm the deletion. Two paths
 * can request that dialog: a completed swipe in onSwiped, or a finger lifted in the left half of
 * the list. The isDialogShown flag lets only the first request through until clearIsDialogShown
 * resets it. A touch in the right half sets swipeBack, which cancels the swipe. setListener must
 * run before any swipe, because both paths call the listener directly.
 */
package com.drarorex.comfortplus.gui.homemenu.extras.reminders.reminder_overview;

import android.annotation.SuppressLint;
import android.app.Application;
import android.arch.lifecycle.AndroidViewModel;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.MotionEvent;
import android.view.View;

import com.drarorex.comfortplus.R;

public class ReminderViewModel extends AndroidViewModel {

    /**
     * Adapter position of the row last swiped or released, written by both dialog paths just
     * before they call the listener.
     */
    private int position;
    private Paint backgroundPaint = new Paint();
    /**
     * Set when a delete dialog is requested and cleared only by clearIsDialogShown; while it is
     * set, later swipes and releases open nothing.
     */
    private boolean isDialogShown = false;
    private RemindersListener listener;


    public ReminderViewModel(@NonNull Application application) {
        super(application);
    }

    void setListener(RemindersListener listener) {
        this.listener = listener;
    }

    /**
     * Must be called whenever a delete dialog closes, or no later swipe will open another.
     */
    void clearIsDialogShown() {
        isDialogShown = false;
    }

    ItemTouchHelper.SimpleCallback itemTouchCallback = new ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT) {

        // Set by the touch listener on any touch in the right half, then read and reset by the
        // next direction lookup, so it affects exactly one lookup.
        private boolean swipeBack = false;

        @Override
        public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
            position = viewHolder.getAdapterPosition();
            if (!isDialogShown) {
                isDialogShown = true;
                listener.showDialog(position);
            }
        }

        @Override
        public int convertToAbsoluteDirection(int flags, int layoutDirection) {
            // Returning 0 reports no allowed direction, so the release is not taken as a swipe and
            // the row goes back into place; otherwise the relative LEFT flag is resolved for the
            // layout direction as usual.
            final int absoluteDir = swipeBack ? 0 : super.convertToAbsoluteDirection(flags, layoutDirection);
            swipeBack = false;
            return absoluteDir;
        }

        @Override
        @SuppressLint("ClickableViewAccessibility")
        public void onChildDraw(@NonNull Canvas c, @NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder,
                                float dX, float dY, int actionState, boolean isCurrentlyActive) {

            View itemView = viewHolder.itemView;
            float textSize = getApplication().getResources().getDimension(R.dimen.medium_text_size);
            float itemHeight = itemView.getHeight();
            Paint textPaint = new Paint();
            textPaint.setAntiAlias(true);

            // The strip is painted only while the finger is down, so it disappears as soon as the
            // row is released.
            if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE && isCurrentlyActive) {

                backgroundPaint.setColor(Color.parseColor("#d11a2a"));
                // dX is negative for a left swipe, so the rectangle runs from the row's shifted
                // right edge to its real one: with right 1080 and dX -300 it covers x 780 to 1080,
                // the area the row has uncovered.
                RectF background = new RectF(itemView.getRight() + dX, itemView.getTop(), itemView.getRight(), itemView.getBottom());
                c.drawRect(background, backgroundPaint);

                textPaint.setColor(ContextCompat.getColor(getApplication(), R.color.colorWhite));
                textPaint.setTextSize(textSize);
                float txtWidth = textPaint.measureText("Delete");
                // The label ends one medium padding left of the row's right edge, and its baseline
                // at top + (height + textSize) / 2 roughly centres it; a 200 px row with 40 px
                // text gives a baseline 120 px below the top.
                c.drawText("Delete", itemView.getRight() - txtWidth - getApplication().getResources().getDimension(R.dimen.padding_medium),
                        itemView.getTop() + (itemHeight + textSize) / 2, textPaint);
            }
            int halfListWidth = 0;
            if (recyclerView.getLayoutManager() != null) {
                // It stays 0 without a layout manager, so every touch then counts as the right
                // half.
                halfListWidth = recyclerView.getLayoutManager().getWidth() / 2;
            }

            float finalHalfListWidth = halfListWidth;
            // A release in the left half opens the delete dialog; touches in the right half cancel the swipe.
            // Set only while the finger is on the row: the frames drawn after clearView must not set it again.
            if (isCurrentlyActive) {
                recyclerView.setOnTouchListener((v, event) -> {
                    if (event.getX() < finalHalfListWidth) {
                        if (event.getAction() == MotionEvent.ACTION_UP) {
                            position = viewHolder.getAdapterPosition();
                            if (!isDialogShown) {
                                isDialogShown = true;
                                listener.showDialog(position);
                            }
                        }
                        return false;
                    } else {
                        swipeBack = true;
                    }
                    return false;
                });
            }
            super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
        }

        @Override
        public void clearView(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder) {
            super.clearView(recyclerView, viewHolder);
            // The swipe has ended, so the touch listener set in onChildDraw must not outlive it.
            recyclerView.setOnTouchListener(null);
        }

        // Left swipe only and no drag, which is why onMove never has anything to reorder.
        @Override
        public int getMovementFlags(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder) {
            int swipeFlags = ItemTouchHelper.LEFT;
            return makeMovementFlags(0, swipeFlags);
        }

        @Override
        public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
            super.onSelectedChanged(viewHolder, actionState);
        }

        @Override
        public boolean onMove(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder, @NonNull RecyclerView.ViewHolder target) {
            return false;
        }
    };

}
