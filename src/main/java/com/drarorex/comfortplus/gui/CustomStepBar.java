/*
 * Draws a seek bar as a row of numbered dots, one per step from 0 to max. The dots up to and
 * including the current progress are filled dark and the rest grey, each labelled with its step
 * number plus one. onDraw lets the base seek bar draw first and works out the track span from
 * padding and thumb offset. It then has drawTicks paint the circles and overlays the labels at the
 * same x positions, so each label sits centred on its dot. Sizes and paints are set up in the
 * constructors that take attributes.
 */
package com.drarorex.comfortplus.gui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.support.v7.widget.AppCompatSeekBar;
import android.text.TextPaint;
import android.util.AttributeSet;

import com.drarorex.comfortplus.R;

public class CustomStepBar extends AppCompatSeekBar {

    private Rect bounds = new Rect();
    private Paint paint;
    private TextPaint mTextPaint;
    private int mThumbSize;
    private float size;

    public CustomStepBar(Context context) {
        super(context);
    }

    public CustomStepBar(Context context, AttributeSet attrs,
                         int defStyle) {
        super(context, attrs, defStyle);
        size = getResources().getDimensionPixelSize(R.dimen.size);
        mThumbSize = getResources().getDimensionPixelSize(R.dimen.seek_bar_thumb_size);
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mTextPaint = new TextPaint();
        mTextPaint.setColor(Color.WHITE);
        mTextPaint.setTextSize(getResources().getDimensionPixelSize(R.dimen.medium_text_size));
        mTextPaint.setTypeface(Typeface.DEFAULT);
        mTextPaint.setTextAlign(Paint.Align.CENTER);
    }

    public CustomStepBar(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.seekBarStyle);
        paint.setARGB(208, 255, 255, 255);
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float xPos;
        int thumbOffset = getThumbOffset();
        // Moving the padding edges outward by the thumb offset widens the span the dots are spread
        // over.
        int left = getPaddingLeft() - thumbOffset;
        int right = getPaddingRight() - thumbOffset;
        int width = getWidth() - left - right;
        drawTicks(canvas, left, width);
        for (int i = 0; i < getMax() + 1; i++) {
            // Labels count from 1, so a bar with max 4 shows 1 to 5.
            String value = String.valueOf(i + 1);
            mTextPaint.getTextBounds(value, 0, value.length(), bounds);
            float progressPercent = ((float) i) / getMax();
            // Shifts each dot toward the middle in proportion to its distance from the centre.
            // With max 4, step 0 moves right by half a thumb, step 2 stays put, and step 4 moves
            // left by half a thumb, so the end dots line up with the thumb's centre at its
            // extremes.
            float tickOffset = (0.5f - progressPercent) * mThumbSize;
            xPos = left + (width * progressPercent) + tickOffset;
            // Uses the text's measured height to place the baseline so the glyphs are vertically
            // centred on the dots.
            canvas.drawText(value, xPos, getHeight() / 2f + bounds.height() / 2f, mTextPaint);

        }
    }


    protected synchronized void drawTicks(Canvas canvas, int left, int width) {
        String valueActiveView;
        //for active progress step bar view
        valueActiveView = String.valueOf(getProgress() + 1);
        mTextPaint.getTextBounds(valueActiveView, 0, valueActiveView.length(), bounds);
        //active start color bar
        for (int i = 0; i < getProgress() + 1; i++) {
            mTextPaint.getTextBounds(valueActiveView, 0, valueActiveView.length(), bounds);
            float progressPercent = ((float) i) / getMax();
            float tickOffset = (0.5f - progressPercent) * mThumbSize;
            float xPos = left + (width * progressPercent) + tickOffset;
            float yPos = getHeight() / 2f;
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Color.parseColor("#0B3549"));
            canvas.drawCircle(xPos, yPos, size, paint);
        }
        //inactive progress step bar view
        for (int i = getProgress() + 1; i < getMax() + 1; i++) {
            mTextPaint.getTextBounds(valueActiveView, 0, valueActiveView.length(), bounds);
            float progressPercent = ((float) i) / getMax();
            float tickOffset = (0.5f - progressPercent) * mThumbSize;
            float xPos = left + (width * progressPercent) + tickOffset;
            float yPos = getHeight() / 2f;
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Color.rgb(135, 150, 157));
            canvas.drawCircle(xPos, yPos, size, paint);
        }
    }
}
