package com.j1.healthcare.doctor.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A TextView that ends text longer than its maxLines with "…".
 */
public class EllipsizeTextView extends TextView {

    public EllipsizeTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // This is set after super, so it replaces any ellipsize value given in XML.
        setEllipsize(TextUtils.TruncateAt.END);
    }
}
