package com.drarorex.comfortplus.gui.homemenu.favorites;

import android.content.Context;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

/**
 * This class is a extension of AppCompat TextView
 * the behaviour parameter is to distinguish a single truncated button
 * @see FavoriteListCustomizableAdapter
 */
public class CustomTextView extends AppCompatTextView {
    /**
     * Holds the behaviour string that the adapters store on each item button.
     */
    private String behavoiur;

    public CustomTextView(Context context) {
        super(context);
    }

    public CustomTextView(Context context, AttributeSet attrs) {
        super(context,attrs);
    }

    public CustomTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context,attrs,defStyleAttr);
    }

    /**
     * Returns null until setBehaviour has been called.
     */
    String getBehavoiur() {
        return behavoiur;
    }

    public void setBehaviour(String behavoiur){
        this.behavoiur = behavoiur;
    }
}
