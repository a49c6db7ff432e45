package com.drarorex.comfortplus.gui.homemenu.remote;

import android.content.Context;
import android.support.v7.widget.AppCompatButton;
import android.util.AttributeSet;

/**
 * A button that overrides performClick so that it can be called from touch handling while keeping
 * the accessibility event.
 */
public class TouchableButton extends AppCompatButton {

    public TouchableButton(Context context) {
        super(context);
    }

    public TouchableButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TouchableButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public boolean performClick() {
        // Calls the super implementation, which generates an AccessibilityEvent
        // and calls the onClick() listener on the view, if any
        super.performClick();

        // Always reports the click as handled, even when no onClick listener is set.
        return true;
    }
}
