package com.j1.healthcare.doctor.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CheckBox;

/**
 * An on/off switch: a tap toggles it and calls its OnCheckedChangeListener.
 */
public class CheckSwitchButton extends CheckBox {

    /**
     * Only the XML constructor exists, so the button is made from layouts.
     */
    public CheckSwitchButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
